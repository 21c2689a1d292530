/*
 * Copies bytes one way from one socket to another on its own thread; Relay creates two per
 * connection, one for each direction, sharing an id.
 */
package com.melrilin.relay.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class Bouncing extends Thread {
	private static final int BOUNCE_BUFFER_SIZE = 1024 * 100;
	
	private final String id;
	private final Relay relay;
	private final Socket sockFrom;
	private final Socket sockTo;
	private final Logger logger;
	
	public Bouncing(String id, Relay relay, Socket sockFrom, Socket sockTo, Logger logger) {
		this.id = id;
		this.relay = relay;
		this.sockFrom = sockFrom;
		this.sockTo = sockTo;
		this.logger = logger;
	}

	@Override
	public String toString() {
		if(sockFrom == null || sockTo == null) {
			return "Bounce thread not ready";
		}
		
		return "Bounce thread from " + sockFrom.getInetAddress().getHostAddress() + " to " + sockTo.getInetAddress().getHostAddress(); 
	}
	
	@Override
	public synchronized void start() {
		super.start();
		
		logger.info("Bounce thread from " + sockFrom + " to " + sockTo + "started");
	}
	
	@Override
	public void run() {
		try {
			InputStream in = sockFrom.getInputStream();
			OutputStream out = sockTo.getOutputStream();
			
			int len = 0;
			byte[] buff = new byte[BOUNCE_BUFFER_SIZE];
			while((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
				logger.debug(this + ": transfer " + len + " bytes");
			}
		} catch (Exception e) {
			logger.error(this + ": bouncing error", e);
		} finally {
			relay.closeBouncing(id);
		}
	}

}
