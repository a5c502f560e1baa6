/*
 * Defines the exception type for S/MIME messaging errors, passing an integer error code, message
 * and cause to the JCRYPTOException base; constructors lacking an explicit code derive one.
 */
package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.utils.JCRYPTOException;

public class SMIMEException
    extends JCRYPTOException
{
/**
* Module ID for JCRYPTOException error codes.
*/
public static final int SMIME_BASE = 31000;

/**
* Unknown exception.
*/
public static final int SMIME_UNKNOWN_EXCEPTION = 0;
public SMIMEException(int errorCode)
{
    super(errorCode);
}

public SMIMEException(int errorCode,
                      String message)
{
    super(errorCode, message);
}

public SMIMEException(int errorCode,
                      String message,
                      Throwable initCause)
{
    super(errorCode, message, initCause);
}

public SMIMEException(int errorCode,
                      Throwable initCause)
{
    super(errorCode, initCause);
}

public SMIMEException(String message)
{
    // Without a code or cause, the error code falls back to SMIME_UNKNOWN_EXCEPTION, which is 0.
    super(SMIME_UNKNOWN_EXCEPTION, message);
}

public SMIMEException(String message,
                      Throwable initCause)
{
    // A JCRYPTOException cause lends its own error code, so wrapping keeps that code; any other
    // cause, including null, yields 0.
    super(((initCause instanceof JCRYPTOException)?
            ((JCRYPTOException) initCause).getErrorCode():SMIME_UNKNOWN_EXCEPTION), message, initCause);
}

public SMIMEException(Throwable initCause)
{
    // Same code choice as the message-and-cause constructor, with no message supplied.
    super(((initCause instanceof JCRYPTOException)?
            ((JCRYPTOException) initCause).getErrorCode():SMIME_UNKNOWN_EXCEPTION), initCause);
}
}
