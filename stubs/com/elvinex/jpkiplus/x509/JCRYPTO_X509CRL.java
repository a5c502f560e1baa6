/*
 * Stand-in for J/PKI Plus's JCRYPTO_X509CRL: an X.509 CRL that is a
 * java.security.cert.X509CRL (every standard method goes to the JDK's parsed
 * CRL) and also an ASN.1 object for J/CRYPTO.
 */
package com.elvinex.jpkiplus.x509;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class JCRYPTO_X509CRL extends X509CRL implements ASN1Interface
{
	private X509CRL crl;

	/** An empty CRL, to be filled by fromDER or fromASN1Object. */
	public JCRYPTO_X509CRL()
	{
	}

	public JCRYPTO_X509CRL(byte[] der) throws ASN1Exception
	{
		try
		{
			fromDER(der);
		}
		catch (CRLException e)
		{
			throw new ASN1Exception("JCRYPTO_X509CRL(byte[])", e);
		}
	}

	public JCRYPTO_X509CRL(X509CRL crl)
	{
		if (crl instanceof JCRYPTO_X509CRL)
			crl = ((JCRYPTO_X509CRL) crl).jdkCRL();
		this.crl = crl;
	}

	public JCRYPTO_X509CRL(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public void fromDER(byte[] der) throws CRLException
	{
		try
		{
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
		}
		catch (CertificateException e)
		{
			throw new CRLException(e);
		}
	}

	public X509CRL jdkCRL()
	{
		return c();
	}

	private X509CRL c()
	{
		if (crl == null)
			throw new IllegalStateException("JCRYPTO_X509CRL - no CRL has been set");
		return crl;
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		try
		{
			return DERCoder.decode(c().getEncoded());
		}
		catch (CoderException | CRLException e)
		{
			throw new ASN1Exception("JCRYPTO_X509CRL.toASN1Object()", e);
		}
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("JCRYPTO_X509CRL.fromASN1Object() - null object");
		try
		{
			fromDER(DERCoder.encode(obj));
		}
		catch (CoderException | CRLException e)
		{
			throw new ASN1Exception("JCRYPTO_X509CRL.fromASN1Object()", e);
		}
	}

	// ---- java.security.cert.X509CRL, delegated

	public byte[] getEncoded() throws CRLException
	{
		return c().getEncoded();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c().verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c().verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		c().verify(key, sigProvider);
	}

	public int getVersion()
	{
		return c().getVersion();
	}

	public Principal getIssuerDN()
	{
		return c().getIssuerDN();
	}

	public X500Principal getIssuerX500Principal()
	{
		return c().getIssuerX500Principal();
	}

	public Date getThisUpdate()
	{
		return c().getThisUpdate();
	}

	public Date getNextUpdate()
	{
		return c().getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber)
	{
		return c().getRevokedCertificate(serialNumber);
	}

	public X509CRLEntry getRevokedCertificate(X509Certificate certificate)
	{
		if (certificate instanceof JCRYPTO_X509Certificate)
			certificate = ((JCRYPTO_X509Certificate) certificate).jdkCertificate();
		return c().getRevokedCertificate(certificate);
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates()
	{
		return c().getRevokedCertificates();
	}

	public byte[] getTBSCertList() throws CRLException
	{
		return c().getTBSCertList();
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

	public boolean isRevoked(Certificate certificate)
	{
		if (certificate instanceof JCRYPTO_X509Certificate)
			certificate = ((JCRYPTO_X509Certificate) certificate).jdkCertificate();
		return c().isRevoked(certificate);
	}

	public String toString()
	{
		return crl == null ? "JCRYPTO_X509CRL (empty)" : crl.toString();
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
}
