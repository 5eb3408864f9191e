package com.belraria.webos.tools.internal.servicemanager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class LS1Stream extends LS2Stream {

	/**
	 * Marker for LS1 "Received" response strings; mostly for backward
	 * compatibility.
	 */
	private static final String OLD_LUNA_SEND_OUTPUT_PREFIX = "** Message: serviceResponse Handling: 2,";

	public LS1Stream(InputStream input) throws IOException {
		super(input);
	}

	@Override
	protected JSONObject processLine(String line) throws IOException {
		// strip out the LS1-specific prefix in received responses
		String newLine = line.trim();
		if(newLine.startsWith(OLD_LUNA_SEND_OUTPUT_PREFIX)) {
			// extract the remaining out after the prefix
			newLine = newLine.substring(OLD_LUNA_SEND_OUTPUT_PREFIX.length());
		} else {
			// Without the prefix the original line is passed on unchanged; the parent trims it
			// itself, so only the prefixed case needs the trimmed copy.
			newLine = line;
		}
		return super.processLine(newLine);
	}
}
