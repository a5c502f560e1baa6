package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.utils.EOLStrippingInputStream;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.content.CMSContent;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class is a convenience class for handling the parsing and creation of all
 * the S/MIME formatting that may precede and contain a CMS ContentInfo. All of
 * this is represented as a <b>FORMAT</b> which is a method of encoding CMS given
 * certain rules. There are several instances of this format and one of those is
 * what is refered to S/MIME.
 *
 * <P>Clearsigned is another instance that this package provides support for.
 * This package is designed to, at all times, receive and return
 * a <b>FORMAT</b> class no matter what level in the nesting
 * structure the data exists in.
 *
 * <P>This class can be thought of as a higher level extension of a CMS message.
 *
 * <P>Since this class extends the functionality of the CMS package, we make
 * the assumption that clients, when they intend to interpret the data you
 * receive, will look at the Content-Type MIME header.
 *
 * <PRE>
 * Instance Variables:
 *
 * "contentFilename" This is the content filename of the
 *   entity (smime.p7m for example).
 *
 * "contentInfo" This is the CMS representation of this entity.
 *
 * "headers" This is the MIME headers of this enity which
 *   are stored as raw text.
 * </PRE>
 *
 * @see com.elvinex.messaging.cms.content.CMSContent
 * @see com.elvinex.messaging.cms.CMSContentInfo
 * @see com.elvinex.messaging.smime.SMIME
 */
