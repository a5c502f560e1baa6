/*
 * Stand-in for J/PKI Plus's CertificateChain: an ordered collection of X.509
 * certificates (no duplicates), as CMS carries them: CertificateSet ::= SET
 * OF Certificate. fromDER reads such a set whatever its outer tag ([0]
 * IMPLICIT too) and length form (BER indefinite too), or a lone certificate.
 */
package com.elvinex.jpkiplus.pkcs7;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1SetOf;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class CertificateChain implements ASN1Interface
{
	private Vector certificates = new Vector();

	public CertificateChain()
	{
	}

	/** A chain of one certificate; a null certificate gives an empty chain. */
	public CertificateChain(X509Certificate certificate)
	{
		addCertificate(certificate);
	}

	public CertificateChain(X509Certificate[] chain)
	{
		if (chain != null)
			for (int i = 0; i < chain.length; i++)
				addCertificate(chain[i]);
	}

	public CertificateChain(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	/** Adds the certificate at the end unless it is null or already there. */
	public void addCertificate(X509Certificate certificate)
	{
		if (certificate == null)
			return;
		JCRYPTO_X509Certificate c = JCRYPTO_X509Certificate.wrap(certificate);
		if (!certificates.contains(c))
			certificates.addElement(c);
	}

	/** Adds the other chain's certificates (a null chain adds nothing). */
	public void addCertificateChain(CertificateChain chain)
	{
		if (chain == null)
			return;
		for (int i = 0; i < chain.certificates.size(); i++)
			addCertificate((X509Certificate) chain.certificates.elementAt(i));
	}

	/** The certificate with this issuer and serial number, or null. */
	public JCRYPTO_X509Certificate getCertificate(IssuerAndSerialNumber issuerAndSerialNumber)
	{
		if (issuerAndSerialNumber == null)
			return null;
		for (int i = 0; i < certificates.size(); i++)
		{
			JCRYPTO_X509Certificate c = (JCRYPTO_X509Certificate) certificates.elementAt(i);
			if (issuerAndSerialNumber.equals(c.getIssuerAndSerialNumber()))
				return c;
		}
		return null;
	}

	public JCRYPTO_X509Certificate getCertificate(int index)
	{
		return (JCRYPTO_X509Certificate) certificates.elementAt(index);
	}

	public JCRYPTO_X509Certificate[] getCertificates()
	{
		JCRYPTO_X509Certificate[] result = new JCRYPTO_X509Certificate[certificates.size()];
		certificates.copyInto(result);
		return result;
	}

	public int getNumberOfCerts()
	{
		return certificates.size();
	}

	/** Reads a SET OF Certificate (any outer tag, definite or indefinite length) or a single certificate, adding to this chain. */
	public void fromDER(byte[] der) throws CertificateException
	{
		try
		{
			fromASN1Object(DERCoder.decode(der));
		}
		catch (CoderException | ASN1Exception e)
		{
			throw new CertificateException("CertificateChain.fromDER() - " + e.getMessage(), e);
		}
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		ASN1SetOf set = new ASN1SetOf();
		for (int i = 0; i < certificates.size(); i++)
			set.addComponent(((JCRYPTO_X509Certificate) certificates.elementAt(i)).toASN1Object());
		return set;
	}

	/** Reads a SET OF Certificate (any outer tag) or a single certificate, adding to this chain. */
	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("CertificateChain.fromASN1Object() - null object");
		if (obj instanceof ASN1Sequence)
		{
			try
			{
				addCertificate(new JCRYPTO_X509Certificate(obj));
				return;
			}
			catch (ASN1Exception e)
			{
				// not one certificate: a SEQUENCE OF Certificate then
			}
		}
		for (int i = 0; i < obj.getNumberOfComponents(); i++)
			addCertificate(new JCRYPTO_X509Certificate(obj.getComponent(i)));
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer("CertificateChain (" + certificates.size() + " certificates)");
		for (int i = 0; i < certificates.size(); i++)
			s.append("\n  ").append(((X509Certificate) certificates.elementAt(i)).getSubjectX500Principal().getName());
		return s.toString();
	}
}
