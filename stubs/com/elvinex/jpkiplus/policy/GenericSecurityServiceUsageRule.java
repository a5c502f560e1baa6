/*
 * Stand-in for J/PKI Plus's GenericSecurityServiceUsageRule: what the policy
 * allows for each security service, one section each (a missing section is
 * an empty one):
 *   <ConfidentialityServiceUsageRule>  content encryption/decryption algorithms
 *   <KeyWrappingServiceUsageRule>      key wrapping (key transport) algorithms
 *   <IntegrityServiceUsageRule>        the signature algorithm for each key type
 */
package com.elvinex.jpkiplus.policy;

import org.w3c.dom.Element;

public class GenericSecurityServiceUsageRule extends XMLPolicySection
{
	private final ConfidentialityServiceUsageRule confidentiality;
	private final KeyWrappingServiceUsageRule keyWrapping;
	private final IntegrityServiceUsageRule integrity;

	public GenericSecurityServiceUsageRule(Element element) throws XMLPolicyException
	{
		super(element);
		confidentiality = new ConfidentialityServiceUsageRule(child(element, "ConfidentialityServiceUsageRule"));
		keyWrapping = new KeyWrappingServiceUsageRule(child(element, "KeyWrappingServiceUsageRule"));
		integrity = new IntegrityServiceUsageRule(child(element, "IntegrityServiceUsageRule"));
	}

	public ConfidentialityServiceUsageRule getConfidentialityServiceUsageRule()
	{
		return confidentiality;
	}

	public KeyWrappingServiceUsageRule getKeyWrappingServiceUsageRule()
	{
		return keyWrapping;
	}

	public IntegrityServiceUsageRule getIntegrityServiceUsageRule()
	{
		return integrity;
	}
}
