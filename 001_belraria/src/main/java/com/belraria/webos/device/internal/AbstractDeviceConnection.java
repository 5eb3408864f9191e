/*
 * Reads the device's OS version from key=value build info and caches it, leaving the transport to
 * subclasses. Subclasses supply file reads and writes, commands, ports and disconnect.
 * getOSVersion calls readProductVersion only while the cached version is null. readProductVersion
 * gets its data from readBuildInfo, which reads a fixed file through the subclass's readFile.
 */
package com.belraria.webos.device.internal;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.device.RemotePort;
import com.belraria.webos.device.RemoteProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractDeviceConnection implements DeviceConnection {

    /**
     * Leading spaces and tabs are skipped and the greedy key group runs up to the last '=' on the
     * line, so "A=B=C" yields key "A=B" and value "C".
     */
    private static final Pattern BUILD_INFO_PATTERN = Pattern.compile("^[ \\t]*(.+)[ \\t]*=[ \\t]*(.+)[ \\t]*");

    /**
     * Group 2 is the first whitespace-free token after "webOS", and group 3 is set only when "SDK"
     * follows; "HP webOS 3.0.5 SDK" gives "3.0.5" and "SDK".
     */
    private static final Pattern PRODUCT_STRING_PATTERN = Pattern.compile("^(Palm|HP) webOS\\s+([^\\s]+)\\s*(SDK)?");

    /**
     * Groups 1 and 2 hold major and minor, and groups 4 and 6 hold the optional third and fourth
     * numbers without their dots; "3.0.5" gives 3, 0, 5 and a null group 6.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^([0-9]+)\\.([0-9]+)(\\.([0-9]+)){0,1}(\\.([0-9]+)){0,1}");

    /**
     * Null until the first successful read.
     */
    protected OSVersion version;
    protected final Logger logger = Logger.getLogger("com.belraria.webos.device");

    @Override
    public OSVersion getOSVersion() throws IOException {
        // A read that throws leaves the field null, so the next call tries again.
        if (version == null) {
            version = readProductVersion();
        }

        return version;
    }

    /**
     * Reads the OS version from the product data.
     * @return the OS version
     * @throws IOException
     */
    protected OSVersion readProductVersion() throws IOException {
        Map<String, String> map = readBuildInfo();

        logger.finest("build-info map: " + map.toString());

        // This local shadows the cached field; only getOSVersion stores the result.
        String version = map.get("PRODUCT_VERSION_STRING");
        if (version != null) {
            Matcher productStringMatcher = PRODUCT_STRING_PATTERN.matcher(version);
            if (productStringMatcher.find()) {
                String versionString = productStringMatcher.group(2);

                boolean isSDK = productStringMatcher.group(3) != null;
                logger.finest("isSDK: " + isSDK);

                Matcher versionMatcher = VERSION_PATTERN.matcher(versionString);
                if (versionMatcher.find()) {
                    int major, minor, micro, rev;

                    String value = versionMatcher.group(1);
                    // Groups 1 and 2 are always set after a match, so the null checks only matter
                    // for groups 4 and 6, which default to 0 ("3.0.5" gives rev 0).
                    major = value == null ? 0 : Integer.parseInt(value);

                    value = versionMatcher.group(2);
                    minor = value == null ? 0 : Integer.parseInt(value);

                    value = versionMatcher.group(4);
                    micro = value == null ? 0 : Integer.parseInt(value);

                    value = versionMatcher.group(6);
                    rev = value == null ? 0 : Integer.parseInt(value);

                    return new OSVersion(major, minor, micro, rev, isSDK);
                }
                
                // Reached when the product string matches but its version token does not start
                // with digits, a dot and digits.
                return OSVersion.VERSION150;                
            }
            
            // Reached when the product string does not match; a missing PRODUCT_VERSION_STRING key
            // skips straight to the throw.
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("product version: " + version.toString());
            }
        }

        throw new IOException("unrecognized device version");
    }

    /**
     * Read the build info from the device.
     * @return the build info key/value pairs.
     * @throws IOException
     */
    protected Map<String, String> readBuildInfo() throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(readFile("/etc/palm-build-info"), "UTF-8"));

            HashMap<String, String> map = new HashMap<String, String>();

            // A single matcher is reused and reset for each line, so no new one is built per line.
            Matcher matcher = BUILD_INFO_PATTERN.matcher("");
            String line;
            while ((line = reader.readLine()) != null) {
                matcher.reset(line);
                if (matcher.find()) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    // A repeated key keeps the value from its last line.
                    map.put(key, value);
                    continue;
                }

                // Lines with no '=', including blank lines, are logged and dropped.
                logger.warning("unrecognized line format: " + line);
            }

            return map;
        } finally {
            // Closing the reader also closes the stream returned by readFile.
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public abstract void disconnect() throws IOException;

    @Override
    public abstract InputStream readFile(String path) throws IOException;

    @Override
    public abstract OutputStream writeFile(String path) throws IOException;

    @Override
    public abstract RemoteProcess runCommand(boolean interactive, String... command) throws IOException;

    @Override
    public abstract RemotePort openPort(int port) throws IOException;

}
