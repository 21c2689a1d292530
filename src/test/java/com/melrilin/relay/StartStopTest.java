package com.melrilin.relay;

import static com.melrilin.relay.TestSockets.connect;
import static com.melrilin.relay.TestSockets.exchange;
import static com.melrilin.relay.TestSockets.readAll;
import static com.melrilin.relay.TestSockets.startEcho;
import static org.junit.Assert.assertEquals;

import com.melrilin.relay.bo.RelayInfo;
import com.melrilin.relay.config.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start and Stop share the RelayManager singleton, so they run in this order in one class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartStopTest {
	private static RelayInfo session;

	@BeforeClass
	public static void startRelay() throws Exception {
		session = RelayInfo.parse(Config.getInstance().getRelaySessions()[0]);
		startEcho(session.getRemotePort());
		Start.main(new String[0]);
	}

	@Test
	public void test1StartRelaysBothWays() throws Exception {
		try(Socket client = connect(session.getLocalPort())) {
			assertEquals("hello", exchange(client, "hello"));
		}
	}

	@Test
	public void test2StopClosesTheRelayAndItsPairs() throws Exception {
		try(Socket open = connect(session.getLocalPort())) {
			assertEquals("hello", exchange(open, "hello"));
			Stop.main(new String[0]);
			// The open pair is closed too: its client reads the end of the stream.
			assertEquals("", readAll(open));
		}
		String reply = "";
		try(Socket client = new Socket(InetAddress.getLoopbackAddress(), session.getLocalPort())) {
			client.setSoTimeout(1000);
			reply = exchange(client, "hello");
		} catch(IOException e) {
			// Refused, reset or no reply in time: not relayed.
		}
		assertEquals("", reply);
	}
}
