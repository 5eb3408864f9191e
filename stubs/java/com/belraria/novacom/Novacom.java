/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.IOException;

/**
 * Hands out controllers. The stand-in connects nowhere: a controller only remembers its host and
 * port, and serves the stand-in device whose folder the setting names.
 */
public final class Novacom {
	private Novacom() {
	}

	public static INovacomController getController(String host, int port) {
		return new INovacomController() {
			public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException {
				return new NovaDeviceInfo[0];
			}

			public INovacomDevice connectToDevice(NovaDeviceInfo info) throws IOException, NovacomException {
				throw new NovacomException("no such device: " + info.getUIDString());
			}
		};
	}
}
