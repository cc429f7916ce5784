/*
 * Packs a request to remove events at one time into the 16-byte layout of its class comment. count
 * is cut to its low byte, so 256 goes out as 0.
 */
package com.p2p.extend;

import com.fenbevel.ceres.whs.Ex_DayTime_t;

/** Event-removal request, 16 bytes: channel (4, little-endian), the event's day-time (8), event, count, 2 reserved. */
public class Ex_IOCTRLRemoveEventReq {
	public static byte[] parseContent(int channel, long utcMs, byte event, int count) {
		byte[] b = new byte[16];
		b[0] = (byte) channel;
		b[1] = (byte) (channel >> 8);
		b[2] = (byte) (channel >> 16);
		b[3] = (byte) (channel >> 24);
		Ex_DayTime_t.put(b, 4, utcMs);
		b[12] = event;
		b[13] = (byte) count;
		return b;
	}
}
