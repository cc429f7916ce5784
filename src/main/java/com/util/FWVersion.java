/*
 * Holds a private copy of a firmware version's bytes, built only through create and optionally
 * reversed, and orders two versions by comparing their bytes from the first index onward.
 */
package com.util;

public class FWVersion implements Comparable<FWVersion>
{
	public final static int COMPARE_SAME = 0;
	// Versions of different lengths are neither the same nor ordered.
	public final static int COMPARE_INCONSISTENT_FORMAT = -2;
	public final static int COMPARE_NEW = 1;
	public final static int COMPARE_OLD = -1;
	
	private byte[] data;
	
	public static FWVersion create(boolean reverse, byte[] bytes)
	{
		// Null or empty input yields null instead of an object, so data always has at least one
		// byte.
		if(bytes ==null || bytes.length <=0)
		{
			return null;
		}
		return new FWVersion(reverse, bytes);
	}

	private FWVersion(boolean reverse, byte[] bytes)
	{
		// Cloning keeps later changes to the caller's array from altering this version.
		data = bytes.clone();
		
		// reverse the byte order in place
		if(reverse)
		{
			// For odd lengths the middle byte stays put; for {1,2,3} only indices 0 and 2 swap,
			// giving {3,2,1}.
			int min = data.length/2;
			for (int i = 0; i < min; i++) {
			    byte temp = data[i];
			    data[i] = data[data.length - 1 - i];
			    data[data.length - 1 - i] = temp;
			}
		}
	}

	@Override
	public int compareTo(FWVersion fwversion)
	{
		if(equals(fwversion))
		{
			return COMPARE_SAME;
		}
		
		if(data.length != fwversion.data.length)
		{
			return COMPARE_INCONSISTENT_FORMAT;
		}
		
		for(int i= 0; i < data.length;i++)
		{
			// Bytes compare as signed Java values, so 0x80 ranks below 0x7F.
			if(data[i] > fwversion.data[i])
			{
				return COMPARE_NEW;
			}
			else if (data[i] < fwversion.data[i])
			{
				return COMPARE_OLD;
			}
		}
		
		return COMPARE_SAME;
	}
	
	@Override
	public String toString()
	{
		String str = " data[";
		
		// Index 0 exists because create rejects empty arrays.
		str+=""+data[0];
		for(int i=1; i<data.length;i++)
		{
			str+=", "+data[i];
		}
		str+="]";
		return getClass().getName() + "@" + Integer.toHexString(hashCode()) + str;
	}
	
	
}
