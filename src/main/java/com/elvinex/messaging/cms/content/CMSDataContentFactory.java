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
 * Builds CMSData for the data content type only. Any other content type yields null.
 */
public class CMSDataContentFactory implements ASN1ContentFactory {

	public CMSDataContentFactory() {
	} // CMSDataContentFactory

	/**
	 * The factory holds no state, so copying and cloning carry nothing over.
	 */
	public CMSDataContentFactory(CMSDataContentFactory f) {
	} // CMSDataContentFactory

	public Object clone() {
		return new CMSDataContentFactory(this);
	} // clone

	public MessagingContent createASN1Content(ASN1ObjectIdentifier contentType, 
		ASN1Object content, ASNExtContext parentExtContext, Vector factories)
	 throws ASN1Exception {
		MessagingContent asn1Content = null;
		try {
			// A null contentType throws here, and the exception is rethrown wrapped in
			// ASN1Exception.
			if (contentType.equals(OIDs.data)) {
				CMSData dataObj = new CMSData();
				dataObj.fromASN1Object(CMSUtils.readTaggedObject(content, parentExtContext));
				asn1Content = dataObj;
			}
		}
		catch(Exception ex) {
			throw new ASN1Exception(ex);
		}

		return asn1Content;
	}

	public MessagingContent createASN1Content(ASN1ObjectIdentifier contentType, InputStream is, 
		DesecureParams desecureParams, ASNExtContext parentExtContext, 
		Vector factories, Vector digestAlgorithms)
	 throws ASN1Exception {
		MessagingContent asn1Content = null;

		try {
			// parse type == data (raw)
			if (contentType.equals(OIDs.data)) {
				CMSContent content = new CMSData();
				// Digest algorithms and factories must be set before fromASN1Stream, which uses
				// both while reading the stream.
				content.addDigestAlgorithms(digestAlgorithms);
				content.setContentFactories(factories);
				content.fromASN1Stream(is, desecureParams, parentExtContext);
				asn1Content = content;
			}
		}
		catch(Exception ex) {
			throw new ASN1Exception(ex);
		}

		return asn1Content;
	} // createASN1Content

	/**
	 * fromContentInfo static casts a CMSContentInfo to a CMSData if possible.
	 *
	 * @param contentInfo contentInfo to be cast.
	 * @return CMSData	the contentInfo as a CMSData; null if not a CMSData.
	 */
	public static CMSData fromContentInfo (CMSContentInfo contentInfo) {
		CMSData data = null;
		if (isData(contentInfo)) {
			 // The cast relies on the content type alone. Content typed as data that is not a
			 // CMSData throws ClassCastException.
			 data = (CMSData)contentInfo.retrieveContent();
		}
		return data;
	} // fromContentInfo

	/**
    * isData checks to see if the contentinfo has a CMSData content 
    * type.
    *
    * @param contentInfo contentInfo to be checked.
    * @return boolean	if this contentInfo has a CMSData content type.
    */
	public static boolean isData (final CMSContentInfo contentInfo) {
		boolean same = false;
		if (contentInfo != null) {
			 ASN1ObjectIdentifier cType = contentInfo.getContentType();
			 if (cType != null) {
				  same = cType.equals(OIDs.data);
			 }
		}
		return same;
	} // isData
} // CMSDataContentFactory
