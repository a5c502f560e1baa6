/*
 * Stand-in for J/PKI Plus's DefaultPolicyContext: the ordinary context,
 * named "default".
 */
package com.elvinex.jpkiplus.policy;

public class DefaultPolicyContext implements PolicyContext
{
	public String getName()
	{
		return "default";
	}

	public String toString()
	{
		return getName();
	}
}
