package com.melrilin.relay.utils;

import java.net.Socket;

import org.apache.log4j.Logger;

public class Utils {
	/**
	 * A null socket is skipped; a failed close is only logged.
	 */
	public static void closeSocket(Socket socket, Logger logger) {
		if(socket == null) {
			return;
		}
		try {
			socket.close();
		} catch(Exception e) {
			logger.warn("Unable to close socket " + socket, e);
		}
	}
}
