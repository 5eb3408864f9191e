/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

/**
 * The description of a device a controller lists.
 */
public class NovaDeviceInfo {
	private final String uid;
	private final String name;
	private final String transport;
	private final int port;

	public NovaDeviceInfo(String uid, String name, String transport, int port) {
		this.uid = uid;
		this.name = name;
		this.transport = transport;
		this.port = port;
	}

	public String getUIDString() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTransport() {
		return transport;
	}

	public int getPort() {
		return port;
	}
}
