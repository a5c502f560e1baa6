/*
 * Stand-in for J/PKI Plus's SubjectPublicKeyInfo (RFC 5280): a public key as
 * the certificate carries it, giving its AlgorithmIdentifier (taken from the
 * key's DER encoding) and the JDK public key.
 */
package com.elvinex.jpkiplus.x509;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class SubjectPublicKeyInfo implements ASN1Interface
{
	private PublicKey publicKey;

	public SubjectPublicKeyInfo(PublicKey publicKey)
	{
		this.publicKey = publicKey;
	}

	public SubjectPublicKeyInfo(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	/** The DER SubjectPublicKeyInfo. */
	public byte[] getEncoded()
	{
		return publicKey.getEncoded();
	}

	/** The key's algorithm, with its parameters (NULL for RSA). */
	public AlgorithmIdentifier getAlgorithmIdentifier() throws ASN1Exception
	{
		return new AlgorithmIdentifier(toASN1Object().getComponent(0));
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		try
		{
			return DERCoder.decode(getEncoded());
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("SubjectPublicKeyInfo.toASN1Object()", e);
		}
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		try
		{
			byte[] der = DERCoder.encode(obj);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
			Exception last = null;
			String[] algorithms = {"RSA", "DSA", "EC", "DH"};
			for (int i = 0; i < algorithms.length; i++)
			{
				try
				{
					publicKey = KeyFactory.getInstance(algorithms[i]).generatePublic(spec);
					return;
				}
				catch (Exception e)
				{
					last = e;
				}
			}
			throw new ASN1Exception("SubjectPublicKeyInfo.fromASN1Object() - unknown key type", last);
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("SubjectPublicKeyInfo.fromASN1Object()", e);
		}
	}
}
