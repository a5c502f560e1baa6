/*
 * Stand-in for J/PKI Plus's Vault: the user's own keys and certificates with
 * the policy that governs their use. Keys come from key providers (devices):
 * the primary one and the secondary one, each holding the key entries of
 * PKCS #12 key stores (keytool -genkeypair -storetype PKCS12). The JDK does
 * the cryptography:
 *  - getCertificate(KeyUsage): the user's certificate whose key usage allows
 *    the bits asked for (a certificate without the extension allows all),
 *    valid now; the current callback chooses when several fit;
 *  - signDigest: RSA PKCS #1 v1.5 over the DER DigestInfo of the digest
 *    (NONEwithRSA), or DSA over the raw digest (NONEwithDSA);
 *  - unwrapKey: RSA PKCS #1 v1.5 key unwrap (JCRYPTO_PKCS11_RSAKeyWrapper);
 *  - generateSessionKey: a KeyGenerator key for the policy's content
 *    encryption algorithm (the first encryption OID of its confidentiality rule);
 *  - getSignatureAlgorithm: the policy's signature algorithm for the key type.
 * Callbacks form a stack over a DefaultVaultCallback that is never popped.
 *
 *   Vault vault = new Vault("/path/me.p12", "secret".toCharArray());            // default policy
 *   Vault vault = new Vault("/path/me.p12", "secret".toCharArray(), policy);
 */
