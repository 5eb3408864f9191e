/*
 * Holds an immutable four-part version number with an SDK-build flag, ordered field by field from
 * major down to revision. Each constructor chains into the five-argument one, defaulting revision
 * to 0 and the flag to false. Equality, hashing and every comparison use only the numbers; the
 * flag affects only isSDKBuild and the text form.
 */
package com.belraria.webos.device;

/**
 * Describes an OS version.
 *
 */
public final class OSVersion implements Comparable<OSVersion>
{
    /**
     * Constant specifying webOS version 1.3.5.
     *
     */
    public static final OSVersion VERSION135 = new OSVersion(1, 3, 5);
    /**
     * Preset releases built with revision 0 and no SDK flag, for use with equals or the compare
     * methods.
     */
    public static final OSVersion VERSION140 = new OSVersion(1, 4, 0);
    public static final OSVersion VERSION141 = new OSVersion(1, 4, 1);
    public static final OSVersion VERSION145 = new OSVersion(1, 4, 5);
    public static final OSVersion VERSION150 = new OSVersion(1, 5, 0);

    /**
     * Final and set once in the constructor, so an instance never changes and the shared constants
     * cannot be altered.
     */
    private final int major, minor, micro, rev;

    private final boolean sdk;

    public OSVersion(int major, int minor, int micro, int rev, boolean sdk_build)
    {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.rev = rev;

        this.sdk = sdk_build;
    }

    public OSVersion(int major, int minor, int micro, int rev)
    {
        this(major, minor, micro, rev, false);
    }

    public OSVersion(int major, int minor, int micro, boolean sdk_build)
    {
        this(major, minor, micro, 0, sdk_build);
    }

    public OSVersion(int major, int minor, int micro)
    {
        this(major, minor, micro, 0, false);
    }

    public boolean isSDKBuild()
    {
        return this.sdk;
    }

    public final int getMajor()
    {
        return major;
    }

    public final int getMinor()
    {
        return minor;
    }

    public final int getMicro()
    {
        return micro;
    }

    public final int getRevision()
    {
        return rev;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof OSVersion))
            return false;

        OSVersion other = (OSVersion)obj;
        if (this.major != other.major) return false;
        if (this.minor != other.minor) return false;
        if (this.micro != other.micro) return false;
        // The sdk flag is not compared, so 1.4.0 and 1.4.0 SDK are equal, which matches hashCode
        // since it also leaves the flag out.
        if (this.rev != other.rev) return false;

        return true;
    }

    /**
     * Compares major, then minor, micro and revision, stopping at the first difference. For
     * example, 1.4.5 against 1.5.0 returns -1 at the minor field. The result is always -1, 0 or 1.
     */
    public final int compareTo(OSVersion obj)
    {
        int comp;
        comp = compare(this.major, obj.major);
        if (comp != 0) return comp;

        comp = compare(this.minor, obj.minor);
        if (comp != 0) return comp;

        comp = compare(this.micro, obj.micro);
        if (comp != 0) return comp;

        return compare(this.rev, obj.rev);
    }

    public final int compareMajorMinorMicro(OSVersion obj)
    {
        int comp;
        comp = compare(this.major, obj.major);
        if (comp != 0) return comp;

        comp = compare(this.minor, obj.minor);
        if (comp != 0) return comp;

        comp = compare(this.micro, obj.micro);

        return comp;
    }

    /**
     * The same three-field comparison against plain numbers, with no OSVersion needed. On 1.4.1,
     * the arguments (1,4,0) give 1.
     */
    public final int compareMajorMinorMicro(int major, int minor, int micro)
    {
        int comp;
        comp = compare(this.major, major);
        if (comp != 0) return comp;

        comp = compare(this.minor, minor);
        if (comp != 0) return comp;

        comp = compare(this.micro, micro);

        return comp;
    }

    /**
     * Two-field comparison, so 1.4.0 and 1.4.5 compare as 0.
     */
    public final int compareMajorMinor(OSVersion obj)
    {
        int comp;
        comp = compare(this.major, obj.major);
        if (comp != 0) return comp;

        comp = compare(this.minor, obj.minor);
        return comp;
    }

    public final int compareMajorMinor(int major, int minor)
    {
        int comp;
        comp = compare(this.major, major);
        if (comp != 0) return comp;

        comp = compare(this.minor, minor);
        return comp;
    }

    /**
     * Returns the sign of one minus two without subtracting, so extreme int values cannot
     * overflow.
     */
    private final int compare(int one, int two) {
        return one > two ? 1 : one < two ? -1 : 0;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final int hashCode()
    {
        // Folds the four numbers with 17 and 31. For 1.3.5 with revision 0 the steps give 528,
        // 16371, 507506 and 15732686.
        int hash = 17;

        hash = hash * 31 + major;
        hash = hash * 31 + minor;
        hash = hash * 31 + micro;
        hash = hash * 31 + rev;

        return hash;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final String toString()
    {
        /* 4-part version when a revision is present */
        if (this.rev > 0)
            return String.format("Palm webOS %d.%d.%d.%d%s", major, minor, micro, rev, this.sdk ? " SDK" : "");

        // most of the time it will be 3 part...
        if (this.micro > 0)
            return String.format("Palm webOS %d.%d.%d%s", major, minor, micro, this.sdk ? " SDK" : "");

        // otherwise a 2-part version
        return String.format("Palm webOS %d.%d%s", major, minor, this.sdk ? " SDK" : "");
    }
}
