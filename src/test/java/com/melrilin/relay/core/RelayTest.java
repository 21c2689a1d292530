/*
 * Runs single Relay threads on loopback against an echo server, an unused port and a remote that
 * hangs up at once. It checks the connection limit from Config, the error text a client gets when
 * the remote can't be reached, and that the client side closes when the remote does. Each test
 * starts its own daemon relay on a fresh port, so tests share no listeners.
 */
package com.melrilin.relay.core;

import static com.melrilin.relay.TestSockets.connect;
import static com.melrilin.relay.TestSockets.daemon;
import static com.melrilin.relay.TestSockets.exchange;
import static com.melrilin.relay.TestSockets.freePort;
import static com.melrilin.relay.TestSockets.readAll;
import static com.melrilin.relay.TestSockets.startEcho;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrilin.relay.bo.RelayInfo;
import com.melrilin.relay.config.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RelayTest {
	/**
	 * Starts a Relay, as RelayManager does, from 127.0.0.1 on a free port to the given remote port.
	 */
	private static int startRelay(int remotePort) throws IOException {
		// freePort closes its probe socket before returning, so the relay can bind that number
		// afterward.
		int port = freePort();
		Relay relay = new Relay(RelayInfo.parse("test:" + port + ":127.0.0.1:" + remotePort));
		relay.setDaemon(true);
		relay.start();
		return port;
	}

	@Test
	public void refusesClientsOverTheLimitUntilAPairCloses() throws Exception {
		int echoPort = freePort();
		startEcho(echoPort);
		int port = startRelay(echoPort);
		int max = Config.getInstance().getMaxConnection();

		List<Socket> clients = new ArrayList<Socket>();
		// Exactly max clients are opened, and each must echo before the extra one is tried.
		for(int i = 0; i < max; i++) {
			Socket client = connect(port);
			assertEquals("hi", exchange(client, "hi"));
			clients.add(client);
		}
		try(Socket extra = connect(port)) {
			// The refused client gets this one message and then end of stream, which readAll waits
			// for.
			assertEquals("Error: The connections is too muchs. Maximum of connections is " + max, readAll(extra));
		}

		clients.get(0).close();
		// The relay frees the slot once it has seen the close, so a new client may still be refused for a moment.
		boolean relayed = false;
		long deadline = System.currentTimeMillis() + 5000;
		// An attempt that ends in an IOException or a short echo is retried until 5 s have passed.
		while(!relayed && System.currentTimeMillis() < deadline) {
			try(Socket client = connect(port)) {
				relayed = "hi".equals(exchange(client, "hi"));
			} catch(IOException e) {
			}
		}
		assertTrue("a client is relayed again after a pair closed", relayed);
		for(Socket client : clients) {
			client.close();
		}
	}

	@Test
	public void reportsARemoteThatIsDown() throws Exception {
		// Nothing listens on downPort, so the relay's connection to the remote fails.
		int downPort = freePort();
		int port = startRelay(downPort);
		try(Socket client = connect(port)) {
			String message = readAll(client);
			assertTrue(message, message.startsWith("Error: Unable to connect from "));
			assertTrue(message, message.endsWith(" to 127.0.0.1 at port " + downPort));
		}
	}

	@Test
	public void closesTheClientWhenTheRemoteCloses() throws Exception {
		final ServerSocket remote = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while(true) {
					// Each accepted remote connection is closed at once.
					remote.accept().close();
				}
			} catch(IOException e) {
			}
		});
		int port = startRelay(remote.getLocalPort());
		// A pair whose remote closes at once must still be found and closed, every time.
		for(int i = 0; i < 20; i++) {
			try(Socket client = connect(port)) {
				client.setSoTimeout(2000);
				assertEquals("", readAll(client));
			}
		}
		remote.close();
	}
}
