/*
 * Adds novacom connection options to a jargs parser, then turns the parsed values into a
 * NovacomOptions record that later calls use to list, name or connect to a device.
 * addNovacomOptions must run on the same instance before getNovacomOptions, because it stores the
 * Option handles that getNovacomOptions reads. Device lookup happens while the options are read.
 * getDeviceName and connectDevice report a missing device, naming it when one was requested.
 * NovacomUtil errors are wrapped in NovacomHelperException.
 */
package com.belraria.webos.util;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.webos.util.novacom.NovacomUtil;
import com.belraria.webos.util.novacom.NovacomUtil.NovacomUtilException;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

public class NovacomHelper {
	private Option listDevicesOption;
	private Option hostOption;
	private Option portOption;
	private Option deviceOption;

	public static class NovacomHelperException extends Exception {
		private static final long serialVersionUID = -774103373895235368L;

		public NovacomHelperException(String message) {
			super(message);
		}

		public NovacomHelperException(Throwable t) {
			super(t);
		}
	}

	/**
	 * Options left unset leave host null and port 0, and these values are passed unchanged to
	 * NovacomUtil. deviceInfo is null when the lookup returned none.
	 */
	public static class NovacomOptions {
		private String host;
		private int port;
		private String deviceName;
		private boolean listDevices;
		private NovaDeviceInfo deviceInfo;

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public boolean isListDevices() {
			return listDevices;
		}
	}

	public void addNovacomOptions(CmdLineParser parser) {
		listDevicesOption = parser.addBooleanOption("list-devices");
		hostOption = parser.addStringOption("host");
		portOption = parser.addIntegerOption("port");
		deviceOption = parser.addStringOption('d', "device");
	}

	public NovacomOptions getNovacomOptions(CmdLineParser parser) throws NovacomHelperException {
		NovacomOptions options = new NovacomOptions();
		String host = (String) parser.getOptionValue(hostOption);

		if (host != null) {
			options.host = host;
		}

		Integer port = (Integer) parser.getOptionValue(portOption);

		if (port != null) {
			options.port = port;

			// Ports outside 0 to 65535 are rejected, so --port 70000 fails before any device
			// lookup.
			if (options.port < 0 ||
				options.port > 65535)
			{
				throw new NovacomHelperException("illegal value for port");
			}
		}

		options.listDevices = (Boolean) parser.getOptionValue(listDevicesOption, Boolean.FALSE);

		try {
			String deviceName = (String) parser.getOptionValue(deviceOption);

			// A --device name (short form -d) selects a device by that name. Without it, the
			// default device for the host and port is used.
			if (deviceName != null) {
				options.deviceName = deviceName;
				options.deviceInfo = NovacomUtil.findNovacomDevice(options.host, options.port, options.deviceName);
			} else {
				options.deviceInfo = NovacomUtil.getDefaultNovacomDevice(options.host, options.port);
			}
		} catch (NovacomUtilException e) {
			throw new NovacomHelperException(e);
		}

		return options;
	}

	public String[] listDevices(NovacomOptions options) throws NovacomHelperException {
		try {
			return NovacomUtil.listDevices(options.host, options.port);
		} catch (NovacomUtilException e) {
			throw new NovacomHelperException(e);
		}
	}

	public String getDeviceName(NovacomOptions options) throws NovacomHelperException {
		if (options.deviceInfo == null) {
			if (options.deviceName != null) {
				throw new NovacomHelperException("device \"" + options.deviceName + "\" not found");
			}
			else {
				throw new NovacomHelperException("no device found");
			}
		}
		return NovacomUtil.getDeviceName(options.deviceInfo);
	}

	public INovacomDevice connectDevice(NovacomOptions options) throws NovacomHelperException {
		try {
			// Same missing-device check as getDeviceName, done before any connection attempt.
			if (options.deviceInfo == null) {
				if (options.deviceName != null) {
					throw new NovacomHelperException("device \"" + options.deviceName + "\" not found");
				}
				else {
					throw new NovacomHelperException("no device found");
				}
			}
			return NovacomUtil.connect(options.host, options.port,
					options.deviceInfo);
		} catch (NovacomUtilException e) {
			throw new NovacomHelperException(e);
		}
	}
}
