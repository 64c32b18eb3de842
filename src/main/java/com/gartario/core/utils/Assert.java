/*
 * Throws a RuntimeException carrying the message whenever the given condition is false.
 */
package com.gartario.core.utils;

public class Assert {
    public static void check(boolean isTrue, String message) {
        if (!isTrue) {
            throw new RuntimeException(message);
        }
    }
}
