/*
 * Stand-in for J/PKI Plus's policy extensions: the policy's
 * <PolicyExtensions>, a list of <GenericExtensionsRule>.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class PolicyExtensions extends XMLPolicySection
{
	private final Vector rules = new Vector();

	public PolicyExtensions(Element element) throws XMLPolicyException
	{
		super(element);
		Vector v = children(element, "GenericExtensionsRule");
		for (int i = 0; i < v.size(); i++)
			rules.addElement(new GenericExtensionsRule((Element) v.elementAt(i)));
	}

	public int numGenericExtensionsRules()
	{
		return rules.size();
	}

	public GenericExtensionsRule getGenericExtensionsRule(int i)
	{
		return (GenericExtensionsRule) rules.elementAt(i);
	}
}
