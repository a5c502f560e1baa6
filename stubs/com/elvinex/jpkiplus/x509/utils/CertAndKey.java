/*
 * Stand-in for J/PKI Plus's CertAndKey: a certificate with the private key
 * said to belong to it. match() checks that it does: RSA moduli compared,
 * DSA public value recomputed from the private one, anything else by signing
 * a random challenge and verifying it with the certificate's public key.
 */
package com.elvinex.jpkiplus.x509.utils;

import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class CertAndKey
{
	private JCRYPTO_X509Certificate certificate;
	private PrivateKey privateKey;

	public CertAndKey(X509Certificate certificate, PrivateKey privateKey)
	{
		this.certificate = JCRYPTO_X509Certificate.wrap(certificate);
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	/** True only when the private key belongs to the certificate's public key. */
	public boolean match()
	{
		if (certificate == null || privateKey == null)
			return false;
		PublicKey pub = certificate.getPublicKey();
		if (pub instanceof RSAPublicKey && privateKey instanceof RSAPrivateKey)
			return ((RSAPublicKey) pub).getModulus().equals(((RSAPrivateKey) privateKey).getModulus());
		if (pub instanceof DSAPublicKey && privateKey instanceof DSAPrivateKey)
		{
			DSAPrivateKey x = (DSAPrivateKey) privateKey;
			BigInteger y = x.getParams().getG().modPow(x.getX(), x.getParams().getP());
			return y.equals(((DSAPublicKey) pub).getY());
		}
		return signVerify(pub);
	}

	private boolean signVerify(PublicKey pub)
	{
		String algorithm;
		if ("RSA".equals(pub.getAlgorithm()))
			algorithm = "SHA256withRSA";
		else if ("DSA".equals(pub.getAlgorithm()))
			algorithm = "SHA1withDSA";
		else if ("EC".equals(pub.getAlgorithm()))
			algorithm = "SHA256withECDSA";
		else
			return false;
		try
		{
			byte[] challenge = new byte[32];
			new SecureRandom().nextBytes(challenge);
			Signature signer = Signature.getInstance(algorithm);
			signer.initSign(privateKey);
			signer.update(challenge);
			byte[] signature = signer.sign();
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(pub);
			verifier.update(challenge);
			return verifier.verify(signature);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
