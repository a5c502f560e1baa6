// Stand-in for J/CRYPTO's OIDs: object identifier constants, and the mapping between them and
// the algorithm names the JDK's MessageDigest/Cipher/Signature/KeyGenerator (and the JCRYPTO
// provider) accept.
package com.elvinex.jcrypto.utils;

import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;

public class OIDs
{
	// PKCS#7 / CMS content types
	public static final ASN1ObjectIdentifier data = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1", "data");
	public static final ASN1ObjectIdentifier signedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2", "signedData");
	public static final ASN1ObjectIdentifier envelopedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.3", "envelopedData");
	public static final ASN1ObjectIdentifier signedAndEnvelopedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.4", "signedAndEnvelopedData");
	public static final ASN1ObjectIdentifier digestedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.5", "digestedData");
	public static final ASN1ObjectIdentifier encryptedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.6", "encryptedData");

	// PKCS#9 attributes
	public static final ASN1ObjectIdentifier emailAddressOID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.1", "emailAddress");
	public static final ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier("1.2.840.113549.1.9.3", "contentType");
	public static final ASN1ObjectIdentifier messageDigest = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4", "messageDigest");
	public static final ASN1ObjectIdentifier signingTime = new ASN1ObjectIdentifier("1.2.840.113549.1.9.5", "signingTime");
	public static final ASN1ObjectIdentifier counterSignature = new ASN1ObjectIdentifier("1.2.840.113549.1.9.6", "counterSignature");
	public static final ASN1ObjectIdentifier smimeCapabilities = new ASN1ObjectIdentifier("1.2.840.113549.1.9.15", "smimeCapabilities");
	public static final ASN1ObjectIdentifier msOutlookExpressEncCertID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.16.4", "msOutlookExpressEncCertID");

	// public key and signature algorithms
	public static final ASN1ObjectIdentifier rsaEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1", "rsaEncryption");
	public static final ASN1ObjectIdentifier md2WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
	public static final ASN1ObjectIdentifier md5WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
	public static final ASN1ObjectIdentifier sha_1WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
	public static final ASN1ObjectIdentifier sha256WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");
	public static final ASN1ObjectIdentifier sha384WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");
	public static final ASN1ObjectIdentifier sha512WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");
	public static final ASN1ObjectIdentifier sha224WithRSAEncryption = new ASN1ObjectIdentifier("1.2.840.113549.1.1.14", "sha224WithRSAEncryption");
	public static final ASN1ObjectIdentifier dsa = new ASN1ObjectIdentifier("1.2.840.10040.4.1", "dsa");
	public static final ASN1ObjectIdentifier dsaWithSha1 = new ASN1ObjectIdentifier("1.2.840.10040.4.3", "dsaWithSha1");
	/*
	 * The two raw-hash signature schemes of the JCRYPTO provider have no registered object
	 * identifier; these stand-ins use UUID-based arcs (2.25, ITU-T X.667) so they cannot clash.
	 */
	public static final ASN1ObjectIdentifier nullWithRSASignature = new ASN1ObjectIdentifier("2.25.124327138741159113750803407916444270983", "NoDigestwithX509RSA");
	public static final ASN1ObjectIdentifier nullWithDSASignature = new ASN1ObjectIdentifier("2.25.263208727300914473999214806937583068941", "NullwithDSA");

	// digest algorithms
	public static final ASN1ObjectIdentifier md2 = new ASN1ObjectIdentifier("1.2.840.113549.2.2", "md2");
	public static final ASN1ObjectIdentifier md5 = new ASN1ObjectIdentifier("1.2.840.113549.2.5", "md5");
	public static final ASN1ObjectIdentifier sha1 = new ASN1ObjectIdentifier("1.3.14.3.2.26", "sha1");
	public static final ASN1ObjectIdentifier sha256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1", "sha256");
	public static final ASN1ObjectIdentifier sha384 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2", "sha384");
	public static final ASN1ObjectIdentifier sha512 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3", "sha512");
	public static final ASN1ObjectIdentifier sha224 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.4", "sha224");

