/*
 * Starts the shared RelayManager singleton; command-line arguments are ignored.
 */
package com.melrilin.relay;

public class Start {
	public static void main(String[] args) {
		RelayManager.getInstance().start();
	}
}
