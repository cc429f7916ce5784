/*
 * Reads an SSID from a fixed 32-byte field, stopping at the first zero byte, or after 32 bytes
 * when there is none.
 */
package com.p2p.extend;

/** One Wi-Fi access point of a camera's Wi-Fi list reply: its SSID, SIZE bytes, zero-filled. */
public class Ex_SWifiAp {
	public static final int SIZE = 32;
	public final String ssid;

	public Ex_SWifiAp(byte[] data, int offset) {
		int len = 0;
		while (len < SIZE && data[offset + len] != 0) {
			len++;
		}
		ssid = new String(data, offset, len);
	}
}
