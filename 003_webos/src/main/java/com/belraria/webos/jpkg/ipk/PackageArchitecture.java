/*
 * Supplies the control file's "Architecture" field, taking its value from an IpkgArchitectures
 * name or from a plain string.
 */
package com.belraria.webos.jpkg.ipk;

public class PackageArchitecture implements ControlFileData {
    private final String _architecture;

    public PackageArchitecture(IpkgArchitectures architecture) {
        _architecture = architecture.getName();
    }

    public PackageArchitecture(String architecture) {
        _architecture = architecture;
    }

    public String getField() {
        return "Architecture";
    }

    public String getFieldValue() {
        return _architecture;
    }
}
