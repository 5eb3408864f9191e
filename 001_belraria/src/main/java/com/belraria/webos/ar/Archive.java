/*
 * Writes a Unix ar archive in one pass. The constructor opens the file and writes the magic. Each
 * appendEntry call checks the member name and size, writes a fixed-width ASCII header, streams the
 * entry's bytes, and pads odd lengths. close flushes and closes the file. Members appear in call
 * order, and the header is written before the data, so the size an entry reports must match the
 * bytes its stream delivers.
 */
package com.belraria.webos.ar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Unix "ar" archive: the magic, then each member as a 60-byte header, its data, and one
 * newline of padding when the data has an odd length.
 */
public class Archive {
    private static final String MAGIC = "!<arch>\n";
    /**
     * A 16-character name fills the name field exactly, so longer names are rejected rather than
     * cut.
     */
    private static final int NAME_LENGTH = 16;
    /**
     * The largest value the 10-character size field can hold.
     */
    private static final long MAX_SIZE = 9999999999L;

    private final OutputStream out;

    /**
     * Starts the archive in the given file, replacing what it holds.
     */
    public Archive(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Appends one member and closes the entry's stream.
     */
    public void appendEntry(ArchiveEntry entry) throws IOException, ArchiveException {
        String path = entry.getPath();
        // A space in the name could not be told apart from the padding that field() adds.
        if (path == null || path.length() == 0 || path.indexOf('/') != -1 || path.indexOf(' ') != -1) {
            throw new PathnameInvalidException("invalid member name: " + path);
        }
        if (path.length() > NAME_LENGTH) {
            throw new PathnameTooLongException("member name too long: " + path);
        }
        long size = entry.getSize();
        if (size > MAX_SIZE) {
            throw new DataTooLargeException("member too large: " + path);
        }

        // Field widths are 16 + 12 + 6 + 6 + 8 + 10 plus the two-byte terminator, which gives 60.
        // For example, a modTime of 1300000000123 ms becomes "1300000000", and mode 0100644 prints
        // as "100644".
        String header = field(path, NAME_LENGTH) + field(Long.toString(entry.getModTime() / 1000), 12)
            + field(Integer.toString(entry.getUserId()), 6) + field(Integer.toString(entry.getGroupId()), 6)
            + field(Integer.toOctalString(entry.getMode()), 8) + field(Long.toString(size), 10) + "`\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));

        InputStream input = entry.getInputStream();
        try {
            byte[] buffer = new byte[65536];
            long written = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
            }
            // The header already carries size, so this check is what reports an entry whose stream
            // delivered a different count.
            if (written != size) {
                throw new ArchiveException("member " + path + " has " + written + " bytes, not " + size);
            }
        } finally {
            // Runs even when a read or the size check throws.
            input.close();
        }
        // Keeps each header on an even offset: "abc" (size 3) is followed by one '\n'.
        if (size % 2 != 0) {
            out.write('\n');
        }
    }

    public void close() throws IOException {
        out.close();
    }

    /**
     * Right-pads with spaces and never truncates, so values must already fit the width.
     */
    private static String field(String value, int width) {
        StringBuilder buf = new StringBuilder(value);
        while (buf.length() < width) {
            buf.append(' ');
        }
        return buf.toString();
    }
}
