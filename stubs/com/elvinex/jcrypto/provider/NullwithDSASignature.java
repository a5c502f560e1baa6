// Stand-in for J/CRYPTO's "NullwithDSA" signature engine: DSA over a raw hash, done by the JDK's
// "NONEwithDSA". A DSAParameterSpec given with setParameter is accepted (the key carries its own).
package com.elvinex.jcrypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public class NullwithDSASignature extends SignatureSpi
{
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private final ByteArrayOutputStream hash = new ByteArrayOutputStream();

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (!"DSA".equalsIgnoreCase(key.getAlgorithm()))
			throw new InvalidKeyException("NullwithDSA needs a DSA key, not " + key.getAlgorithm());
		privateKey = key;
		publicKey = null;
		hash.reset();
	}

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (!"DSA".equalsIgnoreCase(key.getAlgorithm()))
			throw new InvalidKeyException("NullwithDSA needs a DSA key, not " + key.getAlgorithm());
		publicKey = key;
		privateKey = null;
		hash.reset();
	}

	protected void engineSetParameter(AlgorithmParameterSpec params)
	{
	}

	protected void engineUpdate(byte b)
	{
		hash.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		hash.write(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		if (privateKey == null)
			throw new SignatureException("NullwithDSA - not initialised for signing");
		try {
			Signature raw = Signature.getInstance("NONEwithDSA");
			raw.initSign(privateKey);
			raw.update(hash.toByteArray());
			return raw.sign();
		}
		catch (SignatureException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SignatureException("NullwithDSA - " + e.getMessage(), e);
		}
		finally {
			hash.reset();
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		if (publicKey == null)
			throw new SignatureException("NullwithDSA - not initialised for verifying");
		try {
			Signature raw = Signature.getInstance("NONEwithDSA");
			raw.initVerify(publicKey);
			raw.update(hash.toByteArray());
			return raw.verify(sigBytes);
		}
		catch (SignatureException e) {
			return false;
		}
		catch (Exception e) {
			throw new SignatureException("NullwithDSA - " + e.getMessage(), e);
		}
		finally {
			hash.reset();
		}
	}

	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException("NullwithDSA - use setParameter(AlgorithmParameterSpec)");
	}

	protected Object engineGetParameter(String param)
	{
		return null;
	}
}
