/*
 * Stand-in for the device-communication library com.belraria.novacom, which no registry serves:
 * a stream to a program, a file or a port of the stand-in device. See the README, "The stand-in
 * device".
 */
package com.belraria.novacom;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Joins the caller to a program running on its own thread (its output is read, its input
 * written), or to a socket.
 */
final class StandInStream implements INovacomStream {
	/** A program of the stand-in device. */
	interface Program {
		/** runs the program and returns its exit code */
		int run(InputStream in, OutputStream out, StandInStream stream) throws Exception;
	}

	private final InputStream source;
	private final OutputStream sink;
	private final Closeable resource;
	private Thread thread;
	private volatile int exitCode;
	private volatile boolean signalled;

	StandInStream(InputStream source, OutputStream sink, Closeable resource) {
		this.source = source;
		this.sink = sink;
		this.resource = resource;
	}

	/** starts a program on its own thread */
	static StandInStream start(final Program program) throws IOException {
		PipedInputStream source = new PipedInputStream(65536);
		final PipedOutputStream out = new PipedOutputStream(source);
		final PipedInputStream in = new PipedInputStream(65536);
		PipedOutputStream sink = new PipedOutputStream(in);
		final StandInStream stream = new StandInStream(source, sink, null);
		stream.thread = new Thread() {
			public void run() {
				try {
					stream.exitCode = program.run(in, out, stream);
				} catch (Exception e) {
					// the reader went away, or the program failed
					stream.exitCode = 1;
				} finally {
					closeQuietly(out);
					closeQuietly(in);
				}
			}
		};
		stream.thread.setDaemon(true);
		stream.thread.start();
		return stream;
	}

	/** true once a signal asked the program to end */
	boolean isSignalled() {
		return signalled;
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public int read() throws IOException {
		return source.read();
	}

	public void write(int b) throws IOException {
		sink.write(b);
	}

	public void write(byte[] b) throws IOException {
		sink.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		sink.write(b, off, len);
	}

	public void flush() throws IOException {
		sink.flush();
	}

	public void sendSignal(int signal) throws IOException {
		signalled = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public int waitForReturnCode() throws IOException {
		if (thread == null) {
			return 0;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IOException("interrupted");
		}
		return exitCode;
	}

	public void closeOutput() throws IOException {
		sink.close();
	}

	public void close() throws IOException {
		signalled = true;
		closeQuietly(sink);
		closeQuietly(source);
		if (resource != null) {
			resource.close();
		}
	}
}
