/*
 * Holds one LAN search answer. The DID bytes are cut at the first zero, or used whole when there
 * is none, so padding never reaches getDevId.
 */
package com.p2p.pppp_api;

/** One device that answered a LAN search: its DID (a zero-ended byte string) and its address. */
public class SearchLAN_Result {
	private final String devId;
	private final String ipAddr;

	public SearchLAN_Result(byte[] did, String ip) {
		int len = 0;
		while (len < did.length && did[len] != 0) {
			len++;
		}
		devId = new String(did, 0, len);
		ipAddr = ip;
	}

	public String getDevId() {
		return devId;
	}

	public String getIPAddr() {
		return ipAddr;
	}
}
