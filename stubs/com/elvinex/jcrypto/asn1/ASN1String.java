// Stand-in for J/CRYPTO's ASN1String: the base of the ASN.1 character strings (the content octets
// are kept as they came, so decoding then encoding gives the same bytes).
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ASN1String extends ASN1Object
{
	private ASNTag tag;
	private byte[] content;

	public ASN1String(ASNTag tag, String value)
	{
		this.tag = tag;
		this.content = value.getBytes(charset(tag.getNumber()));
	}

	public ASN1String(ASNTag tag, byte[] contentOctets)
	{
		this.tag = tag;
		this.content = contentOctets.clone();
	}

	static Charset charset(int number)
	{
		switch (number) {
		case 12:
			return Charset.forName("UTF-8");
		case 30:
			return Charset.forName("UTF-16BE");
		case 28:
			return Charset.forName("UTF-32BE");
		default:
			return Charset.forName("ISO-8859-1");
		}
	}

	public String getValue()
	{
		return new String(content, charset(tag.getNumber()));
	}

	public ASNTag getTag()
	{
		return tag;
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
		ASN1String c = (ASN1String) super.clone();
		c.content = content.clone();
		return c;
	}

	/** The string's value. */
	public String toString()
	{
		return getValue();
	}
}
