// Stand-in for J/CRYPTO's "NoDigestwithX509RSA" signature engine: given a raw hash, signs or
// verifies PKCS#1 v1.5 over the DER DigestInfo { AlgorithmIdentifier(hash OID, NULL), hash }.
// The hash OID comes from a NoDigestwithX509RSASignatureSpec (else from the hash's length).
// Signing goes through the JDK's "NONEwithRSA"; verifying decrypts with the JDK's RSA cipher and
// compares the DigestInfo's hash (and algorithm, when one was given).
package com.elvinex.jcrypto.provider;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Parser;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.provider.spec.NoDigestwithX509RSASignatureSpec;
import com.elvinex.jcrypto.utils.OIDs;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class NoDigestwithX509RSASignature extends SignatureSpi
{
	private ASN1ObjectIdentifier hashOID;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private final ByteArrayOutputStream hash = new ByteArrayOutputStream();

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (!"RSA".equalsIgnoreCase(key.getAlgorithm()))
			throw new InvalidKeyException("NoDigestwithX509RSA needs an RSA key, not " + key.getAlgorithm());
		privateKey = key;
		publicKey = null;
		hash.reset();
	}

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (!"RSA".equalsIgnoreCase(key.getAlgorithm()))
			throw new InvalidKeyException("NoDigestwithX509RSA needs an RSA key, not " + key.getAlgorithm());
		publicKey = key;
		privateKey = null;
		hash.reset();
	}

	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		if (params == null) {
			hashOID = null;
			return;
		}
		if (!(params instanceof NoDigestwithX509RSASignatureSpec))
			throw new InvalidAlgorithmParameterException("NoDigestwithX509RSA takes a NoDigestwithX509RSASignatureSpec");
		hashOID = ((NoDigestwithX509RSASignatureSpec) params).getHashOID();
	}

	protected void engineUpdate(byte b)
	{
		hash.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		hash.write(b, off, len);
	}

	private ASN1ObjectIdentifier hashAlgorithm(byte[] h) throws SignatureException
	{
		ASN1ObjectIdentifier oid = hashOID;
		if (oid != null && !OIDs.isDigestAlgorithm(oid))
			oid = OIDs.hashOIDFromSignatureOID(oid);
		if (oid == null)
			oid = OIDs.hashOIDFromLength(h.length);
		if (oid == null)
			throw new SignatureException("NoDigestwithX509RSA - unknown hash algorithm for a " + h.length + "-byte hash");
		return oid;
	}

	protected byte[] engineSign() throws SignatureException
	{
		if (privateKey == null)
			throw new SignatureException("NoDigestwithX509RSA - not initialised for signing");
		byte[] h = hash.toByteArray();
		hash.reset();
		try {
			ASN1Sequence digestInfo = new ASN1Sequence();
			digestInfo.addComponent(new AlgorithmIdentifier(hashAlgorithm(h), new ASN1Null()));
			digestInfo.addComponent(new ASN1OctetString(h));
			Signature raw = Signature.getInstance("NONEwithRSA");
			raw.initSign(privateKey);
			raw.update(digestInfo.getDERBytes());
			return raw.sign();
		}
		catch (SignatureException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SignatureException("NoDigestwithX509RSA - " + e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		if (publicKey == null)
			throw new SignatureException("NoDigestwithX509RSA - not initialised for verifying");
		byte[] h = hash.toByteArray();
		hash.reset();
		byte[] recovered;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, publicKey);
			recovered = rsa.doFinal(sigBytes);
		}
		catch (Exception e) {
			return false;
		}
		try {
			ASN1Object digestInfo = ASN1Parser.decode(recovered);
			if (digestInfo.getNumberOfComponents() != 2)
				return false;
			AlgorithmIdentifier alg = new AlgorithmIdentifier(digestInfo.getComponent(0));
			ASN1Object digest = digestInfo.getComponent(1);
			if (!(digest instanceof ASN1OctetString))
				return false;
			if (!Arrays.equals(((ASN1OctetString) digest).getValue(), h))
				return false;
			return hashOID == null || alg.getAlgorithm().equals(hashAlgorithm(h));
		}
		catch (ASN1Exception e) {
			return false;
		}
	}

	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException("NoDigestwithX509RSA - use setParameter(AlgorithmParameterSpec)");
	}

	protected Object engineGetParameter(String param)
	{
		return null;
	}
}
