// Stand-in for J/CRYPTO's NullwithRSASignatureSpec: the same as NoDigestwithX509RSASignatureSpec
// (the hash algorithm of the raw hash given to "NoDigestwithX509RSA"), under its other name.
package com.elvinex.jcrypto.provider.spec;

import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;

public class NullwithRSASignatureSpec extends NoDigestwithX509RSASignatureSpec
{
	public NullwithRSASignatureSpec(ASN1ObjectIdentifier hashOID)
	{
		super(hashOID);
	}
}
