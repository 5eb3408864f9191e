package com.belraria.webos.jpkg.ipk;

/**
 * Interface for control file data.
 *
 * @see PackageArchitecture
 *
 */
public interface ControlFileData {
    /**
     * Get the ipk control file field for the data.
     *
     * @return The field, for example "Version"
     */
    public String getField();

    /**
     * Get the field value.
     *
     * @return The value, for example "2.0"
     */
    public String getFieldValue();
}
