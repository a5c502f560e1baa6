// Stand-in for J/CRYPTO's CoderException: errors encoding or decoding.
package com.elvinex.jcrypto.coders;

import com.elvinex.jcrypto.utils.JCRYPTOException;

public class CoderException extends JCRYPTOException
{
	public static final int CODER_EXCEPTION = 0x0200;

	public CoderException()
	{
		super(CODER_EXCEPTION);
	}

	public CoderException(String message)
	{
		super(CODER_EXCEPTION, message);
	}

	public CoderException(Exception cause)
	{
		super(CODER_EXCEPTION, cause);
	}

	public CoderException(String message, Exception cause)
	{
		super(CODER_EXCEPTION, message, cause);
	}
}
