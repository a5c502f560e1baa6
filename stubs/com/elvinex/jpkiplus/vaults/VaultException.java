/*
 * Stand-in for J/PKI Plus's VaultException: a vault could not do what was
 * asked (no such certificate or key, a policy that forbids it, a failed
 * cryptographic operation).
 */
package com.elvinex.jpkiplus.vaults;

public class VaultException extends Exception
{
	public VaultException(String message)
	{
		super(message);
	}

	public VaultException(Exception cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public VaultException(String message, Exception cause)
	{
		super(message, cause);
	}
}
