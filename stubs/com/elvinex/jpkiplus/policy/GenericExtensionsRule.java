/*
 * Stand-in for J/PKI Plus's GenericExtensionsRule: a list of
 * <GenericExtension oid="...">, custom policy extensions.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class GenericExtensionsRule extends XMLPolicySection
{
	private final Vector extensions = new Vector();

	public GenericExtensionsRule(Element element) throws XMLPolicyException
	{
		super(element);
		Vector v = children(element, "GenericExtension");
		for (int i = 0; i < v.size(); i++)
			extensions.addElement(new GenericExtension((Element) v.elementAt(i)));
	}

	public int numGenericExtensions()
	{
		return extensions.size();
	}

	public GenericExtension getGenericExtension(int i)
	{
		return (GenericExtension) extensions.elementAt(i);
	}
}
