/*
 * Runs the device commands with "--transport ssh" against a device folder that a script starts
 * before the class and stops after it. startDevice builds one app folder and one package, renamed
 * so that its path contains a space, and these are shared by every test. The device state also
 * persists across tests, so each test that needs the app installs the package itself. The last two
 * tests fork child processes for long-running commands and end them with destroy;
 * followsLogUntilStopped then checks that no remote process matching StandInShell is left.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device commands with --transport ssh, against the stand-in ssh device (stubs/ssh) serving
 * a stand-in device in a temporary folder.
 */
public class SshDeviceTest {
	/**
	 * Holds the option name, not the transport; ok and fork put "ssh" right after it.
	 */
	static final String SSH = "--transport";
	/**
	 * The quoted device name that the commands print starts with this prefix; the rest of the name
	 * is matched loosely elsewhere.
	 */
	static final String DEVICE = "\"SSH-2.0-dropbear";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File device;
	static File appDir;
	static File ipk;

	private static void sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
	}

	@BeforeClass
	public static void startDevice() throws Exception {
		device = tmp.newFolder("device");
		// sh fails the whole class unless the script exits 0; it is given the device folder and
		// this JVM's class path.
		sh("stubs/ssh/start", device.getPath(), System.getProperty("java.class.path"));
		appDir = AppFolders.app(tmp.newFolder("app"), "com.example.ssh", "1.0.0");
		File out = tmp.newFolder("ipk");
		assertEquals(0, ShellRunner.run("palm-package", "-o", out.getPath(), appDir.getPath()).exit);
		// The package is renamed to "my app.ipk", so the install commands below receive a path
		// containing a space.
		ipk = new File(out, "my app.ipk");
		assertTrue(new File(out, "com.example.ssh_1.0.0_all.ipk").renameTo(ipk));
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		sh("stubs/ssh/start", "--stop");
	}

	/**
	 * For example, ok("palm-install", "-l") runs palm-install --transport ssh -l and fails with
	 * stderr as the message unless the exit status is 0.
	 */
	private static ShellRunner ok(String command, String... args) {
		String[] all = new String[args.length + 3];
		all[0] = command;
		all[1] = SSH;
		all[2] = "ssh";
		System.arraycopy(args, 0, all, 3, args.length);
		ShellRunner r = ShellRunner.run(all);
		assertEquals(r.err, 0, r.exit);
		return r;
	}

	@Test
	public void listsTheDropbearDevice() {
		ShellRunner r = ok("palm-install", "--device-list");
		// The listing line is the quoted device name, a possibly negative number in braces, the
		// transport, and port 5522.
		assertTrue(r.out, r.out.matches("\"SSH-2.0-dropbear[^\"]*\" \\{-?\\d+\\} ssh 5522\n"));
	}

	@Test
	public void installsListsAndRemoves() {
		ShellRunner r = ok("palm-install", ipk.getPath());
		assertTrue(r.out, r.out.startsWith("installing package " + ipk.getPath() + " on device " + DEVICE));
		assertTrue(new File(device, "media/cryptofs/apps/usr/palm/applications/com.example.ssh/appinfo.json").isFile());
		assertTrue(ok("palm-install", "-l").out.endsWith("\ncom.example.ssh 1.0.0\n"));
		ok("palm-install", "-r", "com.example.ssh");
		assertFalse(ok("palm-install", "-l").out.contains("com.example.ssh"));
	}

	@Test
	public void launchesListsStagesAndCloses() throws Exception {
		ok("palm-install", ipk.getPath());
		// The Java literal is the JSON {"path":"C:\\dir"}; the check below requires that doubled
		// backslash to reach the device log unchanged.
		ShellRunner r = ok("palm-launch", "-p", "{\"path\":\"C:\\\\dir\"}", "com.example.ssh");
		assertTrue(r.out, r.out.startsWith("launching application com.example.ssh on device " + DEVICE));
		assertTrue(Files.readString(new File(device, "var/log/messages").toPath()).contains("with {\"path\":\"C:\\\\dir\"}"));
		assertTrue(ok("palm-launch", "-l").out.contains("\n* com.example.ssh 1.0.0 \"Hello\""));
		String stages = ok("palm-launch", "-q", "com.example.ssh").out;
		// (?s) lets .* span lines, so only the last line is pinned down: the app id and a process
		// number in braces.
		assertTrue(stages, stages.matches("(?s).*\ncom.example.ssh: \\{\\d+\\}\n"));
		ok("palm-launch", "-c", "com.example.ssh");
		assertFalse(ok("palm-launch", "-l").out.contains("* com.example.ssh"));
		assertTrue(ok("palm-log", "com.example.ssh").out.matches("(?s).*\\] info: launched as process \\d+ with .*, index.html:1\n.*\\] info: closed process \\d+\n"));
	}

	private static Process fork(String command, String... args) throws Exception {
		String[] all = new String[args.length + 3];
		all[0] = command;
		all[1] = SSH;
		all[2] = "ssh";
		System.arraycopy(args, 0, all, 3, args.length);
		return ShellRunner.start(Map.of(), new File(tmp.getRoot(), "err"), all);
	}

	private static int remoteFollows() throws Exception {
		// split with limit -1 keeps the trailing empty string, so "12\n34\n" splits into three
		// parts, and subtracting one gives two processes.
		Process p = new ProcessBuilder("pgrep", "-f", "StandInShell").start();
		return new String(p.getInputStream().readAllBytes()).split("\n", -1).length - 1;
	}

	@Test
	public void followsLogUntilStopped() throws Exception {
		ok("palm-install", ipk.getPath());
		Process p = fork("palm-log", "-f", "com.example.ssh");
		try {
			ShellRunner.readUntil(p, "following logs for application com.example.ssh");
			Thread.sleep(1000);
			ok("palm-launch", "com.example.ssh");
			String out = ShellRunner.readUntil(p, "index.html:1");
			assertTrue(out, out.matches("(?s).*\\] info: launched as process \\d+, index.html:1"));
		} finally {
			// Destroying the local process has to end the remote follow as well; the loop below
			// gives it up to ten seconds to go.
			p.destroy();
			p.waitFor();
		}
		long end = System.currentTimeMillis() + 10000;
		while (remoteFollows() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(0, remoteFollows());
	}

	@Test
	public void runsApp() throws Exception {
		Process p = fork("palm-run", appDir.getPath());
		try {
			String out = ShellRunner.readUntil(p, "index.html:1");
			assertTrue(out, out.contains("\nlaunching application com.example.ssh on device " + DEVICE));
			// Reaching the log line shows that palm-run launched the app and then followed its
			// log.
			assertTrue(out, out.endsWith("index.html:1"));
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}
