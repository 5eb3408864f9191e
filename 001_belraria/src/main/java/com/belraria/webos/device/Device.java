package com.belraria.webos.device;

import java.io.IOException;

/**
 * <p>A device reachable through a transport. The interface allows direct
 * access to connected webOS devices.</p>
 *
 */
public interface Device {
    /**
     * Returns the transport type for the device that hosts this
     * <code>Device</code>.
     *
     * @return transport type string
     */
    String getTransportType() throws IOException;

    /**
     * Returns the port number for the device that hosts this
     * <code>Device</code>.
     *
     * @return port number
     */
    int getPort() throws IOException;

    /**
     * Returns the Id associated with this discovered device.
     *
     * @return unique device id
     */
    String getId();

    /**
     * Returns the name of the device.
     *
     * @return device name
     */
    String getName() throws IOException;

    /**
     * Opens a connection to the specified device.
     *
     * @return connection object for specified device
     */
    DeviceConnection connect() throws IOException;
}
