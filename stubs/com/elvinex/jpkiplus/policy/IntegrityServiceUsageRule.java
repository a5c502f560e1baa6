/*
 * Stand-in for J/PKI Plus's integrity service usage rule: the signature
 * algorithm to use for each key type,
 * <SignatureAlgorithm keyType="RSA">1.2.840.113549.1.1.5</SignatureAlgorithm>,
 * the key type as the JDK names it (PublicKey.getAlgorithm()).
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class IntegrityServiceUsageRule extends XMLPolicySection
{
	private final Vector keyTypes = new Vector();
	private final Vector oids = new Vector();

	public IntegrityServiceUsageRule(Element element) throws XMLPolicyException
	{
		super(element);
		Vector v = children(element, "SignatureAlgorithm");
		for (int i = 0; i < v.size(); i++)
		{
			Element e = (Element) v.elementAt(i);
			String keyType = e.getAttribute("keyType").trim();
			if (keyType.length() == 0)
				throw new XMLPolicyException("policy: <SignatureAlgorithm> without keyType");
			keyTypes.addElement(keyType);
			oids.addElement(checkOID(text(e), "SignatureAlgorithm"));
		}
	}

	public String getSignatureAlgorithmOID(int i)
	{
		return (String) oids.elementAt(i);
	}

	/** The signature algorithm OID for this key type ("RSA", "DSA"...), or null. */
	public String getSignatureAlgorithmOID(String keyType)
	{
		for (int i = 0; i < keyTypes.size(); i++)
			if (((String) keyTypes.elementAt(i)).equalsIgnoreCase(keyType))
				return (String) oids.elementAt(i);
		return null;
	}
}
