/*
 * Encrypts and decrypts strings block by block with the shared static key mAesKey, through the
 * native AESCodec. encryptAES pads the UTF-8 bytes to a multiple of 16 with a tail from
 * tailString. It then encrypts each 16-byte block on its own. decryptAES reverses the block step
 * and returns the text still padded. delTailString must then strip the tail. Both directions read
 * mAesKey at call time, so setAesKey must hold the same key for both.
 */
package com.fenbevel.ceres.whs;

import android.util.Log;

import com.decoder.util.AESCodec;

import java.io.UnsupportedEncodingException;

public class AESUtils {
	//-- AES key
	public static String AES_KEY_DEFAULT = "0123456789ABCDEF"; // 16 
	/**
	 * Computed once from the default at class load; setAesKey does not update it, so keys passed
	 * in are expected to be 16 bytes.
	 */
	public static int AES_KEY_LENGTH = AES_KEY_DEFAULT.length();
	public static int AES_BLOCK_SIZE = 16;
	public static String mAesKey = AES_KEY_DEFAULT;
	/**
	 * Entry i has length i + 1, so a tail's length tells how many padding characters were added.
	 */
	public static String[] tailString = {"1", "22", "333", "4444", "55555", "666666", "7777777", "88888888", 
										"999999999", "AAAAAAAAAA", "BBBBBBBBBBB", "CCCCCCCCCCCC", "DDDDDDDDDDDDD", "EEEEEEEEEEEEEE", "FFFFFFFFFFFFFFF"};
	
	public static void setAesKey( String sKey ){
		mAesKey = sKey;
	}
	public static byte[] encryptAES(String srcStr){
		int blocks, tailLength;
		String allStr;
		byte[] allData, enByte;
		cjlog("encryptAES().");
		if( null == srcStr || 0 == srcStr.length() ){
			return null;
		}
		AESCodec.AES_Init();
		byte[] keyByte = mAesKey.getBytes();

		int srcLen = 0;
		try {
			// Padding is based on the UTF-8 byte count, not the character count; "é" counts as 2.
			srcLen = srcStr.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: testAES's 24-byte string gives blocks 1 and tail 8. The input is padded with 16
		// - 8 = 8 characters, "88888888", to 32 bytes in 2 blocks.
		blocks = srcLen / AES_BLOCK_SIZE;
		tailLength = srcLen % AES_BLOCK_SIZE;
		// pad the last block with a tail string whose length marks the padding
		if( 0 == tailLength ){
			allStr = srcStr;
		} else {
			blocks += 1;
			allStr = srcStr + getTailStr( AES_BLOCK_SIZE - tailLength );
		}
		enByte = new byte[ AES_BLOCK_SIZE*blocks ];
		allData = null;
		try {
			// Tail strings are single-byte ASCII, so allStr encodes to exactly 16 * blocks bytes
			// and the copies below stay in range.
			allData = allStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] inByte = new byte[AES_BLOCK_SIZE];
		byte[] outByte = new byte[AES_BLOCK_SIZE];
		for( int i=0; i < blocks; i++ ){
			System.arraycopy(allData, AES_BLOCK_SIZE*i, inByte, 0, AES_BLOCK_SIZE);
			// Every block is encrypted on its own with the same key and no chaining between
			// blocks.
			AESCodec.AES_Encrypt(128, inByte, AES_BLOCK_SIZE, keyByte, AES_KEY_LENGTH, outByte);
			System.arraycopy(outByte, 0, enByte, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
		}
		AESCodec.AES_Deinit();
		cjlog("encrypt finish!");
		return enByte;
	}
	
	public static String decryptAES(byte[] enByte){
		if( null == enByte || 0 == enByte.length ){
			return null;
		}
		cjlog("decryptAES(). enByte.length = " + enByte.length );
		int blocks = enByte.length / AES_BLOCK_SIZE;
		int tailLength= enByte.length % AES_BLOCK_SIZE;
		// Ciphertext must be whole 16-byte blocks; anything else returns null before AESCodec is
		// initialised.
		if( 0 != tailLength){
			cjlog("not valid data block!!");
			return null; 
		}
		AESCodec.AES_Init();
		cjlog("blockSize = " + blocks );
		
		byte[] keyByte = mAesKey.getBytes();
		byte[] inByte = new byte[AES_BLOCK_SIZE];
		byte[] outByte = new byte[AES_BLOCK_SIZE];
		byte[] deByte = new byte[enByte.length];
		for( int i = 0; i < blocks; i++ ){
			System.arraycopy(enByte, AES_BLOCK_SIZE*i, inByte, 0, AES_BLOCK_SIZE);
			AESCodec.AES_Decrypt(128, inByte, AES_BLOCK_SIZE, keyByte, AES_KEY_LENGTH, outByte);
			System.arraycopy(outByte, 0, deByte, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
		}

		AESCodec.AES_Deinit();
		cjlog("decrypt finish!");
		
		// Still contains the padding tail; pass it to delTailString.
		return new String(deByte);
	}
	
	public static String getTailStr( int tailLen ){
		// Valid tailLen is 1 to 15; encryptAES only passes 16 minus a nonzero remainder, which
		// stays in that range.
		return tailString[tailLen - 1];
	}
	
	public static String delTailString(String decryptStr){
		if( null == decryptStr || 0 == decryptStr.length() ){
			return null;
		}
		cjlog("delTailString().");
		int strLen = decryptStr.length();
		
		String planStr = decryptStr;
		// Checks shorter tails first and cuts i + 1 characters at the first match. Example:
		// "...testDATA88888888" matches at i = 7 and loses 8 characters.
		for( int i = 0; i < tailString.length; i++ ){
			if(decryptStr.endsWith(tailString[i])){
				planStr = decryptStr.substring(0, strLen - i - 1);
				break;
			}
		}
		return planStr;
	}
	
	public static void testAES(){
		cjlog("testAES()");
		// Runs the round trip off the calling thread and only logs each stage.
		new Thread(new Runnable(){
			
			@Override
			public void run(){
				String srcStr = "0123456789abcDEFtestDATA";
				byte[] encryptByte = encryptAES(srcStr);
				cjlog("encryptByte.length = " + encryptByte.length);
				
				String decryptStr = decryptAES(encryptByte);
				cjlog("decryptStr = " + decryptStr);
				String planStr = delTailString(decryptStr);
				cjlog("planStr = " + planStr);
			}
		}).start();
	}
	/**
	 * Decrypts a fixed 32-byte array with the current mAesKey and logs the padded result.
	 */
	public static void testDecryptFromC(){
		byte[] cByte = {	-11, -60, -99, 35, -81, 8, 93, -7, 
							96, 95, -78, -11, -51, 117, -83, 84,
							 92, -127, -3, -93, -101, -80, 93, -6,
							 69, 121, -6, 86, 7, 103, 12, -91};
		String cStr = AESUtils.decryptAES(cByte);
		AESUtils.cjlog("cStr = " + cStr);
	}
	
	
	/****************************** log ****************************/
	public static void cjlog( String msg){
		Log.v("appdebug", "====>" + msg);
	}

}
