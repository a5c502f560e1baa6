// Stand-in for J/CRYPTO's ASN1SetOf: an ASN.1 SET OF (DER: sorted by encoding). Decoded SETs are ASN1SetOf.
package com.elvinex.jcrypto.asn1;

public class ASN1SetOf extends ASN1Set
{
	private ASNTag componentType;

	public ASN1SetOf()
	{
	}

	public ASN1SetOf(ASNTag componentType)
	{
		this.componentType = componentType;
	}

	public ASNTag getComponentType()
	{
		return componentType;
	}
}
