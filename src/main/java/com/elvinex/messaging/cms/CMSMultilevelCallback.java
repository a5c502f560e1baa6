package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.utils.MessagingCallback;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
* Implements a MessagingCallback for CMS. This can be attached to the
* MessagingService to call specific CMS logic.
*
* @see MessagingService
*/
public class CMSMultilevelCallback implements MessagingCallback {

	private Vault vault = null;
	
	/**
	* Creates a new instance of CMSMultilevelCallback
	*/
	public CMSMultilevelCallback(Vault vault) {
		this.vault = vault;
	}
	
	/**
	* Make a new instance with the same values as this one
	*/
	public Object clone() {
		return new CMSMultilevelCallback(vault);
	}
	
	/**
	* This method will be called once all the content regions are known.
	* It desecures the content using the vault.
	*
	* @param inputStream The stream containing the data. This may be null
	* @param outputStream The current stream of data. This may be null
	* @param content The content value.
	* @param regions If messaging set up regions names, then a vector with them in it.
	* @exception CMSException desecuring the content
	*/
	public MessagingContent streamContent(InputStream inputStream, OutputStream outputStream, MessagingContent content, Vector regions)
	throws CMSException, ASN1Exception, CoderException {
		CMSContentInfo contentInfo = null;
		
		try {
			contentInfo = CMS.desecure(inputStream, outputStream, vault, regions);
		} catch(Exception ex) {
			throw new CMSException(ex);
		}
		
		return contentInfo.getContent();
	}
}
