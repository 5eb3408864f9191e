/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.IOException;

/**
 * A connection to one device.
 */
public interface INovacomDevice {
	INovacomStream runProgram(String path, String[] args) throws IOException, NovacomException;

	INovacomStream getFile(String path) throws IOException, NovacomException;

	INovacomStream putFile(String path) throws IOException, NovacomException;

	INovacomStream connectDevicePort(int port) throws IOException, NovacomException;

	void close() throws IOException;

	void killConnection() throws IOException, NovacomException;
}
