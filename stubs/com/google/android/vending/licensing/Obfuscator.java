/*
 * Stand-in for the Play licensing client's Obfuscator: not served by any registry. Hides values a
 * Policy stores; key names the stored entry.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
