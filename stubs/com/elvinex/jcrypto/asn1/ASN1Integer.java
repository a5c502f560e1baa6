// Stand-in for J/CRYPTO's ASN1Integer: an ASN.1 INTEGER.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class ASN1Integer extends ASN1Object
{
	private byte[] bytes;

	public ASN1Integer(int value)
	{
		this(BigInteger.valueOf(value));
	}

	public ASN1Integer(long value)
	{
		this(BigInteger.valueOf(value));
	}

	public ASN1Integer(BigInteger value)
	{
		this.bytes = value.toByteArray();
	}

	/** From the content octets (two's complement, big-endian), kept as they are. */
	public ASN1Integer(byte[] contentOctets)
	{
		this.bytes = contentOctets.length == 0 ? new byte[1] : contentOctets.clone();
	}

	public BigInteger getValue()
	{
		return new BigInteger(bytes);
	}

	public int getIntValue()
	{
		return getValue().intValue();
	}

	public ASNTag getTag()
	{
		return ASN1.INTEGER;
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(bytes);
	}

	public Object clone()
	{
		ASN1Integer c = (ASN1Integer) super.clone();
		c.bytes = bytes.clone();
		return c;
	}

	public String toString()
	{
		return tagString() + "INTEGER " + getValue();
	}
}