	// content encryption algorithms
	public static final ASN1ObjectIdentifier rc2CBC = new ASN1ObjectIdentifier("1.2.840.113549.3.2", "rc2CBC");
	public static final ASN1ObjectIdentifier rc2ECB = new ASN1ObjectIdentifier("1.2.840.113549.3.3", "rc2ECB");
	public static final ASN1ObjectIdentifier DES_EDE3_CBC = new ASN1ObjectIdentifier("1.2.840.113549.3.7", "des-ede3-cbc");
	public static final ASN1ObjectIdentifier des3CBC = DES_EDE3_CBC;
	public static final ASN1ObjectIdentifier des_ede3_cbc = DES_EDE3_CBC;
	public static final ASN1ObjectIdentifier desCBC = new ASN1ObjectIdentifier("1.3.14.3.2.7", "desCBC");
	public static final ASN1ObjectIdentifier id_aes128_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2", "id-aes128-CBC");
	public static final ASN1ObjectIdentifier id_aes192_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.22", "id-aes192-CBC");
	public static final ASN1ObjectIdentifier id_aes256_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.42", "id-aes256-CBC");

	// X.500 attribute types
	public static final ASN1ObjectIdentifier commonName = new ASN1ObjectIdentifier("2.5.4.3", "CN");
	public static final ASN1ObjectIdentifier serialNumber = new ASN1ObjectIdentifier("2.5.4.5", "SERIALNUMBER");
	public static final ASN1ObjectIdentifier countryName = new ASN1ObjectIdentifier("2.5.4.6", "C");
	public static final ASN1ObjectIdentifier localityName = new ASN1ObjectIdentifier("2.5.4.7", "L");
	public static final ASN1ObjectIdentifier stateOrProvinceName = new ASN1ObjectIdentifier("2.5.4.8", "ST");
	public static final ASN1ObjectIdentifier organizationName = new ASN1ObjectIdentifier("2.5.4.10", "O");
	public static final ASN1ObjectIdentifier organizationalUnitName = new ASN1ObjectIdentifier("2.5.4.11", "OU");

	// X.509 extensions
	public static final ASN1ObjectIdentifier subjectKeyIdentifier = new ASN1ObjectIdentifier("2.5.29.14", "subjectKeyIdentifier");
	public static final ASN1ObjectIdentifier keyUsage = new ASN1ObjectIdentifier("2.5.29.15", "keyUsage");
	public static final ASN1ObjectIdentifier subjectAltName = new ASN1ObjectIdentifier("2.5.29.17", "subjectAltName");
	public static final ASN1ObjectIdentifier issuerAltName = new ASN1ObjectIdentifier("2.5.29.18", "issuerAltName");
	public static final ASN1ObjectIdentifier basicConstraints = new ASN1ObjectIdentifier("2.5.29.19", "basicConstraints");
	public static final ASN1ObjectIdentifier cRLNumber = new ASN1ObjectIdentifier("2.5.29.20", "cRLNumber");
	public static final ASN1ObjectIdentifier certificatePolicies = new ASN1ObjectIdentifier("2.5.29.32", "certificatePolicies");
	public static final ASN1ObjectIdentifier authorityKeyIdentifier = new ASN1ObjectIdentifier("2.5.29.35", "authorityKeyIdentifier");
	public static final ASN1ObjectIdentifier extKeyUsage = new ASN1ObjectIdentifier("2.5.29.37", "extKeyUsage");

	private static final Object[][] NAMES = {
		{ sha1, "SHA-1" }, { md5, "MD5" }, { md2, "MD2" }, { sha224, "SHA-224" }, { sha256, "SHA-256" },
		{ sha384, "SHA-384" }, { sha512, "SHA-512" },
		{ rsaEncryption, "RSA" }, { dsa, "DSA" },
		{ sha_1WithRSAEncryption, "SHA1withRSA" }, { md5WithRSAEncryption, "MD5withRSA" }, { md2WithRSAEncryption, "MD2withRSA" },
		{ sha224WithRSAEncryption, "SHA224withRSA" }, { sha256WithRSAEncryption, "SHA256withRSA" },
		{ sha384WithRSAEncryption, "SHA384withRSA" }, { sha512WithRSAEncryption, "SHA512withRSA" },
		{ dsaWithSha1, "SHA1withDSA" },
		{ nullWithRSASignature, "NoDigestwithX509RSA" }, { nullWithDSASignature, "NullwithDSA" },
		{ DES_EDE3_CBC, "DESede" }, { desCBC, "DES" }, { rc2CBC, "RC2" }, { rc2ECB, "RC2" },
		{ id_aes128_CBC, "AES" }, { id_aes192_CBC, "AES" }, { id_aes256_CBC, "AES" },
	};

