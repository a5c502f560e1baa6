package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASN1ContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.util.Vector;

/**
 * <i>See ASN1ContentFactory interface documentation.</i>
 * <p>
 *
 * A content factory is relatively simple, given a type,
 * the CMSContentInfo and CMSContent classes do the real
 * work of building internal representation based on the
 * factory information.
 * <p>
 *
 * The CMS user data content implements the ASN.1 CMS content
 * definition for an ASN.1 object containing user-defined data.
 * <p>
 *
 * See {@link CMSUserData CMSUserData} for more information.
 *
 * @see CMSUserData
 */
public class CMSUserDataContentFactory
  implements ASN1ContentFactory
{
  //==== Member Variables =======================================

  /*
   * The CMS content type tag.
   */
  protected ASN1ObjectIdentifier contentType = null;


  //==== Methods: Constructor ===================================

  /**
   * Sets the ASN1ObjectIdentifier to be used in identifying which
   * content type to create.
   *
   * @param contentType an ASN1ObjectIdentifier for this
   *        CMS content type factory
   */
  public CMSUserDataContentFactory(ASN1ObjectIdentifier contentType)
  {
    // A null OID is allowed; under the usual equals contract, no content type then matches this
    // factory.
    setContentType(contentType);
  }

  /**
   * Initializes the content type from the
   * specified factory.
   *
   * @param userDataContentFactory the factory for CMS user
   *                             data content types
   */
  public CMSUserDataContentFactory(CMSUserDataContentFactory
                                   userDataContentFactory)
  {
    // The argument must not be null. getContentType returns a clone, so the two factories do not
    // share the OID.
    this.contentType =
      userDataContentFactory.getContentType();
  }


  //==== Methods ================================================

  /**
   * Clones this factory.
   */
  public Object clone()
  {
    return new CMSUserDataContentFactory(this);
  }

  /**
   * Creates and returns the CMS user data content based on
   * the specified contentTypeOID and the specified ASN.1 result.
   *
   * @param contentTypeOID   the content defined by this object
   *                         identifier
   * @param asn1Object       the default ASN.1 type
   * @param context          see caller for details
   * @param contentFactories see caller for details
   *
   * @return the associated content object, or null if the OID
   *         is not appropriate for this factory
   *
   * @exception ASN1Exception when encountered errors
   */
  public MessagingContent createASN1Content(
              ASN1ObjectIdentifier contentTypeOID,
              ASN1Object           asn1Object,
              ASNExtContext        context,
              Vector               contentFactories)
    throws ASN1Exception
  {
    MessagingContent retval = null;
    try
    {
      ASN1Interface     content = null;
      // contentTypeOID must not be null. On a mismatch, content stays null and the method returns
      // null, so another factory can handle the OID.
      if (contentTypeOID.equals(this.contentType))
      {
        // Null content is allowed here, because setContent accepts null.
        content = new CMSUserData(this.contentType, null);
        // The object passed in must be untagged after readTaggedObject, or setContent inside
        // fromASN1Object throws.
        content.fromASN1Object(CMSUtils.readTaggedObject(asn1Object, context));
      }

      retval = (MessagingContent)content;
    }
    catch (Exception exception)
    {
      // Every failure, including runtime exceptions such as a failed cast, leaves this method as
      // an ASN1Exception.
      throw new ASN1Exception(exception);
    }
    return retval;
  }

  /**
   * <i>See ASN1ContentFactory interface documentation.</i>
   * <p>
   * Creates the CMS user data content, sets its digest algorithms
   * and reads it from the specified input stream.
   *
   * @param contentTypeOID         the content defined by this object
   *                               identifier
   * @param input                  the stream to read the content from
   * @param desecureParams         see caller for details
   * @param context                see caller for details
   * @param contentFactories       see caller for details
   * @param digestAlgorithmIdentifiers list of Strings (digest algorithm
   *                               OIDs in dotted notation)
   *
   * @return the associated content object, or null if the OID
   *         is not appropriate for this factory
   *
   * @exception ASN1Exception when encountered errors
   */
  public MessagingContent createASN1Content(
              ASN1ObjectIdentifier contentTypeOID,
              InputStream          input,
              DesecureParams       desecureParams,
              ASNExtContext        context,
              Vector               contentFactories,
              Vector               digestAlgorithmIdentifiers)
    throws ASN1Exception
  {
    CMSContent retval = null;
    try
    {
      if (contentTypeOID.equals(this.contentType))
      {
        // Order matters: the digest algorithms must be set before fromASN1Stream, because reading
        // digests the content with whatever algorithms are set at that moment.
        retval = new CMSUserData(this.contentType);
        retval.addDigestAlgorithms(digestAlgorithmIdentifiers);
        retval.fromASN1Stream(input, desecureParams, context);
      }
    }
    catch (Exception exception)
    {
      // Failures while reading or writing the plain text surface here as ASN1Exception.
      throw new ASN1Exception(exception);
    }
    return retval;
  }

  /**
   * Returns CMS user data ASN.1 type based on the given
   * content info.
   *
   * @param contentInfo the content info containing information
   *                    regarding content type and content itself
   *
   * @return CMS user data content or null if the content type
   *         is not the expected one
   */
  public CMSUserData fromContentInfo(CMSContentInfo contentInfo)
  {
    CMSUserData userData = null;
    if (isUserData(contentInfo))
    {
      // This assumes the content stored for this OID is a CMSUserData; any other class throws
      // ClassCastException.
      userData = (CMSUserData)contentInfo.retrieveContent();
    }
    return userData;
  }

  /**
   * Returns a clone of the contentType.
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
   * Indicates if the located ContentInfo represents CMS User Data.
   *
   * @param contentInfo the content info holding CMS User Data
   *
   * @return true if the object identifier is that of the User Data,
   *         false otherwise
   */
  public boolean isUserData(CMSContentInfo contentInfo)
  {
    boolean result = false;
    if (contentInfo != null)
    {
      ASN1ObjectIdentifier contentType = contentInfo.getContentType();
      // A content info with no content type never counts as user data.
      if (contentType != null)
        result = contentType.equals(this.contentType);
    }
    return result;
  }

  /**
   * Sets the ASN1ObjectIdentifier to be used in identifying which
   * content type to create. 
   *
   * @param contentType an ASN1ObjectIdentifier for this
   *        CMS content type factory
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
}
