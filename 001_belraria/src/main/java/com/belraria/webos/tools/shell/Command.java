package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.shell.AbstractCommand;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.appmanager.RunningAppInfo;
import com.belraria.webos.tools.packagemanager.AppInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for in-process shell commands.
 *
 */
public abstract class Command extends AbstractCommand {
    
    /**
     * Get a device description. Format is name, id, transport type,
     * port number: "<name>" {<id>} <transport type> <port>.
     * 
     * @param device the device.
     * @return Device description.
     */
    protected String getDeviceDescription(Device device) {
        // Format: "<name>" {<lower-case id>} <transport> <port>, for example "emu" {ab12} tcp
        // 5522.
        try {
            return String.format(
                    "\"%s\" {%s} %s %d",
                    device.getName(), device.getId().toLowerCase(),
                    device.getTransportType(), device.getPort());
        } catch (IOException e) {
            // An I/O error while reading device details yields "?" instead of failing the whole
            // listing.
            return "?";
        }
    }

    /**
     * List available devices.
     * 
     * @param deviceMgr the device manager.
     * @throws IOException if an I/O error occurs.
     */
    protected void listDevices(DeviceManager deviceMgr) throws IOException {
        // get all devices
        Device[] devices = deviceMgr.getAllDevices();
        
        // print 'em
        for (Device d : devices) {
            console.message(getDeviceDescription(d));
        }
    }

    /**
     * Get the specified device.
     * 
     * @param deviceName the device name.
     * @param deviceMgr the device manager.
     * @return The device.
     * @throws IOException if an I/O error occurs.
     */
    protected Device getDevice(String deviceName, DeviceManager deviceMgr) throws IOException {
        Device[] deviceInfos;
        StringBuilder buf;
        // With a name, exactly one match is required. Zero matches lists every device in the
        // error, and more than one lists the matches. Either way the call fails rather than
        // picking one.
        if (deviceName != null) {
            // search for a matching device
            deviceInfos = deviceMgr.getMatchingDevices(deviceName);
            if (deviceInfos.length == 0) {
                deviceInfos = deviceMgr.getAllDevices();
                // The message differs when no device exists at all, so nothing is listed.
                if (deviceInfos.length == 0) {
                    throw new IOException("no devices found");
                }
                buf = new StringBuilder();
                buf.append("no matches for \"" + deviceName + "\"\n");
                buf.append("select a device:\n");
                for (int i = 0; i < deviceInfos.length; i++) {
                    if (i > 0) {
                        buf.append("\n");
                    }
                    Device d = deviceInfos[i];
                    buf.append(getDeviceDescription(d));
                }
                throw new IOException(buf.toString());
            }
            if (deviceInfos.length > 1) {
                buf = new StringBuilder();
                buf.append("multiple matches for \"" + deviceName + "\"\n");
                buf.append("select a device:\n");
                for (int i = 0; i < deviceInfos.length; i++) {
                    if (i > 0) {
                        buf.append("\n");
                    }
                    Device d = deviceInfos[i];
                    buf.append(getDeviceDescription(d));
                }
                throw new IOException(buf.toString());
            }
            return deviceInfos[0];
        }
        // no device name specified, try to figure out which one to use
        Device[] devices = deviceMgr.getAllDevices();
        // Without a name, a lone device is used as is. With several, the manager's default is
        // used, and a null default is an error.
        if (devices.length == 0) {
            throw new IOException("no devices found");
        }
        if (devices.length == 1) {
            return devices[0];
        }
        Device device = deviceMgr.getDefaultDevice();
        if (device == null) {
            throw new IOException("no device found");
        }
        return device;
    }

    /**
     * List applications on the specified device.
     * 
     * @param deviceName the device name.
     * @param deviceMgr the device manager.
     * @throws IOException if an I/O error occurs.
     */
    protected void listApps(String deviceName, DeviceManager deviceMgr) throws IOException {
        // get the specified device
        Device device = getDevice(deviceName, deviceMgr);

        // use app manager to list apps
        AppManager appMgr = new AppManager(device.connect());
        console.message("listing applications on device " + getDeviceDescription(device));
        AppInfo[] apps = appMgr.listApps();
        RunningAppInfo[] runningApps = appMgr.listRunningApps();
        // An app is marked running when its id appears in the running list, shown by a "* "
        // prefix. A missing version prints as "?".
        for (AppInfo info : apps) {
            boolean isRunning = false;
            for (RunningAppInfo r : runningApps) {
                if (r.getId().equals(info.getId())) {
                    isRunning = true;
                    break;
                }
            }
            String title = info.getTitle();
            String id = info.getId();
            String version = info.getVersion();
            if (version == null) {
                version = "?";
            }
            String prefix = "";
            if (isRunning) {
                prefix = "* ";
            }
            console.message(prefix + id + " " + version + " \"" + title + "\"");
        }        
    }

