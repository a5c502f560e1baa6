/*
 * Stand-in for J/PKI Plus's generic (custom) policy extension:
 * <GenericExtension oid="1.2.840.113549.3.2"> with an optional <IntegerSet>,
 * e.g. the RC2 key sizes allowed, the first one the default.
 */
package com.elvinex.jpkiplus.policy;

import org.w3c.dom.Element;

public class GenericExtension extends XMLPolicySection
{
	private final String oid;
	private final IntegerSet integerSet;

	public GenericExtension(Element element) throws XMLPolicyException
	{
		super(element);
		oid = checkOID(element.getAttribute("oid").trim(), "GenericExtension oid");
		integerSet = new IntegerSet(child(element, "IntegerSet"));
	}

	public String getCustomPolicyExtensionOID()
	{
		return oid;
	}

	/** The extension's integers (an empty set when it has none). */
	public IntegerSet getIntegerSet()
	{
		return integerSet;
	}
}
