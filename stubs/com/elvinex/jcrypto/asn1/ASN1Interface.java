// Stand-in for J/CRYPTO's ASN1Interface: objects that convert to and from an ASN1Object.
package com.elvinex.jcrypto.asn1;

public interface ASN1Interface
{
	ASN1Object toASN1Object() throws ASN1Exception;

	void fromASN1Object(ASN1Object o) throws ASN1Exception;
}
