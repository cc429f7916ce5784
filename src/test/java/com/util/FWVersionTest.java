/*
 * Pins FWVersion's ordering: the first differing byte decides, read as signed, and versions of
 * different lengths are reported as inconsistent rather than compared.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FWVersion compares byte versions as its code says: first differing byte, signed; lengths must match. */
public class FWVersionTest {
	static FWVersion v(boolean reverse, int... b) {
		byte[] bytes = new byte[b.length];
		// The cast keeps the low 8 bits, so 0x80 becomes -128 and ranks below 0x7F.
		for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
		return FWVersion.create(reverse, bytes);
	}

	@Test
	public void comparesNewerOlderSameAndLengths() {
		FWVersion v123 = v(false, 1, 2, 3);
		assertEquals(FWVersion.COMPARE_SAME, v123.compareTo(v123));
		// With reverse set to true the bytes are taken in the opposite order, so 3,2,1 equals
		// 1,2,3.
		assertEquals(FWVersion.COMPARE_SAME, v123.compareTo(v(true, 3, 2, 1)));
		assertEquals(FWVersion.COMPARE_NEW, v123.compareTo(v(false, 1, 1, 9)));
		assertEquals(FWVersion.COMPARE_OLD, v123.compareTo(v(true, 4, 2, 1)));
		assertEquals(FWVersion.COMPARE_OLD, v(false, 0x80).compareTo(v(false, 0x7F)));
		assertEquals(FWVersion.COMPARE_INCONSISTENT_FORMAT, v123.compareTo(v(false, 1, 2)));
		// an older version ranks below, and another length is not the same version
		assertTrue(v(false, 1, 1, 9).compareTo(v123) < 0);
		assertNotEquals(FWVersion.COMPARE_SAME, v123.compareTo(v(false, 1, 2)));
		// An empty byte array gives no version at all.
		assertNull(v(false));
	}
}
