package com.yy.ent.clients.s2s.util;

/**
 * IPv4 text to number and back, first octet highest: "192.168.0.1" is 0xC0A80001.
 */
public class IpUtils {

	public static long ipToLong(String ip) {
		long value = 0;
		for (String octet : ip.trim().split("\\.")) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}

	public static String longToIp(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
