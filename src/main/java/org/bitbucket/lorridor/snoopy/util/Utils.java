/*
 * Holds a static helper giving the calling thread's id as a string; instantiation is blocked.
 */
package org.bitbucket.lorridor.snoopy.util;

/**
 * Collection of utility methods
 */
public class Utils {

    public static String currentThreadDetails() {
        return String.format("%s", Thread.currentThread().getId());
    }

    private Utils() {
        throw new AssertionError("Utils cannot be instantiated");
    }
}
