/*
 * Stand-in for J/PKI Plus's security service usage rules: the policy's
 * <SecurityServiceUsageRules>, holding one or more
 * <GenericSecurityServiceUsageRule>, each for every context or for the one
 * its context="..." attribute names.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class SecurityServiceUsageRules extends XMLPolicySection
{
	private final Vector rules = new Vector();

	public SecurityServiceUsageRules(Element element) throws XMLPolicyException
	{
		super(element);
		Vector v = children(element, "GenericSecurityServiceUsageRule");
		for (int i = 0; i < v.size(); i++)
			rules.addElement(new GenericSecurityServiceUsageRule((Element) v.elementAt(i)));
	}

	/** The first rule that applies in this context. */
	public GenericSecurityServiceUsageRule getGenericSecurityServiceUsageRule(PolicyContext context) throws XMLPolicyException
	{
		for (int i = 0; i < rules.size(); i++)
		{
			GenericSecurityServiceUsageRule rule = (GenericSecurityServiceUsageRule) rules.elementAt(i);
			if (appliesTo(rule.getElement(), context))
				return rule;
		}
		throw new XMLPolicyException("policy: no GenericSecurityServiceUsageRule for the context \""
			+ (context == null ? "" : context.getName()) + "\"");
	}
}
