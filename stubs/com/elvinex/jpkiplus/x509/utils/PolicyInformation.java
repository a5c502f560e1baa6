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
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;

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

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		if (policyIdentifier == null)
			throw new ASN1Exception("PolicyInformation.toASN1Object() - no policy identifier");
		ASN1Sequence seq = new ASN1Sequence();
		seq.addComponent(new ASN1ObjectIdentifier(policyIdentifier));
		try
		{
			if (policyQualifiers != null)
				seq.addComponent(DERCoder.decode(policyQualifiers));
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("PolicyInformation.toASN1Object()", e);
		}
		return seq;
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null || obj.getNumberOfComponents() < 1 || !(obj.getComponent(0) instanceof ASN1ObjectIdentifier))
			throw new ASN1Exception("PolicyInformation.fromASN1Object() - no policy identifier");
		policyIdentifier = ((ASN1ObjectIdentifier) obj.getComponent(0)).getOIDString();
		try
		{
			policyQualifiers = obj.getNumberOfComponents() > 1 ? DERCoder.encode(obj.getComponent(1)) : null;
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("PolicyInformation.fromASN1Object()", e);
		}
	}

	public String toString()
	{
		return "PolicyInformation [" + policyIdentifier + (policyQualifiers == null ? "" : ", with qualifiers") + "]";
	}
}
