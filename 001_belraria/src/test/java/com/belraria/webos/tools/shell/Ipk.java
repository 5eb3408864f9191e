package com.belraria.webos.tools.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Reads a package back: its ar members with their headers, and the entries of its tar members.
 */
public class Ipk {
	/** ar member name to its 60-byte header */
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	/** ar member name to its data */
	public final Map<String, byte[]> members = new LinkedHashMap<String, byte[]>();

	public Ipk(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		String magic = new String(data, 0, 8, StandardCharsets.US_ASCII);
		if (!magic.equals("!<arch>\n")) {
			throw new IOException("bad magic");
		}
		int pos = 8;
		while (pos < data.length) {
			String header = new String(data, pos, 60, StandardCharsets.US_ASCII);
			String name = header.substring(0, 16).trim();
			int size = Integer.parseInt(header.substring(48, 58).trim());
			byte[] body = new byte[size];
			System.arraycopy(data, pos + 60, body, 0, size);
			headers.put(name, header);
			members.put(name, body);
			pos += 60 + size + (size % 2);
		}
	}

	public String text(String member) {
		return new String(members.get(member), StandardCharsets.UTF_8);
	}

	/** the entries of a tar.gz member, name to entry */
	public Map<String, TarEntry> entries(String member) throws IOException {
		Map<String, TarEntry> entries = new LinkedHashMap<String, TarEntry>();
		try (TarInputStream in = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(members.get(member))))) {
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				entries.put(entry.getName(), entry);
			}
		}
		return entries;
	}

	/** the content of one file in a tar.gz member */
	public String file(String member, String name) throws IOException {
		try (TarInputStream in = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(members.get(member))))) {
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().equals(name)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					in.copyEntryContents(out);
					return out.toString(StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}
}
