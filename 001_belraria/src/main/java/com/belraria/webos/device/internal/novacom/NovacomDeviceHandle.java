/*
 * Presents a discovered device's info record as a Device. Identity queries are answered from the
 * stored info, and connect opens a NovacomConnection through the controller.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;

import java.io.IOException;

/**
 * Device handle implementation.
 * 
 */
public class NovacomDeviceHandle implements Device {

    private INovacomController controller;
    private NovaDeviceInfo info;

    /**
     * Constructor. 
     */
    public NovacomDeviceHandle(INovacomController controller, NovaDeviceInfo info) {
        this.controller = controller;
        this.info = info;
    }

    @Override
    public String getId() {
        return info.getUIDString();
    }

    @Override
    public String getName() throws IOException {
        return info.getName();
    }

    @Override
    public String getTransportType() throws IOException {
        return info.getTransport();
    }

    @Override
    public int getPort() throws IOException {
        return info.getPort();
    }

    /**
     * Package-private access to the info record for other classes in this package.
     */
    NovaDeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public DeviceConnection connect() throws IOException {
        try {
            // Each call opens a new device connection; nothing is cached here.
            return new NovacomConnection(controller.connectToDevice(info));
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }
    }
}
