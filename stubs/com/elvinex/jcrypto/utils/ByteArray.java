// Stand-in for J/CRYPTO's ByteArray: a growing array of bytes.
package com.elvinex.jcrypto.utils;

import java.io.ByteArrayOutputStream;

public class ByteArray
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public ByteArray()
	{
	}

	public ByteArray(byte[] initial)
	{
		append(initial);
	}

	public void append(byte[] b)
	{
		if (b != null)
			bytes.write(b, 0, b.length);
	}

	public void append(byte[] b, int offset, int length)
	{
		bytes.write(b, offset, length);
	}

	public void append(byte b)
	{
		bytes.write(b);
	}

	public byte[] getBytes()
	{
		return bytes.toByteArray();
	}

	public int length()
	{
		return bytes.size();
	}

	public void clear()
	{
		bytes.reset();
	}
}
