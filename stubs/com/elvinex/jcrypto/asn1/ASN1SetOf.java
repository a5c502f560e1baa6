// Stand-in for J/CRYPTO's ASN1SetOf: an ASN.1 SET OF (DER: sorted by encoding). Decoded SETs are ASN1SetOf.
package com.elvinex.jcrypto.asn1;

public class ASN1SetOf extends ASN1Set
{
	public ASN1SetOf()
	{
	}

	/** The components' type, which the encoding does not need. */
	public ASN1SetOf(ASNTag componentType)
	{
	}
}
