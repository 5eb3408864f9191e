package com.belraria.webos.device.transports;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.Transport;
import com.belraria.webos.device.internal.novacom.NovacomDeviceHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NovacomTransport implements Transport
{
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 6968;

    private String host;
    private int port;
    
    private INovacomController controller;
    private final Logger logger = Logger.getLogger("com.belraria.webos.device");
    private static final int NOVACOM_TIMEOUT = 10000;
    
    public NovacomTransport() {
        this(DEFAULT_HOST, DEFAULT_PORT);
    }

    public NovacomTransport(String host, int port) {
        if (host == null)
            this.host = DEFAULT_HOST;
        else
            this.host = host;
        
        if (port == 0)
            this.port = DEFAULT_PORT;
        else
            this.port = port;
        
        // The controller is fetched once here and shared by every later listing and probe.
        controller = Novacom.getController(this.host, this.port);
    }

    public String getProtocol() {
        return "novacom";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
    
    INovacomController getController() {
        return controller;
    }

    public Device[] getAllDevices() throws IOException
    {
        List<Device> devices = new ArrayList<Device>();
        INovacomController controller = getController();
        
        // XXX: Consider collecting all devices from all controllers and return those...
        try {
            NovaDeviceInfo[] infos = controller.getDeviceList();

            // Handles keep the controller's list order; an empty list yields an empty array.
            for (int i = 0; i < infos.length; i++) {
                Device handle = new NovacomDeviceHandle(controller, infos[i]);
                devices.add(handle);
            }
        }
        catch (NovacomException e) {
            // Only the exception's string form is kept in the message, not the exception as a
            // cause.
            throw new IOException("novacom error: " + e);
        }
        
        return devices.toArray(new Device[devices.size()]);        
    }

    public Device getDefaultDevice() throws IOException
    {
        INovacomController controller = getController();
        
        try {
            NovaDeviceInfo[] infos = controller.getDeviceList();
            // An empty list returns null rather than throwing.
            if (infos.length == 0)
                return null;
            
            // First, try to find a device on USB transport...
            for (NovaDeviceInfo info : infos) {
                // Transports are matched exactly and case-sensitively, and null ones are skipped;
                // for a list of [tcp, usb] the usb device is returned although tcp comes first.
                String transport = info.getTransport();
                if (transport != null && transport.equals("usb"))
                    return new NovacomDeviceHandle(controller, info);
            }
            
            // Otherwise, try to find device on TCP transport...
            for (NovaDeviceInfo info : infos) {
                String transport = info.getTransport();
                if (transport != null && transport.equals("tcp"))
                    return new NovacomDeviceHandle(controller, info);
            }
            
            // Otherwise, return the first...
            return new NovacomDeviceHandle(controller, infos[0]);
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }    	
    }

    public boolean isNovacomRunning() throws IOException
    {
        // A one-element array lets the anonymous Runnable hand its result back to this thread;
        // null means the probe has not finished.
        final String result[] = new String[] { null };
        final String SUCCESS = "success";

        Runnable r = new Runnable() {
            public void run() {
                try {
                    INovacomController controller = getController();
                    // Only whether the call returns matters; the device list itself is discarded.
                    controller.getDeviceList();
                    result[0] = SUCCESS;
                }
                catch (IOException e) {
                    result[0] = e.toString();
                }
                catch (NovacomException e) {
                    result[0] = e.toString();
                }
                catch (Exception e) {
                	// Unexpected exceptions are logged at SEVERE as well as recorded, so they
                	// count as not running.
                	logger.log(Level.SEVERE, "novacom exception", e);
                	result[0] = e.toString();
                }
            }
        };

        try {
            Thread t = new Thread(r);
            // A hung probe does not keep the VM from exiting.
            t.setDaemon(true);
            t.start();
            // Waits at most NOVACOM_TIMEOUT, 10 seconds; a probe that hangs keeps running in the
            // background.
            t.join(NOVACOM_TIMEOUT);
        }
        catch (InterruptedException e) {
            // The caller still gets the answer or "not responding"; the interrupt is kept for it.
            Thread.currentThread().interrupt();
        }

        // Still null after the wait means no answer in time, reported as an exception rather than
        // false, while any recorded failure returns false.
        if (result[0] == null) {
            throw new IOException("novacom not responding");
        }

        return result[0].equals(SUCCESS);
    }
}
