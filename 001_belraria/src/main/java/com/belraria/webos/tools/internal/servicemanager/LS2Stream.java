package com.belraria.webos.tools.internal.servicemanager;

import com.belraria.webos.tools.fileio.JSONInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream class processes JSON responses from LS2 or LS1 as input.
 */
public class LS2Stream implements JSONInputStream {

	protected final InputStream input;

	protected boolean eof;

	protected boolean closed;

	private final Logger logger = Logger.getLogger("com.belraria.webos.tools");

	public LS2Stream(InputStream input) throws IOException {
		this.input = input;
	}

	public JSONObject readJSONObject() throws IOException {
		// Once end of input has been seen or the stream is closed, every call returns null without
		// reading the underlying stream again.
		if(eof || closed) return null;

		// read Strings until hit a JSON response; the bytes of each line are decoded as UTF-8
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int ch;
		// A '\r' before '\n' stays in the line until processLine trims it.
		while((ch = input.read()) != -1) {
			// look for end of line -- end of a message
			if(ch == '\n') {
				String line = buf.toString(StandardCharsets.UTF_8);
				buf.reset(); // reset the buffer
				// Lines that give no object, such as blank ones, are skipped, and reading goes on
				// with the next line.
				JSONObject obj = processLine(line);
				if(obj != null) {
					return obj;
				}
			} else {
				buf.write(ch);
			}
		}

		eof = true;
		// A last line with no trailing newline is still processed before null is returned.
		if(buf.size() > 0) {
			JSONObject obj = processLine(buf.toString(StandardCharsets.UTF_8));
			if(obj != null) {
				return obj;
			}
		}

		return null;
	}

	public void close() {
		if(!closed) {
			closed = true;
			// Close errors are dropped, and the closed flag makes later calls do nothing, so
			// calling close twice is harmless.
			try {
				input.close();
			} catch(IOException ignored) { }
		}
	}

	/**
	 * Process the line of text received from LS; may be a JSON response
	 * message or just other output.
	 * 
	 * @param line
	 * 			The line of output from LS.
	 * 
	 * @return
	 * 			The JSONObject if one was extracted from the line.
	 * 
	 * @throws IOException
	 * 			If unexpected format.
	 */
	protected JSONObject processLine(String line) throws IOException {
		if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, line);

		String newLine = line.trim();

		// sanity check for empty lines
		if(newLine.length() == 0) return null;

		try {
			// Any non-blank line that does not start with '{' ends the read with an IOException
			// instead of being skipped.
			if(newLine.charAt(0) == '{') {
				return processResponse(newLine);
			} else {
				throw new IOException("unexpected response: " + newLine);
			}
		} catch(JSONException e) {
			throw new IOException("JSON error: " + e);
		}
	}

	/**
	 * Process the response from LS and extract the JSON response.
	 * 
	 * @param response
	 * 			The string representation of a JSON response.
	 * 
	 * @return
	 * 			The JSONObject of the response.
	 * 
	 * @throws JSONException
	 * 			If invalid format or unable to process response.
	 */
	protected JSONObject processResponse(String response) throws JSONException {
		return new JSONObject(response);
	}
}
