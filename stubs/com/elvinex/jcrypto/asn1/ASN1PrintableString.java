// Stand-in for J/CRYPTO's ASN1PrintableString: an ASN.1 PrintableString.
package com.elvinex.jcrypto.asn1;

public class ASN1PrintableString extends ASN1String
{
	public ASN1PrintableString(String value)
	{
		super(ASN1.PrintableString, value);
	}

	ASN1PrintableString(byte[] contentOctets)
	{
		super(ASN1.PrintableString, contentOctets);
	}
}
