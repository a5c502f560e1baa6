// Stand-in for J/CRYPTO's NoDigestwithX509RSASignatureSpec: names the hash algorithm whose raw
// value the "NoDigestwithX509RSA" signature signs (for the DigestInfo it wraps the hash in).
package com.elvinex.jcrypto.provider.spec;

import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;

import java.security.spec.AlgorithmParameterSpec;

public class NoDigestwithX509RSASignatureSpec implements AlgorithmParameterSpec
{
	private final ASN1ObjectIdentifier hashOID;

	public NoDigestwithX509RSASignatureSpec(ASN1ObjectIdentifier hashOID)
	{
		this.hashOID = hashOID;
	}

	public ASN1ObjectIdentifier getHashOID()
	{
		return hashOID;
	}
}
