// Stand-in for J/CRYPTO's ASN1UTF8String: an ASN.1 UTF8String.
package com.elvinex.jcrypto.asn1;

public class ASN1UTF8String extends ASN1String
{
	public ASN1UTF8String(String value)
	{
		super(ASN1.UTF8String, value);
	}

	ASN1UTF8String(byte[] contentOctets)
	{
		super(ASN1.UTF8String, contentOctets);
	}
}
