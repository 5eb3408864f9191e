package com.belraria.webos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Loads text and property resources relative to the package of a class.
 */
public class ResourceLoader {
	private final Class<?> clazz;
	
	/**
	 * create a resource loader
	 * @param clazz the class whose package the resource names are relative to
	 */
	public ResourceLoader(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	/**
	 * open a resource; a missing resource is an IOException
	 */
	private InputStream open(String name) throws IOException {
		InputStream input = clazz.getResourceAsStream(name);
		if (input == null) {
			throw new IOException("missing resource " + name);
		}
		return input;
	}
	
	/**
	 * return the UTF-8 text of a resource
	 * @param name the resource name
	 * @return the resource text
	 * @throws IOException
	 */
	public String getResourceAsString(String name) throws IOException {
		InputStream input = open(name);
		try {
			return IOUtils.toString(input, StandardCharsets.UTF_8);
		} finally {
			input.close();
		}
	}
	
	/**
	 * return a resource read as UTF-8 properties
	 * @param name the resource name
	 * @return the properties
	 * @throws IOException
	 */
	public Properties getResourceAsProperties(String name) throws IOException {
		Reader reader = new InputStreamReader(open(name), StandardCharsets.UTF_8);
		try {
			Properties properties = new Properties();
			properties.load(reader);
			return properties;
		} finally {
			reader.close();
		}
	}
}