package com.elvinex.jpkiplus.vaults;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkidevice.KeyProvider;
import com.elvinex.jpkiplus.pkidevice.KeyProviderCallback;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.policy.ConfidentialityServiceUsageRule;
import com.elvinex.jpkiplus.policy.DefaultPolicyContext;
import com.elvinex.jpkiplus.policy.GenericSecurityServiceUsageRule;
import com.elvinex.jpkiplus.policy.KeyWrappingServiceUsageRule;
import com.elvinex.jpkiplus.policy.XMLPolicyException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.pkcs11.provider.cipher.JCRYPTO_PKCS11_RSAKeyWrapper;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Stack;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Vault
{
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

	private final PKIPolicy policy;
	private final KeyProvider primary;
	private final KeyProvider secondary;
	private final DefaultVaultCallback baseCallback = new DefaultVaultCallback();
	private final Stack callbacks = new Stack();
	private final SecureRandom random = new SecureRandom();

	/** A vault with the keys of a PKCS #12 file (primary provider) and the default policy. */
	public Vault(String p12File, char[] password) throws VaultException
	{
		this(p12File, password, null);
	}

	/** A vault with the keys of a PKCS #12 file (primary provider) and this policy (null: the default one). */
	public Vault(String p12File, char[] password, PKIPolicy policy) throws VaultException
	{
		this(provider(p12File, password), new KeyProvider("secondary"), policy);
	}

	/** A vault over two key providers (either may be empty, neither null). */
	private Vault(KeyProvider primary, KeyProvider secondary, PKIPolicy policy) throws VaultException
	{
		if (primary == null || secondary == null)
			throw new VaultException("Vault - both key providers are needed (they may be empty)");
		this.primary = primary;
		this.secondary = secondary;
		try
		{
			this.policy = policy != null ? policy : PKIPolicy.getDefaultPolicy();
		}
		catch (XMLPolicyException e)
		{
			throw new VaultException("Vault - cannot read the default policy", e);
		}
	}

	private static KeyProvider provider(String p12File, char[] password) throws VaultException
	{
		try
		{
			return new KeyProvider(p12File, password);
		}
		catch (PKIProviderException e)
		{
			throw new VaultException(e.getMessage(), e);
		}
	}

	// ---- devices, policy, callbacks

	public KeyProvider primaryKeyProvider()
	{
		return primary;
	}

	public KeyProvider secondaryKeyProvider()
	{
		return secondary;
	}

	/** The vault's devices: index 0 the primary key provider, 1 the secondary one. */
	public Vector getDeviceList()
	{
		Vector devices = new Vector();
		devices.addElement(primary);
		devices.addElement(secondary);
		return devices;
	}

	public PKIPolicy getPolicy()
	{
		return policy;
	}

	/** The callback on top of the stack (the vault's DefaultVaultCallback when none was pushed). */
	public KeyProviderCallback getCurrentCallback()
	{
		return callbacks.isEmpty() ? baseCallback : (KeyProviderCallback) callbacks.peek();
	}

	public void pushVaultCallback(KeyProviderCallback callback)
	{
		if (callback == null)
			throw new IllegalArgumentException("Vault.pushVaultCallback() - null callback");
		callbacks.push(callback);
	}

	/** Removes and returns the last pushed callback; with none pushed, does nothing and returns null. */
	public KeyProviderCallback popVaultCallback()
	{
		return callbacks.isEmpty() ? null : (KeyProviderCallback) callbacks.pop();
	}

	// ---- certificates and keys

	/** Every certificate with a private key in the vault (primary provider first), as CertKeyPairs. */
	public Vector getCertKeyPairs()
	{
		Vector pairs = primary.getCertKeyPairs();
		Vector more = secondary.getCertKeyPairs();
		for (int i = 0; i < more.size(); i++)
			if (!contains(pairs, ((KeyProviderCallback.CertKeyPair) more.elementAt(i)).cert))
				pairs.addElement(more.elementAt(i));
		return pairs;
	}

	private static boolean contains(Vector pairs, X509Certificate cert)
	{
		for (int i = 0; i < pairs.size(); i++)
			if (((KeyProviderCallback.CertKeyPair) pairs.elementAt(i)).cert.equals(cert))
				return true;
		return false;
	}

	/**
	 * The user's certificate (a JCRYPTO_X509Certificate) whose key usage allows every bit set in
	 * keyUsage, or null when there is none. Of several, the current callback chooses.
	 * @exception CertificateExpiredException when the only certificates that fit have expired
	 * @exception CertificateNotYetValidException when the only ones that fit are not yet valid
	 */
	public X509Certificate getCertificate(KeyUsage keyUsage)
		throws VaultException, PKIProviderException, CertificateExpiredException, CertificateNotYetValidException
	{
		return chooseCertificate(keyUsage, getCurrentCallback());
	}

	/** The user's signing certificate (digitalSignature and nonRepudiation), chosen by this callback when several fit. */
	public X509Certificate getMySignatureCertificates(KeyProviderCallback callback)
		throws VaultException, PKIProviderException, CertificateExpiredException, CertificateNotYetValidException
	{
		return chooseCertificate(signingUsage(), callback == null ? getCurrentCallback() : callback);
	}

	private X509Certificate chooseCertificate(KeyUsage keyUsage, KeyProviderCallback callback)
		throws VaultException, PKIProviderException, CertificateExpiredException, CertificateNotYetValidException
	{
		KeyUsage required = keyUsage == null ? new KeyUsage() : keyUsage;
		Vector pairs = getCertKeyPairs();
		Vector fitting = new Vector();
		Vector valid = new Vector();
		for (int i = 0; i < pairs.size(); i++)
		{
			KeyProviderCallback.CertKeyPair pair = (KeyProviderCallback.CertKeyPair) pairs.elementAt(i);
			if (!new KeyUsage(pair.cert.getKeyUsage()).permits(required))
				continue;
			fitting.addElement(pair);
			try
			{
				pair.cert.checkValidity();
				valid.addElement(pair);
			}
			catch (CertificateException e)
			{
				// expired or not yet valid: reported below if nothing else fits
			}
		}
		if (fitting.isEmpty())
			return null;
		if (valid.isEmpty())
		{
			X509Certificate first = ((KeyProviderCallback.CertKeyPair) fitting.elementAt(0)).cert;
			first.checkValidity();
			return JCRYPTO_X509Certificate.wrap(first);
		}
		if (valid.size() == 1)
			return JCRYPTO_X509Certificate.wrap(((KeyProviderCallback.CertKeyPair) valid.elementAt(0)).cert);
		return JCRYPTO_X509Certificate.wrap(callback.chooseCertificate(valid));
	}

	/** The private key of one of the user's certificates (primary provider first), or null. */
	public PrivateKey getPrivateKey(X509Certificate cert) throws PKIProviderException
	{
		if (cert == null)
			return null;
		PrivateKey key = primary.getPrivateKeyForCert(cert);
		return key != null ? key : secondary.getPrivateKeyForCert(cert);
	}

	private static KeyUsage signingUsage()
	{
		KeyUsage ku = new KeyUsage();
		ku.setField(KeyUsage.DIGITAL_SIGNATURE, true);
		ku.setField(KeyUsage.NON_REPUDIATION, true);
		return ku;
	}

	private X509Certificate certificateFor(KeyUsage ku, String what) throws VaultException
	{
		try
		{
			X509Certificate cert = getCertificate(ku);
			if (cert == null)
				throw new VaultException("Vault - no " + what + " certificate (" + ku + ") in the vault");
			return cert;
		}
		catch (PKIProviderException e)
		{
			throw new VaultException(e.getMessage(), e);
		}
		catch (CertificateException e)
		{
			throw new VaultException("Vault - the " + what + " certificate is not valid now: " + e.getMessage(), e);
		}
	}

	// ---- signing

	/**
	 * Signs a digest with the private key of a certificate.
	 * @param digest the hash to sign
	 * @param digestAlgorithm the hash algorithm (sha1, md5... or a signature OID such as
	 *        sha_1WithRSAEncryption, whose hash is taken); null or empty: guessed from the digest length
	 * @param signingCert the certificate whose key signs; null: the vault's signing certificate
	 *        (digitalSignature and nonRepudiation)
	 * @param fingerprint not used (kept for the callers' call)
	 * @param otherData not used (kept for the callers' call)
	 * @return for RSA, the PKCS #1 v1.5 signature over the DER DigestInfo; for DSA, the DER
	 *         Dss-Sig-Value over the raw digest
	 */
	public byte[] signDigest(byte[] digest, ASN1ObjectIdentifier digestAlgorithm, X509Certificate signingCert, String fingerprint, byte[] otherData)
		throws VaultException, PKIProviderException
	{
		if (digest == null || digest.length == 0)
			throw new VaultException("Vault.signDigest() - no digest to sign");
		X509Certificate cert = signingCert != null ? signingCert : certificateFor(signingUsage(), "signing");
		PrivateKey key = getPrivateKey(cert);
		if (key == null)
			throw new VaultException("Vault.signDigest() - the vault holds no private key for " + cert.getSubjectX500Principal());
		try
		{
			Signature signer;
			if ("RSA".equals(key.getAlgorithm()))
			{
				signer = Signature.getInstance("NONEwithRSA");
				signer.initSign(key, random);
				signer.update(digestInfo(hashOID(digestAlgorithm, digest.length), digest));
			}
			else if ("DSA".equals(key.getAlgorithm()))
			{
				signer = Signature.getInstance("NONEwithDSA");
				signer.initSign(key, random);
				signer.update(digest);
			}
			else
				throw new VaultException("Vault.signDigest() - key type must be RSA or DSA, not " + key.getAlgorithm());
			return signer.sign();
		}
		catch (GeneralSecurityException | ASN1Exception | CoderException e)
		{
			throw new VaultException("Vault.signDigest() - " + e.getMessage(), e);
		}
	}

	/* DigestInfo ::= SEQUENCE { AlgorithmIdentifier { hash OID, NULL }, OCTET STRING digest } */
	private static byte[] digestInfo(String hashOID, byte[] digest) throws ASN1Exception, CoderException
	{
		ASN1Sequence digestInfo = new ASN1Sequence();
		digestInfo.addComponent(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOID), new ASN1Null()));
		digestInfo.addComponent(new ASN1OctetString(digest));
		return DERCoder.encode(digestInfo);
	}

	private static final String[][] SIGNATURE_HASHES = {
		{"1.2.840.113549.1.1.5", "1.3.14.3.2.26"},		// sha1WithRSAEncryption
		{"1.2.840.10040.4.3", "1.3.14.3.2.26"},			// dsaWithSha1
		{"1.2.840.113549.1.1.4", "1.2.840.113549.2.5"},	// md5WithRSAEncryption
		{"1.2.840.113549.1.1.11", "2.16.840.1.101.3.4.2.1"},	// sha256WithRSAEncryption
		{"1.2.840.113549.1.1.12", "2.16.840.1.101.3.4.2.2"},	// sha384WithRSAEncryption
		{"1.2.840.113549.1.1.13", "2.16.840.1.101.3.4.2.3"},	// sha512WithRSAEncryption
	};

	private static String hashOID(ASN1ObjectIdentifier algorithm, int digestLength) throws VaultException
	{
		String dotted = algorithm == null ? null : algorithm.getOIDString();
		if (dotted == null || dotted.length() == 0)
		{
			switch (digestLength)
			{
				case 16: return "1.2.840.113549.2.5";
				case 20: return "1.3.14.3.2.26";
				case 32: return "2.16.840.1.101.3.4.2.1";
				case 48: return "2.16.840.1.101.3.4.2.2";
				case 64: return "2.16.840.1.101.3.4.2.3";
				default: throw new VaultException("Vault.signDigest() - no digest algorithm given for a " + digestLength + "-byte digest");
			}
		}
		for (int i = 0; i < SIGNATURE_HASHES.length; i++)
			if (SIGNATURE_HASHES[i][0].equals(dotted))
				return SIGNATURE_HASHES[i][1];
		return dotted;
	}

	/**
	 * The policy's signature algorithm for the key type of this certificate (for the default
	 * policy: sha_1WithRSAEncryption for RSA, dsaWithSha1 for DSA).
	 */
	public ASN1ObjectIdentifier getSignatureAlgorithm(X509Certificate cert) throws VaultException
	{
		if (cert == null)
			throw new VaultException("Vault.getSignatureAlgorithm() - no certificate");
		String keyType = cert.getPublicKey().getAlgorithm();
		String dotted;
		try
		{
			dotted = policy.getSignatureAlgorithmOID(keyType);
		}
		catch (XMLPolicyException e)
		{
			throw new VaultException("Vault.getSignatureAlgorithm() - " + e.getMessage(), e);
		}
		if (dotted == null)
			throw new VaultException("Vault.getSignatureAlgorithm() - the policy gives no signature algorithm for " + keyType + " keys");
		ASN1ObjectIdentifier[] known = {OIDs.sha_1WithRSAEncryption, OIDs.md5WithRSAEncryption, OIDs.dsaWithSha1};
		for (int i = 0; i < known.length; i++)
			if (dotted.equals(known[i].getOIDString()))
				return known[i];
		return new ASN1ObjectIdentifier(dotted);
	}

	// ---- session keys

	private GenericSecurityServiceUsageRule rule() throws VaultException
	{
		try
		{
			return policy.getSecurityServiceUsageRules().getGenericSecurityServiceUsageRule(new DefaultPolicyContext());
		}
		catch (XMLPolicyException e)
		{
			throw new VaultException("Vault - " + e.getMessage(), e);
		}
	}

	/**
	 * A new session key. An empty oid is filled with the policy's content encryption algorithm
	 * (its first encryption OID); a given one must be among the policy's encryption OIDs.
	 * @param bytes the key length in bytes where the algorithm has a choice (RC2; AES when the OID
	 *        does not fix it); 0 or less: 16. DES-EDE3 keys are always 24 bytes.
	 */
	public SecretKey generateSessionKey(int bytes, ASN1ObjectIdentifier oid) throws VaultException
	{
		if (oid == null)
			throw new VaultException("Vault.generateSessionKey() - null OID");
		ConfidentialityServiceUsageRule conf = rule().getConfidentialityServiceUsageRule();
		String dotted = oid.getOIDString();
		if (dotted == null || dotted.length() == 0)
		{
			if (conf.numEncryptionAlgorithmOIDs() == 0)
				throw new VaultException("Vault.generateSessionKey() - the policy allows no content encryption algorithm\n" + conf);
			dotted = conf.getEncryptionAlgorithmOID(0);
			oid.setOIDString(dotted);
		}
		else if (!conf.allowsEncryption(dotted))
			throw new VaultException("Vault.generateSessionKey() - the policy does not allow content encryption with " + dotted + "\n" + conf);
		try
		{
			String algorithm = JCRYPTO_PKCS11_RSAKeyWrapper.keyAlgorithm(oid);
			int bits = bytes > 0 ? bytes * 8 : 128;
			if (algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("TripleDES"))
				bits = 168;
			else if (algorithm.equalsIgnoreCase("DES"))
				bits = 56;
			else if (algorithm.equalsIgnoreCase("AES"))
				bits = aesBits(dotted, bits);
			KeyGenerator generator = KeyGenerator.getInstance(algorithm);
			generator.init(bits, random);
			return generator.generateKey();
		}
		catch (GeneralSecurityException e)
		{
			throw new VaultException("Vault.generateSessionKey() - " + e.getMessage(), e);
		}
		catch (IllegalArgumentException e)
		{
			throw new VaultException("Vault.generateSessionKey() - " + e.getMessage(), e);
		}
	}

	private static int aesBits(String dotted, int bits)
	{
		if (dotted.startsWith("2.16.840.1.101.3.4.1."))
		{
			int n = Integer.parseInt(dotted.substring("2.16.840.1.101.3.4.1.".length()));
			if (n >= 1 && n <= 9)
				return 128;
			if (n >= 21 && n <= 29)
				return 192;
			if (n >= 41 && n <= 49)
				return 256;
		}
		return (bits == 128 || bits == 192 || bits == 256) ? bits : 128;
	}

	// ---- key transport

	/**
	 * Unwraps a session key with the private key of a certificate.
	 * @param wrappedKey the RSA-encrypted (PKCS #1 v1.5) session key
	 * @param keyEncryptionAlgorithm rsaEncryption, or an empty OID (filled with rsaEncryption), or null
	 * @param cert the certificate whose private key unwraps; null: the vault's key-encipherment
	 *        certificate (and, should that key fail, its other RSA key-encipherment keys)
	 * @param contentEncryptionAlgorithm the OID naming the unwrapped key (DES-EDE3-CBC: "DESede")
	 */
	public SecretKey unwrapKey(byte[] wrappedKey, ASN1ObjectIdentifier keyEncryptionAlgorithm, X509Certificate cert, ASN1ObjectIdentifier contentEncryptionAlgorithm)
		throws VaultException
	{
		if (wrappedKey == null)
			throw new VaultException("Vault.unwrapKey() - no wrapped key");
		if (keyEncryptionAlgorithm != null)
		{
			String dotted = keyEncryptionAlgorithm.getOIDString();
			if (dotted == null || dotted.length() == 0)
				keyEncryptionAlgorithm.setOIDString(RSA_ENCRYPTION);
			else if (!RSA_ENCRYPTION.equals(dotted))
				throw new VaultException("Vault.unwrapKey() - only RSA key transport (rsaEncryption) is supported, not " + dotted);
			KeyWrappingServiceUsageRule kw = rule().getKeyWrappingServiceUsageRule();
			if (kw.numKeyWrappingAlgorithmOIDs() > 0 && !kw.allowsKeyWrapping(RSA_ENCRYPTION))
				throw new VaultException("Vault.unwrapKey() - the policy does not allow RSA key transport\n" + kw);
		}
		JCRYPTO_PKCS11_RSAKeyWrapper wrapper = new JCRYPTO_PKCS11_RSAKeyWrapper();
		KeyUsage keyEncipherment = new KeyUsage();
		keyEncipherment.setField(KeyUsage.KEY_ENCIPHERMENT, true);
		X509Certificate first = cert != null ? cert : certificateFor(keyEncipherment, "key encipherment");
		Vector keys = new Vector();
		try
		{
			PrivateKey key = getPrivateKey(first);
			if (key == null)
				throw new VaultException("Vault.unwrapKey() - the vault holds no private key for " + first.getSubjectX500Principal());
			keys.addElement(key);
			if (cert == null)
			{
				Vector pairs = getCertKeyPairs();
				for (int i = 0; i < pairs.size(); i++)
				{
					KeyProviderCallback.CertKeyPair pair = (KeyProviderCallback.CertKeyPair) pairs.elementAt(i);
					if (!keys.contains(pair.key) && new KeyUsage(pair.cert.getKeyUsage()).permits(keyEncipherment))
						keys.addElement(pair.key);
				}
			}
		}
		catch (PKIProviderException e)
		{
			throw new VaultException(e.getMessage(), e);
		}
		GeneralSecurityException failure = null;
		for (int i = 0; i < keys.size(); i++)
		{
			PrivateKey key = (PrivateKey) keys.elementAt(i);
			if (!"RSA".equals(key.getAlgorithm()))
			{
				if (i == 0)
					failure = new GeneralSecurityException("cannot unwrap with a " + key.getAlgorithm() + " key");
				continue;
			}
			try
			{
				return wrapper.unWrapKey(key, wrappedKey, contentEncryptionAlgorithm);
			}
			catch (GeneralSecurityException e)
			{
				if (failure == null)
					failure = e;
			}
		}
		throw new VaultException("Vault.unwrapKey() - " + (failure == null ? "no key" : failure.getMessage()), failure);
	}
}
