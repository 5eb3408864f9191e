/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.IOException;

/**
 * Lists the devices a controller serves and connects to them.
 */
public interface INovacomController {
	NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException;

	INovacomDevice connectToDevice(NovaDeviceInfo info) throws IOException, NovacomException;
}
