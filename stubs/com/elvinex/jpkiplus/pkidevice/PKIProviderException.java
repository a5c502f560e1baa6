/*
 * Stand-in for J/PKI Plus's PKIProviderException: a key provider (device)
 * could not do what was asked.
 */
package com.elvinex.jpkiplus.pkidevice;

public class PKIProviderException extends Exception
{
	public PKIProviderException(String message)
	{
		super(message);
	}

	public PKIProviderException(Exception cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public PKIProviderException(String message, Exception cause)
	{
		super(message, cause);
	}
}
