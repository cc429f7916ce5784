/*
 * Encrypts text under AESUtils' default key and under one set at run time, checking for
 * block-sized output and for the text that comes back after delTailString.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** AESUtils through the AESCodec stand-in: text of each length goes there and back, with either key. */
@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {
	/**
	 * The key is static state in AESUtils, so each test puts the default back for the next one.
	 */
	@After
	public void defaultKey() {
		AESUtils.setAesKey(AESUtils.AES_KEY_DEFAULT);
	}

	static String roundTrip(String text) {
		byte[] en = AESUtils.encryptAES(text);
		// Output is whole 16-byte blocks: 5 chars give 16 bytes, 16 give 16, and 17 give 32. The
		// text doubles as the failure message.
		assertEquals(text, (text.length() + 15) / 16 * 16, en.length);
		return AESUtils.delTailString(AESUtils.decryptAES(en));
	}

	@Test
	public void roundTripsWithDefaultAndSetKey() {
		String abc = "{\"method\":\"getIpValue\",\"param\":{},\"option\":{\"x\":\"yz\"}}";
		for (int n = 1; n <= abc.length(); n++) {
			assertEquals(abc.substring(0, n), roundTrip(abc.substring(0, n)));
		}
		byte[] byDefault = AESUtils.encryptAES(abc);
		AESUtils.setAesKey("k3y-0f-sixteen!!");
		assertEquals(abc, roundTrip(abc));
		// A different key gives other bytes, and bytes made under the default key no longer
		// decrypt to the text.
		assertFalse(Arrays.equals(byDefault, AESUtils.encryptAES(abc)));
		assertFalse(abc.equals(AESUtils.delTailString(AESUtils.decryptAES(byDefault))));

		// the tail rule: a full last block that ends like a tail loses it
		assertEquals("0123456789abcd", roundTrip("0123456789abcd22"));
		assertNull(AESUtils.encryptAES(""));
		// 15 bytes, less than one block, decrypt to null.
		assertNull(AESUtils.decryptAES(new byte[15]));
	}
}
