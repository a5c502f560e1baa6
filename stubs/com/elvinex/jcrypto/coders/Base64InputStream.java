// Stand-in for J/CRYPTO's Base64InputStream: reads Base64 text from a stream and gives the
// decoded bytes (line breaks and other characters outside the alphabet are skipped; '=' ends it).
package com.elvinex.jcrypto.coders;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream
{
	private final byte[] decoded = new byte[3];
	private int decodedCount = 0;
	private int decodedPos = 0;
	private boolean eof = false;

	public Base64InputStream(InputStream in)
	{
		super(in);
	}

	private boolean fill() throws IOException
	{
		if (eof)
			return false;
		int[] q = new int[4];
		int n = 0;
		while (n < 4) {
			int c = in.read();
			if (c < 0 || c == '=') {
				eof = true;
				break;
			}
			int v = Base64Coder.value(c);
			if (v >= 0)
				q[n++] = v;
		}
		if (n < 2)
			return false;
		decoded[0] = (byte) ((q[0] << 2) | (q[1] >> 4));
		decoded[1] = (byte) ((q[1] << 4) | (q[2] >> 2));
		decoded[2] = (byte) ((q[2] << 6) | q[3]);
		decodedCount = n - 1;
		decodedPos = 0;
		return true;
	}

	public int read() throws IOException
	{
		if (decodedPos >= decodedCount && !fill())
			return -1;
		return decoded[decodedPos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		while (n < len) {
			int c = read();
			if (c < 0)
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

	public int available() throws IOException
	{
		return decodedCount - decodedPos;
	}

	public boolean markSupported()
	{
		return false;
	}
}
