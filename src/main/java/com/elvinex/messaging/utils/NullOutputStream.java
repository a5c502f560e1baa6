/*
 * Discards every byte written and tracks only whether the stream was closed, so that later writes
 * fail.
 */
package com.elvinex.messaging.utils;

import java.io.IOException;

public  class NullOutputStream extends java.io.OutputStream
{
	/**
	 * Starts true; close clears it and nothing sets it again.
	 */
	boolean open = true;
	public void close()
		throws IOException
	{
	    open = false;
	}

	public void flush()
		throws IOException
	{
	}

	public void write(int b)
		throws IOException
	{
		if (!open)
			throw new IOException("NullOutputStream.write(byte[] b) - stream closed.");
	}

	public void write(byte b[])
		throws IOException
	{
		if (!open)
			throw new IOException("NullOutputStream.write(byte[] b) - stream closed.");
	}

	/**
	 * The offset and length are not examined; only the open flag is checked.
	 */
	public void write(byte b[], int off, int len)
		throws IOException
	{
		if (!open)
			throw new IOException("NullOutputStream.write(byte[] b) - stream closed.");
	}
}
