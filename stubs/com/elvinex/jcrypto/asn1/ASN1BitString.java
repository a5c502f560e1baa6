// Stand-in for J/CRYPTO's ASN1BitString: an ASN.1 BIT STRING (content kept as it came).
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1BitString extends ASN1Object
{
	/** Content octets: the number of unused bits, then the bits. */
	private byte[] content;

	public ASN1BitString(byte[] data)
	{
		this(data, 0);
	}

	public ASN1BitString(byte[] data, int unusedBits)
	{
		content = new byte[data.length + 1];
		content[0] = (byte) unusedBits;
		System.arraycopy(data, 0, content, 1, data.length);
	}

	static ASN1BitString fromContent(byte[] contentOctets)
	{
		ASN1BitString b = new ASN1BitString(new byte[0]);
		b.content = contentOctets.length == 0 ? new byte[1] : contentOctets.clone();
		return b;
	}

	public byte[] getValue()
	{
		byte[] v = new byte[content.length - 1];
		System.arraycopy(content, 1, v, 0, v.length);
		return v;
	}

	public ASNTag getTag()
	{
		return ASN1.BIT_STRING;
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(content);
	}

	public Object clone()
	{
		ASN1BitString c = (ASN1BitString) super.clone();
		c.content = content.clone();
		return c;
	}

	public String toString()
	{
		return tagString() + "BIT STRING (" + (content.length - 1) + " bytes)";
	}
}
