// Stand-in for J/CRYPTO's ASN1ContextSpecific: a decoded context-specific element [n].
// It reports taggedContext() 1 and taggedValue() n (see ASN1Object for the rule); when
// constructed, its inner TLVs are its components; DERCoder.decodeImplicit/decodeExplicit read it.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class ASN1ContextSpecific extends ASN1Constructed
{
	private int number;
	private boolean constructed;
	private byte[] content;

	/** A primitive [n] with the given content octets. */
	public ASN1ContextSpecific(int number, byte[] content)
	{
		this.number = number;
		this.constructed = false;
		this.content = content.clone();
	}

	/** A constructed [n] holding the given elements. */
	public ASN1ContextSpecific(int number, Vector elements)
	{
		this.number = number;
		this.constructed = true;
		for (int i = 0; i < elements.size(); i++)
			components.addElement(elements.elementAt(i));
	}

	/** A constructed [n] holding one element (an explicit tag). */
	public ASN1ContextSpecific(int number, ASN1Object inner)
	{
		this.number = number;
		this.constructed = true;
		components.addElement(inner);
	}

	public ASNTag getTag()
	{
		return ASN1.CONTEXT_SPECIFIC;
	}

	public boolean isConstructed()
	{
		return constructed;
	}

	/** The content octets (for a constructed element, the encodings of its components). */
	public byte[] getContentBytes()
	{
		if (!constructed)
			return content.clone();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		try {
			super.encodeContent(b, true);
		}
		catch (IOException e) {
			throw new IllegalStateException(e.toString(), e);
		}
		return b.toByteArray();
	}

	protected int ownClass()
	{
		return ASNTag.CONTEXT;
	}

	protected int ownNumber()
	{
		return number;
	}

	public int taggedContext()
	{
		return tagContext == 2 ? 2 : 1;
	}

	public int taggedValue()
	{
		return tagContext == 2 ? tagValue : number;
	}

	/** Re-tags the element as [value]. */
	public void setImplicit(int value) throws ASN1Exception
	{
		if (value < 0)
			throw new ASN1Exception("ASN1ContextSpecific.setImplicit() - negative tag " + value);
		if (tagContext == 2)
			tagValue = value;
		else
			number = value;
	}

	protected boolean isConstructedType()
	{
		return constructed;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		if (constructed)
			super.encodeContent(out, der);
		else
			out.write(content);
	}

	public Object clone()
	{
		ASN1ContextSpecific c = (ASN1ContextSpecific) super.clone();
		if (content != null)
			c.content = content.clone();
		return c;
	}

	public String toString()
	{
		if (!constructed)
			return tagString() + "[" + number + "] (" + content.length + " bytes)";
		StringBuffer sb = new StringBuffer(tagString()).append("[").append(number).append("] {");
		for (int i = 0; i < components.size(); i++)
			sb.append(i == 0 ? " " : ", ").append(components.elementAt(i));
		return sb.append(" }").toString();
	}
}
