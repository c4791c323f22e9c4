/*
 * Holds a three-part numeric version, parsed from strings like "1.2.3-beta+7", and orders versions
 * by major, then minor, then micro. equals, hashCode and compareTo all use the same three fields,
 * so equal objects compare as zero.
 */
package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;

import java.util.Objects;

class Version implements Comparable<Version>
{
    private final int mMajor;
    private final int mMinor;
    private final int mMicro;

    Version(final int major, final int minor, final int micro)
    {
        mMajor = major;
        mMinor = minor;
        mMicro = micro;
    }

    public int major()
    {
        return mMajor;
    }

    public int minor()
    {
        return mMinor;
    }

    public int micro()
    {
        return mMicro;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Version version = (Version) o;
        return mMajor == version.mMajor &&
                mMinor == version.mMinor &&
                mMicro == version.mMicro;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mMajor, mMinor, mMicro);
    }

    @NonNull
    @Override
    public String toString()
    {
        return mMajor + "." + mMinor + "." + mMicro;
    }

    @Override
    public int compareTo(@NonNull final Version o)
    {
        // For 1.10.0 against 1.9.5 the major parts tie, then 10 > 9 decides the result, so micro
        // is never compared.
        int cmp = Integer.compare(mMajor, o.mMajor);
        if (cmp != 0)
        {
            return cmp;
        }

        cmp = Integer.compare(mMinor, o.mMinor);
        if (cmp != 0)
        {
            return cmp;
        }

        return Integer.compare(mMicro, o.mMicro);
    }

    public static Version parse(@NonNull final String version)
    {
        // The hyphen or plus suffix is removed first, since it may hold dots itself. split drops
        // trailing empty strings, so "..." yields no parts and is rejected. An empty string yields
        // one empty part, and parseInt then throws.
        final String[] parts = removeSuffix(removeSuffix(version, '-'), '+').split("\\.");

        if (parts.length == 0)
        {
            throw new IllegalArgumentException("Version should be named X.Y.Z");
        }

        final int major = Integer.parseInt(parts[0]);
        final int minor = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
        final int micro = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;

        return new Version(major, minor, micro);
    }

    private static String removeSuffix(final String str, final char suffix)
    {
        // Cuts at the first occurrence, so "1.2-a-b" becomes "1.2".
        final int index = str.indexOf(suffix);
        return index >= 0
                ? str.substring(0, index)
                : str;
    }
}
