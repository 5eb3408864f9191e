package com.belraria.webos.jpkg.ipk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for a maintainer script.
 *
 * @see FileMaintainerScript
 */
public interface MaintainerScript {

    /**
     * The supported types of maintainer scripts.
     */
    public static enum Type {
        /**
         * {@value}
         */
        PREINST("preinst"),
        /**
         * {@value}
         */
        POSTINST("postinst"),
        /**
         * {@value}
         */
        PRERM("prerm"),
        /**
         * {@value}
         */
        POSTRM("postrm");

        /**
         * ControlFile uses this name unchanged as the entry name in control.tar.gz.
         */
        private final String _name;

        Type(String name) {
            _name = name;
        }

        /**
         * Returns a bare name without a leading "./", unlike the control entry.
         */
        public String getFilename() {
            return _name;
        }
    };

    /**
     * Get the type of this maintainer script.
     *
     * @return The type
     */
    Type getType();

    /**
     * Get an input stream that reads the script data.
     *
     * @return The input stream
     *
     * @throws IOException
     *             If stream creation failed
     */
    InputStream getStream() throws IOException;

    /**
     * Get the total size of the script
     *
     * @return The size, in bytes
     */
    long getSize();
}
