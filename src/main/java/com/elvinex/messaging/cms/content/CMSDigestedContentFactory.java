package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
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
* Factory for creating CMSDigestedContent from ASN1 Information.
* @see CMSDigestedData
*/
public class CMSDigestedContentFactory implements ASN1ContentFactory {

	/**
	 * Empty Construction.
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory()
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory(CMSDigestedContentFactory)
	 */ 
	public CMSDigestedContentFactory() {
	}	

	/**
	 * Clone Construction.
	 * @param factory CMSDigestedContentFactory The Factory to clone.
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory()
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory(CMSDigestedContentFactory)
	 */ 
	public CMSDigestedContentFactory(CMSDigestedContentFactory factory) {
	}
	
	/**
	 * Clones the current object into a new CMSDigestedContentFactory object.
     * <p>A clone is a blank state of the class type.
	 * @return object for futher casting as a CMSDigestedContentFactory object.
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory()
	 * @see CMSDigestedContentFactory#CMSDigestedContentFactory(CMSDigestedContentFactory)
	 */
	public Object clone() {
		return new CMSDigestedContentFactory(this);
	}

	/**
	 * Used to generate CMSDigestedData from an ASN1Object.
	 * @param contentOID the ASN1ObjectIdentifier of the CMSDigestedData containing the content for this CMSContent. 
	 * @param asn1Object ASN1Object  An ASN1ContextSpecific object containing the content.
	 * @param context ASNExtContext Indicates whether the incoming ASN1 wraps the [0] content.
	 * This context will be the indication of whether to expect data as an OctetString or 
	 * a Sequence.
	 * @param contentFactories vector containing content factories to be used.
	 * @return CMSDigestedData  The requested CMSDigestedData object or null 
	 * if the contentOID does not indicate a digestedData.
	 * @throws ASN1Exception Thrown if the content could not be created.
	 */   
	public MessagingContent createASN1Content(ASN1ObjectIdentifier contentOID,  ASN1Object asn1Object, ASNExtContext context, Vector contentFactories)  
		throws ASN1Exception {
		MessagingContent objectContent = null;
		try {
			if (contentOID.equals(OIDs.digestedData)) {
					objectContent = new CMSDigestedData();
					((CMSContent)objectContent).setContentFactories(contentFactories);
					((ASN1Interface)objectContent).fromASN1Object(CMSUtils.readTaggedObject(asn1Object,context));
			}
		} catch (Exception e) {
			throw new ASN1Exception(e);
		}
		return objectContent;
	}

	/**
	 * Used to generate CMSDigestedData from an ASN1Stream.
	 * @param contentType the ASN1ObjectIdentifier of the CMSDigestedData containing the content for this CMSContent. 
	 * @param inputStream InputStream to parse.
	 * @param desecureParams DesecureParams Desecure's callback mechanism information.
	 * @param context ASNExtContext Indicates whether the incoming ASN1 wraps the [0] content.
	 * This context will be the indication of whether to expect data as an OctetString or 
	 * a Sequence.
	 * @param contentFactories vector containing content factories to be used.
	 * @param digestResults vector of digest results, not used by this factory.
	 * @return CMSContent  The requested CMSDigestedData object or null if the contentType does not
	 * indicate a digestedData.
	 * @throws ASN1Exception Thrown if the content could not be created.
	 */   
	 public MessagingContent createASN1Content(ASN1ObjectIdentifier contentType,  InputStream inputStream,DesecureParams desecureParams, ASNExtContext context, Vector contentFactories, Vector digestResults)  
		throws ASN1Exception {
		CMSContent content = null;
		try {
			if (contentType.equals(OIDs.digestedData)) {
				content = new CMSDigestedData();
				content.setContentFactories(contentFactories);
				content.fromASN1Stream(inputStream,desecureParams,context);
			}
		} catch (Exception e) {
			throw new ASN1Exception(e);
		}
		return content;
	}

	/**
	 * Returns the CMSDigestedData contained in this CMSContentInfo.
	 * @param contentInfo CMSContentInfo presumed to be containing a CMSDigestedData object.
	 * @returns CMSDigestedData or null if there is not CMSDigestedData in the contentInfo.
	 */
	public static CMSDigestedData fromContentInfo(CMSContentInfo contentInfo) {
		CMSDigestedData digestedData = null;
		if (isDigestedData(contentInfo)) {
			digestedData = (CMSDigestedData)contentInfo.retrieveContent();
		}	
		return digestedData;
	}

	/**
	 * Is the given contentInfo a digested data?
	 * @param contentInfo contentInfo to verify that it contains a CMSDigestedData object.
	 * @returns true if the contentInfo contains a CMSDigestedData object.
	 */
	public static boolean isDigestedData(CMSContentInfo contentInfo) {
		boolean digestedData = false;
		ASN1ObjectIdentifier contentType = null;
		if (contentInfo != null) {
			contentType = contentInfo.getContentType();
			if (contentType != null) {
				digestedData = contentType.equals(OIDs.digestedData);
			}
		}	
		return digestedData;
	}
}
