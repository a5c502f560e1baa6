// Stand-in for J/CRYPTO's Utils: small byte-array helpers.
package com.elvinex.jcrypto.utils;

import java.util.Arrays;

public class Utils
{
	/** Whether two arrays hold the same bytes (two nulls are equal). */
	public static boolean cmpByteArrays(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static String toHexString(byte[] b)
	{
		if (b == null)
			return "null";
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}
}
