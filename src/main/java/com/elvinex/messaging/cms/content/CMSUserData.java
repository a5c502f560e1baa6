package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASNTag;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <i>See content interface documentation.</i>
 * <p>
 *
 * The CMS user data content implements the ASN.1 CMS content
 * definition for an ASN.1 object containing user-defined data.
 * <p>
 *
 * The ASN.1 definition for a user data type is defined by the
 * following syntax:
 * <pre>
 *
 *    UserData ::= ANY DEFINED BY ContentType
 *
 * </pre>
 * <b>Note:</b> The content is not encoded. Be sure to protocol
 * encode the data before using it (i.e. setContent(ASN1UTF8String)).
 * <p>
 *
 * Writing UserData performs a BER encode of the content before
 * placing it within an ASN.1 octet string (explicitly tagged [0]).
 * The content is digested with the configured digest algorithms
 * when reading and when writing; content that is not an octet
 * string is DER encoded before digesting.
 *
 * @see DesecureParams
 * @see CMSContent
 * @see CMSUserDataContentFactory
 */
public class CMSUserData
  implements CMSContent
{
  //==== Member Variables =======================================

  /*
   * The CMS user data content type.
   */
  protected ASN1ObjectIdentifier contentType = null;

  /*
   * The user-defined content to be carried within the ASN.1.
   */
  protected ASN1Object           content = null;

  /*
   * The supported digest algorithms.
   */
  protected Vector               digestAlgorithms = null;

  /*
   * The digest results
   */
  protected Vector               digestResults = null;


  //==== Methods: Constructor ===================================

  /**
   * Initializes the internal member data. Initally, the content
   * is empty.
   *
   * @param contentType the user-defined content type
   */
  public CMSUserData(ASN1ObjectIdentifier contentType)
  {
    setContentType(contentType);
  }

  /**
   * Initializes and sets the content to be written with this
   * CMS user data object.
   *
   * @param contentType the user-defined content type
   *
   * @param content the user-defined content
   *
   * @exception  ASN1Exception if the content is tagged
   */
  public CMSUserData(ASN1ObjectIdentifier contentType,
                      ASN1Object          content)
         throws ASN1Exception
  {
    setContentType(contentType);
    setContent(content);
  }

  /**
   * Initializes user data based on the specified object.
   *
   * @param userData pieces of a CMS user data object
   */
  public CMSUserData(CMSUserData userData)
  {
    // A null argument leaves every field null. The getters used here return clones; the two
    // Vectors are shallow copies, so their elements are shared.
    if (userData != null)
    {
      this.contentType      = userData.getContentType();
      this.content          = userData.getContent();
      this.digestAlgorithms = userData.getDigestAlgorithms();
      this.digestResults    = userData.getDigestResults();
    }
  }


  //==== Methods: CMSContent ====================================

  /**
   * Sets a copy of the digest algorithms used to digest the content.
   *
   * @param digests the digest algorithm OIDs as Strings
   *
   * @exception CMSException when encountered errors
   */
  public void addDigestAlgorithms(Vector digests)
    throws CMSException
  {
    // Vector.clone is shallow: later changes to the caller's Vector do not show here, but the
    // elements are shared. Null clears the algorithms.
    if (digests != null)
      this.digestAlgorithms = (Vector) digests.clone();
    else
      this.digestAlgorithms = null;
  }

  /**
   * Returns clone of this object.
   *
   * @return the cloned object.
   */
  public Object clone()
  {
    return new CMSUserData(this);
  }

  /**
   * Sets the ASN.1 form of this CMS content to the
   * specified ASN.1 object.
   *
   * @param asn1Object the ASN.1 object from which to
   * construct this CMS content
   *
   * @exception ASN1Exception when encountered errors
   */
  public void fromASN1Object(ASN1Object asn1Object)
    throws ASN1Exception
  {
    // This goes through setContent, so tagged input raises ASN1Exception and the stored object is
    // a clone.
    setContent(asn1Object);
  }

  /**
   * Sets the ASN.1 form of this CMS content to the
   * specified encoded data.
   *
   * @param input data to be decoded and set as CMS content
   *
   * @param desecureParams the class containing parameters
   *                       to aid in de-secure function,
   *                       e.g. an output stream to recive
   *                       content
   *
   * @exception ASN1Exception when encountered errors
   *
   * @exception CoderException when encountered errors
   */
  public void fromASN1Stream(InputStream    input,
                             DesecureParams desecureParams)
    throws ASN1Exception,
           CoderException
  {
    // With no content set yet, as after the one-argument constructor, the context is built from a
    // null tag.
    fromASN1Stream(input, desecureParams, new ASNExtContext(getContentTag()));
  }

  /**
   * Sets the ASN.1 form of this CMS content to the
   * specified encoded data, digests it and writes it to
   * the content output stream of the parameters, if any.
   *
   * @param input data to be decoded and set as CMS content
   *
   * @param desecureParams the class containing parameters
   *                       to aid in the desecure function,
   *                       e.g. output stream to receive content
   *
   * @param context the class containing parameters for
   *                      the de-secure function.
   *
   * @exception ASN1Exception when encountered errors
   *
   * @exception CoderException when encountered errors
   */
  public void fromASN1Stream(InputStream      input,
                             DesecureParams   desecureParams,
                             ASNExtContext    context)
    throws ASN1Exception,
           CoderException
  {
    ASN1IOUObject   values  = new ASN1IOUObject(input);
    // Only the first component of the stream is read.
    this.content            = values.getNextComponent().getValue();
    this.content.removeTag();
    // The stored tag is removed first, so the explicit [0] that toASN1Stream puts around the octet
    // string does not reach setContent, which refuses tagged content.
    if (this.content instanceof ASN1OctetString) {
      // An octet string holds the BER encoding of the user object, so it is decoded back and the
      // decoded object, not the octet string, becomes the content.
      fromASN1Object(BERCoder.decode((((ASN1OctetString)this.content).getValue())));
    }
    else {
      fromASN1Object(this.content);
    }
    // This test runs on the content already unwrapped above, so the DER branch is the usual case.
    // The digest then covers the DER re-encoding of the decoded object, not the octets as
    // received.
    if (this.content instanceof ASN1OctetString) {
      // The digest algorithms must be set before reading, because they are only consulted here.
      this.digestResults = CMSUtils.digest(((ASN1OctetString)this.content).getValue(), this.digestAlgorithms);
    }
    else {
      this.digestResults = CMSUtils.digest(DERCoder.encode(this.content),
                                           this.digestAlgorithms);
    }
    // Write out the plain text if a stream is defined.
    OutputStream output = desecureParams.retrieveContentOutputStream();
    if (output != null)
    {
      try
      {
        // The plain text written out is the BER encoding of the decoded content, without the octet
        // string and [0] wrapper.
        output.write(BERCoder.encode(this.content));
      }
      catch(Exception e)
      {
        // I/O failures are wrapped so callers see only the declared exception types.
        throw new CoderException(e);
      }
    }
  }

  /**
   * Returns a clone of the user-defined content
   * within this object.
   *
   * @return a clone of the user-defined content
   *         contained within this object.
   */
  public ASN1Object getContent()
  {
    // A clone is handed out so callers cannot change the stored content.
    ASN1Object retval = null;
    if (this.content != null) {
      retval = (ASN1Object)this.content.clone();
    }
    return retval;
  }

  /**
   * This content only supports ASN1 stream; no
   * other support is provided.
   *
   * @return always null
   */
  public byte[] getContentBytes()
  {
    return null;
  }

  /**
   * This content only supports ASN1 stream; no
   * other support is provided.
   *
   * @return always null
   */
  public InputStream getContentInputStream()
  {
    return null;
  }

  /**
   * Returns the content's tag.
   *
   * @return the content's tag, or null if no content is set
   *
   * @exception ASN1Exception when encountered errors
   */
  public ASNTag getContentTag()
    throws ASN1Exception
  {
    ASNTag retval = null;
    if (this.content != null) {
      retval = this.content.getTag();
    }
    return retval;
  }

  /**
   * Returns a clone of the content type associated with this
   * user data object.
   *
   * @return a clone of the content type associated with this
   *         user data object
   */
  public ASN1ObjectIdentifier getContentType()
  {
    ASN1ObjectIdentifier contentType = null;
    if (this.contentType != null) {
      contentType = (ASN1ObjectIdentifier)this.contentType.clone();
    }
    return contentType;
  }

  /**
   * The copy is shallow; the algorithm entries are shared.
   */
  public Vector getDigestAlgorithms()
  {
    Vector retval = null;
    if (this.digestAlgorithms != null)
      retval = (Vector)this.digestAlgorithms.clone();
    return retval;
  }

  public Vector getDigestResults()
  {
    Vector retval = null;
    if (this.digestResults != null)
      retval = (Vector)this.digestResults.clone();
    return retval;
  }

  /**
   * User data has no content bytes.
   *
   * @return always false
   */
  public boolean hasContentBytes()
  {
    return false;
  }

  /**
   * User data has no content input stream.
   *
   * @return always false
   */
  public boolean hasContentInputStream()
  {
    return false;
  }

  /**
   * User data does not support encapsulated
   * content.
   *
   * @return always false
   */
  public boolean hasEncapsulatedContent()
  {
    return false;
  }

  /**
   * Returns a string identifying this class.
   *
   * @return a string identifying this user data class
   */
  public String info()
  {
    return new String("UserData");
  }

  /**
   * Returns only the Vector containing the digest results.
   * If no digests are performed, this will be null.
   *
   * @return the vector containing the digest results or null
   */
  public Vector retrieveContentDigestResults()
  {
    // Unlike getDigestResults, this returns the held Vector itself, so changes made by the caller
    // are seen by this object.
    return this.digestResults;
  }

  /**
   * User data does not support encapsulated
   * content.
   *
   * @return always null
   */
  public CMSContent retrieveEncapsulatedContent()
  {
    return null;
  }

  /**
   * CMS content does not support internal
   * message representation.
   *
   * @return always null
   */
  public MessagingContent retrieveInternalMessage()
  {
    return null;
  }

  /**
   * Sets a clone of the user-defined ASN.1 content to be written
   * with this CMS user data object. This is expecting raw,
   * non protocol encoded data (e.g. untagged).
   *
   * @param content user-defined ASN.1 content
   *
   * @exception ASN1Exception if the content is tagged
   */
  public void setContent(ASN1Object content)
    throws ASN1Exception
  {
    if (content != null)
    {
      // Only untagged content is accepted; null content is allowed and clears the field.
      if (content.taggedContext() != ASNExtContext.TAG_NONE)
        throw new ASN1Exception("CMSUserData.setContent() - content cannot be tagged");
      // The content is cloned so later changes by the caller do not affect it.
      this.content = (ASN1Object)content.clone();
    }
    else
    {
      this.content = null;
    }
  }
  /**
   * This type of content does not support bytes.
   *
   * @param contentBytes the content bytes to set
   *
   * @exception CMSException upon call
   */
  public void setContentBytes(byte[] contentBytes)
    throws CMSException
  {
    // This always throws; user data is carried only as an ASN.1 object.
    throw new CMSException("CMSUserData.setContentBytes() - no content bytes");
  }

  /** {@inheritDoc} */
  public void setContentFactories(Vector factories)
    throws CMSException
  {
    throw new CMSException("CMSUserData does not use a content factory.");
  }

  /**
   * This type of content does not support streams.
   *
   * @param contentInputStream the content input stream to set
   *
   * @exception CMSException upon call
   */
  public void setContentInputStream(InputStream contentInputStream)
    throws CMSException
  {
    throw new CMSException("CMSUserData.setContentInputStream() - no content input stream");
  }

  /**
   * Sets a clone of the content type to be
   * used with this CMS user data object.
   *
   * @param contentType a clone of the contentType
   *                    to be used with this user data
   *                    object.
   */
  public void setContentType(ASN1ObjectIdentifier contentType)
  {
    if (contentType != null) {
      this.contentType = (ASN1ObjectIdentifier)contentType.clone();
    }
    else {
      this.contentType = null;
    }
  }

  /**
   * This type of content does not support setting
   * another CMS content as the encapsulated content.
   *
   * @param encapsulatedContent ignored
   *
   * @exception CMSException upon call
   */
  public void setEncapsulatedContent(CMSContent encapsulatedContent)
    throws CMSException
  {
    throw new CMSException("CMSUserData has no encapsulated content.");
  }

  /**
   * CMS content does not support setting a message.
   */
  public void setInternalMessage(MessagingContent internalMessage)
    throws CMSException
  {
    throw new CMSException("CMSUserData.setInternalMessage() "+
                           "- does not support internal messages.");
  }

  /**
   * Returns a clone of the ASN.1 object form of this CMS
   * content.
   *
   * @return the ASN.1 form of this CMS content as a clone
   *
   * @exception ASN1Exception when encountered errors
   */
  public ASN1Object toASN1Object()
    throws ASN1Exception
  {
    return getContent();
  }

  /**
   * Digests the content and writes it, BER encoded within an
   * explicitly tagged octet string, to the specified output stream.
   *
   * @param output       the output stream
   *
   * @exception ASN1Exception when encountered errors
   * @exception CoderException when encountered errors
   */
  public void toASN1Stream(OutputStream output)
    throws ASN1Exception,
           CoderException
  {
    // When no content is set, the context gets a null tag.
    toASN1Stream(output, new ASNExtContext(getContentTag()));
  }

  /**
   * Digests the content and writes it, BER encoded within an
   * explicitly tagged octet string, to the specified output stream.
   *
   * @param output       the output stream
   * @param context      the contextual interface
   *
   * @exception ASN1Exception when encountered errors
   * @exception CoderException when encountered errors
   */
  public void toASN1Stream(OutputStream   output,
                           ASNExtContext  context)
    throws ASN1Exception,
           CoderException
  {
    // Passing a clone back through setContent checks again that the content is untagged. With no
    // content set, this method cannot complete, because the clone below dereferences the content.
    setContent(toASN1Object());
    // The bytes digested here match those digested when reading: the value of an octet string,
    // otherwise the DER encoding.
    if (this.content instanceof ASN1OctetString) {
      this.digestResults = CMSUtils.digest(((ASN1OctetString)this.content).getValue(), this.digestAlgorithms);
    }
    else {
      this.digestResults = CMSUtils.digest(DERCoder.encode(this.content),
                                           this.digestAlgorithms);
    }
    ASN1Object value = null;
    value = (ASN1Object)this.content.clone();
    try
    {
      // The content is BER encoded and carried as an octet string. fromASN1Stream undoes this by
      // decoding the octet string's value.
      value = new ASN1OctetString(BERCoder.encode(value));
      // fromASN1Stream removes this explicit [0] tag before it examines the content.
      value.setExplicit(0);
      BERCoder.encode(value, output);
    }
    catch(Exception e)
    {
      throw new CoderException(e);
    }

  }
}
