/*
 * Holds one process-wide flag that is set and read statically; it is false until something sets
 * it.
 */
package com.privivik.learnenglishwithstory;

/**
 * Whether the player is in the foreground, so that the download dialog may be shown and updated.
 */
public class GlobalFlags {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        GlobalFlags.enabled = enabled;
    }
}
