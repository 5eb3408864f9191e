/*
 * Runs the device commands palm-install, palm-launch, palm-log and palm-run against a device kept
 * as a plain folder, then checks their output and the files they leave in that folder. Two
 * packages are built once for the class and shared by the tests, while each test gets a fresh
 * device folder. Its path goes into the novacom.device.dir system property before the test and is
 * cleared after it. Tests that start a child process pass the folder in the NOVACOM_DEVICE_DIR
 * environment variable instead, because a system property of this JVM does not reach a child
 * process. Process ids start at 1001 on each fresh device.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device commands against the stand-in device in a temporary folder.
 */
public class DeviceTest {
	/**
	 * The commands read the device folder from here; noDeviceSet shows that without it, and
	 * without the environment variable, palm-install finds no device.
	 */
	static final String SETTING = "novacom.device.dir";
	/**
	 * Start of the device description in command output: the quoted name, then the opening brace
	 * of the 40-hex-digit id that listsDevices checks.
	 */
	static final String DEVICE = "\"standin\" {";

	/**
	 * Class-wide folder, so the packages from makePackages outlive each test and are built only
	 * once.
	 */
	@ClassRule
	public static TemporaryFolder packages = new TemporaryFolder();
	/**
	 * Per-test folder holding the device folder, so each test starts with no installed apps and no
	 * processes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package files built by makePackages; their names follow the id_version_all.ipk pattern that
	 * palm-package writes.
	 */
	static File one;
	static File two;
	/**
	 * Source folder of com.example.one, kept so runsApp can pass an app folder instead of a
	 * package to palm-run.
	 */
	static File appDir;
	File device;

	/** packages two apps: com.example.one ("First One") and com.example.two ("Second") */
	@BeforeClass
	public static void makePackages() throws Exception {
		// The titles written here matter to the pattern tests: "first" matches only
		// com.example.one, while "com.example" matches both ids.
		appDir = AppFolders.app(packages.newFolder("one"), "com.example.one", "1.0.0");
		AppFolders.write(appDir, "appinfo.json", "{\"id\":\"com.example.one\",\"version\":\"1.0.0\",\"vendor\":\"V\","
				+ "\"type\":\"web\",\"main\":\"index.html\",\"title\":\"First One\"}");
		File app2 = AppFolders.app(packages.newFolder("two"), "com.example.two", "2.0.0");
		AppFolders.write(app2, "appinfo.json", "{\"id\":\"com.example.two\",\"version\":\"2.0.0\",\"vendor\":\"V\","
				+ "\"type\":\"web\",\"main\":\"index.html\",\"title\":\"Second\"}");
		File out = packages.newFolder("ipk");
		// Both packages go into one folder; a failure here stops every test in the class from
		// running.
		assertEquals(0, ShellRunner.run("palm-package", "-o", out.getPath(), appDir.getPath()).exit);
		assertEquals(0, ShellRunner.run("palm-package", "-o", out.getPath(), app2.getPath()).exit);
		one = new File(out, "com.example.one_1.0.0_all.ipk");
		two = new File(out, "com.example.two_2.0.0_all.ipk");
	}

	@Before
	public void setDevice() throws IOException {
		// Recreated for every test under tmp, so installs, launches and logs never carry over
		// between tests.
		device = tmp.newFolder("device");
		System.setProperty(SETTING, device.getPath());
	}

	@After
	public void clearDevice() {
		// Without this the property would still point at a deleted folder in later tests that run
		// in the same JVM.
		System.clearProperty(SETTING);
	}

	/**
	 * Fails the test with the command's stderr as the message when the exit code is not 0.
	 */
	private static ShellRunner ok(String... args) {
		ShellRunner r = ShellRunner.run(args);
		assertEquals(r.err, 0, r.exit);
		return r;
	}

	private void installBoth() {
		ok("palm-install", one.getPath(), two.getPath());
	}

	@Test
	public void noDeviceSet() {
		System.clearProperty(SETTING);
		// Skipped when the environment variable is set, because that would still supply a device
		// and the command would not fail.
		if (System.getenv("NOVACOM_DEVICE_DIR") == null) {
			ShellRunner r = ShellRunner.run("palm-install", one.getPath());
			assertEquals(1, r.exit);
			assertEquals("palm-install: no devices found\n", r.err);
		}
	}

