/*
 * Reads four bytes at an offset as a little-endian int, low byte first.
 */
package com.velvalia.app02hd;

public class Packet {
	public static int byteArrayToInt_Little(byte[] b, int from) {
		return (b[from] & 0xff) | (b[from + 1] & 0xff) << 8 | (b[from + 2] & 0xff) << 16 | (b[from + 3] & 0xff) << 24;
	}
}
