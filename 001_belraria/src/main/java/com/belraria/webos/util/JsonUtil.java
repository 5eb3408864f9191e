package com.belraria.webos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helpers for reading, merging and copying JSON values.
 */
public class JsonUtil {
	/**
	 * non-instantiable
	 */
	private JsonUtil() {
	}
	
	/**
	 * read a JSON object from a UTF-8 stream, which is closed afterwards
	 * @param input the stream
	 * @return the object
	 */
	public static JSONObject readJSONObject(InputStream input) {
		try {
			return new JSONObject(new JSONTokener(new InputStreamReader(input, StandardCharsets.UTF_8)));
		} finally {
			closeQuietly(input);
		}
	}
	
	/**
	 * read a JSON object from a UTF-8 file
	 * @param file the file
	 * @return the object
	 * @throws IOException
	 */
	public static JSONObject readJSONObject(File file) throws IOException {
		return readJSONObject(new FileInputStream(file));
	}
	
	/**
	 * read a JSON array from a UTF-8 stream, which is closed afterwards
	 * @param input the stream
	 * @return the array
	 */
	public static JSONArray readJSONArray(InputStream input) {
		try {
			return new JSONArray(new JSONTokener(new InputStreamReader(input, StandardCharsets.UTF_8)));
		} finally {
			closeQuietly(input);
		}
	}
	
	/**
	 * read a JSON array from a UTF-8 file
	 * @param file the file
	 * @return the array
	 * @throws IOException
	 */
	public static JSONArray readJSONArray(File file) throws IOException {
		return readJSONArray(new FileInputStream(file));
	}
	
	private static void closeQuietly(InputStream input) {
		try {
			input.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	/**
	 * parse a JSON object given on the command line
	 * @param value the text of the object
	 * @param stripQuotes strip one pair of matching quotes around the text
	 * @return the object
	 */
	public static JSONObject parseAsJson(String value, boolean stripQuotes) {
		String text = value.trim();
		if (stripQuotes && text.length() > 2) {
			char first = text.charAt(0);
			if ((first == '\"' || first == '\'') && text.charAt(text.length() - 1) == first) {
				text = text.substring(1, text.length() - 1);
			}
		}
		return new JSONObject(text);
	}
	
	/**
	 * merge the keys of source into target; source values win, and nested objects are merged
	 * @param target the object merged into
	 * @param source the object merged from
	 */
	public static void merge(JSONObject target, JSONObject source) {
		for (String key : source.keySet()) {
			Object value = source.get(key);
			Object old = target.opt(key);
			if (value instanceof JSONObject && old instanceof JSONObject) {
				merge((JSONObject) old, (JSONObject) value);
			} else {
				target.put(key, value);
			}
		}
	}
	
	/**
	 * put the values of an object into a map, nested keys joined by dots
	 * @param keyMap the map filled
	 * @param obj the object
	 */
	public static void populateKeyMap(Map<String, String> keyMap, JSONObject obj) {
		populateKeyMap(keyMap, "", obj);
	}
	
	private static void populateKeyMap(Map<String, String> keyMap, String prefix, JSONObject obj) {
		for (String key : obj.keySet()) {
			Object value = obj.get(key);
			if (value instanceof JSONObject) {
				populateKeyMap(keyMap, prefix + key + ".", (JSONObject) value);
			} else {
				keyMap.put(prefix + key, value.toString());
			}
		}
	}
	
	/**
	 * copy every key of one object into another
	 * @param src the object copied from
	 * @param dest the object copied to
	 * @param overwrite replace keys dest already has
	 */
	public static void copy(JSONObject src, JSONObject dest, boolean overwrite) {
		for (String key : src.keySet()) {
			copy(src, key, dest, key, overwrite);
		}
	}
	
	/**
	 * copy one key of an object into another, if src has it
	 * @param src the object copied from
	 * @param srcKey the key read
	 * @param dest the object copied to
	 * @param destKey the key written
	 * @param overwrite replace the key if dest already has it
	 */
	public static void copy(JSONObject src, String srcKey, JSONObject dest, String destKey, boolean overwrite) {
		if (src.has(srcKey) && (overwrite || !dest.has(destKey))) {
			dest.put(destKey, src.get(srcKey));
		}
	}
	
	/**
	 * return a deep copy of an object
	 * @param obj the object
	 * @return the copy
	 */
	public static JSONObject clone(JSONObject obj) {
		return new JSONObject(obj.toString());
	}
}
