/*
 * Hashes a string to its SHA-1 digest in hex form.
 */
package ru.ixravik.xbrl.core.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    public String hash(String data) {
        return DigestUtils.sha1Hex(data);
    }
}
