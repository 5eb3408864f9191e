/*
 * Runs the command-line program for tests, either inside this JVM with exit trapped and the
 * standard streams captured, or as a child java process on the same class path. run installs a
 * security manager whose checkExit throws, so a System.exit inside Main.main unwinds back here
 * carrying its status; the old manager and streams are restored in finally whether or not that
 * happens. start builds the child command, fork waits for a child to end and collects both
 * outputs, and readUntil polls a child that is still running.
 */
package com.belraria.webos.tools.shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Map;

/**
 * Runs the program's Shell in this process as Main does, catching its System.exit.
 */
public class ShellRunner {
	public int exit;
	public String out;
	public String err;

	/**
	 * Extends SecurityException so that checkExit is allowed to throw it; it carries the status
	 * System.exit was called with.
	 */
	private static class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
		final int status;

		ExitException(int status) {
			this.status = status;
		}
	}

	@SuppressWarnings("removal")
	public static ShellRunner run(String... args) {
		ShellRunner result = new ShellRunner();
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setSecurityManager(new SecurityManager() {
			// Allows every other check, so only the exit check changes behaviour.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops the JVM from exiting and unwinds through Main.main to the
				// catch below.
				throw new ExitException(status);
			}
		});
		try {
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
			Main.main(args);
			// -1 marks that Main returned without calling exit, so a test can tell this apart from
			// exit status 0.
			result.exit = -1;
		} catch (ExitException e) {
			result.exit = e.status;
		} finally {
			System.setSecurityManager(null);
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		// The buffers are decoded only after the real streams are back in place.
		result.out = out.toString(StandardCharsets.UTF_8);
		result.err = err.toString(StandardCharsets.UTF_8);
		return result;
	}

	/**
	 * Starts Main in a new process, with extra environment variables; standard error is kept
	 * apart from standard output.
	 */
	public static Process start(Map<String, String> env, File err, String... args) throws IOException {
		// Four fixed words come before the arguments: java, -cp, the class path and Main's class
		// name; for example, args "palm-log", "-f" give a six-word command.
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Main.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// This is set before putAll, so a caller's env can override it.
		pb.environment().put("LC_ALL", "C.UTF-8");
		pb.environment().putAll(env);
		pb.redirectError(err);
		return pb.start();
	}

	/**
	 * Runs Main in a new process, with extra environment variables.
	 */
	public static ShellRunner fork(Map<String, String> env, String... args) throws IOException, InterruptedException {
		File err = File.createTempFile("err", null);
		Process p = start(env, err, args);
		ShellRunner result = new ShellRunner();
		// Standard output is read to its end before waitFor.
		result.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		result.exit = p.waitFor();
		result.err = new String(java.nio.file.Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		err.delete();
		return result;
	}

	/**
	 * Reads the output of a started process until it ends with text, or for thirty seconds at most.
	 */
	public static String readUntil(Process p, String text) throws IOException, InterruptedException {
		java.io.InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 30000;
		// The whole buffer is decoded on each pass; the loop stops once it ends with text or
		// thirty seconds pass, and in the latter case the text may be missing from the result.
		while (!out.toString(StandardCharsets.UTF_8).endsWith(text) && System.currentTimeMillis() < end) {
			// Checking available avoids a blocking read, which is what lets the deadline take
			// effect.
			if (in.available() > 0) {
				out.write(in.read());
			} else {
				Thread.sleep(20);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
