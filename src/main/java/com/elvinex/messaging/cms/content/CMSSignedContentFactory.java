package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASN1ContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.util.Vector;

/**
 *  Factory used to construct a CMSSignedData object.
 *
 *  @see     CMSSignedData
 */
public class CMSSignedContentFactory implements ASN1ContentFactory {

   /**
    * This factory holds no state, so the copy constructor and clone just create a new instance.
    */
   public CMSSignedContentFactory() {
  }

  /**
   *  Creates a signed-content factory from another signed-content factory.
   *
   *  @param  factory  <code>CMSSignedContentFactory</code> to create the factory from.
   */
  public CMSSignedContentFactory(CMSSignedContentFactory factory) {
  }


  /**
   *  Returns a copy of this object.
   *
   *  @return  a copy of this object.
   */
  public Object clone() {

    return new CMSSignedContentFactory(this);
  }


  /**
   *  Creates a SignedData object, given an ASN1Object
   *  representation of SignedData.
   *
   *  @param  contentType  object identifier of the content type.
   *  @param  asn1_object  an object of type contentType.
   *  @param  ctx  the tag and implicit/explicit values for this object.
   *  @param factories Content factories passed on to the created object.
   *
   * @return  a SignedData object based on asn1_object, or <code>null</code>
   *          if the content type is not signed-data.
   *
   *  @exception  ASN1Exception If an error occurs while creating a SignedData object.
   */
  public MessagingContent createASN1Content(
     ASN1ObjectIdentifier contentType,
     ASN1Object asn1_object,
     ASNExtContext ctx,
     Vector factories)
    throws ASN1Exception {

    CMSSignedData returnVal = null;
    try {
      // A content type other than signed-data yields null; a null contentType surfaces as
      // ASN1Exception.
      if ( contentType.equals(OIDs.signedData)) {

        returnVal = new CMSSignedData();
        // Factories must be set before decoding for nested content to be recognized.
        returnVal.setContentFactories(factories);
        // readTaggedObject removes the tagging described by ctx before the SignedData is decoded.
        returnVal.fromASN1Object(CMSUtils.readTaggedObject(asn1_object,ctx));
      }

    } catch (Exception e) {

      // Any failure, runtime exceptions included, is rethrown as ASN1Exception.
      throw new ASN1Exception(e);
    }

    return returnVal;
  }


  /**
   *  Given an InputStream representation of SignedData,
   *  creates a CMSSignedData object.
   *
   *  @param  contentType  object identifier of the content type.
   *  @param  in  an InputStream of type contentType.
   *  @param params Decoding parameters passed on to the created object.
   *  @param ctx  implicit/explicit type of this object.
   *  @param contentFactories Content factories passed on to the created object.
   *  @param decodingFilters This parameter is ignored for this type of content.
   *
   *  @return  a SignedData object based on the stream, or <code>null</code>
   *           if the content type is not signed-data.
   *
   *  @exception ASN1Exception  Thrown if an error occurs while creating a SignedData object.
   *
   *  @see com.elvinex.jcrypto.utils.OIDs#signedData
   */
  public MessagingContent createASN1Content(
      ASN1ObjectIdentifier contentType,
      InputStream in,
      DesecureParams params,
      ASNExtContext ctx,
      Vector contentFactories,
      Vector decodingFilters)
    throws ASN1Exception {

    CMSContent returnVal = null;

    try{

      // decodingFilters is ignored, and other OIDs return null.
      if ( contentType.equals(OIDs.signedData)) {

        returnVal = new CMSSignedData();
        returnVal.setContentFactories(contentFactories);
        returnVal.fromASN1Stream(in,params,ctx);
      }
    } catch (Exception e) {

      throw new ASN1Exception(e);
    }

    return returnVal;
  }


  /**
   *  Returns a CMSSignedData object if the
   *  CMSContentInfo contains one.
   *
   *  @param  info    CMSContentInfo containing a CMSSignedData.
   *
   *  @return  CMSSignedData contained within a CMSContentInfo,
   *           null otherwise.
   *
   *  @see CMSContentInfo#retrieveContent()
   *  @see CMSSignedData
   *  @see CMSContentInfo
   *  @see com.elvinex.jcrypto.utils.OIDs#signedData
   */
  static public CMSSignedData fromContentInfo(CMSContentInfo info) {

    CMSSignedData returnVal = null;

    if ( isSignedData(info)) {

      // The cast relies only on the content type OID check in isSignedData.
      returnVal = (CMSSignedData)info.retrieveContent();
    }

    return returnVal;
  }

  /**
   *  Determines if a CMSContentInfo contains a
   * CMSSignedData object.
   *
   *
   *  @param  info CMSContentInfo to test for CMSSignedData.
   *
   *  @return  <code>boolean true</code> if CMSContentInfo contains
   *           CMSSignedData object, <code>false</code> otherwise.
   *
   */
  static public boolean isSignedData(CMSContentInfo info) {

    boolean returnVal = false;

    // A null info or a null content type gives false instead of throwing.
    if ( (info != null) && (info.getContentType() != null) ) {

      returnVal = info.getContentType().equals(OIDs.signedData);
    }

    return returnVal;
  }
}
