// Stand-in for J/CRYPTO's ASN1Exception: errors building or reading ASN.1 objects.
package com.elvinex.jcrypto.asn1;

import com.elvinex.jcrypto.utils.JCRYPTOException;

public class ASN1Exception extends JCRYPTOException
{
	public static final int ASN1_EXCEPTION = 0x0100;

	public ASN1Exception()
	{
		super(ASN1_EXCEPTION);
	}

	public ASN1Exception(String message)
	{
		super(ASN1_EXCEPTION, message);
	}

	public ASN1Exception(Exception cause)
	{
		super(ASN1_EXCEPTION, cause);
	}

	public ASN1Exception(String message, Exception cause)
	{
		super(ASN1_EXCEPTION, message, cause);
	}
}
