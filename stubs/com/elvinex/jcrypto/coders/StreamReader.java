// Stand-in helper of J/CRYPTO's coders: reads BER identifiers, lengths and elements from a stream,
// byte by byte, without reading past the element.
package com.elvinex.jcrypto.coders;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamReader
{
	/** Identifier and length of an element read from a stream. */
	public static class Header
	{
		public int tagClass;
		public boolean constructed;
		public int number;
		/** Content length, or -1 for indefinite. */
		public long length;
		/** The identifier and length octets as read. */
		public byte[] bytes;
	}

	private static int next(InputStream in, ByteArrayOutputStream copy) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("unexpected end of the ASN.1 stream");
		copy.write(b);
		return b;
	}

	/** Reads the rest of a header whose first octet (first) has been read already. */
	public static Header readHeader(InputStream in, int first) throws IOException
	{
		ByteArrayOutputStream copy = new ByteArrayOutputStream(8);
		copy.write(first);
		Header h = new Header();
		h.tagClass = first & 0xc0;
		h.constructed = (first & 0x20) != 0;
		h.number = first & 0x1f;
		if (h.number == 0x1f) {
			h.number = 0;
			int c;
			do {
				c = next(in, copy);
				h.number = (h.number << 7) | (c & 0x7f);
			} while ((c & 0x80) != 0);
		}
		int l = next(in, copy);
		if (l == 0x80) {
			if (!h.constructed)
				throw new IOException("indefinite length on a primitive element");
			h.length = -1;
		}
		else if (l > 0x80) {
			int n = l & 0x7f;
			if (n > 8)
				throw new IOException("length too long");
			long len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | next(in, copy);
			h.length = len;
		}
		else
			h.length = l;
		h.bytes = copy.toByteArray();
		return h;
	}

	/** Reads a header; null at the end of the stream. */
	public static Header readHeader(InputStream in) throws IOException
	{
		int first = in.read();
		if (first < 0)
			return null;
		return readHeader(in, first);
	}

	/** Copies the content of the element (for indefinite length, up to and not including the end-of-contents, which is consumed). */
	public static void copyContent(InputStream in, Header h, OutputStream out) throws IOException
	{
		if (h.length >= 0) {
			copyBytes(in, h.length, out);
			return;
		}
		while (true) {
			int first = in.read();
			if (first < 0)
				throw new EOFException("missing end-of-contents in the ASN.1 stream");
			if (first == 0) {
				if (in.read() != 0)
					throw new IOException("bad end-of-contents in the ASN.1 stream");
				return;
			}
			Header inner = readHeader(in, first);
			if (out != null)
				out.write(inner.bytes);
			copyContent(in, inner, out);
			if (inner.length < 0 && out != null) {
				out.write(0);
				out.write(0);
			}
		}
	}

	/** Copies (or, with out null, skips) exactly n bytes. */
	public static void copyBytes(InputStream in, long n, OutputStream out) throws IOException
	{
		byte[] buf = new byte[4096];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0)
				throw new EOFException("unexpected end of the ASN.1 stream");
			if (out != null)
				out.write(buf, 0, r);
			n -= r;
		}
	}

	/** Reads one whole element (as it is encoded) from the stream. */
	public static byte[] readElement(InputStream in) throws IOException
	{
		Header h = readHeader(in);
		if (h == null)
			throw new EOFException("no ASN.1 element in the stream");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(h.bytes);
		copyContent(in, h, out);
		if (h.length < 0) {
			out.write(0);
			out.write(0);
		}
		return out.toByteArray();
	}
}
