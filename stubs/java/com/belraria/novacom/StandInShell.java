/*
 * Stand-in for a webOS device reached over ssh: the forced command of the stand-in ssh device
 * (stubs/ssh) hands each command line to the same stand-in device that serves the novacom
 * transport, on the same device folder. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runs one device command line, $SSH_ORIGINAL_COMMAND, on the device folder the setting names.
 * The end of standard input (the ssh session going away) signals the program to end.
 */
public final class StandInShell {
	private StandInShell() {
	}

	public static void main(String[] args) throws Exception {
		File folder = StandInDevice.folder();
		String line = System.getenv("SSH_ORIGINAL_COMMAND");
		if (folder == null || line == null) {
			System.err.println("usage: SSH_ORIGINAL_COMMAND=LINE NOVACOM_DEVICE_DIR=FOLDER StandInShell");
			System.exit(2);
		}
		final StandInStream stream = new StandInStream(null, null, null);
		Thread watch = new Thread() {
			public void run() {
				try {
					while (System.in.read() != -1) {
						// the device programs read no input
					}
					stream.sendSignal(2);
				} catch (IOException e) {
					// ignore
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
		List<String> words = StandInDevice.shellWords(line);
		int code = words.isEmpty() ? 0
				: new StandInDevice(folder).exec(words.get(0), words.subList(1, words.size()), System.out, stream);
		System.out.flush();
		System.exit(code);
	}
}
