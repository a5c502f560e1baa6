/*
 * Stand-in for J/PKI Plus's key wrapping service usage rule: the key
 * wrapping (key transport) algorithms allowed, <KeyWrappingAlgorithmOID>
 * dotted OIDs in the order written, the first one the default.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class KeyWrappingServiceUsageRule extends XMLPolicySection
{
	private final Vector oids;

	public KeyWrappingServiceUsageRule(Element element) throws XMLPolicyException
	{
		super(element);
		oids = oids(element, "KeyWrappingAlgorithmOID");
	}

	public int numKeyWrappingAlgorithmOIDs()
	{
		return oids.size();
	}

	public String getKeyWrappingAlgorithmOID(int i)
	{
		return (String) oids.elementAt(i);
	}

	public boolean allowsKeyWrapping(String oid)
	{
		return oids.contains(oid);
	}
}
