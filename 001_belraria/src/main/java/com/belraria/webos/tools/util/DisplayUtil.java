/*
 * Pushes display settings to a connected device by running luna-send against the
 * com.belraria.display/control service. Each public setter reads the device OS version, then wraps
 * its one argument in a JSON params object. It sends that through a ServiceManager built on the
 * shared connection, reads one JSON reply, passes it to ServiceUtil.checkResponseSuccess and
 * closes the stream. JSON errors at either end become IOException.
 */
package com.belraria.webos.tools.util;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.ServiceUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends display commands to the device's com.belraria.display/control service through luna-send over
 * the given connection.
 */
public class DisplayUtil
{
    /**
     * Set once by the constructor and read only through getConnection, so a subclass overriding
     * that accessor redirects every command.
     */
    protected DeviceConnection connection;
    
    public DisplayUtil(DeviceConnection connection)
    {
        this.connection = connection;
    }

    
    protected DeviceConnection getConnection()
    {
        return connection;
    }
    
    
    public void setDisplayState(boolean on) throws IOException
    {
        OSVersion version = getConnection().getOSVersion();
        // Devices older than VERSION150 get no request at all, and the call returns normally, so
        // the caller cannot tell the setting was skipped.
        if (version.compareTo(OSVersion.VERSION150) < 0) {
            return;
        }
        
        JSONObject params = new JSONObject();
        try {
            // The boolean maps to a string, e.g. setDisplayState(false) sends {"state":"off"}.
            params.put("state", on ? "on" : "off");
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        }
        
        // "-n 1" makes luna-send stop after one reply, matching the single readJSONObject below.
        JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
                new String[] { "-n", "1" }, "com.belraria.display/control", "setState", params);
        try {
            JSONObject response = lsStream.readJSONObject();
            ServiceUtil.checkResponseSuccess(response);
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        } finally {
            // Closed in finally so the luna-send stream is released even when the reply fails to
            // parse or is rejected.
            lsStream.close();
        }
    }
    
    public void setDisplayTimeout(int seconds) throws IOException
    {
        OSVersion version = getConnection().getOSVersion();
        if (version.compareTo(OSVersion.VERSION150) < 0) {
            return;
        }
        
        JSONObject params = new JSONObject();
        try {
            // Sent with method setProperty as a JSON number; no range check is made on the seconds
            // value here.
            params.put("timeout", seconds);
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        }
        
        JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
                new String[] { "-n", "1" }, "com.belraria.display/control", "setProperty", params);
        try {
            JSONObject response = lsStream.readJSONObject();
            ServiceUtil.checkResponseSuccess(response);
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        } finally {
            lsStream.close();
        }
    }
    
    public void setDisplayOnWhenConnected(boolean enabled) throws IOException
    {
        OSVersion version = getConnection().getOSVersion();
        if (version.compareTo(OSVersion.VERSION150) < 0) {
            return;
        }
        
        JSONObject params = new JSONObject();
        try {
            // Also uses setProperty but carries only the onWhenConnected key, so no timeout is
            // sent with it.
            params.put("onWhenConnected", enabled);
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        }
        
        JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
                new String[] { "-n", "1" }, "com.belraria.display/control", "setProperty", params);
        try {
            JSONObject response = lsStream.readJSONObject();
            ServiceUtil.checkResponseSuccess(response);
        } catch (JSONException e) {
            throw new IOException("JSON error: " + e);
        } finally {
            lsStream.close();
        }
    }

}
