// Stand-in for J/CRYPTO's Base64Coder: a streaming Base64 encoder writing 76-character lines
// ended by CRLF (as S/MIME wants), plus one-shot encode/decode.
package com.elvinex.jcrypto.coders;

import java.io.ByteArrayOutputStream;

public class Base64Coder
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	public static final int LINE_LENGTH = 76;

	private final byte[] pending = new byte[3];
	private int pendingCount = 0;
	private int column = 0;

	public Base64Coder()
	{
	}

	public byte[] toBase64Update(byte b)
	{
		return toBase64Update(new byte[] { b }, 0, 1);
	}

	public byte[] toBase64Update(byte[] data)
	{
		return toBase64Update(data, 0, data.length);
	}

	public byte[] toBase64Update(byte[] data, int offset, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4 / 3 + 8);
		for (int i = offset; i < offset + length; i++) {
			pending[pendingCount++] = data[i];
			if (pendingCount == 3) {
				emit(out, 3);
				pendingCount = 0;
			}
		}
		return out.toByteArray();
	}

	/** Encodes the last bytes, pads, ends the last line with CRLF, and resets the coder. */
	public byte[] toBase64Final(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = toBase64Update(data, 0, data.length);
		out.write(head, 0, head.length);
		if (pendingCount > 0)
			emit(out, pendingCount);
		if (column > 0) {
			out.write('\r');
			out.write('\n');
		}
		pendingCount = 0;
		column = 0;
		return out.toByteArray();
	}

	private void emit(ByteArrayOutputStream out, int n)
	{
		int b0 = pending[0] & 0xff;
		int b1 = n > 1 ? pending[1] & 0xff : 0;
		int b2 = n > 2 ? pending[2] & 0xff : 0;
		char[] q = new char[4];
		q[0] = ALPHABET[b0 >> 2];
		q[1] = ALPHABET[((b0 & 3) << 4) | (b1 >> 4)];
		q[2] = n > 1 ? ALPHABET[((b1 & 0xf) << 2) | (b2 >> 6)] : '=';
		q[3] = n > 2 ? ALPHABET[b2 & 0x3f] : '=';
		for (int i = 0; i < 4; i++) {
			out.write(q[i]);
			if (++column == LINE_LENGTH) {
				out.write('\r');
				out.write('\n');
				column = 0;
			}
		}
	}

	/** Base64 of the bytes in CRLF-ended lines of 76 characters. */
	public static byte[] encode(byte[] data)
	{
		return new Base64Coder().toBase64Final(data);
	}

	/** Decodes Base64, ignoring line breaks and other characters outside the alphabet. */
	public static byte[] decode(byte[] base64)
	{
		ByteArrayOutputStream clean = new ByteArrayOutputStream(base64.length);
		for (int i = 0; i < base64.length; i++) {
			int c = base64[i] & 0xff;
			if (c == '=')
				break;
			if (value(c) >= 0)
				clean.write(c);
		}
		return java.util.Base64.getDecoder().decode(pad(clean.toByteArray()));
	}

	static byte[] pad(byte[] b)
	{
		int r = b.length % 4;
		if (r == 1) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 0, t, 0, t.length);
			return t;
		}
		if (r == 0)
			return b;
		byte[] p = new byte[b.length + 4 - r];
		System.arraycopy(b, 0, p, 0, b.length);
		for (int i = b.length; i < p.length; i++)
			p[i] = '=';
		return p;
	}

	static int value(int c)
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+')
			return 62;
		if (c == '/')
			return 63;
		return -1;
	}
}
