/*
 * Converts between a camera's 8-byte day-time and local time. The constructor reads one from a
 * reply, put writes one into a request at an offset, and getTimeInMillis turns the read fields
 * back into milliseconds.
 */
package com.fenbevel.ceres.whs;

import java.util.Calendar;

/** A camera's 8-byte day-time: year (2 bytes, little-endian), month (1-12), day, weekday, hour, minute, second. */
public class Ex_DayTime_t {
	public int year, month, day, wday, hour, minute, second;

	public Ex_DayTime_t(byte[] b) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		year = (b[0] & 0xff) | (b[1] & 0xff) << 8;
		month = b[2];
		day = b[3];
		wday = b[4];
		hour = b[5];
		minute = b[6];
		second = b[7];
	}

	/** Writes the day-time of a time in ms (local time) into b at from. */
	public static void put(byte[] b, int from, long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		b[from] = (byte) c.get(Calendar.YEAR);
		b[from + 1] = (byte) (c.get(Calendar.YEAR) >> 8);
		// Calendar months are 0-based and the wire month is 1-12, so January goes out as 1.
		b[from + 2] = (byte) (c.get(Calendar.MONTH) + 1);
		b[from + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		// Calendar's Sunday is 1, so Sunday goes on the wire as 0 and Saturday as 6.
		b[from + 4] = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		b[from + 5] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[from + 6] = (byte) c.get(Calendar.MINUTE);
		b[from + 7] = (byte) c.get(Calendar.SECOND);
	}

	/** The local time in ms; month here is 0-based, as the caller shifts it. The hour is always a 24-hour one. */
	public long getTimeInMillis(boolean uses24Hour) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and every field set() does not touch, so the result is a
		// whole second.
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c.getTimeInMillis();
	}
}
