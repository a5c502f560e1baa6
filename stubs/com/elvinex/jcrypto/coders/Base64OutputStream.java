// Stand-in for J/CRYPTO's Base64OutputStream: writes the Base64 of what is written to it
// (76-character CRLF lines); close() writes the last group and padding.
package com.elvinex.jcrypto.coders;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream
{
	private final Base64Coder coder = new Base64Coder();
	private boolean finished = false;

	public Base64OutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		out.write(coder.toBase64Update((byte) b));
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(coder.toBase64Update(b, off, len));
	}

	/** Writes the last group and padding; nothing more may be written after. */
	public void finish() throws IOException
	{
		if (!finished) {
			out.write(coder.toBase64Final(new byte[0]));
			finished = true;
		}
	}

	public void close() throws IOException
	{
		finish();
		out.close();
	}
}
