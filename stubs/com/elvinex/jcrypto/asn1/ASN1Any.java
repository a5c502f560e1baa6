// Stand-in for J/CRYPTO's ASN1Any: an ANY holding some other ASN.1 value.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1Any extends ASN1Object
{
	private ASN1Object value;

	public ASN1Any(ASN1Object value)
	{
		this.value = value;
	}

	public ASN1Object getValue()
	{
		return value;
	}

	public ASNTag getTag()
	{
		return value.getTag();
	}

	protected int ownClass()
	{
		return value.ownClass();
	}

	protected int ownNumber()
	{
		return value.ownNumber();
	}

	protected boolean isConstructedType()
	{
		return value.isConstructedType();
	}

	public void encode(OutputStream out, boolean der) throws IOException
	{
		if (tagContext == 0)
			value.encode(out, der);
		else
			super.encode(out, der);
	}

	protected byte[] encodeUntagged(boolean der) throws IOException
	{
		return value.encodeUntagged(der);
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		value.encodeContent(out, der);
	}

	public Object clone()
	{
		ASN1Any c = (ASN1Any) super.clone();
		c.value = (ASN1Object) value.clone();
		return c;
	}

	public String toString()
	{
		return tagString() + "ANY " + value;
	}
}
