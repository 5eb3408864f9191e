/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

/**
 * A failure reported by the device-communication library.
 */
public class NovacomException extends Exception {
	private static final long serialVersionUID = 1L;

	public NovacomException(String message) {
		super(message);
	}
}
