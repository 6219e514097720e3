/*
 * Stand-in for the Play licensing client's ValidationException: not served by any registry.
 * Thrown when an obfuscated value was made with another key or was altered.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
