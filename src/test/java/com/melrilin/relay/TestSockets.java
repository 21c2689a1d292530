package com.melrilin.relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Loopback helpers for the tests: an echo server, free ports, and short exchanges with a client.
 */
public class TestSockets {
	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Echoes every connection on 127.0.0.1:port back to its sender, in daemon threads.
	 */
	public static void startEcho(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while(true) {
					final Socket s = server.accept();
					daemon(() -> {
						try {
							InputStream in = s.getInputStream();
							OutputStream out = s.getOutputStream();
							byte[] buff = new byte[1024];
							int len;
							while((len = in.read(buff)) != -1) {
								out.write(buff, 0, len);
							}
							s.close();
						} catch(IOException e) {
						}
					});
				}
			} catch(IOException e) {
			}
		});
	}

	public static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Connects to 127.0.0.1:port, retrying for up to 5 s while nothing listens there yet.
	 */
	public static Socket connect(int port) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while(true) {
			try {
				Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				s.setSoTimeout(5000);
				return s;
			} catch(ConnectException e) {
				if(System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Sends text and reads back as many bytes, or fewer if the stream ends first.
	 */
	public static String exchange(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes("UTF-8"));
		byte[] buff = new byte[text.length()];
		int n = 0;
		int len;
		while(n < buff.length && (len = s.getInputStream().read(buff, n, buff.length - n)) != -1) {
			n += len;
		}
		return new String(buff, 0, n, "UTF-8");
	}

	/**
	 * Reads until the other side closes.
	 */
	public static String readAll(Socket s) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		int b;
		while((b = in.read()) != -1) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}
}
