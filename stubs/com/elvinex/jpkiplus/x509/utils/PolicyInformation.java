/*
 * Stand-in for J/PKI Plus's PolicyInformation (RFC 5280 4.2.1.4, used by the
 * ESS SigningCertificate attribute): SEQUENCE { policyIdentifier OBJECT
 * IDENTIFIER, policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL },
 * the qualifiers kept as they came, byte for byte.
 */
package com.elvinex.jpkiplus.x509.utils;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;

import java.util.Vector;

public class PolicyInformation implements ASN1Interface
{
	private String policyIdentifier;
	private byte[] policyQualifiers;

	public PolicyInformation()
	{
	}

	public PolicyInformation(String policyIdentifier)
	{
		this.policyIdentifier = policyIdentifier;
	}

	public PolicyInformation(ASN1ObjectIdentifier policyIdentifier)
	{
		this.policyIdentifier = policyIdentifier.getOIDString();
	}

	public PolicyInformation(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public ASN1ObjectIdentifier getPolicyIdentifier()
	{
		return policyIdentifier == null ? null : new ASN1ObjectIdentifier(policyIdentifier);
	}

	/** The DER SEQUENCE OF PolicyQualifierInfo, or null. */
	public byte[] getPolicyQualifiers()
	{
		return policyQualifiers == null ? null : policyQualifiers.clone();
	}

	public void setPolicyQualifiers(byte[] der)
	{
		policyQualifiers = der == null ? null : der.clone();
	}

	public byte[] getEncoded()
	{
		byte[] oid = DerBytes.oid(policyIdentifier);
		return policyQualifiers == null ? DerBytes.constructed(0x30, new byte[][] {oid})
			: DerBytes.constructed(0x30, new byte[][] {oid, policyQualifiers});
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		if (policyIdentifier == null)
			throw new ASN1Exception("PolicyInformation.toASN1Object() - no policy identifier");
		try
		{
			return DERCoder.decode(getEncoded());
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("PolicyInformation.toASN1Object()", e);
		}
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("PolicyInformation.fromASN1Object() - null object");
		try
		{
			Vector parts = DerBytes.children(DERCoder.encode(obj));
			if (parts.size() < 1 || (((byte[]) parts.elementAt(0))[0] & 0xff) != 0x06)
				throw new ASN1Exception("PolicyInformation.fromASN1Object() - no policy identifier");
			policyIdentifier = DerBytes.oidString((byte[]) parts.elementAt(0));
			policyQualifiers = parts.size() > 1 ? (byte[]) parts.elementAt(1) : null;
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("PolicyInformation.fromASN1Object()", e);
		}
		catch (RuntimeException e)
		{
			throw new ASN1Exception("PolicyInformation.fromASN1Object() - " + e.getMessage());
		}
	}

	public String toString()
	{
		return "PolicyInformation [" + policyIdentifier + (policyQualifiers == null ? "" : ", with qualifiers") + "]";
	}
}
