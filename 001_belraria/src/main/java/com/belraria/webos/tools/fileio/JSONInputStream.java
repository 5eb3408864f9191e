package com.belraria.webos.tools.fileio;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A stream used to read JSONObjects.
 */
public interface JSONInputStream {

	/**
	 * Reads the next JSONObject from the stream, or blocks until
	 * one is available.
	 *
	 * @return The next JSONObject read from the stream.
	 * @throws IOException If there is a problem reading the JSONObject from the
	 *   stream, or if the next JSONObject written by the stream is not valid.
	 */
	public JSONObject readJSONObject() throws IOException;


	/**
	 * Closes the stream.
	 *
	 * @throws IOException If there is a problem closing the stream.
	 */
	public void close() throws IOException;

}
