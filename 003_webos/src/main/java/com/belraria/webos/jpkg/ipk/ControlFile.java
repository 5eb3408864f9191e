/*
 * Builds the "control.tar.gz" member of an ipk package fully in memory when constructed, then
 * serves those bytes as an ArchiveEntry. The constructor writes a gzip-compressed tar with a
 * "./control" text entry built from PackageInfo fields and the data tar's size, followed by one
 * executable entry per maintainer script. The byte array is fixed after construction, so the size
 * and stream always describe the same content. Every entry inside the tar, and the archive member
 * itself, is owned by root.
 */
package com.belraria.webos.jpkg.ipk;

import com.belraria.webos.jpkg.PackageTarFile;
import com.belraria.webos.jpkg.UnixStandardPermissions;
import com.belraria.webos.jpkg.ar.ArchiveEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

/**
 * This creates an ArchiveEntry representing the "control.tar.gz" file in the
 * .ipk archive.
 */
public class ControlFile implements ArchiveEntry {

    /**
     * {@value}
     */
    private static final String INSTALLED_SIZE = "Installed-Size";

    /**
     * {@value}
     */
    private static final String DEB_AR_CONTROL_FILE = "control.tar.gz";

    /**
     * {@value}
     */
    private static final String IPK_CONTROL_FILE = "./control";

    /** The byte array containing the contents of the control file */
    private final byte[] _controlData;

    /**
     * All work happens here, so a failure surfaces at construction: IOException from writing the
     * tar, or ScriptDataTooLargeException for a script over Integer.MAX_VALUE bytes.
     */
    public ControlFile(PackageInfo info, PackageTarFile dataTar)
            throws IOException, ScriptDataTooLargeException {

        _controlData = createTarArray(info, dataTar);
    }

    /**
     * Each call wraps the same array in a new stream, so the entry can be read more than once.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(_controlData);
    }

    public long getSize() {
        // This is the compressed length, as it will be stored in the outer archive.
        return _controlData.length;
    }

    public String getPath() {
        return DEB_AR_CONTROL_FILE;
    }

    public int getUserId() {
        return UnixStandardPermissions.ROOT_USER.getId();
    }

    public int getGroupId() {
        return UnixStandardPermissions.ROOT_GROUP.getId();
    }

    public int getMode() {
        // Octal: 0100000 marks a regular file and 0644 gives -rw-r--r--.
        return 0100644;
    }

    private byte[] createTarArray(PackageInfo info, PackageTarFile dataTar)
            throws IOException, ScriptDataTooLargeException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        TarOutputStream controlTar = new TarOutputStream(
                new GZIPOutputStream(output));

        // GNU long-name mode lets entry names longer than the classic tar name field be written
        // instead of rejected.
        controlTar.setLongFileMode(TarOutputStream.LONGFILE_GNU);
        try {
            // The control entry is written before the scripts, so it comes first in the tar.
            addControlFile(controlTar, info, dataTar);
            addMaintainerScripts(controlTar, info);
        } finally {
            // Closing finishes the tar and writes the gzip trailer; reading the array before this
            // would give truncated data.
            controlTar.close();
        }

        return output.toByteArray();
    }

    private void addControlFile(TarOutputStream tar, PackageInfo info,
            PackageTarFile dataTar) throws IOException {
        StringBuilder buffer = new StringBuilder();
        String packageName = info.getName();
        buffer.append("Package: " + packageName);
        buffer.append('\n');

        String version = info.getVersion();
        buffer.append("Version: " + version);
        buffer.append('\n');

        String section = info.getSection();
        buffer.append("Section: " + section);
        buffer.append('\n');

        String priority = info.getPriority();
        buffer.append("Priority: " + priority);
        buffer.append('\n');

        String arch = info.getArchitecture();
        buffer.append("Architecture: " + arch);
        buffer.append('\n');

        String deps = info.getDependencies();
        // Depends, Conflicts and Replaces are optional and their lines are left out when the value
        // is null; the other fields are always written.
        if (deps != null) {
            buffer.append("Depends: " + deps);
            buffer.append('\n');
        }

        String conflicts = info.getConflicts();
        if (conflicts != null) {
            buffer.append("Conflicts: " + conflicts);
            buffer.append('\n');
        }

        String replacements = info.getReplacements();
        if (replacements != null) {
            buffer.append("Replaces: "
                    + replacements);
            buffer.append('\n');
        }

        String maintainer = info.getMaintainer();
        buffer.append("Maintainer: " + maintainer);
        buffer.append('\n');

        String description = info.getDescription();
        buffer.append("Description: " + description);
        buffer.append('\n');

        // Add the size in KB (1024)
        long installedSize = (dataTar.getTotalDataSize() + 1024L) / 1024L;
        // Rounds up by adding a full kilobyte before dividing, e.g. 1500 bytes gives
        // (1500+1024)/1024 = 2, 0 bytes gives 1, and 2048 bytes gives 3.
        buffer.append(INSTALLED_SIZE + ": " + installedSize);
        buffer.append('\n');

        // Add ./control
        byte[] controlBytes = buffer.toString().getBytes();
        // The size is the encoded byte length rather than the character count, so the header
        // matches what write() emits.
        TarEntry entry = standardEntry(IPK_CONTROL_FILE, 0100644,
                controlBytes.length);
        tar.putNextEntry(entry);
        tar.write(controlBytes);
        tar.closeEntry();
    }

    private void addMaintainerScripts(TarOutputStream tar, PackageInfo info)
            throws IOException, ScriptDataTooLargeException {
        Collection<MaintainerScript> maintainerScripts = info
                .getMaintainerScripts().values();

        // Copy all maintainer scripts
        for (MaintainerScript script : maintainerScripts) {
            // Verify the script size fits in the int size of the tar entry
            if (script.getSize() > Integer.MAX_VALUE) {
                // standardEntry takes an int size, so a larger script would not fit the entry
                // header.
                throw new ScriptDataTooLargeException(
                        "The script data is too large for the tar file. script=["
                                + script.getType().getFilename() + "].");
            }

            // Scripts get mode 0100755 so they are executable; after the check above the cast
            // cannot truncate.
            TarEntry entry = standardEntry(script.getType().getFilename(),
                    0100755, (int) script.getSize());
            tar.putNextEntry(entry);

            InputStream input = script.getStream();
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int count = 0;
            try {
                // Copies in 4096-byte chunks until read returns -1, and the finally block closes
                // the script stream even if writing fails.
                while ((count = input.read(buffer)) != -1) {
                    tar.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }

            // Each entry must be closed before the next putNextEntry.
            tar.closeEntry();
        }
    }

    /**
     * Gives each entry root's user and group names and ids, with the caller's mode and byte size.
     */
    private TarEntry standardEntry(String name, int mode, int size) {
        TarEntry entry = new TarEntry(name);
        entry.setNames(UnixStandardPermissions.ROOT_USER.getName(),
                UnixStandardPermissions.ROOT_GROUP.getName());
        entry.setIds(UnixStandardPermissions.ROOT_USER.getId(),
                UnixStandardPermissions.ROOT_GROUP.getId());
        entry.setSize(size);
        entry.setMode(mode);

        return entry;
    }

    private static final int COPY_BUFFER_SIZE = 4096;
}
