package com.elvinex.messaging.smime;

import com.elvinex.messaging.utils.DesecureParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class contains a single static method for retrieving the IETF formats
 * when working recursively, If you were working at one layer and knew what type
 * of message you were expecting it may be more efficient to construct one of
 * the IETF formats instead (e.g. SMIMEFormat or
 * SMIMEClearsignedFormat).
 */
public class SMIMEFormatFactory
{
  /**
   * This method returns an IETF format depending on the data from the parseable
   * inStream source. If the headers indicate a format that is not supported by
   * this package the contents are streamed to the content output stream of
   * DesecureParams.
   *
   * @param in InputStream the source of data
   * @param params DesecureParams class containing various parameters including
   * where the unsupported data will be delivered to
   * @param factories Vector contains the content factories used to create
   * the content objects
   * @return IETF FORMAT Either an SMIMEFormat or
   * SMIMEClearsignedFormat or null
   * @throws IOException
   * @throws SMIMEException
   * @see SMIMEUtils#isPKCS7MIMEContentType(String)
   * @see SMIMEUtils#isMultipartSignedContentType(String)
   */
  public static SMIMEFormat getSMIMEFormat(InputStream in,
                                           DesecureParams params,Vector factories)
    throws IOException,SMIMEException
  {
    InputStream bIn=null;
    String contentType=null;
    Vector headers=null;
    SMIMEFormat smimeIETFFormat=null;

    // A mark-capable stream is needed for the reset below.
    if(!in.markSupported())
      bIn=new BufferedInputStream(in);
    else
      bIn=in;

    headers=SMIMEUtils.parseHeaders(bIn,params.getMaximumHeaderLength());

    // When no headers were parsed, rewind so the consumed bytes are streamed out unchanged.
    // BufferedInputStream.reset throws IOException if no valid mark is set.
    if(headers==null)
      bIn.reset();

    contentType=SMIMEUtils.findHeader(headers,"Content-Type");
    if(contentType!=null)
    {
      // The parsed headers are passed on, so the constructors do not parse them again from bIn.
      if(SMIMEUtils.isPKCS7MIMEContentType(contentType))
        smimeIETFFormat=new SMIMEFormat(bIn,params,headers,factories);
      else if(SMIMEUtils.isMultipartSignedContentType(contentType))
        smimeIETFFormat=new SMIMEClearsignedFormat(bIn,params,headers,factories);
      else
      {
        // Unsupported content goes to the params output stream, and null tells the caller it has
        // already been delivered.
        SMIMEUtils.stream(bIn,params.retrieveContentOutputStream(),headers);
        smimeIETFFormat=null;
      }
    }
    else {
      SMIMEUtils.stream(bIn,params.retrieveContentOutputStream(),headers);
      smimeIETFFormat=null;
    }

    // The filename is taken from the same headers that read() used.
    if(smimeIETFFormat!=null) 
      smimeIETFFormat.setContentFilename(SMIMEUtils.getFilename(headers));

    return smimeIETFFormat;
  }

}
