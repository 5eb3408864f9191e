package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.shell.AbstractCommand;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.appmanager.RunningAppInfo;
import com.belraria.webos.tools.packagemanager.AppInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for shell commands, with helpers that resolve a device or an app id. Lookups that do not
 * end on exactly one target throw IOException, and the message lists the candidates.
 */
public abstract class Command extends AbstractCommand {
	/**
	 * Formats a device as "name" {lowercased id} transport port. Any IOException from a getter
	 * yields "?", so one unreadable device does not abort a whole listing.
	 */
	protected String getDeviceDescription(Device device) {
		try {
			return String
					.format("\"%s\" {%s} %s %d", device.getName(), device
							.getId().toLowerCase(), device.getTransportType(),
							device.getPort());
		} catch (IOException e) {
			return "?";
		}
	}

	protected void listDevices(DeviceManager deviceMgr) throws IOException {
		Device[] devices = deviceMgr.getAllDevices();
		for (Device d : devices) {
			console.message(getDeviceDescription(d));
		}
	}

	/**
	 * With a name, exactly one match is required. With no name, a lone device is used, otherwise
	 * the default device.
	 */
	protected Device getDevice(String deviceName,
			DeviceManager deviceMgr)
			throws IOException {
		if (deviceName != null) {
			Device[] deviceInfos = deviceMgr.getMatchingDevices(deviceName);
			if (deviceInfos.length == 0) {
				// On no match, every device is listed so the user can pick one.
				deviceInfos = deviceMgr.getAllDevices();
				if (deviceInfos.length == 0) {
					throw new IOException("no devices found");
				}
				StringBuilder buf = new StringBuilder();
				buf.append("no matches for \"" + deviceName + "\"\n");
				buf.append("select a device:\n");
				for (int i = 0; i < deviceInfos.length; i++) {
					if (i > 0) {
						buf.append("\n");
					}
					Device d = deviceInfos[i];
					buf.append(getDeviceDescription(d));
				}
				throw new IOException(buf.toString());
			}
			if (deviceInfos.length > 1) {
				StringBuilder buf = new StringBuilder();
				buf.append("multiple matches for \"" + deviceName + "\"\n");
				buf.append("select a device:\n");
				for (int i = 0; i < deviceInfos.length; i++) {
					if (i > 0) {
						buf.append("\n");
					}
					Device d = deviceInfos[i];
					buf.append(getDeviceDescription(d));
				}
				throw new IOException(buf.toString());
			}
			return deviceInfos[0];
		} else {
			Device[] devices = deviceMgr.getAllDevices();
			if (devices.length == 0) {
				throw new IOException("no devices found");
			}
			if (devices.length == 1) {
				return devices[0];
			}
			// Several devices and no name: only the default device can settle it.
			Device device = deviceMgr.getDefaultDevice();
			if (device == null) {
				throw new IOException("no device found");
			}
			return device;
		}
	}

	/**
	 * Running apps get a "* " prefix, matched by exact id equality; a null version prints as "?".
	 */
	protected void listApps(String deviceName, DeviceManager deviceMgr)
	throws IOException {
		Device device = getDevice(deviceName, deviceMgr);
		AppManager appMgr = new AppManager(device.connect());
		console.message("listing applications on device "
				+ getDeviceDescription(device));
		AppInfo[] apps = appMgr.listApps();
		RunningAppInfo[] runningApps = appMgr.listRunningApps();
		for (AppInfo info : apps) {
			boolean isRunning = false;
			for (RunningAppInfo r : runningApps) {
				if (r.getId().equals(info.getId())) {
					isRunning = true;
					break;
				}
			}
			String title = info.getTitle();
			String id = info.getId();
			String version = info.getVersion();
			if (version == null) {
				version = "?";
			}
			String prefix = "";
			if (isRunning) {
				prefix = "* ";
			}
			console.message(prefix + id + " " + version + " \"" + title
					+ "\"");
		}
	}

	/**
	 * Matches the pattern case-insensitively as a substring of each id and each title.
	 */
	protected String getMatchingAppId(AppManager appMgr,
			String pattern)
			throws IOException {
		AppInfo[] apps = appMgr.listApps();
		String matchPattern = pattern.toLowerCase();
		// Quotes are stripped only from patterns longer than two characters, and only when both
		// ends carry the same quote mark, e.g. 'foo' becomes foo.
		if (matchPattern.length() > 2) {
			int first = matchPattern.charAt(0);
			int last = matchPattern.charAt(matchPattern.length() - 1);
			if ((first == '\"' || first == '\'') && last == first) {
				matchPattern = matchPattern.substring(1,
						matchPattern.length() - 1);
			}
		}
		Set<String> allIds = new HashSet<String>();
		Set<String> idMatches = new HashSet<String>();
		// Holds ids of apps whose title matched, so it can be merged with idMatches later.
		Set<String> titleMatches = new HashSet<String>();
		for (AppInfo app : apps) {
			String id = app.getId();
			allIds.add(id);
			if (id.toLowerCase().indexOf(matchPattern) != -1) {
				idMatches.add(id);
			}
			String title = app.getTitle();
			if (title.toLowerCase().indexOf(matchPattern) != -1) {
				titleMatches.add(id);
			}
		}
		if (idMatches.isEmpty() && titleMatches.isEmpty()) {
			StringBuilder buf = new StringBuilder();
			buf.append("no matches for \"" + pattern + "\"\n");
			buf.append("use " + getCommand() + " -l to list applications");
			throw new IOException(buf.toString());
		}
		// A single id match wins if no title matched, or if it equals the whole pattern ignoring
		// case.
		if (idMatches.size() == 1) {
			String id = idMatches.iterator().next();
			if (titleMatches.isEmpty()) {
				return id;
			} else if (id.equalsIgnoreCase(matchPattern)) {
				return id;
			}
		}
		if (titleMatches.size() == 1 && idMatches.isEmpty()) {
			return titleMatches.iterator().next();
		}
		Set<String> allMatches = new HashSet<String>(idMatches);
		allMatches.addAll(titleMatches);
		String[] ids = allMatches.toArray(new String[allMatches.size()]);
		StringBuilder buf = new StringBuilder();
		// Up to five candidates are listed, sorted; more only point to the -l listing.
		if (ids.length <= 5) {
			buf.append("multiple matches for \"" + pattern + "\"\n");
			buf.append("select an app id:\n");
			Arrays.sort(ids);
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				if (i > 0) {
					buf.append("\n");
				}
				buf.append(id);
			}
		} else {
			buf.append("too many matches for \"" + pattern + "\"\n");
			buf.append("use " + getCommand() + " -l to list applications");
		}
		throw new IOException(buf.toString());
	}
}