	/** Further names (compared without '-', '_', '/' and case) that map to an identifier. */
	private static final Object[][] ALIASES = {
		{ "SHA", sha1 }, { "SHA1", sha1 }, { "SHA224", sha224 }, { "SHA256", sha256 }, { "SHA384", sha384 }, { "SHA512", sha512 },
		{ "DESEDE", DES_EDE3_CBC }, { "DES3", DES_EDE3_CBC }, { "3DES", DES_EDE3_CBC }, { "TRIPLEDES", DES_EDE3_CBC },
		{ "DESEDECBC", DES_EDE3_CBC }, { "DESEDE3CBC", DES_EDE3_CBC },
		{ "AES128", id_aes128_CBC }, { "AES192", id_aes192_CBC }, { "AES256", id_aes256_CBC },
		{ "RSAENCRYPTION", rsaEncryption }, { "SHA1WITHDSA", dsaWithSha1 }, { "DSAWITHSHA1", dsaWithSha1 },
		{ "NULLWITHRSA", nullWithRSASignature },
	};

	private static String norm(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '-' && c != '_' && c != '/' && c != ' ')
				sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}

	/** The identifier for a JDK algorithm name ("SHA-1", "MD5", "DESede", "RC2", "AES", "SHA1withRSA"...), or null. */
	public static ASN1ObjectIdentifier getOIDFromString(String name)
	{
		if (name == null)
			return null;
		String n = norm(name);
		for (int i = 0; i < NAMES.length; i++)
			if (norm((String) NAMES[i][1]).equals(n))
				return (ASN1ObjectIdentifier) NAMES[i][0];
		for (int i = 0; i < ALIASES.length; i++)
			if (ALIASES[i][0].equals(n))
				return (ASN1ObjectIdentifier) ALIASES[i][1];
		if (name.length() > 0 && Character.isDigit(name.charAt(0)))
			return new ASN1ObjectIdentifier(name);
		return null;
	}

	/** The JDK (or JCRYPTO provider) algorithm name of an identifier; the dotted form if unknown. */
	public static String getStringFromOID(ASN1ObjectIdentifier oid)
	{
		if (oid == null)
			return null;
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i][0].equals(oid))
				return (String) NAMES[i][1];
		return oid.getOIDString();
	}

	public static boolean isDigestAlgorithm(ASN1ObjectIdentifier oid)
	{
		return oid != null && (oid.equals(sha1) || oid.equals(md5) || oid.equals(md2) || oid.equals(sha224)
			|| oid.equals(sha256) || oid.equals(sha384) || oid.equals(sha512));
	}

	/** The digest algorithm of a signature algorithm (a digest algorithm gives itself); null if none. */
	public static ASN1ObjectIdentifier hashOIDFromSignatureOID(ASN1ObjectIdentifier oid)
	{
		if (oid == null)
			return null;
		if (isDigestAlgorithm(oid))
			return oid;
		if (oid.equals(sha_1WithRSAEncryption) || oid.equals(dsaWithSha1))
			return sha1;
		if (oid.equals(md5WithRSAEncryption))
			return md5;
		if (oid.equals(md2WithRSAEncryption))
			return md2;
		if (oid.equals(sha224WithRSAEncryption))
			return sha224;
		if (oid.equals(sha256WithRSAEncryption))
			return sha256;
		if (oid.equals(sha384WithRSAEncryption))
			return sha384;
		if (oid.equals(sha512WithRSAEncryption))
			return sha512;
		return null;
	}

	/** The digest algorithm whose output has this many bytes (SHA-1 for 20, MD5 for 16, SHA-2...); null if none. */
	public static ASN1ObjectIdentifier hashOIDFromLength(int length)
	{
		switch (length) {
		case 16:
			return md5;
		case 20:
			return sha1;
		case 28:
			return sha224;
		case 32:
			return sha256;
		case 48:
			return sha384;
		case 64:
			return sha512;
		}
		return null;
	}
}
