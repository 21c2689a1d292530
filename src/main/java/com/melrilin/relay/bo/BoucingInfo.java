/*
 * Holds one client connection paired with its remote connection and the two copy threads that move
 * bytes between them, one per direction. Relay stores it by id; start launches both threads and
 * stop tears the pair down.
 */
package com.melrilin.relay.bo;

import com.melrilin.relay.core.Bouncing;
import com.melrilin.relay.utils.Utils;

import java.net.Socket;

import org.apache.log4j.Logger;

public class BoucingInfo {
	private String id;
	private Socket socketFrom;
	private Socket socketTo;
	private Bouncing bouncingFrom;
	private Bouncing bouncingTo;
	private Logger logger;
	
	public BoucingInfo(String id, Socket socketFrom, Socket socketTo, Bouncing bouncingFrom, Bouncing bouncingTo, Logger logger) {
		this.id = id;
		this.socketFrom = socketFrom;
		this.socketTo = socketTo;
		this.bouncingFrom = bouncingFrom;
		this.bouncingTo = bouncingTo;
		this.logger = logger;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Socket getSocketFrom() {
		return socketFrom;
	}

	public void setSocketFrom(Socket socketFrom) {
		this.socketFrom = socketFrom;
	}

	public Socket getSocketTo() {
		return socketTo;
	}

	public void setSocketTo(Socket socketTo) {
		this.socketTo = socketTo;
	}

	public Bouncing getBouncingFrom() {
		return bouncingFrom;
	}

	public void setBouncingFrom(Bouncing bouncingFrom) {
		this.bouncingFrom = bouncingFrom;
	}

	public Bouncing getBouncingTo() {
		return bouncingTo;
	}

	public void setBouncingTo(Bouncing bouncingTo) {
		this.bouncingTo = bouncingTo;
	}

	public void start() {
		bouncingFrom.start();
		bouncingTo.start();
	}
	
	/**
	 * Interrupt failures are ignored so the sockets still get closed; closing them is what makes a
	 * read blocked in either thread end with an exception, after which that thread's cleanup finds
	 * the id already removed.
	 */
	public void stop() {
		try {
			bouncingFrom.interrupt();
		} catch(Exception e) {
		}
		try {
			bouncingTo.interrupt();
		} catch(Exception e) {
		}
		
		Utils.closeSocket(socketFrom, logger);
		Utils.closeSocket(socketTo, logger);
		logger.info("Stop bouncing with id=" + id);
	}
}
