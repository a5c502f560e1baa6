/*
 * Stand-in for J/PKI Plus's confidentiality service usage rule: the content
 * encryption algorithms allowed for encrypting (<EncryptionAlgorithmOID>, the
 * first one the default) and for decrypting (<DecryptionAlgorithmOID>), as
 * dotted OIDs in the order written.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class ConfidentialityServiceUsageRule extends XMLPolicySection
{
	private final Vector encryption;
	private final Vector decryption;

	public ConfidentialityServiceUsageRule(Element element) throws XMLPolicyException
	{
		super(element);
		encryption = oids(element, "EncryptionAlgorithmOID");
		decryption = oids(element, "DecryptionAlgorithmOID");
	}

	public int numEncryptionAlgorithmOIDs()
	{
		return encryption.size();
	}

	public String getEncryptionAlgorithmOID(int i)
	{
		return (String) encryption.elementAt(i);
	}

	public int numDecryptionAlgorithmOIDs()
	{
		return decryption.size();
	}

	public String getDecryptionAlgorithmOID(int i)
	{
		return (String) decryption.elementAt(i);
	}

	public boolean allowsEncryption(String oid)
	{
		return encryption.contains(oid);
	}
}
