package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.utils.JCRYPTOException;

/**
 ** The base exception for the CMS package.
 **/

public class CMSException extends JCRYPTOException
{

  /** Default error code */
  public static final int CMS_UNKNOWN_EXCEPTION = 0;

  /**
   ** Constructor (int)
   *
   *    @param	errorCode error code
   **/
  public CMSException(int errorCode) {
    super(errorCode);
  }

  /**
   ** Constructor (int,String) : set the exception output data.
   *
   *    @param	errorCode error code
   *    @param	message error message
   **/
  public CMSException(int errorCode, String message) {
    super(errorCode,message);
  }

  public CMSException(int errorCode, String message, Throwable cause) {
    super(errorCode,message,cause);
  }

  public CMSException(int errorCode, Throwable cause) {
    super(errorCode,cause);
  }

  /**
   ** Constructor(String)
   * 
   *    @param	message error message
   **/
  public CMSException(String message) {
    super( CMS_UNKNOWN_EXCEPTION,message );
  }

  public CMSException(String message, Throwable cause) {
    super(
      (cause instanceof JCRYPTOException) 
      ? ( (JCRYPTOException)cause ).getErrorCode()
      : CMS_UNKNOWN_EXCEPTION ,message,cause);
  }

  public CMSException(Throwable cause) {
    super(
      (cause instanceof JCRYPTOException) 
      ? ( (JCRYPTOException)cause ).getErrorCode()
      : CMS_UNKNOWN_EXCEPTION ,cause);
  }
}
