// Stand-in for J/CRYPTO's EOLStrippingInputStream: passes a stream on without its CR and LF characters.
package com.elvinex.jcrypto.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EOLStrippingInputStream extends FilterInputStream
{
	public EOLStrippingInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		int c;
		do {
			c = in.read();
		} while (c == '\r' || c == '\n');
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		while (n < len) {
			int c = n == 0 ? read() : (in.available() > 0 ? read() : -2);
			if (c == -2 || c == -1)
				break;
			b[off + n++] = (byte) c;
		}
		return n == 0 ? -1 : n;
	}

	public long skip(long n) throws IOException
	{
		long s = 0;
		while (s < n && read() >= 0)
			s++;
		return s;
	}

	public boolean markSupported()
	{
		return false;
	}
}