public class SMIMEFormat
   implements MessagingContent
{
  /**
   * This should belong to the OIDs class
   */
  public static final ASN1ObjectIdentifier secureMimeMessageV3= new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.0.4","SecureMimeMessageV3");

  /**
   * The MIME headers for the entity that this FORMAT class represents
   */
  protected Vector headers= null;

  /**
   * The CMS representation for the entity that this FORMAT class represents
   */
  protected CMSContentInfo contentInfo= null;

  /**
   * The filename of the entity
   */
  protected String contentFilename= new String("smime.p7m");

  /**
   * This holds the value of the smime-type that this FORMAT represents.
   */
  protected String smimeType= null;

  /**
   * Default constructor (used for JavaBean use).
   */
  public SMIMEFormat()
  {
  }

  /**
   * Constructs an S/MIME object from an existing CMSContentInfo object. A S/MIME
   * object is the ability to output a Base 64 encoded file with the right
   * Content-Type,Content-Transfer-Encoding headers and of course the correct
   * Base 64 encoding of the binary contentInfo data.
   *
   * @param contentInfo CMSContentInfo
   * @see com.elvinex.messaging.cms.CMSContentInfo
   */
  public SMIMEFormat(CMSContentInfo contentInfo)
  {
    // setContentInfo stores a clone, so later changes to the caller's CMSContentInfo do not reach
    // this entity.
    this.setContentInfo(contentInfo);
  }

  /**
   * Copy constructor.
   *
   * @param obj SMIMEFormat
   */
  public SMIMEFormat(SMIMEFormat obj)
  {
    // A null obj leaves the defaults, including the filename smime.p7m.
    if(obj!=null)
    {
      // Each getter returns a copy, so the new object shares neither the header Vector nor the
      // CMSContentInfo with obj.
      headers=obj.getHeaders();
      contentInfo=obj.getContentInfo();
      contentFilename=obj.getContentFilename();
      smimeType=obj.getSMIMEType();
    }
  }

  /**
   * Creates an S/MIME object from an existing InputStream (typically socket
   * based). Most of the time this is decoding the Base 64 data in order to store
   * the binary data inside this class.
   *
   * The given headers are used as the headers of this entity; if they are null
   * the headers are parsed from the stream.
   *
   * @param in InputStream
   * @param params DesecureParams
   * @param headers Vector
   * @param factories Vector
   */
  public SMIMEFormat(InputStream in, DesecureParams params, Vector headers,
                     Vector factories)
    throws SMIMEException
  {
    // Headers must be set before read(), which parses headers from the stream only when none are
    // held; this lets a caller that already consumed the headers pass them in.
    this.setHeaders(headers);
    this.read(in, params,factories);
  }

  /**
   * This method allows you to add a new header into the header block of a
   * SMIMEFormat class.
   *
   * @param newheader String
   */
  public void addHeader(String newheader)
  {
    // headers stays null until the first header is added; getHeader and getHeadersString treat
    // null as no headers.
    if(this.headers==null)
      this.headers=new Vector();
    this.headers.addElement(newheader);
  }

  /**
   * See Object.clone().
   */
  public Object clone()
  {
    // Goes through the copy constructor, so the clone gets the same copies of headers and
    // contentInfo.
    return (new SMIMEFormat(this));
  }

  /**
   * Returns the content filename that SMIME has.
   *
   * @return String
   */
  public String getContentFilename()
  {
    String contentFilename=null;

    if(this.contentFilename!=null)
      contentFilename=new String(this.contentFilename);
    return contentFilename;
  }

  /**
   * @return CMSContentInfo
   * @missing This should not return a clone, creating a deep copy because it
   * will make editing (nesting specifically) difficult.
   */
  public CMSContentInfo getContentInfo()
  {
    CMSContentInfo contentInfo=null;

    // Returns a clone, so edits to the result do not change this entity; retrieveContentInfo
    // returns the held object.
    if(this.contentInfo!=null)
      contentInfo=(CMSContentInfo)this.contentInfo.clone();
    return contentInfo;
  }

  /**
   * See MessagingContent.getContentType().
   */
  public ASN1ObjectIdentifier getContentType()
  {
    // Always the same identifier, whatever smimeType or contentInfo hold.
    return secureMimeMessageV3;
  }

  /**
   * This method returns the last header line whose name matches the
   * searchString, or null if there is none.
   *
   * @param searchString String
   * @return String
   */
  public String getHeader(String searchString)
  {
    String headerString=null;

    if(this.headers!=null)
    {
      // The loop does not stop at the first match, so with two Content-Type lines the second one
      // is returned.
      for(int i=0;i<this.headers.size();i++)
        if(SMIMEUtils.isHeaderName((String)this.headers.elementAt(i),searchString))
          headerString=new String((String)this.headers.elementAt(i));
      return headerString;
    }
    return headerString;
  }

  /**
   * Returns a copy of the headers that came with this entity.
   *
   * @return Vector
   */
  public Vector getHeaders()
  {
    Vector hdrs=null;

    if(this.headers!=null)
      hdrs=(Vector)this.headers.clone();
    return hdrs;
  }

  /**
   * This method recreates the headers in a String form.
   *
   * @return String
   */
  public String getHeadersString()
  {
    String headersString=new String();

    if(this.headers!=null)
    {
      // Lines are joined with no separator, so each stored header must end with its own CRLF, as
      // the lines added in setHeadersFromContent do. With no headers the result is an empty
      // string.
      for(int i=0;i<this.headers.size();i++)
        headersString=new StringBuffer(String.valueOf(headersString)).append((String)this.headers.elementAt(i)).toString();
      return headersString;
    }
    else
      return headersString;
  }

  /**
   * returns a SMIMEFormat which is inside this SMIMEFormat.
   *
   * @return SMIMEFormat
   */
  public SMIMEFormat getInnerSMIMELayer()
  {
    SMIMEFormat smimeFormat=null;
    MessagingContent messagingContent=null;

    // Null when there is no contentInfo or it has no content.
    messagingContent=this.retrieveInternalMessage();
    if(messagingContent!=null)
    {
      if(messagingContent instanceof SMIMEFormat)
        smimeFormat=(SMIMEFormat)messagingContent;
    }
    return smimeFormat;
  }

  /*
   * This method returns the S/MIME type as set in the constructor, or as
   * parsed in the read( ) method.
   *
   * @return String or null if the S/MIME type has not been set.
   */
  public String getSMIMEType()
  {
    String smimeType=null;

    if(this.smimeType!=null)
      smimeType=new String(this.smimeType);
    return smimeType;
  }

  /**
   * This method returns a boolean value which states whether or not this
   * SMIMEFormat object has another SMIMEFormat object within it.
   *
   * @return boolean
   * @missing change this to use getInnerSMIMELayer()
   */
  public boolean hasInnerSMIMELayer()
  {
    MessagingContent messagingContent=null;
    boolean hasInnerSMIMELayer=false;

    messagingContent=this.retrieveInternalMessage();
    if(messagingContent!=null)
    {
      if(messagingContent instanceof SMIMEFormat)
        hasInnerSMIMELayer=true;
    }
    return hasInnerSMIMELayer;
  }

  /*
   * This method returns a nicely formatted string so visual representation of
   * the SMIME object is possible.
   *
   * @return String
   */
  public String info()
  {
    String info=new String("SMIME");

    if(this.contentInfo!=null)
      info=new StringBuffer(String.valueOf(info)).append(new String("[")).append(this.contentInfo.info()).append(new String("]")).toString();
    return info;
  }

  /**
   * This should be abstract
   *
   * @return boolean
   */
  public boolean isClearsigned()
  {
    return false;
  }

  /**
   * This method is called by the constructor to read the S/MIME entity off the
   * wire.
   *
   * @param in InputStream
   * @param params DesecureParams
   * @param factories Vector
   */
  public void read(InputStream in, DesecureParams params, Vector factories)
    throws SMIMEException
  {
    BufferedInputStream bIn=null;
    InputStream inputStream= null;
    String mimeHeader=null;
    String base64CheckHeader=null;
    EOLStrippingInputStream eolStrippingInputStream=null;
    SMIMEBase64InputStream smimeBase64InputStream=null;

        // Once wrapped, every later read must go through inputStream rather than in, or bytes
        // already pulled into the buffer would be skipped.
        if (!in.markSupported())
          inputStream = new BufferedInputStream(in);
        else
          inputStream = in;

        // Headers are only parsed from the stream if none were supplied.
        if (this.headers == null){
          // params must be non-null here. Headers supplied by the caller are used as they are, and
          // the stream is not expected to hold them again.
          this.headers=SMIMEUtils.parseHeaders(inputStream,
                                               params.getMaximumHeaderLength());
        }

    // This replaces the default filename with the one found in the headers, whether they came from
    // the caller or from the stream.
    this.contentFilename=SMIMEUtils.getFilename(headers);

    // A failure from here on throws, but headers, contentFilename and, after the next step,
    // smimeType stay set on this object.
    mimeHeader=SMIMEUtils.findHeader(headers,"Content-Type");
    if(mimeHeader==null)
      throw new SMIMEException("SMIMEFormat.read() - could not find Content-Type in S/MIME message");

    //Set up smimeType.
    smimeType =
        SMIMEUtils.getMIMEParameter(mimeHeader,
                                    "smime-type");

    if(!SMIMEUtils.isPKCS7MIMEContentType(mimeHeader))
      throw new SMIMEException("SMIMEFormat.read() - Message is not application/pkcs7-mime");

    base64CheckHeader=SMIMEUtils.findHeader(headers,
                                            "Content-Transfer-Encoding");
    if(base64CheckHeader==null)
      throw new SMIMEException("SMIMEFormat.read() - No content-transfer-encoding specified");

    // Only base64 is accepted. Line endings are stripped before decoding, and the decoded bytes
    // are buffered for the CMS parser.
    if(SMIMEUtils.isBase64Encoding(base64CheckHeader))
    {
      eolStrippingInputStream=new EOLStrippingInputStream(inputStream);

      smimeBase64InputStream=new SMIMEBase64InputStream(eolStrippingInputStream);

      bIn=new BufferedInputStream(smimeBase64InputStream);

      // Decoder and ASN.1 errors are wrapped so callers only handle SMIMEException.
      try
      {
        this.contentInfo=new CMSContentInfo(bIn,params,factories,null);
      }
      catch(CoderException coderException)
      {
        throw new SMIMEException("could not decode CMS content - encoding problem",
                                 coderException);
      }
      catch(ASN1Exception asn1Exception)
      {
        throw new SMIMEException("could not decode CMS content - ASN1 problem",
                                 asn1Exception);
      }
    }
    else
      throw new SMIMEException("SMIMEFormat.read() - Not base64 encoded");
  }

  /**
   * This returns the CMSContentInfo, if the classes container has one.
   *
   * @return CMSContentInfo
   */
  public CMSContentInfo retrieveContentInfo()
  {
    // Unlike getContentInfo this is not a copy; changes made through it, such as setting an inner
    // layer, affect this entity.
    return this.contentInfo;
  }

  /**
   * This method returns the inner most MessagingContent from the nested
   * MessagingContent structure depending on the type of MessagingContent. For
   * FORMAT, this class will not carry its inner most MessagingContent (which is
   * what this method is designed for) without parsing into the CMS
   * structure.
   *
   * @return MessagingContent
   */
  public MessagingContent retrieveInternalMessage()
  {
    CMSContent contentInfoContent=null;
    MessagingContent messagingContent=null;
    MessagingContent internalContent=null;

    if(this.contentInfo!=null)
    {
      contentInfoContent=this.contentInfo.retrieveContent();
      if(contentInfoContent!=null)
        messagingContent=contentInfoContent;
      if(messagingContent!=null)
        internalContent=messagingContent.retrieveInternalMessage();
    }
    return internalContent;
  }

  /**
   * Set the S/MIME's source filename. This is the entities filename that was
   * used when sent, often this is the filename of something that is on the disk
   * on the originating side.
   *
   * @param filename String
   */
  public void setContentFilename(String filename)
  {
    if(filename!=null)
      this.contentFilename=new String(filename);
    else
      this.contentFilename=null;
  }

  /**
   * This method sets the contentInfo value. The parameter is cloned, the passed
   * object itself is NOT kept in the S/MIME object.
   *
   * @param contentInfo CMSContentInfo
   */
  public void setContentInfo(CMSContentInfo contentInfo)
  {
    if(contentInfo!=null)
      this.contentInfo=(CMSContentInfo)contentInfo.clone();
    else
      this.contentInfo=null;
  }

  /**
   * Do not use this if you have already called addHeader(). When you call
   * setHeaders you wipe out all previous headers in the header vector. This
   * method uses clone( ) to make a copy of the passed Vector:
   *
   * @param headers Vector
   */
  public void setHeaders(Vector headers)
  {
    // Only the Vector is copied; the header strings are shared, which is harmless because strings
    // are immutable.
    if(headers!=null)
      this.headers=(Vector)headers.clone();
    else
      this.headers=null;
  }

  /**
   * Adds the MIME headers derived from the content, type and filename. It
   * should only be called once all the data (i.e. contentInfo and
   * contentFileName) is set; it fails if there is no contentInfo.
   * @throws SMIMEException
   */
  private void setHeadersFromContent()
    throws SMIMEException
  {
    if(this.contentInfo==null)
      throw new SMIMEException("SMIMEFormat.setHeadersFromContent() - no content");

    // A type that was set explicitly or parsed is kept. Content that is neither signed nor
    // enveloped leaves it null, and the Content-Type then gets no smime-type parameter.
    if(this.smimeType==null)
      if(CMSSignedContentFactory.isSignedData(this.contentInfo))
        this.smimeType=new String("signed-data");
      else if(CMSEnvelopedContentFactory.isEnvelopedData(this.
                                                      contentInfo))
        this.smimeType=new String("enveloped-data");

    // Each header is added only if absent, so headers read or set earlier win, and a second
    // write() does not duplicate them.
    if(this.getHeader(new String("MIME-Version"))==null)
      this.addHeader(new String("MIME-Version: 1.0\r\n"));
    if(this.getHeader(new String("Content-Type"))==null)
    {
      // With smimeType "enveloped-data" and filename "smime.p7m" this builds Content-Type:
      // application/pkcs7-mime; smime-type="enveloped-data";\r\n\tname="smime.p7m"\r\n, with the
      // name parameter on a folded continuation line.
      String headerString=new String("Content-Type: application/pkcs7-mime");
      if(smimeType!=null)
        headerString=new StringBuffer(String.valueOf(headerString)).append(new String("; smime-type=\"")).append(
                this.smimeType).append(new String("\"")).toString();
      if(this.contentFilename!=null)
        headerString=new StringBuffer(String.valueOf(headerString)).append(new String(";\r\n\tname=\"")).append(
                this.contentFilename).append(new String("\"")).toString();
      this.addHeader(new StringBuffer(String.valueOf(headerString)).append(new String("\r\n")).toString());

    }
    if(this.getHeader(new String("Content-Transfer-Encoding"))==null)
    {
      this.addHeader(new String("Content-Transfer-Encoding: base64\r\n"));
    }
    if(this.getHeader(new String("Content-Disposition"))==null)
    {
      String headerString=new String("Content-Disposition: attachment");
      // Unlike name= above, the filename value is not quoted here.
      if(this.contentFilename!=null)
        headerString=new StringBuffer(String.valueOf(headerString)).append(new String("; filename=")).append(this.
                contentFilename).toString();
      this.addHeader(new StringBuffer(String.valueOf(headerString)).append(new String("\r\n")).toString());
    }
  }

  /**
   * This method sets the inner SMIMEFormat. This is a quick helper method for
   * setInternalMessage(MessagingContent).
   * @throws CMSException
   *
   * @param smimeFormat SMIMEFormat
   */
  public void setInnerSMIMELayer(SMIMEFormat smimeFormat)
    throws CMSException
  {
    this.setInternalMessage(smimeFormat);
  }

  /**
   * This method sets the inner most MessagingEntity from the nested
   * MessagingContent structure depending on the type of MessagingContent. For
   * FORMAT, this class will not carry its inner most MessagingContent without
   * parsing into the CMS structure.
   *
   * @param messagingContent MessagingContent
   * @throws CMSException
   */
  public void setInternalMessage(MessagingContent messagingContent)
    throws CMSException
  {
    CMSContent contentInfoContent=null;

    // With no contentInfo this does nothing. Otherwise it walks down through every encapsulated
    // content and sets the message on the deepest one.
    if(this.contentInfo!=null)
    {
      contentInfoContent=this.contentInfo.retrieveContent();
      while((contentInfoContent!=null)&&contentInfoContent.hasEncapsulatedContent())
        contentInfoContent=contentInfoContent.retrieveEncapsulatedContent();

      if(contentInfoContent!=null)
        contentInfoContent.setInternalMessage(messagingContent);
      else
        throw new CMSException("Cannot set Inner S/MIME Layer - there is an inner ContentInfo with no content");
    }
  }

  /**
   * Sets the S/MIME type ofthe entity that this FORMAT class represents. For
   * example; signed-data, enveloped-data, etc.
   *
   * @param smimeType String
   */
  public void setSMIMEType(String smimeType)
  {
    if(smimeType!=null)
      this.smimeType=new String(smimeType);
    else
      this.smimeType=null;
  }

  /**
   * Thsi method writes the headers and the S/MIME entity to an OutStream
   * (typically a socket).
   *
   * @param out OutputStream
   * @throws SMIMEException
   */
  public void write(OutputStream out)
    throws SMIMEException
  {
    // Only signed or enveloped content can be written.
    if(this.contentInfo==null)
      throw new SMIMEException("SMIMEFormat.write(OutputStream out) - no content to write");

    if(!CMSSignedContentFactory.isSignedData(
        this.contentInfo)&&!CMSEnvelopedContentFactory.isEnvelopedData(this.
        contentInfo))
      throw new SMIMEException("SMIMEFormat.write(OutputStream out) - can only create S/MIME from signed or enveloped content");

    // A certs-only signed message gets the filename smime.p7c. This is kept on the object and must
    // happen before setHeadersFromContent to reach the name and filename parameters, and only if
    // no Content-Type or Content-Disposition header exists yet.
    if (this.contentInfo.getContentType().equals(OIDs.signedData)) {
      try {
        CMSSignedData signData = (CMSSignedData)this.contentInfo.getContent();
        if (signData.isCertsOnly())
          this.contentFilename = new String("smime.p7c");
      }
      catch (Exception e) {
        // Any failure here, including content that is not a CMSSignedData, becomes this
        // SMIMEException without the original cause.
        throw new SMIMEException("CMSSignedData.toASN1Object(), Failed to identify message is Certificate only type.");
      }
    }

    // Headers are derived only after the filename is settled.
    this.setHeadersFromContent();

    try
    {
      out.write(this.getHeadersString().getBytes());
      // The empty line ends the MIME header block before the base64 body.
      out.write("\r\n".getBytes());
    }
    catch(IOException iOException)
    {
      throw new SMIMEException("could not write headers",iOException);
    }

    SMIMEBase64OutputStream smimeBase64OutputStream=null;

    try
    {
      smimeBase64OutputStream=new SMIMEBase64OutputStream(out);
    }
    catch(Exception exception)
    {
      throw new SMIMEException(exception);
    }

    try
    {
      this.contentInfo.toASN1Stream(smimeBase64OutputStream);
      // finish() comes after the full ASN.1 encoding is written; out itself is not closed.
      smimeBase64OutputStream.finish();
    }
    catch(ASN1Exception asn1Exception)
    {
      throw new SMIMEException(asn1Exception);
    }
    catch(CoderException coderException)
    {
      throw new SMIMEException(coderException);
    }
    catch(IOException iOException)
    {
      throw new SMIMEException("could not write content",iOException);
    }
  }
}
