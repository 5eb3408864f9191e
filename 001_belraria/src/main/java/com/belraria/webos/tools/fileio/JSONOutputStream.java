package com.belraria.webos.tools.fileio;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A stream used to write JSONObjects.
 */
public interface JSONOutputStream {

	/**
	 * Writes the JSONObject to the stream.
	 *
	 * @param object The JSONObject to write.
	 * @throws IOException If there is a problem writing the JSONObject to the stream.
	 */
	public void writeJSONObject(JSONObject object) throws IOException;

	/**
	 * Closes the stream.
	 *
	 * @throws IOException If there is a problem closing the stream.
	 */
	public void close() throws IOException;

}
