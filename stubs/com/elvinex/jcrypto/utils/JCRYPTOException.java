// Stand-in for J/CRYPTO's JCRYPTOException: the base of its exceptions, carrying an error code.
package com.elvinex.jcrypto.utils;

public class JCRYPTOException extends Exception
{
	private int errorCode;

	public JCRYPTOException(int errorCode)
	{
		super();
		this.errorCode = errorCode;
	}

	public JCRYPTOException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public JCRYPTOException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public JCRYPTOException(int errorCode, Throwable cause)
	{
		super(cause == null ? null : cause.toString(), cause);
		this.errorCode = errorCode;
	}

	public JCRYPTOException(String message)
	{
		this(0, message);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
