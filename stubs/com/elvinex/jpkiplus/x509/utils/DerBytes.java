/*
 * Stand-in helper for J/PKI Plus (no counterpart of its own): reads and
 * writes the few DER tag-length-value elements the stand-ins take apart or
 * build byte-exactly (names in certificates, GeneralNames, DigestInfo, a SET
 * OF Certificate that may come with an indefinite length). Single-byte tags
 * only, which is all these structures use.
 */
package com.elvinex.jpkiplus.x509.utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Vector;

public final class DerBytes
{
	private DerBytes()
	{
	}

	/**
	 * Reads the header of the element at off.
	 * @return {tag, header length, content length (-1 when indefinite)}
	 */
	public static int[] header(byte[] b, int off)
	{
		if (off + 2 > b.length)
			throw new IllegalArgumentException("DER: truncated element");
		int tag = b[off] & 0xff;
		if ((tag & 0x1f) == 0x1f)
			throw new IllegalArgumentException("DER: multi-byte tags are not supported");
		int first = b[off + 1] & 0xff;
		if (first < 0x80)
			return new int[] {tag, 2, first};
		if (first == 0x80)
			return new int[] {tag, 2, -1};
		int n = first & 0x7f;
		if (n > 4 || off + 2 + n > b.length)
			throw new IllegalArgumentException("DER: bad length");
		int len = 0;
		for (int i = 0; i < n; i++)
			len = (len << 8) | (b[off + 2 + i] & 0xff);
		if (len < 0)
			throw new IllegalArgumentException("DER: bad length");
		return new int[] {tag, 2 + n, len};
	}

	/** Length in bytes of the complete element at off (indefinite lengths followed to their end-of-contents). */
	public static int elementLength(byte[] b, int off)
	{
		int[] h = header(b, off);
		if (h[2] >= 0)
		{
			if (off + h[1] + h[2] > b.length)
				throw new IllegalArgumentException("DER: element runs past the end");
			return h[1] + h[2];
		}
		int p = off + h[1];
		while (true)
		{
			if (p + 2 > b.length)
				throw new IllegalArgumentException("BER: missing end-of-contents");
			if (b[p] == 0 && b[p + 1] == 0)
				return p + 2 - off;
			p += elementLength(b, p);
		}
	}

	/** The complete element at off. */
	public static byte[] element(byte[] b, int off)
	{
		return slice(b, off, elementLength(b, off));
	}

	/** The content octets of a definite-length element. */
	public static byte[] content(byte[] tlv)
	{
		int[] h = header(tlv, 0);
		if (h[2] < 0)
			throw new IllegalArgumentException("DER: indefinite length");
		return slice(tlv, h[1], h[2]);
	}

	/** The complete inner elements of a constructed element (definite or indefinite length). */
	public static Vector children(byte[] tlv)
	{
		Vector result = new Vector();
		int[] h = header(tlv, 0);
		int p = h[1];
		int end = h[2] >= 0 ? h[1] + h[2] : tlv.length;
		while (p < end)
		{
			if (h[2] < 0 && p + 1 < tlv.length && tlv[p] == 0 && tlv[p + 1] == 0)
				break;
			int len = elementLength(tlv, p);
			result.addElement(slice(tlv, p, len));
			p += len;
		}
		return result;
	}

	/** Builds tag, definite length, content. */
	public static byte[] tlv(int tag, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80)
			out.write(len);
		else
		{
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write((len >>> (8 * i)) & 0xff);
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	/** Builds a constructed element from complete inner elements. */
	public static byte[] constructed(int tag, byte[][] parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++)
			out.write(parts[i], 0, parts[i].length);
		return tlv(tag, out.toByteArray());
	}

	/** DER OBJECT IDENTIFIER from its dotted form. */
	public static byte[] oid(String dotted)
	{
		String[] arcs = dotted.trim().split("\\.");
		if (arcs.length < 2)
			throw new IllegalArgumentException("OID needs two arcs: " + dotted);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
		for (int i = 2; i < arcs.length; i++)
			writeArc(out, new BigInteger(arcs[i]));
		return tlv(0x06, out.toByteArray());
	}

	private static void writeArc(ByteArrayOutputStream out, BigInteger arc)
	{
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int i = groups - 1; i >= 0; i--)
		{
			int v = arc.shiftRight(7 * i).intValue() & 0x7f;
			out.write(i > 0 ? (v | 0x80) : v);
		}
	}

	/** The dotted form of a complete OBJECT IDENTIFIER element. */
	public static String oidString(byte[] tlv)
	{
		byte[] c = content(tlv);
		StringBuffer s = new StringBuffer();
		BigInteger arc = BigInteger.ZERO;
		boolean first = true;
		for (int i = 0; i < c.length; i++)
		{
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7f));
			if ((c[i] & 0x80) != 0)
				continue;
			if (first)
			{
				int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
				s.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
				first = false;
			}
			else
				s.append('.').append(arc);
			arc = BigInteger.ZERO;
		}
		return s.toString();
	}

	/** The INTEGER value of a complete element (tag not checked, so implicitly tagged integers read too). */
	public static BigInteger integer(byte[] tlv)
	{
		return new BigInteger(content(tlv));
	}

	public static byte[] slice(byte[] b, int off, int len)
	{
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}
}
