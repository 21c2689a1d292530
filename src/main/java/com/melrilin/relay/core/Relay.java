package com.melrilin.relay.core;

import com.melrilin.relay.bo.BoucingInfo;
import com.melrilin.relay.bo.RelayInfo;
import com.melrilin.relay.config.Config;
import com.melrilin.relay.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Serves one session: it listens on the local port and, for every client, opens a connection to
 * the remote address and relays both ways.
 */
public class Relay extends Thread {
	private final RelayInfo relayInfo;
	private final Logger logger;
	
	private volatile ServerSocket serverSocket;
	
	// Changed by the accept thread and by every Bouncing thread.
	private final  Map<String, BoucingInfo> mapBoucingInfos = Collections.synchronizedMap(new HashMap<String, BoucingInfo>());
	
	public Relay(RelayInfo relayInfo) {
		this.relayInfo = relayInfo;
		// The logger is named after the session, so each session logs under its own category.
		logger = Logger.getLogger(relayInfo.getName());
	}
	
	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(relayInfo.getLocalPort());
			logger.info("Listening on " + serverSocket.getLocalPort() + " ...");
			
			// Runs until bind or accept throws, for example once the server socket is closed, and the
			// outer catch logs; or until close interrupts it before the next accept.
			while(!isInterrupted()) {
				logger.info("Wait for more connection");
				Socket sockFrom = serverSocket.accept();

				System.out.println("My IP: " + getMyIP());

				// Read again on every accept. The limit counts the pairs in mapBoucingInfos, so
				// with the default of 1 a second client is refused while the first is still open.
				int maxConnection = Config.getInstance().getMaxConnection();
				if(getConnectionCounter() >= maxConnection) {
					String message = "The connections is too muchs. Maximum of connections is " + maxConnection;
					logger.warn(message);
					// The refused client gets a plain-text error message before its socket is
					// closed.
					writeMessage(sockFrom, "Error: " + message);
					Utils.closeSocket(sockFrom, logger);
					continue;
				}
				
				Socket sockTo = null;
				try {
					// Connecting blocks this loop until it succeeds or fails, so no other client
					// is accepted meanwhile.
					sockTo = new Socket(relayInfo.getRemoteAddr(), relayInfo.getRemotePort());
					
					BoucingInfo boucingInfo = createBoucing(sockFrom, sockTo);
					if(boucingInfo != null) {
						mapBoucingInfos.put(boucingInfo.getId(), boucingInfo);
						boucingInfo.start();
					}
				} catch(IOException e) {
					String message = "Unable to connect from " + getMyIP() + " to " + relayInfo.getRemoteAddr() + " at port " + relayInfo.getRemotePort();
					logger.error(message);
					writeMessage(sockFrom, "Error: " + message);
					// sockTo is still null here when the connect itself failed.
					Utils.closeSocket(sockTo, logger);
					Utils.closeSocket(sockFrom, logger);
				}
			}
			serverSocket.close();
		} catch(Exception e) {
			logger.info("Stop accept new relay for " + relayInfo.getLocalPort() + ":" + relayInfo.getRemoteAddr() + ":" + relayInfo.getRemotePort(), e);
		}
	}
	
	private int getConnectionCounter() {
		return mapBoucingInfos.size();
	}
		
	private void writeMessage(Socket socket, String message) {
		try {
			OutputStream out = socket.getOutputStream();
			// Encoded with the platform default charset.
			byte[] data = message.getBytes();
			out.write(data, 0, data.length);
		} catch(Exception e) {
			logger.warn("Unable to write string to socket", e);
		}
	}
	
	private BoucingInfo createBoucing(Socket socketFrom, Socket socketTo) {
		if(socketFrom != null && socketTo != null) {
			String id = socketFrom.getInetAddress().getHostAddress() + "-" + socketTo.getInetAddress().getHostAddress() + "-" + getConnectionCounter() + "-" + System.currentTimeMillis();
			logger.info("Create bouncing with id=" + id);
			
			// Both threads share the id and the sockets, with the roles swapped, one thread per
			// direction.
			Bouncing bouncingFrom = new Bouncing(id, this, socketFrom, socketTo, logger);
			Bouncing bouncingTo = new Bouncing(id, this, socketTo, socketFrom, logger);
			return new BoucingInfo(id, socketFrom, socketTo, bouncingFrom, bouncingTo, logger);
		} else {
			// Thrown when either socket is null.
			throw new NullPointerException("sockFrom, sockTo is not null!!!");
		}
	}

	/**
	 * Called by either Bouncing thread when it ends. Only the first call for an id finds the
	 * entry, removes it and stops the pair; later calls do nothing.
	 */
	public void closeBouncing(String id) {
		BoucingInfo bi = mapBoucingInfos.remove(id);
		if(bi != null) {
			closeBouncing(bi);
		}
	}
	
	/**
	 * Closes the server socket, which ends the accept loop, and stops every open pair. A relay
	 * that has not bound yet closes its server socket as soon as it has.
	 */
	public void close() {
		interrupt();
		try {
			if(serverSocket != null) {
				serverSocket.close();
				// A client accepted as the socket closed is still paired: wait for the loop to end.
				join();
			}
		} catch(Exception e) {
			logger.warn("Unable to close server socket", e);
		}
		for(String id: mapBoucingInfos.keySet().toArray(new String[0])) {
			closeBouncing(id);
		}
	}
	
	private void closeBouncing(BoucingInfo bi) {
		bi.stop();
	}
	
	private String getMyIP() {
		String myIP = "0.0.0.0";
		try {
			myIP = getLocalHostLANAddress().getHostAddress();
		} catch(Exception e) {
			logger.warn(e);
		}
		return myIP;
	}
	
	/** 
	 * Returns an <code>InetAddress</code> object encapsulating what is most 
	 * likely the machine's LAN IP address. 
	 * <p/> 
	 * This method scans all IP addresses on all network interfaces of 
	 * the host machine. It returns the first site-local address it finds; 
	 * if there is none, it returns the first non-loopback address found. 
	 * <p/> 
	 * If no non-loopback address is found, it falls back to returning the 
	 * result of <code>InetAddress.getLocalHost</code>. 
	 * 
	 * @throws UnknownHostException If the LAN address of the machine cannot be found. 
	 */ 
	private static InetAddress getLocalHostLANAddress() throws UnknownHostException { 
	    try { 
	        InetAddress candidateAddress = null; 
	        // Iterate all NICs (network interface cards)... 
	        for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
	            NetworkInterface iface = ifaces.nextElement(); 
	            // Iterate all IP addresses assigned to each card... 
	            for (Enumeration<InetAddress> inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) { 
	                InetAddress inetAddr = inetAddrs.nextElement(); 
	                if (!inetAddr.isLoopbackAddress()) { 
	                    if (inetAddr.isSiteLocalAddress()) { 
	                        // Found non-loopback site-local address. Return it immediately... 
	                        return inetAddr; 
	                    } 
	                    else if (candidateAddress == null) { 
	                        // Found non-loopback address, but not necessarily site-local. 
	                        // Store it as a candidate to be returned if site-local address is not subsequently found... 
	                        candidateAddress = inetAddr; 
	                        // Only the first non-loopback non-site-local address is kept as candidate. 
	                    } 
	                } 
	            } 
	        } 
	        if (candidateAddress != null) { 
	            // No site-local address was found, but some other non-loopback address was. 
	            return candidateAddress; 
	        } 
	        // At this point, we did not find a non-loopback address. 
	        // Fall back to returning whatever InetAddress.getLocalHost() returns... 
	        InetAddress jdkSuppliedAddress = InetAddress.getLocalHost(); 
	        if (jdkSuppliedAddress == null) { 
	            throw new UnknownHostException("The JDK InetAddress.getLocalHost() method unexpectedly returned null."); 
	        } 
	        return jdkSuppliedAddress; 
	    } 
	    catch (Exception e) { 
	        UnknownHostException unknownHostException = new UnknownHostException("Failed to determine LAN address: " + e); 
	        // Keeps the original exception as the cause.
	        unknownHostException.initCause(e); 
	        throw unknownHostException; 
	    } 
	} 
}
