package com.belraria.webos.tools.fileio;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.RemoteProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A manager class that is used to perform file operations on a
 * <code>DeviceConnection</code>.
 */
public class FileManager {

	/**
	 * Type suffixes that ls -F may append. All but '/' are stripped from listed names, so
	 * directories stay marked.
	 */
	private final String LS_INDICATORS = "*/=@|";

	protected DeviceConnection connection;

	public FileManager(DeviceConnection connection) {
		this.connection = connection;
	}

	protected DeviceConnection getConnection() {
		return connection;
	}

	/**
	 * Lists the contents of a base directory path.  All subdirectories will have a
	 * trailing '/' character appended to them, and all files will be listed without any
	 * special characters appended to them.  Paths in the list will not be normalized.
	 *
	 * <p>Sample usage:
	 *
	 * <pre>
	 *   String paths[] = manager.listFiles("/media/internal/app");
	 *   for (String path : paths) {
	 *     String filename = path;
	 *     String type = "file";
	 *     if (path.endsWith("/")) {
	 *       filename = path.substring(0,  path.length()-1);  // remove '/'
	 *       type = "directory";
	 *     }
	 *     // do something with filename/type
	 *   }
	 * </pre>
	 *
	 * @param path The base path to list.
	 * @return A list of paths relative to the base path provided.
	 * @throws IOException If an unexpected error occurs initiating the operation on the device or performing
	 *   the operation.
	 */
	public String[] listFiles(String path) throws IOException {
		// -1 prints one entry per line and -F appends a type indicator, which the loop below
		// depends on.
		RemoteProcess process = getConnection().runCommand(false, "/bin/ls", "-1", "-F", path);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			ArrayList<String> results = new ArrayList<String>();
			String line;

			// Only stdout lines become entries, and blank lines are skipped. The exit status of ls
			// is not examined here.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					boolean special = false;
					// Example: "run.sh*" becomes "run.sh", "lib/" stays "lib/" to mark a
					// directory, and "notes.txt" is kept as it is.
					char indicator = line.charAt(line.length()-1);
					for (int i=0; i<LS_INDICATORS.length(); i++) {
						if (indicator == LS_INDICATORS.charAt(i)) {
							special = true;
							break;
						}
					}
					if (special && indicator != '/') {
						// remove suffix
						line = line.substring(0, line.length()-1);
					}
					results.add(line);
				}
			}
			// Empty output yields an empty array, never null.
			return results.toArray(new String[results.size()]);

		} finally {
			// A close failure is ignored so it cannot replace the result or an exception already
			// thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}

	}

	/**
	 * Begins reading the contents of a file on the device.  The stream returned
	 * should be closed once reading is completed.
	 *
	 * @param path The path of the file to read.
	 * @return An open input stream that can be used to read the file.
	 * @throws IOException If the file does not exist or otherwise is not able to be read.
	 */
	public InputStream readFile(String path) throws IOException {
		return getConnection().readFile(path);
	}

	/**
	 * Begins writing the contents of a file on the device.  The stream returned
	 * should be closed once writing is completed.
	 *
	 * @param path The path of the file to write.
	 * @return An open output stream that can be used to write the file.
	 * @throws IOException If the file or parent directory exists but is not writable.
	 */
	public OutputStream writeFile(String path) throws IOException {
		return getConnection().writeFile(path);
	}

	/**
	 * Creates a new directory on the device.
	 *
	 * @param path The path of the new directory.
	 * @param makeParents If true, creates all nonexistent parent directories.  Equivalent
	 *   to "mkdir -p path".
	 * @return The exit status of the creation operations.  The actual exit
	 *   status meanings are operation dependent.
	 * @throws IOException If an unexpected error occurs initiating the operation on the device or performing
	 *   the operation.
	 */
	public int mkdir(String path, boolean makeParents) throws IOException {
		// Arguments are collected in order: program, then the optional flag, then the path last.
		ArrayList<String> command = new ArrayList<String>();
		command.add("/bin/mkdir");
		if (makeParents) {
			command.add("-p");
		}
		command.add(path);
		RemoteProcess process = getConnection().runCommand(false, command.toArray(new String[command.size()]));
		// Blocks until the remote command exits. A nonzero status is returned to the caller, not
		// thrown.
		return process.waitFor();
	}

	/**
	 * Removes a directory on the device.
	 *
	 * @param path The path of the directory to remove.
	 * @param recursive If true, removes the contents of the directory before
	 *   removing the directory; otherwise, the directory must be empty.  Equivalent
	 *   to "rm -r path".
	 * @param force If true, no error will occur if the directory does not exist
	 *   and recursive is also true.  Equivalent to "rm -f path".
	 * @return The exit status of the removal operations.  The actual exit
	 *   status meanings are operation dependent.
	 * @throws IOException If an unexpected error occurs initiating the operation on the device or performing
	 *   the operation.
	 */
	public int rmdir(String path, boolean recursive, boolean force) throws IOException {
		ArrayList<String> command = new ArrayList<String>();
		// force only takes effect together with recursive. The plain rmdir branch gets no flags
		// and fails on a directory that is not empty.
		if (recursive) {
			command.add("/bin/rm");
			command.add("-r");
			if (force) {
				command.add("-f");
			}
		} else {
			command.add("/bin/rmdir");
		}
		command.add(path);
		RemoteProcess process = getConnection().runCommand(false, command.toArray(new String[command.size()]));
		return process.waitFor();
	}

	/**
	 * Removes a file on the device.
	 *
	 * @param path The path of the file to remove.
	 * @param force If true, no error will occur if the file does not exist.
	 *   Equivalent to "rm -f path".
	 * @return The exit status of the removal operations.  The actual exit
	 *   status meanings are operation dependent.
	 * @throws IOException If an unexpected error occurs initiating the operation on the device or performing
	 *   the operation.
	 */
	public int rm(String path, boolean force) throws IOException {
		ArrayList<String> command = new ArrayList<String>();
		command.add("/bin/rm");
		if (force) {
			command.add("-f");
		}
		command.add(path);
		RemoteProcess process = getConnection().runCommand(false, command.toArray(new String[command.size()]));
		return process.waitFor();
	}

}
