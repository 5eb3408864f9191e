package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.PackageBuilder;
import com.belraria.webos.ipkbuilder.PackageBuilderException;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.sdk.SDK;
import com.belraria.webos.sdk.SDKInfo;
import com.belraria.webos.tools.internal.packager.AccountsHelper;
import com.belraria.webos.tools.internal.packager.AppHelper;
import com.belraria.webos.tools.internal.packager.PackageConstants;
import com.belraria.webos.tools.internal.packager.ServiceHelper;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package Creator for Java consumption
 *
 */
public class Packager {
    /**
     * Resolved once per Packager and used only to report the packager version.
     */
    private SDKInfo sdk = SDK.getInfo();
    private Logger logger = Logger.getLogger("com.belraria.webos.tools.packager");
    private PackageContents contents;
    /**
     * Zero means no timestamp was set, and the builder then keeps its own time stamp.
     */
    private long timestamp;

    /**
     * Hidden so that a Packager is always built with contents; the annotation silences the
     * unused-member warning.
     */
    @SuppressWarnings("unused")
    private Packager() {
    }

    /**
     * Packager Constructor
     *
     * @param contents packager contents
     */
    public Packager(PackageContents contents) {
        this.contents = contents;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the default ipk filename
     *
     * @return default filename
     */
    public String getIpkFilename() throws PackagerException {
        // package id and version
        String id = contents.getPackageId();
        if (id == null) {
            throw new PackagerException("package id not set");
        }
        String version = contents.getPackageVersion();
        if (version == null) {
            throw new PackagerException("package version not set");
        }
        // Name, version and architecture must match those used in createPackage, so this returns
        // the same filename the package is written under.
        String arch = PackageBuilder.ARCHITECTURE_ALL;

        // create the ipk manifest
        PackageBuilder builder = new PackageBuilder();
        try {
            builder.setName(id);
            builder.setVersion(version);
            builder.setArchitecture(arch);
            return builder.getDefaultFilename();
        }
        catch (PackageBuilderException e) {
            throw new PackagerException(e);
        }
    }

    /**
     * Packages the contents for all apps and services
     *
     * @param outputDir output directory
     *
     * @return newly created ipk file
     * @throws PackagerException
     */
    public File createPackage(File outputDir) throws PackagerException {
        // package id and version
        String id = contents.getPackageId();
        if (id == null) {
            throw new PackagerException("package id not set");
        }
        String version = contents.getPackageVersion();
        if (version == null) {
            throw new PackagerException("package version not set");
        }
        String arch = PackageBuilder.ARCHITECTURE_ALL;

        // generate a single manifest for all apps and services
        Manifest manifest = getManifest();

        // create the ipk manifest
        PackageBuilder builder = new PackageBuilder();
        try {
            builder.setName(id);
            builder.setVersion(version);
            builder.setArchitecture(arch);
            builder.setDescription("This is a webOS application.");
            builder.setMaintainer("N/A", "nobody@example.com");
            builder.setManifest(manifest);
            // These custom fields set this format apart from the one written by createV1Package,
            // which omits them.
            builder.setCustomField("webOS-Package-Format-Version", getPackageFormatVersion());
            builder.setCustomField("webOS-Packager-Version", getPackagerVersion());
            if (timestamp != 0) {
                builder.setTimeStamp(timestamp);
            }
            return builder.createPackage(outputDir, builder.getDefaultFilename());
        }
        catch (PackageBuilderException e) {
            throw new PackagerException(e);
        }
    }

    /**
     * Packages the contents in a v1 application package format
     *
     * @param outputDir output directory
     *
     * @return newly created ipk file
     * @throws PackagerException
     */
    public File createV1Package(File outputDir) throws PackagerException {
        // package id and version
        String id = contents.getPackageId();
        if (id == null) {
            throw new PackagerException("package id not set");
        }
        String version = contents.getPackageVersion();
        if (version == null) {
            throw new PackagerException("package version not set");
        }
        String arch = PackageBuilder.ARCHITECTURE_ALL;

        // generate a single manifest for the application
        Manifest[] apps = contents.getApplicationFiles();
        // check for no application
        if (apps.length == 0) {
            throw new PackagerException("no application found");
        }
        // check for too many applications
        if (apps.length > 1) {
            throw new PackagerException("only one application can be packaged");
        }
        String appId = getAppId(apps[0]);
        Manifest manifest = new Manifest();
        // The app is installed under /usr/palm/applications/<appId>, e.g.
        // /usr/palm/applications/com.x.app.
        manifest.merge(apps[0], new Path(PackageConstants.APP_INSTALL_ROOT).append(appId));

        // create the ipk manifest
        PackageBuilder builder = new PackageBuilder();
        try {
            builder.setName(id);
            builder.setVersion(version);
            builder.setArchitecture(arch);
            builder.setDescription("This is a webOS application.");
            builder.setMaintainer("N/A", "nobody@example.com");
            builder.setManifest(manifest);
            if (timestamp != 0) {
                builder.setTimeStamp(timestamp);
            }
            return builder.createPackage(outputDir, builder.getDefaultFilename());
        }
        catch (PackageBuilderException e) {
            throw new PackagerException(e);
        }

    }

    /**
     * Creates a single manifest for all apps and service
     *
     * @return ipk manifest of all apps and services
     * @throws PackagerException
     */
    private Manifest getManifest() throws PackagerException {
        Manifest packageManifest = new Manifest();

        // merge all the application manifests
        Manifest[] apps = contents.getApplicationFiles();
        for (Manifest m : apps) {
            String appId = getAppId(m);
            packageManifest.merge(m, new Path(PackageConstants.APP_INSTALL_ROOT).append(appId));
        }

        // merge all the service manifests
        Manifest[] services = contents.getServiceFiles();
        for (Manifest m : services) {
            String svcId = getServiceId(m);
            packageManifest.merge(m, new Path(PackageConstants.SERVICES_INSTALL_ROOT).append(svcId));
        }

        // merge all the account template manifests
        Manifest[] accounts = contents.getAccountFiles();
        for (Manifest m : accounts) {
            String acctId = getAccountId(m);
            packageManifest.merge(m, new Path(PackageConstants.ACCOUNTS_INSTALL_ROOT).append(acctId));
        }

        // merge the package info manifest
        String packageId = contents.getPackageId();
        Manifest pkgInfoFiles = contents.getPackageInfoFiles();
        packageManifest.merge(pkgInfoFiles, new Path(PackageConstants.PACKAGES_INSTALL_ROOT).append(packageId));

        return packageManifest;
    }

    private String getAppId(Manifest manifest) throws PackagerException {
        AppHelper helper = new AppHelper(manifest);
        AppHelper.AppDetails details = helper.getDetails();
        return details.getAppId();
    }

    private String getServiceId(Manifest manifest) throws PackagerException {
        ServiceHelper helper = new ServiceHelper(manifest);
        ServiceHelper.ServiceDetails details = helper.getDetails();
        return details.getServiceId();
    }

    private String getAccountId(Manifest manifest) throws PackagerException {
        AccountsHelper helper = new AccountsHelper(manifest);
        AccountsHelper.AccountDetails details = helper.getDetails();
        return details.getId();
    }

    /**
     * Get the version of the current webOS package format
     *
     * @return ipk package format
     */
    private String getPackageFormatVersion() {
        // Written as the webOS-Package-Format-Version field of every package built by
        // createPackage.
        return String.valueOf(PackageConstants.PACKAGE_FORMAT_VERSION);
    }

    /**
     * Get the version of the packager tool
     *
     * @return packager version
     */
    private String getPackagerVersion() {
        // A missing SDK version is logged and reported as "unknown" rather than failing the
        // package build.
        try {
            return sdk.getVersion().toString();
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "unable to get sdk version", e);
            return "unknown";
        }
    }
}
