/*
 * Stand-in for J/PKI Plus's IssuerAndSerialNumber (RFC 5652 10.2.4):
 * SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }. The issuer
 * is kept as its DER Name, byte for byte, so that it round-trips exactly.
 * Two are equal when their serial numbers are and their issuers are (the same
 * bytes, or names the JDK's X500Principal finds equal).
 */
package com.elvinex.jpkiplus.x509.utils;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public class IssuerAndSerialNumber implements ASN1Interface
{
	private byte[] issuer;
	private BigInteger serialNumber;

	public IssuerAndSerialNumber()
	{
	}

	public IssuerAndSerialNumber(X509Certificate cert)
	{
		JCRYPTO_X509Certificate c = JCRYPTO_X509Certificate.wrap(cert);
		issuer = c.getIssuerEncoded();
		serialNumber = c.getSerialNumber();
	}

	/** From the issuer's DER Name and the serial number. */
	public IssuerAndSerialNumber(byte[] issuerName, BigInteger serialNumber)
	{
		this.issuer = issuerName == null ? null : issuerName.clone();
		this.serialNumber = serialNumber;
	}

	/** From the issuer Name as an ASN.1 object (as getIssuer() gives it) and the serial number. */
	public IssuerAndSerialNumber(ASN1Object issuerName, BigInteger serialNumber)
	{
		try
		{
			this.issuer = issuerName == null ? null : DERCoder.encode(issuerName);
		}
		catch (CoderException e)
		{
			throw new IllegalArgumentException("IssuerAndSerialNumber - cannot encode the issuer: " + e.getMessage());
		}
		this.serialNumber = serialNumber;
	}

	public IssuerAndSerialNumber(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	/** The issuer Name as an ASN.1 object (a fresh copy), or null. */
	public ASN1Object getIssuer()
	{
		if (issuer == null)
			return null;
		try
		{
			return DERCoder.decode(issuer);
		}
		catch (CoderException e)
		{
			throw new IllegalStateException("IssuerAndSerialNumber - cannot decode the issuer: " + e.getMessage());
		}
	}

	/** The issuer's DER Name. */
	public byte[] getIssuerEncoded()
	{
		return issuer == null ? null : issuer.clone();
	}

	public X500Principal getIssuerPrincipal()
	{
		return issuer == null ? null : new X500Principal(issuer);
	}

	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	/** Reads SEQUENCE { issuer, serialNumber }; the outer tag may be implicit. */
	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null || obj.getNumberOfComponents() != 2 || !(obj.getComponent(1) instanceof ASN1Integer))
			throw new ASN1Exception("IssuerAndSerialNumber.fromASN1Object() - expected issuer and serial number");
		try
		{
			issuer = DERCoder.encode(obj.getComponent(0));
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("IssuerAndSerialNumber.fromASN1Object()", e);
		}
		serialNumber = ((ASN1Integer) obj.getComponent(1)).getValue();
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		if (issuer == null || serialNumber == null)
			throw new ASN1Exception("IssuerAndSerialNumber.toASN1Object() - issuer or serial number not set");
		try
		{
			ASN1Sequence seq = new ASN1Sequence();
			seq.addComponent(DERCoder.decode(issuer));
			seq.addComponent(new ASN1Integer(serialNumber));
			return seq;
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("IssuerAndSerialNumber.toASN1Object()", e);
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof IssuerAndSerialNumber))
			return false;
		IssuerAndSerialNumber other = (IssuerAndSerialNumber) o;
		if (serialNumber == null ? other.serialNumber != null : !serialNumber.equals(other.serialNumber))
			return false;
		if (issuer == null || other.issuer == null)
			return issuer == other.issuer;
		if (Arrays.equals(issuer, other.issuer))
			return true;
		try
		{
			return getIssuerPrincipal().equals(other.getIssuerPrincipal());
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	public int hashCode()
	{
		return serialNumber == null ? 0 : serialNumber.hashCode();
	}

	public String toString()
	{
		String name;
		try
		{
			name = issuer == null ? "null" : getIssuerPrincipal().getName();
		}
		catch (IllegalArgumentException e)
		{
			name = "(unparsable name)";
		}
		return "IssuerAndSerialNumber [issuer: " + name + ", serial: " + (serialNumber == null ? "null" : serialNumber.toString(16)) + "]";
	}
}
