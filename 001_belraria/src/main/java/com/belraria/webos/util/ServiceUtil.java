package com.belraria.webos.util;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Helpers for Luna service replies.
 */
public class ServiceUtil {
	/**
	 * non-instantiable
	 */
	private ServiceUtil() {
	}
	
	/**
	 * check that a service reply reports success
	 * @param response the reply, or null when none came
	 * @throws IOException if there is no reply or it does not report success
	 */
	public static void checkResponseSuccess(JSONObject response) throws IOException {
		if (response == null) {
			throw new IOException("no response");
		}
		if (!response.optBoolean("returnValue", false)) {
			String errorText = response.optString("errorText", null);
			if (errorText != null) {
				throw new IOException(errorText);
			}
			throw new IOException("service call failed: " + response);
		}
	}
}
