// Stand-in for J/CRYPTO's ASN1IA5String: an ASN.1 IA5String.
package com.elvinex.jcrypto.asn1;

public class ASN1IA5String extends ASN1String
{
	public ASN1IA5String(String value)
	{
		super(ASN1.IA5String, value);
	}

	ASN1IA5String(byte[] contentOctets)
	{
		super(ASN1.IA5String, contentOctets);
	}
}
