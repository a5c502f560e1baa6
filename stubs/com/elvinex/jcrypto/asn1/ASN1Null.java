// Stand-in for J/CRYPTO's ASN1Null: the ASN.1 NULL.
package com.elvinex.jcrypto.asn1;

import java.io.OutputStream;

public class ASN1Null extends ASN1Object
{
	public ASN1Null()
	{
	}

	public ASNTag getTag()
	{
		return ASN1.NULL;
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der)
	{
	}

	public String toString()
	{
		return tagString() + "NULL";
	}
}
