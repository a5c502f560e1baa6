/*
 * Stand-in for J/PKI Plus's IssuerSerial (RFC 2634 5.4.1, for ESSCertID):
 * SEQUENCE { issuer GeneralNames, serialNumber CertificateSerialNumber },
 * the issuer being the certificate issuer's directory name.
 */
package com.elvinex.jpkiplus.x509.utils;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class IssuerSerial implements ASN1Interface
{
	private GeneralNames issuer;
	private BigInteger serialNumber;

	public IssuerSerial()
	{
	}

	public IssuerSerial(X509Certificate cert)
	{
		JCRYPTO_X509Certificate c = JCRYPTO_X509Certificate.wrap(cert);
		issuer = new GeneralNames();
		issuer.addDirectoryName(c.getIssuerEncoded());
		serialNumber = c.getSerialNumber();
	}

	public IssuerSerial(GeneralNames issuer, BigInteger serialNumber)
	{
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public IssuerSerial(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public GeneralNames getIssuer()
	{
		return issuer;
	}

	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	/** True when this names the certificate: same serial number and the certificate's issuer among the directory names. */
	public boolean matches(X509Certificate cert)
	{
		JCRYPTO_X509Certificate c = JCRYPTO_X509Certificate.wrap(cert);
		if (issuer == null || serialNumber == null || !serialNumber.equals(c.getSerialNumber()))
			return false;
		IssuerAndSerialNumber wanted = new IssuerAndSerialNumber(c.getIssuerEncoded(), serialNumber);
		byte[][] dirs = issuer.getDirectoryNames();
		for (int i = 0; i < dirs.length; i++)
			if (wanted.equals(new IssuerAndSerialNumber(dirs[i], serialNumber)))
				return true;
		return false;
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		if (issuer == null || serialNumber == null)
			throw new ASN1Exception("IssuerSerial.toASN1Object() - issuer or serial number not set");
		ASN1Sequence seq = new ASN1Sequence();
		seq.addComponent(issuer.toASN1Object());
		seq.addComponent(new ASN1Integer(serialNumber));
		return seq;
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null || obj.getNumberOfComponents() < 2 || !(obj.getComponent(1) instanceof ASN1Integer))
			throw new ASN1Exception("IssuerSerial.fromASN1Object() - expected issuer and serial number");
		issuer = new GeneralNames(obj.getComponent(0));
		serialNumber = ((ASN1Integer) obj.getComponent(1)).getValue();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof IssuerSerial))
			return false;
		IssuerSerial other = (IssuerSerial) o;
		return issuer != null && issuer.equals(other.issuer)
			&& serialNumber != null && serialNumber.equals(other.serialNumber);
	}

	public int hashCode()
	{
		return serialNumber == null ? 0 : serialNumber.hashCode();
	}

	public String toString()
	{
		return "IssuerSerial [issuer: " + issuer + ", serial: " + (serialNumber == null ? "null" : serialNumber.toString(16)) + "]";
	}
}
