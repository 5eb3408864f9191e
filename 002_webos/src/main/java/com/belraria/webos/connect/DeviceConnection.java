/*
 * Browser applet that lets page script work with webOS devices reached through Novacom: it lists
 * devices, installs, launches and removes apps, restarts LunaSysMgr, reads the novacomd version,
 * and opens debugger and log streams that call back into the page. Each public entry point runs
 * its device work inside AccessController.doPrivileged, some of them with the context captured in
 * init, so init must run before those calls. A device is found by UID through findNovacomDevice,
 * or taken as the first listed one by getDefaultNovacomDevice. It is then connected with
 * NovacomUtil.connect and handed to Installer or Launcher. Callback names sent by the page are
 * resolved against the browser window by getJSObject.
 */
package com.belraria.webos.connect;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;
import com.belraria.webos.installer.Installer;
import com.belraria.webos.launcher.Launcher;
import com.belraria.webos.util.novacom.NovacomUtil;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceConnection extends Applet {

    private static final long serialVersionUID = -5898442491801428005L;

    /**
     * Reported to page script through getVersion.
     */
    private static final String version = "0.2.1";

    /**
     * Set in init and passed to the doPrivileged calls that take a context; it stays null until
     * init has run.
     */
    private AccessControlContext accessControlContext;

    @Override
    public void init() {
        // Synchronized together with getAccessControlContext, so a thread calling in from page
        // script sees the value written here.
        synchronized (this) {
            accessControlContext = AccessController.getContext();
        }
    }

    protected synchronized AccessControlContext getAccessControlContext() {
        return accessControlContext;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Resolves both callback names first, then opens the debugger stream to debuggerPort on the
     * device. Exceptions thrown inside reach the caller, with checked ones wrapped in
     * PrivilegedActionException.
     */
    public JSDebuggerStream connectToDebugger(final String deviceId,
            final String onDataFunc, final String onDisconnectFunc,
            final int debuggerPort) throws PrivilegedActionException {

        return AccessController
                .doPrivileged(
                        new PrivilegedExceptionAction<JSDebuggerStream>() {

                            @Override
                            public JSDebuggerStream run() throws Exception {

                                JSObject window = JSObject
                                        .getWindow(DeviceConnection.this);

                                JSObject on_data = getJSObject(onDataFunc,
                                        window);

                                JSObject on_disconnect = getJSObject(
                                        onDisconnectFunc, window);

                                return new JSDebuggerStream(
                                        deviceId, debuggerPort, window,
                                        on_data, on_disconnect);

                            }

                        }, getAccessControlContext());

    }

    public JSDebuggerStream connectToDebugger(String deviceId,
            String onDataFunc, String onDisconnectFunc)
            throws PrivilegedActionException {

        // Uses 5858 as the debugger port when the page gives none.
        return connectToDebugger(deviceId, onDataFunc, onDisconnectFunc, 5858);

    }

    /**
     * Asks NovacomUtil for devices matching deviceId, then keeps the first one whose UID string
     * equals it exactly. Returns null when none matches, which includes a null deviceId, since
     * String.equals(null) is false.
     */
    public static NovaDeviceInfo findNovacomDevice(String deviceId)
            throws NovacomUtil.NovacomUtilException {

        NovaDeviceInfo deviceInfo = null;

        NovaDeviceInfo[] devices = NovacomUtil.findNovacomDevices(null, 0,
                deviceId);

        for (NovaDeviceInfo device : devices) {

            if (device.getUIDString().equals(deviceId)) {

                deviceInfo = device;

                break;

            }

        }

        return deviceInfo;

    }

    /**
     * Returns the first device the Novacom controller lists, or null when the list is empty.
     */
    public static NovaDeviceInfo getDefaultNovacomDevice() throws IOException,
            NovacomException {

        NovaDeviceInfo deviceInfo = null;

        NovaDeviceInfo[] devices = Novacom.getController().getDeviceList();

        if (devices.length > 0) {

            deviceInfo = devices[0];

        }

        return deviceInfo;

    }

    public String getDefaultDeviceId() throws PrivilegedActionException {

        return AccessController.doPrivileged(
                new PrivilegedExceptionAction<String>() {

                    @Override
                    public String run() throws Exception {

                        NovaDeviceInfo deviceInfo = getDefaultNovacomDevice();

                        // Gives the page null rather than an exception when no device is attached.
                        return (deviceInfo == null) ? null : deviceInfo
                                .getUIDString();

                    }

                }, getAccessControlContext());

    }

    public String getDeviceName(final String deviceId)
            throws PrivilegedActionException {

        return AccessController.doPrivileged(
                new PrivilegedExceptionAction<String>() {

                    @Override
                    public String run() throws Exception {

                        NovaDeviceInfo deviceInfo = findNovacomDevice(deviceId);

                        // Null when no listed device has that UID.
                        return (deviceInfo == null) ? null : deviceInfo
                                .getMachineName();

                    }

                }, getAccessControlContext());

    }

    /**
     * Returns JSON array text with one object per device, holding UID, name, machineName,
     * transport and port. An empty device list gives "[]", while a checked failure gives "", so
     * the page can tell the two apart.
     */
    public String listDevices() {
        try {
            return AccessController.doPrivileged(
                    new PrivilegedExceptionAction<String>() {

                        @Override
                        public String run() throws Exception {

                            NovaDeviceInfo[] list = Novacom.getController()
                                    .getDeviceList();

                            JSONArray listArray = new JSONArray();

                            for (int i = 0; i < list.length; i++) {

                                JSONObject device = new JSONObject();

                                device.put("UID", list[i].getUIDString());

                                device.put("name", list[i].getName());

                                device.put("machineName",
                                        list[i].getMachineName());

                                device.put("transport", list[i].getTransport());

                                device.put("port", list[i].getPort());

                                listArray.put(device);

                            }

                            return listArray.toString();

                        }

                    });
        } catch (PrivilegedActionException ex) {
        }
        // Reached only when the privileged action threw a checked exception.
        return "";
    }

    public boolean installCloudPackage(final String deviceId,
            final String location, final String pkgName, final String headers) {

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {

                    InputStream input = null;

                    try {

                        URL url = new URL(location);

                        // Packages are fetched only from the host the applet came from.
                        if (!url.getHost().equalsIgnoreCase(getCodeBase().getHost())) {

                            throw new Exception("not the applet's host: " + location);

                        }

                        HttpURLConnection connection = (HttpURLConnection) url
                                .openConnection();

                        // Each key of the headers JSON becomes a request header. Headers text that
                        // is not a JSON object throws before connect, so nothing is fetched.
                        JSONObject headerObj = new JSONObject(headers);

                        Iterator<?> keys = headerObj.keys();

                        while (keys.hasNext()) {

                            String key = keys.next().toString();

                            connection.addRequestProperty(key,
                                    headerObj.getString(key));

                        }

                        connection.connect();

                        // Any status other than 200 aborts, with the server's reason phrase as the
                        // message.
                        if (connection.getResponseCode() != 200) {

                            throw new Exception(
                                    connection.getResponseMessage());

                        }

                        // The response body goes straight to the device and is closed in the
                        // finally below, whether the install succeeds or fails.
                        input = connection.getInputStream();

                        Installer installer = new Installer();

                        installer.installPackage(NovacomUtil
                                .connect(findNovacomDevice(deviceId)), input,
                                pkgName);

                    } catch (Exception ex) {

                        // Printed here, then rethrown so the failure still leaves run().
                        ex.printStackTrace();

                        throw ex;

                    } finally {

                        if (input != null) {

                            try {
                                input.close();
                            } catch (IOException ex) {
                            }

                        }

                    }

                    return null;

                }

            });
            return true;
        } catch (PrivilegedActionException ex) {
        }

        // Checked exceptions come back wrapped in PrivilegedActionException and turn into false
        // here. Unchecked ones pass this catch and reach the caller.
        return false;
    }

    /**
     * Installs the local package file at fileName on the device with that UID; returns false on a
     * checked failure.
     */
    public boolean installFilePackage(final String deviceId,
            final String fileName) {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {

                    Installer installer = new Installer();

                    installer.installPackage(NovacomUtil
                            .connect(findNovacomDevice(deviceId)), new File(
                            fileName));

                    return null;

                }

            });

            return true;
        } catch (PrivilegedActionException ex) {
        }

        return false;
    }

    /**
     * Connects to the device with that UID and has Launcher start appName; returns true on success
     * and false on a checked failure.
     */
    public boolean launchApp(final String deviceId, final String appName) {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {

                    Launcher launcher = new Launcher();

                    launcher.launchApp(NovacomUtil
                            .connect(findNovacomDevice(deviceId)), appName, null);

                    return null;

                }
            });
            return true;
        } catch (PrivilegedActionException ex) {
        }

        return false;
    }

    /**
     * Uninstalls appName through Installer; returns false on a checked failure.
     */
    public boolean removeApp(final String deviceId, final String appName) {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {

                    Installer installer = new Installer();

                    installer.removeApp(
                            NovacomUtil.connect(findNovacomDevice(deviceId)),
                            appName);
                    return null;

                }
            });
            return true;

        } catch (PrivilegedActionException ex) {
        }
        return false;
    }

    /**
     * Returns the installed-app list as JSON array text, or "" on a checked failure.
     */
    public String listApps(final String deviceId) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws Exception {

                    INovacomDevice dev = NovacomUtil
                            .connect(findNovacomDevice(deviceId));

                    JSONArray apps = new Installer().listApps(dev);

                    return apps.toString();

                }
            });
        } catch (PrivilegedActionException ex) {
        }

        return "";
    }

    /**
     * Sends SIGKILL to LunaSysMgr on the named device, or on the default device when deviceId is
     * null. Returns null in every case and does nothing when no device is found.
     */
    public String restartLunaSysMgr(final String deviceId)
            throws PrivilegedActionException {

        return AccessController.doPrivileged(
                new PrivilegedExceptionAction<String>() {

                    @Override
                    public String run() throws Exception {

                        // Looked up even when deviceId is given, so an error while listing devices
                        // fails this call either way.
                        NovaDeviceInfo deviceInfo = getDefaultNovacomDevice();

                        NovaDeviceInfo info = (deviceId == null) ? deviceInfo
                                : findNovacomDevice(deviceId);

                        if (info != null) {

                            INovacomDevice device = NovacomUtil.connect(info);

                            INovacomStream stream = device.runProgram(
                                    "/usr/bin/killall -s KILL LunaSysMgr", null);

                            // Blocks until killall has exited, so the method returns only after
                            // the command finished.
                            stream.waitForReturnCode();

                            stream.close();

                        }

                        return null;

                    }

                }, getAccessControlContext());

    }

    /**
     * Returns the lines of "ipkg info novacomd" that start with Version, joined with no separator;
     * for example a single "Version: 1.0" line is returned as is. Gives "" when no such line
     * appears and null when no device is found.
     */
    public String getNovacomdVersion(final String deviceId)
            throws PrivilegedActionException {

        return AccessController.doPrivileged(
                new PrivilegedExceptionAction<String>() {

                    @Override
                    public String run() throws Exception {

                        NovaDeviceInfo info = (deviceId == null) ? getDefaultNovacomDevice()
                                : findNovacomDevice(deviceId);

                        if (info != null) {

                            INovacomDevice device = NovacomUtil.connect(info);

                            INovacomStream stream = device.runProgram(
                                    "/usr/bin/ipkg info novacomd", null);

                            String line;

                            StringBuffer sb = new StringBuffer();

                            try {

                                // Reads up to the first empty line, keeping only the lines that
                                // begin with Version.
                                while ((line = stream.readLine()).length() > 0) {

                                    if (line.startsWith("Version")) {

                                        sb.append(line);

                                    }

                                }

                            } finally {

                                // Errors while closing are dropped, so they cannot replace the
                                // result or an exception from the read loop.
                                try {
                                    stream.flush();
                                    stream.closeInput();
                                    stream.closeOutput();
                                    stream.close();
                                } catch (IOException e) {

                                }

                            }

                            return sb.toString();

                        }

                        return null;

                    }

                }, getAccessControlContext());

    }

    // Private, so that page script can run only the commands this class names.
    private JSNovacomRunStream executeNovacomCommand(final String deviceId,
            final String command, final String onDataFunc,
            final String onDisconnectFunc) throws PrivilegedActionException {

        // Resolves the callbacks, creates the run stream for command, and sets its callback fields
        // before returning it to the page.
        return AccessController.doPrivileged(
                new PrivilegedExceptionAction<JSNovacomRunStream>() {

                    @Override
                    public JSNovacomRunStream run() throws Exception {

                        JSObject window = JSObject
                                .getWindow(DeviceConnection.this);

                        JSObject on_data = getJSObject(onDataFunc, window);

                        JSObject on_disconnect = getJSObject(onDisconnectFunc,
                                window);

                        JSNovacomRunStream stream = new JSNovacomRunStream(
                                deviceId, command, window);

                        // The constructor takes only the device, command and window, so the
                        // callbacks are assigned afterwards.
                        stream.on_data = on_data;

                        stream.on_disconnect = on_disconnect;

                        return stream;

                    }
                }, getAccessControlContext());

    }

    /**
     * Streams /var/log/messages from the device as it grows, passing each chunk to the data
     * callback.
     */
    public JSNovacomRunStream connectToLogger(String deviceId,
            String onDataFunc, String onDisconnectFunc)
            throws PrivilegedActionException {

        return executeNovacomCommand(deviceId,
                "/usr/bin/tail -f /var/log/messages", onDataFunc,
                onDisconnectFunc);

    }

    // Resolves a dotted path such as "a.b.c" against the window object.
    private static JSObject getJSObject(String func, JSObject window) {

        // split takes a regex, so the dot is escaped. For example "app.log.onData" looks up
        // window.app, then .log, then .onData, while a name with no dot is a direct member of
        // window.
        String[] split = func.split("\\.");

        JSObject jsObject = window;

        for (int i = 0; i < split.length; i++) {

            String s = split[i];

            // Each step must yield a JavaScript object; a member that comes back as a Java String
            // or Number makes this cast throw ClassCastException.
            jsObject = (JSObject) jsObject.getMember(s);

        }

        return jsObject;

    }

}
