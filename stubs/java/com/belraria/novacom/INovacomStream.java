/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * only the members the program calls. See the README, "The stand-in device".
 */
package com.belraria.novacom;

import java.io.IOException;

/**
 * A stream to a program, a file or a port on a device.
 */
public interface INovacomStream {
	/** the next byte, or -1 at the end */
	int read() throws IOException;

	void write(int b) throws IOException;

	void write(byte[] b) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;

	void flush() throws IOException;

	/** send a signal to the program; 2 (SIGINT) ends it */
	void sendSignal(int signal) throws IOException;

	/** wait for the program to end and return its exit code */
	int waitForReturnCode() throws IOException;

	/** end the input of the program, or the data of a file put */
	void closeOutput() throws IOException;

	void close() throws IOException;
}
