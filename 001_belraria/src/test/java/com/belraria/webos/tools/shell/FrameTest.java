/*
 * Checks behaviour shared by the commands: the command list printed for no arguments, an unknown
 * name or palm-help, each command's --help and --version output, exit code 2 for a bad option, and
 * palm-help's --sdk-info, --system-info and debug logging options. ShellRunner.run takes arguments
 * only, while ShellRunner.fork also takes environment variables, used here to set PalmSDK.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameTest {
	/**
	 * In the order the list must print them.
	 */
	private static final String[] COMMANDS = { "palm-generate", "palm-help", "palm-install", "palm-launch",
			"palm-log", "palm-package", "palm-run", "palm-validate" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each name is indented by four spaces; startsWith leaves room for the hint that palm-help
	 * adds after the list.
	 */
	private static void assertCommandList(String out) {
		StringBuilder expected = new StringBuilder("Available commands:\n\n");
		for (String name : COMMANDS) {
			expected.append("    ").append(name).append('\n');
		}
		assertTrue(out, out.startsWith(expected.toString()));
	}

	@Test
	public void noArgumentsOrUnknownNameListsCommands() {
		ShellRunner r = ShellRunner.run();
		assertCommandList(r.out);
		assertEquals(1, r.exit);
		// An unknown name gets the same list and exit code as no arguments.
		r = ShellRunner.run("palm-nosuch");
		assertCommandList(r.out);
		assertEquals(1, r.exit);
	}

	@Test
	public void helpListsCommandsWithHint() {
		for (String[] args : new String[][] { { "palm-help" }, { "palm-help", "--commands" } }) {
			ShellRunner r = ShellRunner.run(args);
			assertEquals(0, r.exit);
			assertCommandList(r.out);
			assertTrue(r.out.contains("Type \"<command> --help\" for usage information."));
		}
	}

	@Test
	public void everyCommandHasUsageAndVersion() {
		for (String name : COMMANDS) {
			ShellRunner r = ShellRunner.run(name, "--help");
			assertEquals(name, 0, r.exit);
			assertTrue(r.out, r.out.startsWith("Usage: " + name + " "));
			// No unexpanded command placeholder may remain in the usage text.
			assertTrue(r.out, !r.out.contains("${command}"));
			r = ShellRunner.run(name, "--version");
			assertEquals(0, r.exit);
			// A line such as "Version: 1.2b3" passes: digits and dots, then b and a build number.
			assertTrue(r.out, r.out.matches("Version: [0-9.]+b[0-9]+\\s*"));
		}
	}

	@Test
	public void badOptionExitsWithTwo() {
		ShellRunner r = ShellRunner.run("palm-help", "--nosuch");
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.contains("Try 'palm-help --help' for more information."));
	}

	@Test
	public void sdkInfoNeedsTheVersionsFile() throws Exception {
		// Without PalmSDK the default /opt/PalmSDK/Current has no versions file here.
		if (System.getenv("PalmSDK") == null) {
			ShellRunner r = ShellRunner.run("palm-help", "--sdk-info");
			assertEquals(1, r.exit);
			assertTrue(r.err, r.err.startsWith("palm-help: could not find versions file"));
		}
		File docs = new File(tmp.getRoot(), "share/documentation");
		docs.mkdirs();
		Files.writeString(new File(docs, "versions.txt").toPath(), "SDK 3.0\nframework 1.0\n");
		// PalmSDK points at tmp, whose share/documentation/versions.txt is printed with one more
		// newline at the end.
		ShellRunner r = ShellRunner.fork(Map.of("PalmSDK", tmp.getRoot().getPath()), "palm-help", "--sdk-info");
		assertEquals(0, r.exit);
		assertEquals("SDK 3.0\nframework 1.0\n\n", r.out);
	}

	@Test
	public void systemInfoShowsUname() {
		ShellRunner r = ShellRunner.run("palm-help", "--system-info");
		assertEquals(0, r.exit);
		// Expects Linux uname output followed by memory figures, so this test needs a Linux host.
		assertTrue(r.out, r.out.startsWith("Linux "));
		assertTrue(r.out, r.out.contains("MemTotal"));
	}

	@Test
	public void debugLogsToStderr() throws Exception {
		ShellRunner r = ShellRunner.fork(Map.of(), "palm-help", "--debug", "--commands");
		assertEquals(0, r.exit);
		assertTrue(r.err, r.err.contains("CONFIG: "));
		// --enable-logging sets one logger to a level, here config, and gives the same CONFIG
		// lines as --debug.
		r = ShellRunner.fork(Map.of(), "palm-help", "--enable-logging", "com.belraria.webos.tools.shell=config", "--commands");
		assertTrue(r.err, r.err.contains("CONFIG: "));
	}
}
