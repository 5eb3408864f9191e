/*
 * Prints usage text, error messages and plain messages for a command-line tool named by the
 * caller, and turns a path argument into a canonical file path. Usage text is read line by line
 * from a stream and trimmed, and each ${command} placeholder is replaced with the command name
 * before printing. Errors go to standard error as "command: message".
 */
package com.belraria.webos.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class CmdLineUtil {
	private CmdLineUtil() {

	}

	public static void printUsage(String command, InputStream usageStream) {
		String usage = getUsageText(command, usageStream);
		usage = usage.replaceAll("\\$\\{command\\}",command);
		System.out.println(usage);
	}
	/**
	 * Returns "Usage not available" when the stream is null or a read fails. A read error is
	 * logged as a warning and not thrown, and closing the reader in finally also closes the
	 * stream.
	 */
	private static String getUsageText(String command, InputStream usageStream) {
		String usage = "Usage not available";

		if (usageStream != null) {
			BufferedReader r = null;

			try {
				r = new BufferedReader(new InputStreamReader(usageStream));
				StringBuilder buf = new StringBuilder();
				String line;

				while ((line = r.readLine()) != null) {
					buf.append(line + "\n");
				}

				usage = buf.toString().trim();
			} catch (IOException e) {
				Logging.getLogger().log(Level.WARNING, "error reading usage text", e);
			} finally {
				if (r != null) {
					try {
						r.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}

			usage = usage.replaceAll("\\$\\{command\\}",command);
		}

		return usage;
	}

	public static void printError(String command, String message, boolean showShort) {
		System.err.println(command + ": " + message);
		if (showShort)
			System.err.println("Try '" + command + " --help' for more information.");
	}

	public static void printError(String command, Throwable t, boolean showShort) {
		CmdLineUtil.printError(command, Logging.getUnwindedMessage(t), showShort);
	}

	public static void printMessage(String command, String message) {
		System.out.println(message);
	}

	/**
	 * With stripQuotes, a path wrapped in matching single or double quotes loses them, so '/tmp/x'
	 * becomes /tmp/x. A quoted path of two or fewer characters, such as '', throws IOException, as
	 * does one whose last character differs from the opening quote. An empty path is returned as
	 * is, without canonicalizing.
	 */
	public static String getCanonicalPath(String path, boolean stripQuotes) throws IOException {
		if (path.length() == 0) {
			return path;
		}
		char firstCh = path.charAt(0);

		if (stripQuotes && (firstCh == '\'' || firstCh == '"')) {
			if (path.length() <= 2) {
				throw new IOException("malformed path " + path);
			}
			char lastCh = path.charAt(path.length() - 1);
			if (lastCh != firstCh) {
				throw new IOException("malformed path " + path);
			}
			path = path.substring(1, path.length() - 1);
		}
		return new File(path).getCanonicalPath();
	}

}