	@Test
	public void listsDevices() {
		ShellRunner r = ok("palm-install", "--device-list");
		// Expects one line: the quoted name, a 40-digit lowercase hex id in braces, the transport
		// and the port.
		assertTrue(r.out, r.out.matches("\"standin\" \\{[0-9a-f]{40}\\} tcp 5522\n"));
	}

	@Test
	public void choosesDevice() {
		// Pulls out the id between the braces; (?s) lets the dots cross the trailing newline.
		String id = ok("palm-install", "--device-list").out.replaceAll("(?s).*\\{(.*)\\}.*", "$1");
		// Each pattern matches one field of the list line (name, id with or without braces,
		// transport, port) or the name in single quotes, and each must select the same device.
		for (String pattern : new String[] { "standin", "{" + id + "}", id, "tcp", "5522", "'standin'" }) {
			assertTrue(pattern, ok("palm-install", "-l", "-d", pattern).out.contains(DEVICE));
		}
		// An unmatched pattern exits 1 and lists the devices to pick from on stderr.
		ShellRunner r = ShellRunner.run("palm-install", "-l", "-d", "other");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.startsWith("palm-install: no matches for \"other\"\nselect a device:\n\"standin\""));
	}

	@Test
	public void installsAndListsPackages() {
		ShellRunner r = ok("palm-install", one.getPath());
		assertTrue(r.out, r.out.startsWith("installing package " + one.getPath() + " on device " + DEVICE));
		// Installing unpacks the app under media/cryptofs/apps/usr/palm/applications/<id> in the
		// device folder.
		assertTrue(new File(device, "media/cryptofs/apps/usr/palm/applications/com.example.one/index.html").isFile());
		ok("palm-install", two.getPath());
		r = ok("palm-install", "-l");
		assertTrue(r.out, r.out.startsWith("listing packages on device " + DEVICE));
		// Each installed package appears as id and version on its own line after the heading.
		assertTrue(r.out, r.out.endsWith("\ncom.example.one 1.0.0\ncom.example.two 2.0.0\n"));
	}


	@Test
	public void installsFromUrl() throws Exception {
		// Port 0 lets the system choose a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the bytes of the first package for any request path.
		server.createContext("/", exchange -> {
			byte[] data = Files.readAllBytes(one.toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			// The path ends in the package file name, though the server ignores the path.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pkgs/" + one.getName();
			ShellRunner r = ok("palm-install", url);
			assertTrue(r.out, r.out.startsWith("installing package from " + url));
		} finally {
			// Stopped before the listing, so that check sees only what the install left on the
			// device.
			server.stop(0);
		}
		assertTrue(ok("palm-install", "-l").out.endsWith("\ncom.example.one 1.0.0\n"));
	}

	@Test
	public void removesPackage() {
		installBoth();
		ShellRunner r = ok("palm-install", "-r", "com.example.one");
		assertTrue(r.out, r.out.startsWith("removing package com.example.one on device " + DEVICE));
		assertTrue(ok("palm-install", "-l").out.endsWith("\ncom.example.two 2.0.0\n"));
		// Removal deletes the app folder as well as the listing entry.
		assertFalse(new File(device, "media/cryptofs/apps/usr/palm/applications/com.example.one").exists());
	}

	@Test
	public void installErrors() {
		ShellRunner r = ShellRunner.run("palm-install", new File(tmp.getRoot(), "none.ipk").getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.endsWith("none.ipk does not exist\n"));
		// A file name given to -r is refused with exit 1 as an invalid package id.
		r = ShellRunner.run("palm-install", "-r", "com.example.one.ipk");
		assertEquals(1, r.exit);
		assertEquals("palm-install: com.example.one.ipk is not a valid package id\n", r.err);
		// Removing an id that is not installed fails with a FAILED_ status in the error text.
		r = ShellRunner.run("palm-install", "-r", "com.example.none");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("FAILED_"));
	}

	@Test
	public void listsApps() throws Exception {
		installBoth();
		// Writes an app straight into the applications folder without a package, so palm-launch
		// lists it too; its title has a non-ASCII letter.
		AppFolders.write(device, "media/cryptofs/apps/usr/palm/applications/com.example.cafe/appinfo.json",
				"{\"id\":\"com.example.cafe\",\"version\":\"1.0\",\"title\":\"Caf\u00e9\"}");
		ok("palm-launch", "com.example.two");
		// Launched by title rather than by id.
		ok("palm-launch", "Caf\u00e9");
		ShellRunner r = ok("palm-launch", "-l");
		assertTrue(r.out, r.out.startsWith("listing applications on device " + DEVICE));
		// Running apps carry a leading asterisk and titles are quoted; com.example.one was not
		// launched and has no mark.
		assertTrue(r.out, r.out.endsWith("\n* com.example.cafe 1.0 \"Caf\u00e9\"\ncom.example.one 1.0.0 \"First One\"\n"
				+ "* com.example.two 2.0.0 \"Second\"\n"));
	}

	@Test
	public void launchesWithParams() throws Exception {
		installBoth();
		// The pattern "first" matches the title "First One", so com.example.one starts with the
		// JSON params.
		ShellRunner r = ok("palm-launch", "-p", "{\"a\":\"b c\"}", "first");
		assertTrue(r.out, r.out.startsWith("launching application com.example.one on device " + DEVICE));
		// -q prints the app's running process ids in braces; the first launch on a fresh device
		// gets 1001.
		assertTrue(ok("palm-launch", "-q", "one").out.endsWith("\ncom.example.one: {1001}\n"));
		// The launch and its params are also written to the device's var/log/messages.
		String log = Files.readString(new File(device, "var/log/messages").toPath());
		assertTrue(log, log.contains("com.example.one: Info: launched as process 1001 with {\"a\":\"b c\"}"));
	}

	@Test
	public void relaunchCloseAndStages() {
		installBoth();
		ok("palm-launch", "one");
		// -f replaces the running process: 1001 goes and 1002 takes its place.
		ok("palm-launch", "-f", "one");
		assertTrue(ok("palm-launch", "-q", "one").out.endsWith(": {1002}\n"));
		// A plain launch while the app runs adds a second stage, 1003, next to 1002.
		ok("palm-launch", "one");
		assertTrue(ok("palm-launch", "-q", "one").out.endsWith(": {1002, 1003}\n"));
		// -c with -s closes only stage 1002.
		ShellRunner r = ok("palm-launch", "-c", "-s", "1002", "one");
		assertTrue(r.out, r.out.startsWith("closing stage 1002 of application com.example.one"));
		assertTrue(ok("palm-launch", "-q", "one").out.endsWith(": {1003}\n"));
		// -c without -s closes the remaining stage, so no app is marked as running.
		ok("palm-launch", "-c", "one");
		assertFalse(ok("palm-launch", "-l").out.contains("* "));
	}

	@Test
	public void inspects() throws Exception {
		installBoth();
		// -i also starts the app, as the query below shows process 1001.
		ShellRunner r = ok("palm-launch", "-i", "two");
		assertTrue(r.out, r.out.contains("\ninspecting application com.example.two on device " + DEVICE));
		assertTrue(ok("palm-launch", "-q", "two").out.endsWith(": {1001}\n"));
		// The inspected process id is kept as a string in the device's state.json under the
		// inspect setting.
		JSONObject state = new JSONObject(Files.readString(new File(device, "var/standin/state.json").toPath()));
		assertEquals("1001", state.getJSONObject("settings").getJSONObject("com.belraria.applicationManager/inspect")
				.getString("processId"));
	}

	@Test
	public void appPatternErrors() {
		installBoth();
		// No match prints a hint to list apps; several matches list each id with its title.
		ShellRunner r = ShellRunner.run("palm-launch", "zzz");
		assertEquals(1, r.exit);
		assertEquals("palm-launch: no matches for \"zzz\"\nuse palm-launch -l to list applications\n", r.err);
		r = ShellRunner.run("palm-launch", "com.example");
		assertEquals(1, r.exit);
		assertEquals("palm-launch: multiple matches found for \"com.example\"\nspecify a unique app id or title:\n"
				+ "com.example.one (First One)\ncom.example.two (Second)\n", r.err);
	}

	/** a device log line of com.example.one with non-ASCII text and a line number over 1000 */
	private void logNonAsciiLine() throws IOException {
		// CREATE and APPEND add to a log the launches may already have written, or start one when
		// none exists.
		Files.writeString(new File(device, "var/log/messages").toPath(), "2011-06-01T10:00:00.000001Z [1] standin "
				+ "user.notice LunaSysMgr: {LunaSysMgrJS}: com.example.one: Info: caf\u00e9 \u20ac, "
				+ "file:///media/cryptofs/apps/usr/palm/applications/com.example.one/b.js:1234\n",
				StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@Test
	public void showsAppLog() throws Exception {
		installBoth();
		// Launching one and two and closing one puts entries for both apps in the log; palm-log
		// one must leave out those of two.
		ok("palm-launch", "one");
		ok("palm-launch", "two");
		ok("palm-launch", "-c", "one");
		logNonAsciiLine();
		ShellRunner r = ok("palm-log", "one");
		String[] lines = r.out.split("\n");
		// Index 0 is the heading; indexes 1 to 3 are the launch, the close and the appended line.
		assertEquals(4, lines.length);
		// Each entry shows eight date digits, a dash and a time with six fractional digits, then
		// the level in lower case, the message, and the source file with its line.
		assertTrue(lines[1], lines[1].matches("\\[\\d{8}-\\d\\d:\\d\\d:\\d\\d\\.\\d{6}\\] info: launched as process 1001, index.html:1"));
		assertTrue(lines[2], lines[2].endsWith("] info: closed process 1001"));
		// The file URL shrinks to its base name and line, b.js:1234, and the UTF-8 text comes
		// through unchanged.
		assertTrue(lines[3], lines[3].endsWith("] info: caf\u00e9 \u20ac, b.js:1234"));
	}

	@Test
	public void setsSystemLogLevel() throws Exception {
		ShellRunner r = ok("palm-log", "--system-log-level=info");
		assertTrue(r.out, r.out.startsWith("setting log level to info on device " + DEVICE));
		String state = Files.readString(new File(device, "var/standin/state.json").toPath());
		// Matched as text, so this depends on the space after the colon in how state.json is
		// written.
		assertTrue(state, state.contains("\"level\": \"info\""));
	}

	private Process fork(String... args) throws IOException {
		// A child process cannot see this JVM's system property, so the device folder goes in the
		// environment; stderr goes to a file named err in tmp.
		return ShellRunner.start(Map.of("NOVACOM_DEVICE_DIR", device.getPath()), new File(tmp.getRoot(), "err"), args);
	}

	@Test
	public void followsAppLog() throws Exception {
		installBoth();
		Process p = fork("palm-log", "-f", "two");
		try {
			// Waits for the heading before launching, so the launch happens while the log is being
			// followed.
			assertTrue(ShellRunner.readUntil(p, "com.example.two on device").contains("following logs for application com.example.two"));
			ok("palm-launch", "two");
			assertTrue(ShellRunner.readUntil(p, "index.html:1").contains("] info: launched as process 1001, index.html:1"));
		} finally {
			p.destroy();
		}
		// 143 is 128 plus 15, the status Java reports for a process ended by SIGTERM, which
		// destroy sends.
		assertEquals(143, p.waitFor());
	}

	@Test
	public void runsApp() throws Exception {
		File temp = tmp.newFolder("temp");
		// JAVA_TOOL_OPTIONS points the child's java.io.tmpdir at an empty folder, so the check
		// below can see any temporary package left behind.
		Process p = ShellRunner.start(Map.of("NOVACOM_DEVICE_DIR", device.getPath(), "JAVA_TOOL_OPTIONS",
				"-Djava.io.tmpdir=" + temp), new File(tmp.getRoot(), "err"), "palm-run", appDir.getPath());
		try {
			String out = ShellRunner.readUntil(p, "index.html:1");
			assertTrue(out, out.contains("\ninstalling package "));
			assertTrue(out, out.contains("\nlaunching application com.example.one on device " + DEVICE));
			assertTrue(out, out.contains("] info: launched as process 1001, index.html:1"));
			// Appended while palm-run is still following the log, and must show up in its output.
			logNonAsciiLine();
			assertTrue(ShellRunner.readUntil(p, "1234").endsWith("] info: caf\u00e9 \u20ac, b.js:1234"));
		} finally {
			p.destroy();
		}
		p.waitFor();
		// After the process ends, the temporary folder is empty again.
		assertEquals(0, temp.list().length);
		// The package that palm-run built stays installed.
		assertTrue(ok("palm-install", "-l").out.endsWith("\ncom.example.one 1.0.0\n"));
	}
}
