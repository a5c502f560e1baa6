/*
 * Stand-in for J/PKI Plus's IntegerSet: <IntegerSet><Integer>128</Integer>...
 * </IntegerSet>, the integers in the order written.
 */
package com.elvinex.jpkiplus.policy;

import java.util.Vector;

import org.w3c.dom.Element;

public class IntegerSet extends XMLPolicySection
{
	private final Vector values = new Vector();

	public IntegerSet(Element element) throws XMLPolicyException
	{
		super(element);
		Vector v = children(element, "Integer");
		for (int i = 0; i < v.size(); i++)
		{
			String s = text((Element) v.elementAt(i));
			try
			{
				values.addElement(Integer.valueOf(s));
			}
			catch (NumberFormatException e)
			{
				throw new XMLPolicyException("policy: <Integer> holds no integer: \"" + s + "\"");
			}
		}
	}

	public int numIntegerSpecifications()
	{
		return values.size();
	}

	public int getIntegerSpecification(int i)
	{
		return ((Integer) values.elementAt(i)).intValue();
	}

	public boolean contains(int value)
	{
		return values.contains(Integer.valueOf(value));
	}
}
