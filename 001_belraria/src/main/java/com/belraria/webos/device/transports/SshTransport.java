/*
 * Detects at most one device by opening a TCP connection to host and port, defaulting to
 * localhost:5522, and reading the first line the server sends. A line starting with the dropbear
 * SSH-2.0 banner yields an SshDeviceHandle named by that line, with an id hashed from the line,
 * host and port. The probe runs on its own thread and is given 2 seconds, so a silent server
 * cannot stall discovery; getAllDevices returns zero or one device.
 */
package com.belraria.webos.device.transports;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.Transport;
import com.belraria.webos.device.internal.ssh.SshDeviceHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.logging.Logger;

public class SshTransport implements Transport
{
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 5522;
    private static final int SOCKET_TEST_TIMEOUT = 2000; // 2 seconds

    private String host;
    private int port;

    private Logger getLogger()
    {
    	return Logger.getLogger("com.belraria.webos.device.transports");
    }

	public SshTransport() {
		this(DEFAULT_HOST, DEFAULT_PORT);
	}

	public SshTransport(String host, int port) {
		if (host == null)
			this.host = DEFAULT_HOST;
		else
			this.host = host;

		if (port == 0)
			this.port = DEFAULT_PORT;
		else
			this.port = port;
	}

	@Override
    public String getProtocol() {
        return "ssh";
    }

	@Override
    public String getHost()
    {
		return this.host;
    }

	@Override
    public int getPort()
    {
		return this.port;
    }

	@Override
    public Device[] getAllDevices() throws IOException
    {
		Device device = getDevice();
		if (device != null)
			return new Device[] { device };
		else
			return new Device[0];
    }

	private Device getDevice() throws IOException
	{
		// One-element arrays let the probe thread share the socket, the completion flag and the
		// found handle with the waiting thread.
		final Socket[] socket = new Socket[] { null };
		final boolean[] done = new boolean[] { false };
		final Device[] handle = new Device[] { null };

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				BufferedReader reader = null;

				try {
					// The connect has no timeout of its own; the 2-second limit comes only from
					// the join below.
					socket[0] = new Socket(host, port);
					reader = new BufferedReader(new InputStreamReader(socket[0].getInputStream()));

					String line = reader.readLine();

					// If first line returned from the server is a dropbear header,
					// then the server is most likely a dropbear ssh server instance -- the
					// kind we want.
					if (line != null && line.startsWith("SSH-2.0-dropbear")) {
						handle[0] = new SshDeviceHandle(host, port, line, generateUUID(host, port, line));
					}
				}
				catch (IOException e) {
					// Intentionally blank.
				}
				finally {
					// done becomes true whether or not a banner was found, so false afterwards
					// means the thread is still blocked in connect or readLine.
					done[0] = true;

					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {}
					}

					if (socket[0] != null) {
						try {
							socket[0].close();
						} catch (IOException e) {}
					}
				}
			}
		};

		Thread testThread = new Thread(runnable);
		testThread.start();

		try {
		    testThread.join(SOCKET_TEST_TIMEOUT);
		}
		catch (InterruptedException e) {
		    // The interrupt is kept for the caller.
		    Thread.currentThread().interrupt();
		}

		// If socket is still open, then it means that the test isn't responding so
		// go ahead and terminate the connection...
		if (!done[0]) {
			getLogger().warning("ssh transport [" + host + ":" + port + "] not responding");
			// Closing the socket makes a readLine blocked in the probe thread fail; if the thread
			// is still connecting, the socket is still null and nothing is closed.
			if (socket[0] != null) {
				try {
					socket[0].close();
				} catch (IOException e) {}
			}

		}

		// A handle found only after the timeout is not returned; null is returned instead.
		return handle[0];
	}

	/**
	 * The id is a 31-based hash shown as a decimal int, possibly negative, and stays the same for
	 * the same inputs; with null name and host and port 5522 it is 31*31*31 + 5522 = 35313.
	 */
	private String generateUUID(String host, int port, String name)
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + port;
        return String.valueOf(result);
    }
}
