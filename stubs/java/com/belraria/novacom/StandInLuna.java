/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * luna-send and the services of the stand-in device, with their state kept in the device folder.
 * See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * luna-send on the stand-in device. Replies are written one JSON object a line.
 */
final class StandInLuna {
	static final String APPS_ROOT = "/media/cryptofs/apps";
	static final String APPLICATIONS = APPS_ROOT + "/usr/palm/applications/";
	static final String SERVICES = APPS_ROOT + "/usr/palm/services/";
	static final String STATE = "/var/standin/state.json";
	static final String PACKAGES = "/var/standin/packages/";
	static final String LOG = "/var/log/messages";
	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");

	private final StandInDevice device;

	StandInLuna(StandInDevice device) {
		this.device = device;
	}

	/** luna-send [-n N] [-i] URL [JSON] */
	int send(List<String> args, OutputStream out) throws Exception {
		String url = null;
		String params = "";
		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i);
			if (arg.equals("-n")) {
				i++;
			} else if (!arg.equals("-i")) {
				if (url == null) {
					url = arg;
				} else {
					params = arg;
				}
			}
		}
		if (url == null || !url.matches("(palm|luna)://.+/.+")) {
			return 1;
		}
		String call = url.substring(url.indexOf("://") + 3);
		JSONObject request = params.trim().isEmpty() ? new JSONObject() : new JSONObject(params);
		for (JSONObject reply : call(call, request)) {
			out.write((reply.toString() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		return 0;
	}

	private static JSONObject success() {
		return new JSONObject().put("returnValue", true);
	}

	private static JSONObject failure(String errorText) {
		return new JSONObject().put("returnValue", false).put("errorText", errorText);
	}

	private static List<JSONObject> replies(JSONObject... replies) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : replies) {
			list.add(r);
		}
		return list;
	}

	/** one service call; the state file is locked for its length */
	private List<JSONObject> call(String call, JSONObject request) throws Exception {
		File stateFile = device.file(STATE);
		stateFile.getParentFile().mkdirs();
		try (RandomAccessFile lockFile = new RandomAccessFile(stateFile.getPath() + ".lock", "rw");
				FileLock lock = lockFile.getChannel().lock()) {
			JSONObject state = stateFile.isFile() ? new JSONObject(Files.readString(stateFile.toPath())) : new JSONObject();
			List<JSONObject> replies = call(call, request, state);
			Files.writeString(stateFile.toPath(), state.toString(1));
			return replies;
		}
	}

	private List<JSONObject> call(String call, JSONObject request, JSONObject state) throws Exception {
		JSONArray running = state.optJSONArray("running");
		if (running == null) {
			running = new JSONArray();
			state.put("running", running);
		}
		if (call.equals("com.belraria.applicationManager/listApps")) {
			JSONArray apps = new JSONArray();
			for (JSONObject info : installedApps().values()) {
				apps.put(new JSONObject().put("id", info.getString("id")).put("version", info.optString("version"))
						.put("title", info.optString("title")));
			}
			return replies(success().put("apps", apps));
		} else if (call.equals("com.belraria.applicationManager/listPackages")) {
			return replies(success().put("packages", listPackages()));
		} else if (call.equals("com.belraria.applicationManager/running")) {
			return replies(success().put("running", running));
		} else if (call.equals("com.belraria.applicationManager/launch")) {
			String id = request.optString("id");
			JSONObject info = installedApps().get(id);
			if (info == null) {
				return replies(failure("unknown application " + id));
			}
			int pid = state.optInt("nextPid", 1000) + 1;
			state.put("nextPid", pid);
			running.put(new JSONObject().put("id", id).put("processid", String.valueOf(pid)));
			JSONObject launchParams = request.optJSONObject("params");
			log(id, "launched as process " + pid + (launchParams == null ? "" : " with " + launchParams) + ", file://"
					+ APPLICATIONS + id + "/" + info.optString("main", "index.html") + ":1");
			return replies(success().put("processId", String.valueOf(pid)));
		} else if (call.equals("com.belraria.applicationManager/close")) {
			String pid = request.optString("processId");
			for (int i = 0; i < running.length(); i++) {
				JSONObject app = running.getJSONObject(i);
				if (app.getString("processid").equals(pid)) {
					running.remove(i);
					log(app.getString("id"), "closed process " + pid);
					return replies(success());
				}
			}
			return replies(failure("no process " + pid));
		} else if (call.equals("com.belraria.appinstaller/installNoVerify")) {
			return subscription(state, install(request.optString("target"), running));
		} else if (call.equals("com.belraria.appinstaller/remove")) {
			return subscription(state, remove(request.optString("packageName"), running));
		} else if (call.equals("com.belraria.applicationManager/inspect")
				|| call.startsWith("com.belraria.display/control/")
				|| call.equals("com.belraria.logctld/setloglevel")
				|| call.startsWith("com.belraria.systemmanager/")) {
			JSONObject settings = state.optJSONObject("settings");
			if (settings == null) {
				settings = new JSONObject();
				state.put("settings", settings);
			}
			settings.put(call, request);
			return replies(success());
		}
		return replies(failure("unknown method " + call));
	}

	/** the replies of an installer call: the subscription, then its status */
	private static List<JSONObject> subscription(JSONObject state, String status) {
		String ticket = String.valueOf(state.optInt("nextTicket", 0) + 1);
		state.put("nextTicket", Integer.parseInt(ticket));
		return replies(success().put("subscribed", true).put("ticket", ticket),
				new JSONObject().put("ticket", ticket).put("status", status));
	}

	/** the appinfo.json of each installed app, by id */
	private Map<String, JSONObject> installedApps() throws IOException {
		Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
		String[] ids = device.file(APPLICATIONS).list();
		if (ids != null) {
			java.util.Arrays.sort(ids);
			for (String id : ids) {
				File info = device.file(APPLICATIONS + id + "/appinfo.json");
				if (info.isFile()) {
					apps.put(id, new JSONObject(Files.readString(info.toPath())));
				}
			}
		}
		return apps;
	}

	/** the recorded packages, with the apps and services their files hold */
	private JSONArray listPackages() throws IOException {
		JSONArray packages = new JSONArray();
		String[] names = device.file(PACKAGES).list();
		if (names == null) {
			return packages;
		}
		java.util.Arrays.sort(names);
		for (String name : names) {
			JSONObject record = new JSONObject(Files.readString(device.file(PACKAGES + name).toPath()));
			JSONArray apps = new JSONArray();
			JSONArray services = new JSONArray();
			for (Object f : record.getJSONArray("files")) {
				String path = (String) f;
				if (path.startsWith(APPLICATIONS) && path.endsWith("/appinfo.json")
						&& path.indexOf('/', APPLICATIONS.length()) == path.length() - "/appinfo.json".length()) {
					JSONObject info = new JSONObject(Files.readString(device.file(path).toPath()));
					apps.put(new JSONObject().put("id", info.getString("id")).put("version", info.optString("version"))
							.put("title", info.optString("title")));
				} else if (path.startsWith(SERVICES) && path.endsWith("/services.json")) {
					String id = path.substring(SERVICES.length(), path.length() - "/services.json".length());
					services.put(new JSONObject().put("id", id));
				}
			}
			packages.put(new JSONObject().put("id", record.getString("id")).put("version", record.getString("version"))
					.put("apps", apps).put("services", services));
		}
		return packages;
	}

	/** installs an ipk: an ar of debian-binary, control.tar.gz and data.tar.gz */
	private String install(String target, JSONArray running) throws IOException {
		Map<String, byte[]> members = new LinkedHashMap<String, byte[]>();
		try {
			byte[] data = Files.readAllBytes(device.file(target).toPath());
			if (!new String(data, 0, 8, StandardCharsets.US_ASCII).equals("!<arch>\n")) {
				return "FAILED_IPKG_INSTALL";
			}
			for (int pos = 8; pos + 60 <= data.length;) {
				String header = new String(data, pos, 60, StandardCharsets.US_ASCII);
				String name = header.substring(0, 16).trim();
				int size = Integer.parseInt(header.substring(48, 58).trim());
				members.put(name.endsWith("/") ? name.substring(0, name.length() - 1) : name,
						java.util.Arrays.copyOfRange(data, pos + 60, pos + 60 + size));
				pos += 60 + size + (size % 2);
			}
			String control = null;
			for (Map.Entry<String, byte[]> e : untar(members.get("control.tar.gz")).entrySet()) {
				if (e.getKey().equals("./control") || e.getKey().equals("control")) {
					control = new String(e.getValue(), StandardCharsets.UTF_8);
				}
			}
			String id = field(control, "Package");
			String version = field(control, "Version");
			Map<String, byte[]> files = untar(members.get("data.tar.gz"));
			if (id == null || version == null) {
				return "FAILED_IPKG_INSTALL";
			}
			if (device.file(PACKAGES + id + ".json").isFile()) {
				remove(id, running);
			}
			JSONArray installed = new JSONArray();
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				String path = APPS_ROOT + "/" + e.getKey().replaceFirst("^\\./", "");
				File file = device.file(path);
				if (e.getValue() == null) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), e.getValue());
					installed.put(path);
				}
			}
			File record = device.file(PACKAGES + id + ".json");
			record.getParentFile().mkdirs();
			Files.writeString(record.toPath(),
					new JSONObject().put("id", id).put("version", version).put("files", installed).toString(1));
			return "SUCCESS";
		} catch (RuntimeException | IOException e) {
			return "FAILED_IPKG_INSTALL";
		}
	}

	/** the entries of a tar.gz, name to content (null for a folder) */
	private static Map<String, byte[]> untar(byte[] tgz) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (TarInputStream in = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(tgz)))) {
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().contains("..")) {
					throw new IOException("bad path " + entry.getName());
				}
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				in.copyEntryContents(content);
				entries.put(entry.getName(), entry.isDirectory() ? null : content.toByteArray());
			}
		}
		return entries;
	}

	private static String field(String control, String name) {
		if (control != null) {
			for (String line : control.split("\n")) {
				if (line.startsWith(name + ":")) {
					return line.substring(name.length() + 1).trim();
				}
			}
		}
		return null;
	}

	/** removes a package's files and record, and ends its running apps */
	private String remove(String id, JSONArray running) throws IOException {
		File record = device.file(PACKAGES + id + ".json");
		if (!record.isFile()) {
			return "FAILED_REMOVE_PACKAGE_NOT_FOUND";
		}
		for (Object f : new JSONObject(Files.readString(record.toPath())).getJSONArray("files")) {
			String path = (String) f;
			device.file(path).delete();
			if (path.startsWith(APPLICATIONS)) {
				String appId = path.substring(APPLICATIONS.length(), path.indexOf('/', APPLICATIONS.length()));
				for (int i = running.length() - 1; i >= 0; i--) {
					if (running.getJSONObject(i).getString("id").equals(appId)) {
						running.remove(i);
					}
				}
			}
			for (File dir = device.file(path).getParentFile(); dir.delete(); dir = dir.getParentFile()) {
				// empty folders go with their last file
			}
		}
		record.delete();
		return "SUCCESS";
	}

	/** appends a JavaScript log line of an app to the device log */
	private void log(String appId, String message) throws IOException {
		String line = ZonedDateTime.now(ZoneOffset.UTC).format(LOG_TIME) + " [" + ProcessHandle.current().pid() + "] "
				+ StandInDevice.NAME + " user.notice LunaSysMgr: {LunaSysMgrJS}: " + appId + ": Info: " + message + "\n";
		File log = device.file(LOG);
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