    /**
     * Get an app id from a pattern matching title or id.
     * 
     * @param appMgr the app manager.
     * @param pattern the id pattern.
     * @return The app id.
     * @throws IOException if an I/O error occurs.
     */
    protected String getMatchingAppId(AppManager appMgr, String pattern) throws IOException {
        AppInfo[] apps;
        String[] ids;
        String title;
        StringBuilder buf;
        
        // use app manager to list apps
        apps = appMgr.listApps();

        // strip any quotes
        String matchPattern = pattern.toLowerCase();
        // The pattern is lower-cased first. Matching quotes are stripped only when longer than two
        // characters, so "x" becomes x but "" stays as it is.
        if (matchPattern.length() > 2) {
            int first = matchPattern.charAt(0);
            int last = matchPattern.charAt(matchPattern.length() - 1);
            if ((first == '\"' || first == '\'') && last == first) {
                matchPattern = matchPattern.substring(1, matchPattern.length() - 1);
            }
        }
        Set<String> idMatches = new HashSet<String>();
        Set<String> titleMatches = new HashSet<String>();
        for (AppInfo app: apps) {
            String id = app.getId();
            // Both checks are case-insensitive substring tests. Title matches store the app id, so
            // one app matching both ways counts once in the union below.
            if (id.toLowerCase().indexOf(matchPattern) != -1) {
                idMatches.add(id);
            }
            title = app.getTitle();
            if (title.toLowerCase().indexOf(matchPattern) != -1) {
                titleMatches.add(id);
            }
        }
        
        if (idMatches.isEmpty() && titleMatches.isEmpty()) {
            // no matches
            buf = new StringBuilder();
            buf.append("no matches for \"" + pattern + "\"\n");
            buf.append("use " + getCommand() + " -l to list applications");
            throw new IOException(buf.toString());
        }
        
        // Created before the single-match check. That branch consumes the only element, so the
        // later loop then has nothing left to scan.
        Iterator<String> it = idMatches.iterator();

        // A single id match wins when it equals the pattern, when no title matched, or when the
        // one title match names the same entry.
        if (idMatches.size() == 1) {
            // just one
            String id = it.next();
            if (id.equalsIgnoreCase(matchPattern)) {
                // complete match
                return id;
            }
            if (titleMatches.isEmpty()) {
                // just one id match
                return id;
            }
            if (titleMatches.size() == 1) {
                // just one id match and one title match
                String titleMatchId = titleMatches.iterator().next();
                if (id == titleMatchId) {
                    return id;
                }
                // fall through
            }
        }
        // No id match and exactly one title match resolves to that app.
        if (idMatches.isEmpty() && titleMatches.size() == 1) {
            return titleMatches.iterator().next();
        }

        // at least one id matches, check if any are an exact match
        while (it.hasNext()) {
            String id = it.next();
            if (id.equalsIgnoreCase(matchPattern)) {
                // complete match
                return id;
            }
        }
        
        // uh-oh, too many matches
        Set<String> allMatches = new HashSet<String>(idMatches);
        allMatches.addAll(titleMatches);
        ids = allMatches.toArray(new String[allMatches.size()]);
        
        buf = new StringBuilder();
        // Up to five candidates are listed, sorted, each with its title. Above that, only a
        // pointer to the -l listing is given.
        if (ids.length <= 5) {
            buf.append("multiple matches found for \"" + pattern + "\"\n");
            buf.append("specify a unique app id or title:\n");
            Arrays.sort(ids);
            for (int i = 0; i < ids.length; i++) {
                String appId = ids[i];
                if (i > 0) {
                    buf.append("\n");
                }
                buf.append(appId);
                for (AppInfo app: apps) {
                    if (app.getId().contentEquals(appId)) {
                        buf.append(" (" + app.getTitle() + ")");
                        break;
                    }
                }
            }            
        } else {
            buf.append("too many matches for \"" + pattern + "\"\n");
            buf.append("use " + getCommand() + " -l to list applications");
        }
        throw new IOException(buf.toString());
    }

}
