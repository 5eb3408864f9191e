package com.belraria.webos.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class provides access to devices available via installed transports.
 * This class is the starting point for discovery, and thereafter interaction
 * with any device. By default, the following transport type is supported:
 * <ul>
 *   <li><code>novacom</code></li>
 * </ul>
 */
public class DeviceManager {
    /**
     * Holds no duplicates by equals; insertion order decides the order of devices returned.
     */
    private List<Transport> transports;

    private final Logger logger = Logger.getLogger("com.belraria.webos.device");

    public DeviceManager() {
        transports = new ArrayList<Transport>();

        // Called from the constructor, so an override runs before a subclass has initialized its
        // own fields.
        addDefaultTransports();
    }

    protected void addDefaultTransports() {
        TransportFactory factory = new TransportFactory();

        try {
            addTransport(factory.getTransport("novacom"));
        } catch (TransportFactory.TransportFactoryException e) {
            // A failure is only logged; the manager is then built with no default transport.
            logger.severe(e.getMessage());
        }
    }

    public void addTransport(Transport transport) {
        // Duplicates are found by equals, so an equal transport is not added twice.
        if (!transports.contains(transport)) {
            transports.add(transport);
        }
    }

    public void removeTransports(String protocol) {
        // Matches are collected first because removing while iterating would throw
        // ConcurrentModificationException.
        List<Transport> toRemove = new ArrayList<Transport>();
        for (Transport t : transports) {
            if (t.getProtocol().equals(protocol)) {
                toRemove.add(t);
            }
        }

        transports.removeAll(toRemove);
    }

    public Transport[] getTransports() {
        return transports.toArray(new Transport[transports.size()]);
    }

    /**
     * One transport throwing IOException aborts the whole call; devices are listed transport by
     * transport.
     */
    public Device[] getAllDevices() throws IOException {
        List<Device> allDevices = new ArrayList<Device>();

        for (Transport transport : transports) {
            Device[] devices = transport.getAllDevices();
            for (Device d : devices) {
                allDevices.add(d);
            }
        }

        return allDevices.toArray(new Device[allDevices.size()]);
    }

    /**
     * Returns zero or more devices that match the search string. A device
     * matches if its id, name, transport type or port matches the search
     * string.
     * <p>
     * The search string can be any of the following: no quotes for strings that
     * do not have whitespace, single or double quotes for strings with
     * whitespace, curly braces {} for device Id
     *
     * @param pattern
     *            the search criteria
     * @return zero or more matching devices
     */
    public Device[] getMatchingDevices(String pattern) throws IOException {
        List<Device> matches = new ArrayList<Device>();

        String matchPattern = pattern;
        // Length above 2 keeps a bare pair of quotes as literal text. 'My Phone' becomes My Phone.
        if (matchPattern.length() > 2) {
            int first = matchPattern.charAt(0);
            int last = matchPattern.charAt(matchPattern.length() - 1);

            if (((first == '"') || (first == '\''))
                && (last == first)) {
                matchPattern = matchPattern.substring(1, matchPattern.length() - 1);
            }
        }

        // Braces are stripped only for the id comparison: {abc} matches id abc, while name,
        // transport and port still compare against {abc}.
        String idPattern = matchPattern;
        if (idPattern.length() > 2) {
            int first = idPattern.charAt(0);
            int last = idPattern.charAt(idPattern.length() - 1);

            if ((first == '{') && (last == '}')) {
                idPattern = idPattern.substring(1, idPattern.length() - 1);
            }
        }

        Device[] devices = getAllDevices();
        // The first test that matches adds the device and skips the rest, so each device appears
        // at most once.
        for (Device device : devices) {
            String id = device.getId();
            if ((id != null) && idPattern.equalsIgnoreCase(id)) {
                matches.add(device);
                continue;
            }

            String name = device.getName();
            if ((name != null) && matchPattern.equalsIgnoreCase(name)) {
                matches.add(device);
                continue;
            }

            String transport = device.getTransportType();
            if ((transport != null) && matchPattern.equalsIgnoreCase(transport)) {
                matches.add(device);
                continue;
            }

            int port = device.getPort();
            // Port compares as exact text and port 0 never matches; the other tests ignore case.
            if ((port != 0) && matchPattern.equals(String.valueOf(port))) {
                matches.add(device);
                continue;
            }
        }

        return matches.toArray(new Device[matches.size()]);
    }

    /**
     * First in getAllDevices order; null when nothing matches.
     */
    public Device getFirstMatch(String pattern) throws IOException {
        Device[] devices = getMatchingDevices(pattern);
        if (devices.length > 0) {
            return devices[0];
        }

        return null;
    }

    /**
     * Prefers usb, then tcp, then the first device; transport names here are matched
     * case-sensitively.
     */
    public Device getDefaultDevice() throws IOException {
        Device[] devices = getAllDevices();

        // no devices ==> no default
        if (devices.length == 0) {
            return null;
        }

        // devices present ==> USB is default if present
        for (Device device : devices) {
            String transport = device.getTransportType();
            if ((transport != null) && transport.equals("usb")) {
                return device;
            }
        }

        // no USB ==> first TCP is default
        for (Device info : devices) {
            String transport = info.getTransportType();
            if ((transport != null) && transport.equals("tcp")) {
                return info;
            }
        }

        // otherwise the first device is the default
        return devices[0];
    }
}
