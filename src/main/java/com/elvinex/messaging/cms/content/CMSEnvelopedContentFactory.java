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
 *  Factory used to construct an CMSEnvelopedData object.
 *
 *  @see     CMSEnvelopedData
 */
public class CMSEnvelopedContentFactory implements ASN1ContentFactory {

  /**
   * This factory holds no state, so the copy constructor and clone only create a new instance.
   */
  public CMSEnvelopedContentFactory() {
  }

  /**
   *  Creates envelopedcontentfactory from another envelopedcontentfactory object.
   *
   *  @param  factory CMSEnvelopedContentFactory to create envelopedcontentfactory from.
   */
  public CMSEnvelopedContentFactory(CMSEnvelopedContentFactory factory) {

  }


  /**
   *  Returns a clone of this object.
   *
   *  @return  a clone of this object.
   */
  public Object clone() {

    return new CMSEnvelopedContentFactory(this);
  }

  /**
   *  Creates an enveloped-data object, given an ASN1Object and
   * the object identifier of the content type.
   *
   *  @param  contentType  the object identifier for the type of the enclosed content
   *  @param  asn1_object  Encoded EnvelopedData object.
   *  @param  ctx  the tag of this asn1_object
   *  @param contentFactories Content factories passed on to the created object.
   *
   *  @return  an enveloped-data object that contains the decoded data, or
   *           <code>null</code> if the content type is not enveloped-data.
   *
   *  @exception ASN1Exception Thrown if an error occurs while creating an EnvelopedData object.
   */
  public MessagingContent createASN1Content(
      ASN1ObjectIdentifier contentType,
      ASN1Object asn1_object,
      ASNExtContext ctx,
      Vector contentFactories )
    throws ASN1Exception {
    // A content type other than enveloped-data yields null rather than an error.
    CMSEnvelopedData returnVal = null;
    try {
      // A null contentType raises an exception inside the try, so it surfaces as ASN1Exception.
      if ( contentType.equals(OIDs.envelopedData)) {

        returnVal = new CMSEnvelopedData();
        // Factories are set before decoding so that nested content types can be recognized.
        returnVal.setContentFactories(contentFactories);
        // readTaggedObject removes the tagging described by ctx before the EnvelopedData is
        // decoded.
        returnVal.fromASN1Object(CMSUtils.readTaggedObject(asn1_object,ctx));
      }
    } catch (Exception e) {
      // Every failure, including runtime exceptions, is reported as ASN1Exception.
      throw new ASN1Exception(e);
    }

    return returnVal;
  }



  /**
   *  Creates an enveloped-data object, given an InputStream.
   *
   *  @param  oid  the object identifier for the type of the enclosed content
   *  @param  inputStream  Encoded EnvelopedData object.
   *  @param params Decoding parameters passed on to the created object.
   *  @param ctx  the tag of this asn1_object
   *  @param contentFactories Content factories passed on to the created object.
   *  @param decodingFilters This parameter is ignored for this type of content.
   *
   *  @return  an enveloped-data object that contains the decoded data, or
   *           <code>null</code> if the content type is not enveloped-data.
   *
   *  @exception ASN1Exception Thrown if an error occurs while creating an EnvelopedData object.
   */
  public MessagingContent createASN1Content(
      ASN1ObjectIdentifier oid,
      InputStream inputStream,
      DesecureParams params,
      ASNExtContext ctx,
      Vector contentFactories,
      Vector decodingFilters)
    throws ASN1Exception {

    CMSContent returnVal = null;

    try {

      // decodingFilters is never used, and an OID other than enveloped-data returns null.
      if ( oid.equals(OIDs.envelopedData)) {

        returnVal = new CMSEnvelopedData();
        returnVal.setContentFactories(contentFactories);
        returnVal.fromASN1Stream(inputStream,params,ctx);
      }
    } catch (Exception e) {

      throw new ASN1Exception(e);
    }

    return returnVal;
  }


  /**
   *  Returns an CMSEnvelopedData object if the CMSContentInfo contains one.
   *
   *  @param  content_info  CMSContentInfo containing an CMSEnvelopedData.
   *
   *  @return  <code>CMSEnvelopedData</code> contained within the CMSContentInfo,
   *           <code>null</code> otherwise.
   *
   *  @see  CMSContentInfo#retrieveContent()
   *  @see  CMSEnvelopedData
   *  @see  CMSContentInfo
   *  @see com.elvinex.jcrypto.utils.OIDs#envelopedData
   */
  static public CMSEnvelopedData fromContentInfo(CMSContentInfo content_info) {

    CMSEnvelopedData rv = null;

    if ( isEnvelopedData(content_info) ) {

        // The type test relies on the content type OID only; the cast assumes the content object
        // matches it.
        rv = (CMSEnvelopedData)content_info.retrieveContent();
    }

    return rv;
  }


  /**
   *  Determines if CMSContentInfo contains an CMSEnvelopedData object.
   *
   *
   *  @param  content_info  CMSContentInfo to test for CMSEnvelopedData.
   *
   *  @return  <code>boolean true</code> if CMSContentInfo contains
   *           CMSEnvelopedData object, <code>false</code> otherwise.
   *
   */
  static public boolean isEnvelopedData(CMSContentInfo content_info) {

    boolean rv = false;

    // A null info or a null content type gives false instead of throwing.
    if ( (content_info != null) && ( content_info.getContentType() != null) ) {

        rv = content_info.getContentType().equals(OIDs.envelopedData);
    }

    return rv;
  }
}
