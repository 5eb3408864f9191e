/*
 * Describes one device reachable over ssh using fixed values given at construction; the getters
 * never contact the device, and connect creates a fresh SshConnection for the same host and port.
 */
package com.belraria.webos.device.internal.ssh;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;

import java.io.IOException;

public class SshDeviceHandle implements Device
{
    private String host;
    private int port;
    private String name;
    private String id;

	public SshDeviceHandle(String host, int port, String name, String id) {
		this.host = host;
		this.port = port;
		this.name = name;
		this.id = id;
	}

	@Override
    public String getId()
    {
        return id;
    }

	@Override
    public String getName() throws IOException
    {
		return this.name;
    }

	@Override
	public String getTransportType() throws IOException
	{
		return "ssh";
	}

	@Override
	public int getPort() throws IOException
	{
		return this.port;
	}

	@Override
    public DeviceConnection connect() throws IOException
    {
        // Nothing is opened here; ssh starts only when the returned connection runs a command or
        // transfers a file.
        return new SshConnection(host, port);
    }
}
