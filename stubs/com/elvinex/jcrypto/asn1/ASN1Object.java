// Stand-in for J/CRYPTO's ASN1Object: the base of every ASN.1 value, with its tagging.
//
// Tagging and decoding rule (one rule for every caller):
// - An object built in code has its own (universal) type; setImplicit(n) makes it encode as
//   [n] IMPLICIT (taggedContext() 1), setExplicit(n) as [n] EXPLICIT (taggedContext() 2),
//   removeTag() goes back to the bare type (0). getTag() always gives the object's own type.
// - Decoding cannot tell implicit from explicit, so every decoded context-specific element
//   [n] comes back as an ASN1ContextSpecific: getTag() equals ASN1.CONTEXT_SPECIFIC,
//   taggedContext() is 1 and taggedValue() is n, whether primitive or constructed; when
//   constructed, its inner TLVs are its components (getComponent(i)).
// - DERCoder.decodeImplicit(obj, tag) re-reads the content of such an [n] as the universal
//   type `tag` (the result keeps setImplicit(n)); DERCoder.decodeExplicit(obj) gives its one
//   inner element (the result keeps setExplicit(n)). Given an untagged object, both give it back.
// - Universal types that have no class of their own (BOOLEAN, T61String...), and APPLICATION or
//   PRIVATE tags, decode to ASN1Unknown which keeps the identifier and content octets, so
//   decoding then DER-encoding gives the same bytes. Decoded SETs keep the order they came in;
//   SETs built or changed in code are sorted by encoding when DER-encoded.
package com.elvinex.jcrypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class ASN1Object implements Cloneable
{
	/** 0 none, 1 implicit, 2 explicit. */
	protected int tagContext = 0;
	protected int tagValue = 0;
	protected boolean optional = false;

	/** The object's own type. */
	public abstract ASNTag getTag();

	/** Whether the object's own encoding is constructed. */
	protected abstract boolean isConstructedType();

	/** Writes the content octets of the object's own encoding. */
	protected abstract void encodeContent(OutputStream out, boolean der) throws IOException;

	/** Class of the object's own identifier (UNIVERSAL for the universal types). */
	protected int ownClass()
	{
		return getTag().getTagClass();
	}

	/** Number of the object's own identifier. */
	protected int ownNumber()
	{
		return getTag().getNumber();
	}

	public int taggedContext()
	{
		return tagContext;
	}

	public int taggedValue()
	{
		return tagValue;
	}

	public void setImplicit(int value) throws ASN1Exception
	{
		if (value < 0)
			throw new ASN1Exception("ASN1Object.setImplicit() - negative tag " + value);
		tagContext = 1;
		tagValue = value;
	}

	public void setExplicit(int value) throws ASN1Exception
	{
		if (value < 0)
			throw new ASN1Exception("ASN1Object.setExplicit() - negative tag " + value);
		tagContext = 2;
		tagValue = value;
	}

	public void removeTag()
	{
		tagContext = 0;
		tagValue = 0;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public int getNumberOfComponents()
	{
		return 0;
	}

	public ASN1Object getComponent(int index) throws ASN1Exception
	{
		throw new ASN1Exception(getClass().getName() + " has no components");
	}

	/** Encodes the object with its tagging; der selects canonical DER (else BER, which may stream). */
	public void encode(OutputStream out, boolean der) throws IOException
	{
		if (tagContext == 2) {
			byte[] inner = encodeUntagged(der);
			writeIdentifier(out, ASNTag.CONTEXT, true, tagValue);
			writeLength(out, inner.length);
			out.write(inner);
		}
		else {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			encodeContent(content, der);
			if (tagContext == 1)
				writeIdentifier(out, ASNTag.CONTEXT, isConstructedType(), tagValue);
			else
				writeIdentifier(out, ownClass(), isConstructedType(), ownNumber());
			writeLength(out, content.size());
			content.writeTo(out);
		}
	}

	/** The encoding of the object without its implicit or explicit tag. */
	protected byte[] encodeUntagged(boolean der) throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		encodeContent(content, der);
		ByteArrayOutputStream all = new ByteArrayOutputStream(content.size() + 6);
		writeIdentifier(all, ownClass(), isConstructedType(), ownNumber());
		writeLength(all, content.size());
		content.writeTo(all);
		return all.toByteArray();
	}

	public byte[] getDERBytes()
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encode(out, true);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException("ASN1Object: could not encode: " + e.getMessage(), e);
		}
	}

	public byte[] getBERBytes()
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encode(out, false);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException("ASN1Object: could not encode: " + e.getMessage(), e);
		}
	}

	public static void writeIdentifier(OutputStream out, int tagClass, boolean constructed, int number) throws IOException
	{
		int first = tagClass | (constructed ? 0x20 : 0);
		if (number < 31) {
			out.write(first | number);
			return;
		}
		out.write(first | 0x1f);
		int shift = 28;
		while (shift > 0 && ((number >>> shift) & 0x7f) == 0)
			shift -= 7;
		for (; shift > 0; shift -= 7)
			out.write(0x80 | ((number >>> shift) & 0x7f));
		out.write(number & 0x7f);
	}

	public static void writeLength(OutputStream out, int length) throws IOException
	{
		if (length < 0x80) {
			out.write(length);
			return;
		}
		int n = 0;
		for (int l = length; l != 0; l >>>= 8)
			n++;
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			out.write((length >>> (8 * i)) & 0xff);
	}

	public Object clone()
	{
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Two objects are equal when their DER encodings are. */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ASN1Object))
			return false;
		return Arrays.equals(getDERBytes(), ((ASN1Object) o).getDERBytes());
	}

	public int hashCode()
	{
		return Arrays.hashCode(getDERBytes());
	}

	protected String tagString()
	{
		if (tagContext == 1)
			return "[" + tagValue + " IMPLICIT] ";
		if (tagContext == 2)
			return "[" + tagValue + " EXPLICIT] ";
		return "";
	}
}
