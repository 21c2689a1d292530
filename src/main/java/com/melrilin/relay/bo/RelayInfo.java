/*
 * Describes one relay session: the local port to listen on and the remote host and port to forward
 * to, parsed from a colon-separated configuration string.
 */
package com.melrilin.relay.bo;

public class RelayInfo {
	// <name>:<localPort>:<remoteAddr>:<remotePort>
	private String name;
	private int localPort;
	private int remotePort;
	private String remoteAddr;
	public RelayInfo(String name, int lport, String raddr, int rport) {
		this.name = name;
		this.localPort = lport;
		this.remoteAddr = raddr;
		this.remotePort = rport;
	}
	
	public RelayInfo(String name, String raddr, int rport) {
		this.name = name;
		this.remoteAddr = raddr;
		this.remotePort = rport;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getLocalPort() {
		return localPort;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	public String getRemoteAddr() {
		return remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
	
	public static RelayInfo parse(String param) {
		String prs[] = param.split(":");
		try {
			if(prs.length == 4) {
				return new RelayInfo(prs[0], Integer.parseInt(prs[1]), prs[2], Integer.parseInt(prs[3]));
			} if(prs.length == 3) {
				// lport:caddr:cport, named after its local port.
				return new RelayInfo(prs[0], Integer.parseInt(prs[0]), prs[1], Integer.parseInt(prs[2]));
			}
		} catch(Exception e) {
			throw new IllegalArgumentException("Relay session is invalid format. Valid format is name:lport:caddr:cport or lport:caddr:cport", e);
		}
		
		throw new IllegalArgumentException("Relay session is invalid format. Valid format is name:lport:caddr:cport or lport:caddr:cport");
	}
}
