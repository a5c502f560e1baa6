// Stand-in helper of J/CRYPTO's coders: reads BER (and so DER) bytes into ASN1Objects.
// Accepts definite and indefinite lengths and constructed strings; see ASN1Object for the tagging rule.
package com.elvinex.jcrypto.asn1;

import com.elvinex.jcrypto.coders.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ASN1Parser
{
	/** Identifier and length of one element, as read from a buffer. */
	public static class Header
	{
		public int tagClass;
		public boolean constructed;
		public int number;
		/** Content length, or -1 for indefinite. */
		public int length;
		/** Offset of the first content octet. */
		public int contentStart;
		/** Offset just past the content (before the end-of-contents octets when indefinite). */
		public int contentEnd;
		/** Offset just past the whole element. */
		public int end;
	}

	/** Decodes the one element at the start of the bytes. */
	public static ASN1Object decode(byte[] b) throws ASN1Exception
	{
		if (b == null || b.length == 0)
			throw new ASN1Exception("ASN1Parser: nothing to decode");
		return decode(b, 0, b.length, null);
	}

	/** Decodes the element at off (within end); next[0], if given, receives the offset after it. */
	public static ASN1Object decode(byte[] b, int off, int end, int[] next) throws ASN1Exception
	{
		Header h = readHeader(b, off, end);
		if (next != null)
			next[0] = h.end;
		return build(h.tagClass, h.constructed, h.number, b, h.contentStart, h.contentEnd);
	}

	public static Header readHeader(byte[] b, int off, int end) throws ASN1Exception
	{
		StreamReader.Header s;
		try {
			s = StreamReader.readHeader(new ByteArrayInputStream(b, off, end - off));
		}
		catch (EOFException e) {
			throw new ASN1Exception("ASN1Parser: truncated data");
		}
		catch (IOException e) {
			throw new ASN1Exception("ASN1Parser: " + e.getMessage());
		}
		if (s == null)
			throw new ASN1Exception("ASN1Parser: unexpected end of data");
		Header h = new Header();
		h.tagClass = s.tagClass;
		h.constructed = s.constructed;
		h.number = s.number;
		h.contentStart = off + s.bytes.length;
		if (s.length == -1) {
			h.length = -1;
			int q = h.contentStart;
			while (true) {
				if (q >= end)
					throw new ASN1Exception("ASN1Parser: missing end-of-contents");
				if (b[q] == 0 && q + 1 < end && b[q + 1] == 0)
					break;
				q = readHeader(b, q, end).end;
			}
			h.contentEnd = q;
			h.end = q + 2;
		}
		else {
			if (s.length > end - h.contentStart)
				throw new ASN1Exception("ASN1Parser: element longer than its data");
			h.length = (int) s.length;
			h.contentEnd = h.contentStart + h.length;
			h.end = h.contentEnd;
		}
		return h;
	}

	/** Decodes the elements found between start and end. */
	public static Vector decodeAll(byte[] b, int start, int end) throws ASN1Exception
	{
		Vector v = new Vector();
		int[] next = new int[1];
		for (int p = start; p < end; p = next[0])
			v.addElement(decode(b, p, end, next));
		return v;
	}

	/** Joins the content of a constructed string (BER) into the content of a primitive one. */
	static byte[] joinSegments(byte[] b, int start, int end, boolean bitString) throws ASN1Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int unused = 0;
		for (int p = start; p < end; ) {
			Header h = readHeader(b, p, end);
			byte[] part;
			if (h.constructed)
				part = joinSegments(b, h.contentStart, h.contentEnd, bitString);
			else {
				part = new byte[h.contentEnd - h.contentStart];
				System.arraycopy(b, h.contentStart, part, 0, part.length);
			}
			if (bitString && part.length > 0) {
				unused = part[0];
				out.write(part, 1, part.length - 1);
			}
			else
				out.write(part, 0, part.length);
			p = h.end;
		}
		if (!bitString)
			return out.toByteArray();
		byte[] data = out.toByteArray();
		byte[] r = new byte[data.length + 1];
		r[0] = (byte) unused;
		System.arraycopy(data, 0, r, 1, data.length);
		return r;
	}

	private static boolean isStringType(int n)
	{
		return n == 3 || n == 4 || n == 12 || (n >= 18 && n <= 22) || (n >= 25 && n <= 30) || n == 23 || n == 24;
	}

	/** Builds the object for an element whose content lies in b[start, end). */
	public static ASN1Object build(int tagClass, boolean constructed, int number, byte[] b, int start, int end) throws ASN1Exception
	{
		if (tagClass == ASNTag.CONTEXT) {
			if (constructed)
				return new ASN1ContextSpecific(number, decodeAll(b, start, end));
			return new ASN1ContextSpecific(number, copy(b, start, end));
		}
		if (tagClass != ASNTag.UNIVERSAL)
			return new ASN1Unknown(tagClass, constructed, number, definiteContent(constructed, b, start, end));
		if (constructed && isStringType(number)) {
			byte[] joined = joinSegments(b, start, end, number == 3);
			return build(tagClass, false, number, joined, 0, joined.length);
		}
		switch (number) {
		case 16: {
			ASN1Sequence s = new ASN1Sequence();
			s.components = decodeAll(b, start, end);
			return s;
		}
		case 17: {
			ASN1SetOf s = new ASN1SetOf();
			s.components = decodeAll(b, start, end);
			s.keepOrder = true;
			return s;
		}
		}
		if (constructed)
			return new ASN1Unknown(tagClass, true, number, definiteContent(true, b, start, end));
		byte[] c = copy(b, start, end);
		switch (number) {
		case 2:
			return new ASN1Integer(c);
		case 3:
			return ASN1BitString.fromContent(c);
		case 4:
			return new ASN1OctetString(c);
		case 5:
			if (c.length != 0)
				throw new ASN1Exception("ASN1Parser: NULL with content");
			return new ASN1Null();
		case 6:
			return new ASN1ObjectIdentifier(ASN1ObjectIdentifier.fromContent(c));
		case 12:
			return new ASN1UTF8String(c);
		case 19:
			return new ASN1PrintableString(c);
		case 22:
			return new ASN1IA5String(c);
		case 23:
			return new ASN1UTCTime(new String(c, ASN1String.charset(23)));
		case 24:
			return new ASN1GeneralizedTime(new String(c, ASN1String.charset(24)));
		}
		if (isStringType(number))
			return new ASN1String(new ASNTag(ASNTag.UNIVERSAL, number), c);
		return new ASN1Unknown(tagClass, false, number, c);
	}

	/** Content octets; for a constructed element, the inner elements re-encoded with definite lengths. */
	private static byte[] definiteContent(boolean constructed, byte[] b, int start, int end) throws ASN1Exception
	{
		if (!constructed)
			return copy(b, start, end);
		Vector v = decodeAll(b, start, end);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < v.size(); i++) {
			try {
				((ASN1Object) v.elementAt(i)).encode(out, true);
			}
			catch (java.io.IOException e) {
				throw new ASN1Exception(e);
			}
		}
		return out.toByteArray();
	}

	static byte[] copy(byte[] b, int start, int end)
	{
		byte[] c = new byte[end - start];
		System.arraycopy(b, start, c, 0, c.length);
		return c;
	}

	/** Reads the content of a context-specific [n] as the universal type tag (implicit tagging). */
	public static ASN1Object decodeImplicit(ASN1Object obj, ASNTag tag) throws ASN1Exception
	{
		if (obj instanceof ASN1ContextSpecific) {
			ASN1ContextSpecific cs = (ASN1ContextSpecific) obj;
			byte[] content = cs.getContentBytes();
			ASN1Object r = build(tag.getTagClass(), cs.isConstructed(), tag.getNumber(), content, 0, content.length);
			if (tag.getTagClass() != ASNTag.CONTEXT)
				r.setImplicit(cs.taggedValue());
			r.setOptional(cs.isOptional());
			return r;
		}
		if (obj instanceof ASN1Unknown && !obj.getTag().equals(tag)) {
			ASN1Unknown u = (ASN1Unknown) obj;
			byte[] content = u.getContentBytes();
			return build(tag.getTagClass(), u.isConstructed(), tag.getNumber(), content, 0, content.length);
		}
		if (tag.equals(obj.getTag()) || (obj instanceof ASN1Set && tag.equals(ASN1.SET)))
			return (ASN1Object) obj.clone();
		throw new ASN1Exception("ASN1Parser.decodeImplicit() - cannot read " + obj.getTag() + " as " + tag);
	}

	/** Gives the one element inside a context-specific [n] (explicit tagging). */
	public static ASN1Object decodeExplicit(ASN1Object obj) throws ASN1Exception
	{
		if (obj instanceof ASN1ContextSpecific && obj.taggedContext() != 2) {
			ASN1ContextSpecific cs = (ASN1ContextSpecific) obj;
			if (!cs.isConstructed() || cs.getNumberOfComponents() != 1)
				throw new ASN1Exception("ASN1Parser.decodeExplicit() - [" + cs.taggedValue()
					+ "] does not hold exactly one element");
			ASN1Object r = (ASN1Object) cs.getComponent(0).clone();
			r.setExplicit(cs.taggedValue());
			r.setOptional(cs.isOptional());
			return r;
		}
		return obj;
	}
}
