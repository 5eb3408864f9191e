/*
 * Frames JSON messages over a remote port's streams as CRLF-terminated "Name: value" header lines,
 * a blank line, then a body of exactly Content-Length bytes. The constructor takes both streams
 * and reads a connect packet before anything else. If that handshake fails, the streams and port
 * are closed and the exception propagates. readJSONObject pulls packets through readPacket,
 * readHeaders and readContent. writeJSONObject wraps an object for writePacket, which computes
 * Content-Length itself. Packet tracing to standard output is controlled by one static flag shared
 * by every instance.
 */
package com.belraria.webos.tools.internal.debugger;

import com.belraria.webos.device.RemotePort;
import com.belraria.webos.tools.debugger.V8DebugStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link V8DebugStream}
 */
public class V8DebugStreamImpl implements V8DebugStream {

	/**
	 * Pairs the header map with the parsed body; content is null when Content-Length is 0 or the
	 * body text is empty.
	 */
	public static class V8DebugPacket {
		private Map<String, String> headers;
		private JSONObject content;
		public V8DebugPacket(Map<String, String> headers, JSONObject content) {
			this.headers = headers;
			this.content = content;
		}
		public Map<String, String> getHeaders() {
			return headers;
		}
		public JSONObject getContent() {
			return content;
		}
		@Override
		public String toString() {
			// Prints the text between "==>" and "<==" markers: one "name: value" line per header,
			// then the body indented by 2, or a placeholder if it cannot be serialized.
			StringBuilder buf = new StringBuilder();
			buf.append("==>\n");
			Set<Map.Entry<String, String>> entries = headers.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				buf.append(entry.getKey());
				buf.append(": ");
				buf.append(entry.getValue());
				buf.append("\n");
			}
			if (content != null) {
				try {
					buf.append(content.toString(2));
				} catch (JSONException e) {
					buf.append("*JSON Error*");
				}
				buf.append('\n');
			}
			buf.append("<==");
			return buf.toString();
		}
	}

	public static class V8Version {
		private String v8Version;
		private String protocolVersion;

		public V8Version(String v8Version, String protocolVersion) {
			this.v8Version = v8Version;
			this.protocolVersion = protocolVersion;
		}
	}

	/**
	 * This is static, so it applies to every stream at once; while it is false, logPacket returns
	 * immediately.
	 */
	private static boolean packetLoggingEnabled = false;

	private static void logPacket(String message, V8DebugPacket packet) {
		if (!packetLoggingEnabled) {
			return;
		}
		if (packet == null) {
			System.out.println(message + ": null");
		} else {
			System.out.println(message + ": " + packet.toString());
		}
	}

	private final Logger logger = Logger.getLogger("com.belraria.webos.debugger");

	private RemotePort remotePort;

	private InputStream input;
	private OutputStream output;

	private V8Version version;

	/**
	 * The finally block tests version rather than catching, so it also closes everything when
	 * getInputStream, getOutputStream or handshake throws; the exception still reaches the caller.
	 */
	public V8DebugStreamImpl(RemotePort remotePort) throws IOException {
		this.remotePort = remotePort;
		try {
			input = remotePort.getInputStream();
			output = remotePort.getOutputStream();

			version = handshake();

		} finally {
			// if we don't have a valid version...
			if (version == null) {
				if (input != null) {
					try { input.close(); } catch (IOException e) { }
				}
				if (output != null) {
					try { output.close(); } catch (IOException e) { }
				}
				try { remotePort.close(); } catch (IOException e) { }
			}
		}

	}

	V8Version getVersion() {
		return version;
	}

	/**
	 * Only the port is closed here; the streams taken from it are not closed separately.
	 */
	public void close() throws IOException {
		remotePort.close();
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.debugger.V8DebugStream#readJSONObject()
	 */
	public JSONObject readJSONObject() throws IOException {
		V8DebugPacket packet;
		// readPacket returns null at end of stream, which ends the loop. A packet with headers but
		// no body, such as one with "Content-Length: 0", is logged and skipped.
		while ((packet = readPacket()) != null) {
			JSONObject content = packet.getContent();
			if (content != null) {
				return content;
			}
			logger.warning("got packet with no content:\n" + packet.toString());
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.debugger.V8DebugStream#writeJSONObject(org.json.JSONObject)
	 */
	public void writeJSONObject(JSONObject object) throws IOException {
		if (object == null) {
			throw new IllegalArgumentException("object cannot be null");
		}
		// The map starts empty because writePacket always appends Content-Length itself.
		Map<String, String> headers = new HashMap<String, String>();
		V8DebugPacket packet = new V8DebugPacket(headers, object);
		writePacket(packet);
	}

	/**
	 * The first packet must carry Type "connect", both version headers, Embedding-Host
	 * "webOS.sysmgr" and Content-Length exactly "0". Any mismatch throws "invalid header", and end
	 * of stream before any header throws "missing header".
	 */
	private V8Version handshake() throws IOException {
		V8DebugPacket packet = readPacket();
		if (packet == null) {
			throw new IOException("missing header");
		}
		Map<String, String> headers = packet.getHeaders();
		
		String type = headers.get("Type");
		if (type == null || !type.equals("connect")) {
			throw new IOException("invalid header");
		}

		String v8Version = headers.get("V8-Version");
		if (v8Version == null) {
			throw new IOException("invalid header");
		}

		String protocolVersion = headers.get("Protocol-Version");
		if (protocolVersion == null) {
			throw new IOException("invalid header");
		}

		String embeddingHost = headers.get("Embedding-Host");
		if (embeddingHost == null || !embeddingHost.equals("webOS.sysmgr")) {
			throw new IOException("invalid header"); 
		}

		String contentLength = headers.get("Content-Length");
		if (contentLength == null || !contentLength.equals("0")) {
			throw new IOException("invalid header"); 
		}
		
		return new V8Version(v8Version, protocolVersion);
	}

	private V8DebugPacket readPacket() throws IOException {
		V8DebugPacket packet = null;
		try {

			// read headers first

			Map<String, String> headers = readHeaders();
			if (headers == null) {
				return null;
			}

			// Content-Length is required on every packet. A negative number parses without error
			// but skips the body, because only length > 0 reads content.
			String contentLength = headers.get("Content-Length");
			if (contentLength == null) {
				throw new IOException("invalid header");
			}
			int length = 0;
			try {
				length = Integer.parseInt(contentLength);
			} catch (NumberFormatException e) {
				throw new IOException("invalid header");
			}

			JSONObject content = null;

			if (length > 0) {
				String data = readContent(length);
				if (data == null) {
					return null;
				}
				if (data.length() > 0) {
					content = new JSONObject(data);
				}
			}

			packet = new V8DebugPacket(headers, content);
			return packet;

		} catch (JSONException e) {
			throw new IOException(e.getMessage());

		} finally {
			// Runs on every exit, so early returns and exceptions log null.
			logPacket("readPacket", packet);
		}
	}

	/**
	 * Each line is split at its first colon and both sides are trimmed, so "Content-Length:  42"
	 * maps "Content-Length" to "42". A repeated name keeps its last value. End of stream before
	 * the blank line returns null and drops the partial headers.
	 */
	private Map<String, String> readHeaders() throws IOException {
		Map<String, String> header = new HashMap<String, String>();
		String line;
		while ((line = readHeaderLine()) != null) {

			// end of headers
			if (line.length() == 0) {
				return header;
			}

			int sep = line.indexOf(':');
			if (sep == -1) {
				// This session-busy text is passed through as the exception message, unlike other
				// lines with no colon.
				if (line.equals("Remote debugging session already active")) {
					throw new IOException(line);
				}
				throw new IOException("invalid header");
			}

			String name = line.substring(0, sep).trim();
			String value = line.substring(sep + 1).trim();
			header.put(name, value);
		}

		// EOF must be reached...
		if (line == null) {
			return null;
		}
		return header;
	}

	/**
	 * Reads byte by byte and casts each byte to char. Only a CR followed by LF ends a line, so a
	 * lone LF stays in the text. At end of stream any partial text is returned, or null if nothing
	 * was read.
	 */
	private String readHeaderLine() throws IOException {
		StringBuilder buf = new StringBuilder();
		int ch;
		int prev = -1;
		while ((ch = input.read()) != -1) {
			buf.append((char) ch);
			if (ch == '\n' && prev == '\r') {
				return trimCRLF(buf.toString());
			}
			prev = ch;
		}
		if (buf.length() > 0) {
			return trimCRLF(buf.toString());
		}
		return null;
	}

	private String trimCRLF(String str) {
		// trim off CR/LF
		if (str.endsWith("\r\n")) {
			return str.substring(0, str.length() - 2);
		}
		return str;
	}

	/**
	 * Reads exactly length bytes, as Content-Length counts them, and decodes them as UTF-8, the
	 * encoding writePacket uses. Fewer bytes before end of stream throws "Content truncated".
	 */
	private String readContent(int length) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int bytesRead = 0;
		int ch = -1;

		if (length == 0) {
			return buf.toString();
		}

		// The length check comes first, so the stream is never read past the body and the next
		// packet's headers stay unread. ch holds the last byte, so the check below sees -1 only if
		// the stream ended early.
		while (bytesRead < length && (ch = input.read()) != -1) {
			buf.write(ch);
			bytesRead++;
		}

		if (ch == -1) {
			// EOF reached before all bytes were read.
			if (bytesRead < length) {
				throw new IOException("Content truncated");
			}
			return null;
		}

		return buf.toString("UTF8");
	}

	/**
	 * Writes in a fixed order: the caller's headers, the computed Content-Length, a bare CRLF,
	 * then the body. Content-Length counts UTF-8 bytes, not characters; for example, {"a":"é"} is
	 * 9 characters but 10 bytes.
	 */
	private void writePacket(V8DebugPacket packet) throws IOException {
		// write headers
		
		Map<String, String> headers = packet.getHeaders();

		// Write out all headers which are not Content-Length (as that is
		// calculated below)
		Set<String> names = headers.keySet();
		for (String name : names) {
			String value = headers.get(name);
			if (value.equals("Content-Length")) {
				// skip it
				continue;
			}
			String line = name + ": " + value + "\r\n";
			// Header lines are encoded with the platform default charset, while the Content-Length
			// line and the body below use UTF-8.
			output.write(line.getBytes());			
		}

		JSONObject content = packet.getContent();

		byte[] contentBytes = null;
		int contentLength = 0;

		if (content != null) {
			String data = content.toString();
			contentBytes = data.getBytes("UTF8");
			contentLength = contentBytes.length;
		}

		String line = "Content-Length: " + contentLength + "\r\n";

		// write Content-Length header
		output.write(line.getBytes("UTF8"));

		// end of header sequence
		line = "\r\n";
		output.write(line.getBytes("UTF8"));

		// A null body is sent as "Content-Length: 0" with no bytes, which readPacket reads back as
		// a packet with null content.
		if (contentLength > 0) {
			output.write(contentBytes);
		}

		logPacket("writePacket", packet);
	}
}
