/*
 * Stand-in for J/PKI Plus's JCRYPTO_X509Certificate: an X.509 certificate that
 * is a java.security.cert.X509Certificate (every standard method goes to the
 * JDK's parsed certificate) and also an ASN.1 object for J/CRYPTO, with the
 * CMS helpers the library calls (issuer and serial number, subject key
 * identifier, subject public key info, extensions by OID).
 */
package com.elvinex.jpkiplus.x509;

import com.elvinex.jcrypto.asn1.ASN1ContextSpecific;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.x509.extensions.SubjectKeyIdentifier;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class JCRYPTO_X509Certificate extends X509Certificate implements ASN1Interface
{
	private X509Certificate cert;

	/** An empty certificate, to be filled by fromDER or fromASN1Object. */
	public JCRYPTO_X509Certificate()
	{
	}

	public JCRYPTO_X509Certificate(byte[] der) throws CertificateException
	{
		fromDER(der);
	}

	public JCRYPTO_X509Certificate(InputStream in) throws CertificateException
	{
		cert = parse(in);
	}

	/** Wraps a certificate parsed elsewhere (a JCRYPTO_X509Certificate is unwrapped first). */
	public JCRYPTO_X509Certificate(X509Certificate certificate)
	{
		if (certificate instanceof JCRYPTO_X509Certificate)
			certificate = ((JCRYPTO_X509Certificate) certificate).jdkCertificate();
		if (certificate == null)
			throw new IllegalArgumentException("JCRYPTO_X509Certificate - null certificate");
		cert = certificate;
	}

	public JCRYPTO_X509Certificate(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	/** The certificate itself when it is already one, otherwise a wrapper around it; null stays null. */
	public static JCRYPTO_X509Certificate wrap(X509Certificate certificate)
	{
		if (certificate == null || certificate instanceof JCRYPTO_X509Certificate)
			return (JCRYPTO_X509Certificate) certificate;
		return new JCRYPTO_X509Certificate(certificate);
	}

	private static X509Certificate parse(InputStream in) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public void fromDER(byte[] der) throws CertificateException
	{
		cert = parse(new ByteArrayInputStream(der));
	}

	/** The JDK's parsed certificate this one wraps. */
	public X509Certificate jdkCertificate()
	{
		return c();
	}

	private X509Certificate c()
	{
		if (cert == null)
			throw new IllegalStateException("JCRYPTO_X509Certificate - no certificate has been set");
		return cert;
	}

	// ---- ASN1Interface

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		try
		{
			return DERCoder.decode(c().getEncoded());
		}
		catch (CoderException | CertificateEncodingException e)
		{
			throw new ASN1Exception("JCRYPTO_X509Certificate.toASN1Object()", e);
		}
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("JCRYPTO_X509Certificate.fromASN1Object() - null object");
		try
		{
			fromDER(DERCoder.encode(obj));
		}
		catch (CoderException | CertificateException e)
		{
			throw new ASN1Exception("JCRYPTO_X509Certificate.fromASN1Object()", e);
		}
	}

	// ---- CMS helpers

	/** The certificate's issuer (its DER Name, byte for byte) and serial number. */
	public IssuerAndSerialNumber getIssuerAndSerialNumber()
	{
		return new IssuerAndSerialNumber(getIssuerEncoded(), c().getSerialNumber());
	}

	/** The issuer Name exactly as it is encoded in the certificate. */
	public byte[] getIssuerEncoded()
	{
		try
		{
			/* TBSCertificate: [0] version (optional), serial, signature, issuer... */
			ASN1Object tbs = DERCoder.decode(c().getTBSCertificate());
			int version = tbs.getComponent(0) instanceof ASN1ContextSpecific ? 1 : 0;
			return DERCoder.encode(tbs.getComponent(version + 2));
		}
		catch (CertificateEncodingException | CoderException | ASN1Exception e)
		{
			throw new IllegalStateException("JCRYPTO_X509Certificate - bad TBSCertificate: " + e.getMessage());
		}
	}

	/** The subject key identifier extension, or null when the certificate has none. */
	public SubjectKeyIdentifier getSubjectKeyIdentifier()
	{
		byte[] value = getExtension(OIDs.subjectKeyIdentifier);
		return value == null ? null : new SubjectKeyIdentifier(octets(value), true);
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws ASN1Exception
	{
		return new SubjectPublicKeyInfo(c().getPublicKey());
	}

	/** The DER value (extnValue contents) of the extension with this OID, or null. */
	public byte[] getExtension(ASN1ObjectIdentifier oid)
	{
		if (oid == null)
			return null;
		byte[] value = getExtensionValue(oid.getOIDString());
		return value == null ? null : octets(value);
	}

	/* the value of a DER OCTET STRING */
	private static byte[] octets(byte[] der)
	{
		try
		{
			return ((ASN1OctetString) DERCoder.decode(der)).getValue();
		}
		catch (CoderException e)
		{
			throw new IllegalArgumentException("JCRYPTO_X509Certificate - bad extension value: " + e.getMessage());
		}
	}

	// ---- java.security.cert.X509Certificate, delegated

	public byte[] getEncoded() throws CertificateEncodingException
	{
		return c().getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c().verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c().verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		c().verify(key, sigProvider);
	}

	public String toString()
	{
		return cert == null ? "JCRYPTO_X509Certificate (empty)" : cert.toString();
	}

	public PublicKey getPublicKey()
	{
		return c().getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension()
	{
		return c().hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs()
	{
		return c().getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs()
	{
		return c().getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid)
	{
		return c().getExtensionValue(oid);
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		c().checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
	{
		c().checkValidity(date);
	}

	public int getVersion()
	{
		return c().getVersion();
	}

	public BigInteger getSerialNumber()
	{
		return c().getSerialNumber();
	}

	public Principal getIssuerDN()
	{
		return c().getIssuerDN();
	}

	public Principal getSubjectDN()
	{
		return c().getSubjectDN();
	}

	public X500Principal getIssuerX500Principal()
	{
		return c().getIssuerX500Principal();
	}

	public X500Principal getSubjectX500Principal()
	{
		return c().getSubjectX500Principal();
	}

	public Date getNotBefore()
	{
		return c().getNotBefore();
	}

	public Date getNotAfter()
	{
		return c().getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		return c().getTBSCertificate();
	}

	public byte[] getSignature()
	{
		return c().getSignature();
	}

	public String getSigAlgName()
	{
		return c().getSigAlgName();
	}

	public String getSigAlgOID()
	{
		return c().getSigAlgOID();
	}

	public byte[] getSigAlgParams()
	{
		return c().getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID()
	{
		return c().getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID()
	{
		return c().getSubjectUniqueID();
	}

	public boolean[] getKeyUsage()
	{
		return c().getKeyUsage();
	}

	public List<String> getExtendedKeyUsage() throws CertificateParsingException
	{
		return c().getExtendedKeyUsage();
	}

	public int getBasicConstraints()
	{
		return c().getBasicConstraints();
	}

	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException
	{
		return c().getSubjectAlternativeNames();
	}

	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException
	{
		return c().getIssuerAlternativeNames();
	}
}
