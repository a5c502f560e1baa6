// Stand-in for J/CRYPTO's ASN1Util: reads BER length octets from a stream positioned on them.
package com.elvinex.jcrypto.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ASN1Util
{
	private static int next(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("ASN1Util - unexpected end of stream");
		return b;
	}

	/** Reads the length octets and gives the content length; IllegalStateException for an indefinite length. */
	public static int getLength(InputStream in) throws IOException
	{
		int first = next(in);
		if (first == 0x80)
			throw new IllegalStateException("ASN1Util.getLength() - indefinite length");
		if (first < 0x80)
			return first;
		int n = first & 0x7f;
		if (n > 4)
			throw new IOException("ASN1Util.getLength() - length too long");
		int len = 0;
		for (int i = 0; i < n; i++)
			len = (len << 8) | next(in);
		return len;
	}

	/** Reads the first length octet and gives how many octets the length takes (1 for the short form); IllegalStateException for an indefinite length. */
	public static int getLengthOfLength(InputStream in) throws IOException
	{
		int first = next(in);
		if (first == 0x80)
			throw new IllegalStateException("ASN1Util.getLengthOfLength() - indefinite length");
		if (first < 0x80)
			return 1;
		return 1 + (first & 0x7f);
	}
}
