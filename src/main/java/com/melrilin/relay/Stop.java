/*
 * Entry point that calls stop on the RelayManager singleton instance.
 */
package com.melrilin.relay;

public class Stop {
	public static void main(String[] args) {
		RelayManager.getInstance().stop();
	}
}
