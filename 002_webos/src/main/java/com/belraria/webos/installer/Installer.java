/*
 * Installs, removes and lists apps on a device reached through Novacom. Both installPackage
 * variants create the developer directory, copy the package into it with NovacomPutCommand,
 * install it through AppManagerUtil, and then delete the copy. removeApp and listApps pass
 * straight through to AppManagerUtil. Helper failures reach callers as InstallerException, except
 * cleanup failures, which are dropped.
 */
package com.belraria.webos.installer;

import com.belraria.novacom.INovacomDevice;
import com.belraria.webos.util.AppManagerUtil;
import com.belraria.webos.util.novacom.NovacomCommand;
import com.belraria.webos.util.novacom.NovacomPutCommand;
import com.belraria.webos.util.novacom.NovacomUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;

public class Installer {

    /**
     * Staging directory on the device; package copies are placed here only for the length of one
     * install.
     */
    private static final String DEVELOPER_DIR = "/media/internal/.developer";

    private static String getDeveloperDirectory() {

        return DEVELOPER_DIR;
    }

    public void installPackage(INovacomDevice device, File ipkFile)
            throws InstallerException {

        // Checked before the device is touched, so an unreadable or missing file fails without any
        // device work.
        if (!ipkFile.isFile() || !ipkFile.canRead()) {

            throw new InstallerException("error reading " + ipkFile);
        }

        String developerDir = getDeveloperDirectory();

        try {
            NovacomUtil.mkdir(device, developerDir, true);
        } catch (NovacomUtil.NovacomUtilException e) {
            throw new InstallerException(e);
        }

        // For example, a file named app.ipk is staged as /media/internal/.developer/app.ipk.
        String dest = developerDir + "/" + ipkFile.getName();

        try {
            try {
                NovacomPutCommand cmd = new NovacomPutCommand(device, ipkFile, dest);
                cmd.run();
            } catch (NovacomCommand.NovacomCommandException e) {
                throw new InstallerException(e);
            }

            try {
                AppManagerUtil.installApp(device, dest);
            } catch (AppManagerUtil.AppManagerException e) {
                throw new InstallerException(e);
            }

        } finally {
            // Runs whether the copy or the install succeeded, so a failed install still removes
            // the staged file. A cleanup error is dropped so it cannot hide the install's own
            // exception or its success.
            try {
                doCleanup(device, dest);
            } catch (InstallerException e) {
                // ignore
            }
        }
    }

    /**
     * Follows the same steps as the File variant, but the data comes from input and pkgName names
     * the staged copy. Nothing about input is checked up front.
     */
    public void installPackage(INovacomDevice device, InputStream input,
            String pkgName) throws InstallerException {

        String developerDir = getDeveloperDirectory();

        try {
            NovacomUtil.mkdir(device, developerDir, true);
        } catch (NovacomUtil.NovacomUtilException e) {
            throw new InstallerException(e);
        }

        String dest = developerDir + "/" + pkgName;

        try {
            try {
                NovacomPutCommand cmd = new NovacomPutCommand(device, input, dest);
                cmd.run();
            } catch (NovacomCommand.NovacomCommandException e) {
                throw new InstallerException(e);
            }

            try {
                AppManagerUtil.installApp(device, dest);
            } catch (AppManagerUtil.AppManagerException e) {
                throw new InstallerException(e);
            }

        } finally {
            try {
                doCleanup(device, dest);
            } catch (InstallerException e) {
                // ignore
            }
        }
    }

    /**
     * Deletes the staged package at dest, wrapping a NovacomUtil failure in InstallerException.
     */
    private void doCleanup(INovacomDevice device, String dest)
            throws InstallerException {

        try {
            NovacomUtil.rm(device, dest, true);
        } catch (NovacomUtil.NovacomUtilException e) {

            throw new InstallerException(e);
        }
    }

    public void removeApp(INovacomDevice device, String appId)
            throws InstallerException {

        try {
            AppManagerUtil.removeApp(device, appId);
        } catch (AppManagerUtil.AppManagerException e) {

            throw new InstallerException(e);
        }

    }

    public JSONArray listApps(INovacomDevice device) throws InstallerException {

        try {
            return AppManagerUtil.listApps(device);
        } catch (AppManagerUtil.AppManagerException e) {
            throw new InstallerException(e);
        }
    }
}
