/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.File;
import java.io.IOException;

/**
 * Hands out controllers. The stand-in connects nowhere: a controller only remembers its host and
 * port, and serves the stand-in device whose folder the setting names (none without it).
 */
public final class Novacom {
	private Novacom() {
	}

	public static INovacomController getController(final String host, final int port) {
		return new INovacomController() {
			public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException {
				File folder = StandInDevice.folder();
				if (folder == null) {
					return new NovaDeviceInfo[0];
				}
				return new NovaDeviceInfo[] { StandInDevice.info(folder) };
			}

			public INovacomDevice connectToDevice(NovaDeviceInfo info) throws IOException, NovacomException {
				File folder = StandInDevice.folder();
				if (folder == null || !StandInDevice.info(folder).getUIDString().equals(info.getUIDString())) {
					throw new NovacomException("no such device: " + info.getUIDString());
				}
				folder.mkdirs();
				return new StandInDevice(folder);
			}
		};
	}
}
