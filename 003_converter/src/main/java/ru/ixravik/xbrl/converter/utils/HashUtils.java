/*
 * Returns the SHA-1 digest of the string as lowercase hex.
 */
package ru.ixravik.xbrl.converter.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {
	
	public String hash(String data) {
		return DigestUtils.sha1Hex(data);
	}
	
}
