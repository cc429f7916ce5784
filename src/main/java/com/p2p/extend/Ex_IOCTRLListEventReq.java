/*
 * Packs a request for the camera's event list between two times into the layout its class comment
 * gives, using Ex_DayTime_t for both day-times.
 */
package com.p2p.extend;

import com.fenbevel.ceres.whs.Ex_DayTime_t;

/** Event-list request, 24 bytes: channel (4, little-endian), start and end day-times (8 each), event, status, 2 reserved. */
public class Ex_IOCTRLListEventReq {
	public static byte[] parseContent(int channel, long startMs, long endMs, byte event, byte status) {
		byte[] b = new byte[24];
		// Low byte first: channel 258 gives bytes 02 01 00 00. Bytes 22 and 23 stay 0 from the new
		// array.
		b[0] = (byte) channel;
		b[1] = (byte) (channel >> 8);
		b[2] = (byte) (channel >> 16);
		b[3] = (byte) (channel >> 24);
		Ex_DayTime_t.put(b, 4, startMs);
		Ex_DayTime_t.put(b, 12, endMs);
		b[20] = event;
		b[21] = status;
		return b;
	}
}
