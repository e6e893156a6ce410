package com.adventnet.servicedesk.asset.discovery;

/**
 * IPv4 addresses as numbers.
 */
public class IpUtil {

	/** The dotted address as a number: a.b.c.d is a*2^24 + b*2^16 + c*2^8 + d. */
	public static long getAddrLong(String address) {
		long value = 0;
		for (String part : address.trim().split("\\.")) {
			value = value * 256 + Integer.parseInt(part);
		}
		return value;
	}

	/** The number as a dotted address. */
	public static String getAddrString(long address) {
		return (address >> 24 & 255) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
	}
}
