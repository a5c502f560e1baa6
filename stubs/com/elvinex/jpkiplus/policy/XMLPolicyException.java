/*
 * Stand-in for J/PKI Plus's XMLPolicyException: a policy document could not
 * be read, or it lacks what was asked of it.
 */
package com.elvinex.jpkiplus.policy;

public class XMLPolicyException extends Exception
{
	public XMLPolicyException(String message)
	{
		super(message);
	}

	public XMLPolicyException(String message, Exception cause)
	{
		super(message, cause);
	}

	public XMLPolicyException(Exception cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
