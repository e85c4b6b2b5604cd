/*
 * Resource kinds whose ordinals are their stored integer form; integers outside the ordinal range
 * read back as File.
 */
package com.belnovio.android.resource;

public enum ResourceType {
    // all file
    File,
    // so lib
    Lib,
    Dex,
    Zip;

    public static ResourceType valueOfInt(int val) {
        ResourceType[] values = values();
        return (val >= 0 && val < values.length) ? values[val] : File;
    }

    public static int intValue(ResourceType type) {
        return type.ordinal();
    }
}
