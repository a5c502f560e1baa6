// Stand-in helper of J/CRYPTO's ASN.1 types: any element without a class of its own
// (BOOLEAN, ENUMERATED, APPLICATION or PRIVATE tags...), kept as identifier and content octets.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1Unknown extends ASN1Object
{
	private int tagClass;
	private boolean constructed;
	private int number;
	private byte[] content;

	public ASN1Unknown(int tagClass, boolean constructed, int number, byte[] content)
	{
		this.tagClass = tagClass;
		this.constructed = constructed;
		this.number = number;
		this.content = content.clone();
	}

	public byte[] getContentBytes()
	{
		return content.clone();
	}

	public boolean isConstructed()
	{
		return constructed;
	}

	public ASNTag getTag()
	{
		return new ASNTag(tagClass, number);
	}

	protected boolean isConstructedType()
	{
		return constructed;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(content);
	}

	public Object clone()
	{
		ASN1Unknown c = (ASN1Unknown) super.clone();
		c.content = content.clone();
		return c;
	}

	public String toString()
	{
		return tagString() + getTag() + " (" + content.length + " bytes)";
	}
}
