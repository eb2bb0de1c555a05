package com.bradaren.framework.server.thrift;

/**
 * Address of the client making a call, handed to RemoteCallFilter.
 */
public class RemoteCallInfo {
	private String ip;
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
