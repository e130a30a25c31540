package com.fenvovex.data.util;

//
//  standard Base64 encoding, as used for the HTTP Basic authentication header
//
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// Standard alphabet with padding and no line breaks, as Basic authentication expects.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

} // Base64
