/*
 * Stand-in for the PKCS #11 provider's RSA key wrapper (a token's key
 * wrapping mechanism, a device): RSA PKCS #1 v1.5 key wrap and unwrap done by
 * the JDK (Cipher "RSA/ECB/PKCS1Padding", WRAP_MODE / UNWRAP_MODE). The
 * unwrapped key is named after its content-encryption algorithm OID
 * (OIDs.getStringFromOID, e.g. "DESede", "RC2", "AES"); with no OID (an empty
 * one), after its length: 24 bytes DESede, 8 bytes DES, otherwise RC2.
 */
package com.elvinex.pkcs11.provider.cipher;

import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.utils.OIDs;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JCRYPTO_PKCS11_RSAKeyWrapper
{
	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public JCRYPTO_PKCS11_RSAKeyWrapper()
	{
	}

	/** The session key encrypted for the holder of the RSA public key. */
	public byte[] wrapKey(PublicKey publicKey, SecretKey sessionKey) throws GeneralSecurityException
	{
		if (publicKey == null || sessionKey == null)
			throw new GeneralSecurityException("JCRYPTO_PKCS11_RSAKeyWrapper.wrapKey() - null key");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.WRAP_MODE, publicKey);
		return cipher.wrap(sessionKey);
	}

	/** The session key decrypted with the RSA private key, named after contentEncOid. */
	public SecretKey unWrapKey(PrivateKey privateKey, byte[] wrappedKey, ASN1ObjectIdentifier contentEncOid) throws GeneralSecurityException
	{
		if (privateKey == null || wrappedKey == null)
			throw new GeneralSecurityException("JCRYPTO_PKCS11_RSAKeyWrapper.unWrapKey() - null key or data");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.UNWRAP_MODE, privateKey);
		String algorithm = keyAlgorithm(contentEncOid);
		Key key = cipher.unwrap(wrappedKey, algorithm == null ? "RAW" : algorithm, Cipher.SECRET_KEY);
		if (algorithm == null)
			key = new SecretKeySpec(key.getEncoded(), keyAlgorithmForLength(key.getEncoded().length));
		return (SecretKey) key;
	}

	/** The JDK secret key algorithm for a content-encryption OID, or null when the OID is empty. */
	public static String keyAlgorithm(ASN1ObjectIdentifier oid) throws GeneralSecurityException
	{
		String dotted = oid == null ? null : oid.getOIDString();
		if (dotted == null || dotted.length() == 0)
			return null;
		String name = null;
		try
		{
			name = OIDs.getStringFromOID(oid);
		}
		catch (RuntimeException e)
		{
			name = null;
		}
		if (name == null || name.length() == 0)
			throw new GeneralSecurityException("no key algorithm is known for the OID " + dotted);
		int slash = name.indexOf('/');
		return slash < 0 ? name : name.substring(0, slash);
	}

	/** The key algorithm guessed from a key's length, for keys unwrapped without an OID. */
	public static String keyAlgorithmForLength(int bytes)
	{
		if (bytes == 24)
			return "DESede";
		if (bytes == 8)
			return "DES";
		return "RC2";
	}
}
