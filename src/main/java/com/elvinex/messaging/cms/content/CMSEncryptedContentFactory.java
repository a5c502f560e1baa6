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
 * Content factory for CMSEncryptedData.
 ******/

public class CMSEncryptedContentFactory implements ASN1ContentFactory {

	/**
	 * Default constructor.
	 ******/
	public CMSEncryptedContentFactory () {
	}

	/**
	 * Copy constructor.
	 ******/
	public CMSEncryptedContentFactory (CMSEncryptedContentFactory factory) {
	}

	/**
	 * Returns a copy of the factory.
	 ******/

	public Object clone() {
		// The factory holds no state, so the copy constructor has nothing to copy.
		return new CMSEncryptedContentFactory (this);
	}

	/**
	 * Creates an ASN1Content from the input specified.
	 * @param dataType the ASN1ObjectIdentifier of the content type.
	 * @param dataIn the ASN1Object.
	 * @param params the tagging context of the content.
	 * @param contentFactories the vector of content factories in case there are nested objects.
	 * @returns MessagingContent, null if no recognised supported content.
	 * @exception ASN1Exception for ASN.1 errors.
	 ******/

	public MessagingContent createASN1Content (
	ASN1ObjectIdentifier dataType, ASN1Object dataIn, ASNExtContext params, Vector contentFactories) throws ASN1Exception {
		CMSContent content = null;
		// Null is returned for any type other than encryptedData, which tells the caller this
		// factory does not handle the content.
		try {
			// CMS EncryptedData
			if (dataType.equals(OIDs.encryptedData)) {
				CMSEncryptedData encryptedData = new CMSEncryptedData();
				// The factories are passed on before decoding so that content nested inside the
				// encrypted data can be built.
				encryptedData.setContentFactories (contentFactories);
				// The tagging described by params is removed before the EncryptedData sequence is
				// parsed.
				encryptedData.fromASN1Object(CMSUtils.readTaggedObject(dataIn, params));
				content = encryptedData;
			}
		}
		catch (Exception e) {
			throw new ASN1Exception (e);
		}
		return content;
	}

	/**
	 * Creates an ASN1Content from the input specified.
	 * @param dataType the ASN1ObjectIdentifier of the content type.
	 * @param dataIn the InputStream.
	 * @param params DesecureParams with additional decoding info.
	 * @param context the content operation context.
	 * @param contentFactories the vector of content factories in case there are nested objects.
	 * @returns MessagingContent, null if no recognised supported content.
	 ******/
	public MessagingContent createASN1Content (
	ASN1ObjectIdentifier dataType, InputStream dataIn, DesecureParams params,
	ASNExtContext context, Vector contentFactories, Vector cryptoAlgorithms)
	throws ASN1Exception {
		CMSContent content = null;
		try {
			// CMS EncryptedData
			if (dataType.equals(OIDs.encryptedData)) {
				content = new CMSEncryptedData();
				// The factories must be set before fromASN1Stream, because nested content is
				// decoded during that call.
				content.setContentFactories (contentFactories);
				content.fromASN1Stream (dataIn, params, context);
			}
		}
		catch (Exception e) {
			throw new ASN1Exception (e);
		}
		return content;
	}

	/**
	 * Casts a CMSContentInfo object to CMSEncryptedData.
	 * @param contentInfo the CMSContentInfo object.
	 * @returns the CMSEncryptedData object from the CMSContentInfo or null if it is not CMSEncryptedData.
	 ******/
	public static CMSEncryptedData fromContentInfo (CMSContentInfo contentInfo) {
		CMSEncryptedData encryptedData = null;
		if (isEncryptedData (contentInfo)) {
			// The cast relies on content of type encryptedData always being held as a
			// CMSEncryptedData.
			encryptedData = (CMSEncryptedData) contentInfo.retrieveContent();
		}
		return encryptedData;
	}

	/**
	 * Checks if a CMSContentInfo object contains CMSEncryptedData.
	 * @param contentInfo the CMSContentInfo object
	 * @returns true if CMSEncryptedData, false otherwise.
	 ******/
	public static boolean isEncryptedData (CMSContentInfo contentInfo) {
		boolean isEncryptedData = false;
		// A null content info or one with no content type counts as not encrypted.
		if (contentInfo != null) {
			ASN1ObjectIdentifier type = contentInfo.getContentType();
			if (type != null) {
				isEncryptedData = (type.equals (OIDs.encryptedData));
			}
		}
		return isEncryptedData;
	}
}
