/*
 * Declares the contract for CMS content that can be ASN.1-encoded and used as messaging content.
 * Implementations hold their payload as a byte array or an input stream, and may nest another
 * CMSContent as encapsulated content. Encoding and decoding work on streams.
 */
package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface CMSContent extends ASN1Interface, MessagingContent {

	/**
	 * Callers can test this before calling retrieveEncapsulatedContent.
	 */
	public boolean hasEncapsulatedContent();

	public void addDigestAlgorithms (Vector digestAlgorithms)
	throws CMSException;

	public CMSContent retrieveEncapsulatedContent();

	public Vector retrieveContentDigestResults();

	public void setEncapsulatedContent (CMSContent content)
	throws CMSException;

	/**
	 * This and hasContentInputStream report which of the two payload forms is present.
	 * getContentBytes and setContentBytes declare coder and ASN.1 exceptions, so callers must
	 * handle those failures as well as CMSException.
	 */
	public boolean hasContentBytes();

	public byte[] getContentBytes()
	throws CoderException, ASN1Exception, CMSException;

	public void setContentBytes(byte [] contentBytes)
	throws CoderException, ASN1Exception, CMSException;

	public void setContentInputStream(InputStream stream)
	 throws CMSException;

	public boolean hasContentInputStream();

	public java.io.InputStream getContentInputStream() throws CMSException;

  /**
   * @param factories contentFactories
   */
  public void setContentFactories(Vector factories) throws CMSException;

  /**
   * @return Vector - digestAlgorithms
   */
  public Vector getDigestAlgorithms() throws CMSException;
  
  /**
   * Decoding always takes DesecureParams. The overload below adds an ASNExtContext named implicit,
   * which pairs with the toASN1Stream overload that takes the same type.
   */
  public void fromASN1Stream(InputStream is, DesecureParams params) 
  throws ASN1Exception, CoderException;
  
  public void fromASN1Stream(InputStream is, DesecureParams params, ASNExtContext implicit)
  throws ASN1Exception, CoderException;
  
  public void toASN1Stream(OutputStream os) throws ASN1Exception, CoderException;
  
  public void toASN1Stream(OutputStream os, ASNExtContext implicit) 
  throws ASN1Exception, CoderException;
 
}
