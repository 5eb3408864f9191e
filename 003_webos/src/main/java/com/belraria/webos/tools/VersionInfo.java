/*
 * Holds build information loaded once from a properties resource on the classpath into a single
 * shared BUILD_INFO instance, created when the class initializes. The getters return the stored
 * fields. getVersionString puts them together into a two-line text for the tools' version output.
 */
package com.belraria.webos.tools;

import com.belraria.webos.util.Logging;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A helper class holding build related information read from the build properties resource
 */
public class VersionInfo {    
    private static final String BUILD_PROPERTIES = "/com/belraria/webos/tools/build.properties";

    private static final String BUILD_TAG    = "build.tag";
    private static final String BUILD_TIME   = "build.time";
    private static final String BUILD_NUMBER = "build.number";
    private static final String BUILD_VERSION = "build.version";

    /**
     * Loaded during class initialization; a read failure is logged and leaves every field null
     * instead of throwing.
     */
    public static VersionInfo BUILD_INFO = loadVersionInfo();

    private String buildVersion;
    private String buildNumber;
    private String buildTime;
    private String buildTag;

    public String getVersion() {
        return buildVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getBuildTag() {
        return buildTag;
    }

    /**
     * With version "1.0", number "7", no time and tag "rel", this gives "Version: 1.0\nBuild: 7
     * (rel)"; a time "t" would make it "Build: 7-t (rel)".
     */
    public String getVersionString() {
        StringBuilder buf = new StringBuilder();
        if(buildVersion != null)
            buf.append("Version: " + buildVersion + "\n");

        String build = buildNumber;
        if(buildTime != null)
            build += "-"+buildTime;

        if(buildTag != null)
            build += " (" + buildTag + ")";
        buf.append("Build: " + build);

        return buf.toString();
    }

    private VersionInfo() {
    }

    private static VersionInfo loadVersionInfo() {
        VersionInfo info = new VersionInfo();

        InputStream in = null;
        try {
            in = VersionInfo.class.getResourceAsStream(BUILD_PROPERTIES);
            // A missing resource is raised as FileNotFoundException so it takes the same logged
            // IOException path as a failed read.
            if (in == null) {
                throw new FileNotFoundException(BUILD_PROPERTIES);
            }

            Properties properties = new Properties();
            properties.load(in);

            // Version and number fall back to "0" when their keys are absent, but time and tag
            // stay null and are left out of the version string.
            info.buildVersion = properties.getProperty(BUILD_VERSION, "0");
            info.buildNumber = properties.getProperty(BUILD_NUMBER, "0");
            info.buildTime = properties.getProperty(BUILD_TIME);
            info.buildTag = properties.getProperty(BUILD_TAG);
        } catch (IOException e) {
            Logging.getLogger().log(Level.SEVERE, "failed to read version info", e);
        } finally {
            // The stream is closed whether loading worked or not; a failed close is ignored
            // because the values are already read.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }

        return info;
    }    
}
