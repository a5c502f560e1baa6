// Stand-in for J/CRYPTO's ASN1Sequence: an ASN.1 SEQUENCE (or SEQUENCE OF).
package com.elvinex.jcrypto.asn1;

public class ASN1Sequence extends ASN1Constructed
{
	public ASN1Sequence()
	{
	}

	/** A SEQUENCE OF the given component type (the type is only informative). */
	public ASN1Sequence(ASNTag componentType)
	{
	}

	public ASNTag getTag()
	{
		return ASN1.SEQUENCE;
	}
}
