package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1ContextSpecific;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.messaging.cms.CMSContentInputStream;
import com.elvinex.messaging.cms.CMSDigestInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The default concrete implementation for CMSContent.
 * <p>
 * This concrete CMSContent implements streaming and non-streaming data. 
 * This implementation of CMSContent CAN NOT sign or encrypt the data; only digest it.
 */

public class CMSDefaultContent implements CMSContent 
{
	private byte[] encodedBytes = null;
	private byte[] contentBytes = null;
	private InputStream contentInputStream = null;
	protected ASN1ObjectIdentifier contentType = null;
	protected MessagingContent internalMessage = null;
	protected Vector digestAlgorithms = null;     //AlgorithmID Implementations 
	protected Vector digestResults = null;        //CMSDigestInfo
	private Vector contentFactories = null;
	private ASN1OctetString octetString = null;

	/**
	 * Empty Construction.
	 */ 
	public CMSDefaultContent() 
	{
	}	

	/**
	 * CMSDefaultContent from ASN1Object.
	 * ASN1Object is either an ASN1OctetString or an implicit or explicit
	 * context-specific container of an ASN1OctetString.
	 * @param asn1Object ASN1Object An ASN1OctetString or a taggedContext ASN1ContextSpecific.
	 * @exception ASN1Exception Thrown if there is an error reading the object into
	 * an object.
	 */
	public CMSDefaultContent(ASN1Object asn1Object) throws ASN1Exception 
	{
		fromASN1Object(asn1Object);
	}	

	/**
	 * CMSDefaultContent from an ASN1ObjectIdentifier.
	 * @param oid (ASN1ObjectIdentifier) The ASN1ObjectIdentifier to set as the
	 * contentType for this new content.
	 */
	public CMSDefaultContent(ASN1ObjectIdentifier oid) 
	{
		contentType = oid;
	}	

	/**
	 * Clone Construction.
	 * @param content CMSDefaultContent The CMSDefaultContent to clone.
	 */ 
	public CMSDefaultContent(CMSDefaultContent content) 
	{
		if (content != null) 
		{
			// The bytes, content type, internal message and digest vectors arrive as copies
			// through the getters; the input stream is shared with the source, and the content
			// factories are not carried over.
			contentBytes = content.getContentBytes();
			contentInputStream = content.getContentInputStream();
			contentType = content.getContentType();
			internalMessage = content.getInternalMessage();
			digestAlgorithms = content.getDigestAlgorithms();
			digestResults = content.getDigestResults();
		}
	}

	/**
	 * CMSDefaultContent from an inputStream.
	 * @param inputStream InputStream The InputStream to read from.
	 */
	public CMSDefaultContent(InputStream inputStream) {
		try {
			contentInputStream = inputStream;
		}
		catch(Exception ex) {}	
	}	
	
	/**
	 * CMSDefaultContent from inputStream.
	 * <p>This method will create a new CMSDefaultContent by streaming
	 * the given input stream as described in fromASN1Stream.
	 * @param inputStream InputStream The data to parse and create this object from.
	 * @param params DesecureParams Desecure's functionality callback extension.
	 * @param context ASNExtContext Indicates whether the incoming ASN1 wraps the [0] content.
	 * @exception ASN1Exception Thrown if there is an error in reading in the 
	 * resulting object.
	 * @exception CoderException Thrown if there is an error in converting the 
	 * content from binary array of bytes to an ASN1 structure.
	 */
	public CMSDefaultContent(InputStream inputStream, DesecureParams params, ASNExtContext context) 
		throws ASN1Exception, CoderException 
	{
		fromASN1Stream(inputStream, params, context);
	}

	/**
	 * Creates a copy of the input bytes and stores it as the content bytes.
	 * @param inputBytes byte[] The content bytes.
	 */
	public CMSDefaultContent(byte[] inputBytes) {
		// A null array throws NullPointerException.
		contentBytes = new byte[inputBytes.length];
		System.arraycopy(inputBytes, 0, contentBytes, 0, inputBytes.length);
	}

	/**
	 * Saves a vector of DigestAlgorithms to use in 
	 * this content.
	 * Vector of AlgorithmIdentifiers. 
	 */
	public void addDigestAlgorithms(Vector algorithms) {
		if (algorithms != null) {
			// Vector.clone is shallow: later changes to the caller's vector are not seen, but its
			// elements are shared.
			digestAlgorithms = (Vector)algorithms.clone();
		}	
		else {
			digestAlgorithms = null;
		}
	}

	/**
	 * Clone this CMSContent implementation.  
	 * Derived classes should always override this method
	 * as this method will only clone the CMSDefaultContent data.
	 * Not the extended CMSContent data.
	 * @return object A clone of this CMSDefaultContent.
	 */  
	public Object clone() {
		return new CMSDefaultContent(this);
	}

	/**
	 * Initializes this content based on an ASN1Object.
	 * The data encoded within this CMSContent's CMSContentInfo is simply added
	 * to this object (as an OctetString), without any instrestpretation.
	 * @param asn1Object ASN1Object the content to add to this object.
	 * @throws ASN1Exception Thrown if a parse error occurs.
	 */   
	public void fromASN1Object(ASN1Object asn1Object) 
		throws ASN1Exception 
	{
		// A null object leaves all fields unchanged.
		if (asn1Object != null) {
			ASN1OctetString octetString = null;
			if (asn1Object instanceof ASN1OctetString) {
				octetString = (ASN1OctetString)asn1Object;
			}
			else if (asn1Object instanceof ASN1ContextSpecific) {
				// 1 = implicitly tagged, 2 = explicitly tagged
				if (asn1Object.taggedContext() == ASNExtContext.TAG_IMPLICIT) {
					try {
						octetString = (ASN1OctetString)DERCoder.decodeImplicit(asn1Object, ASN1.OCTET_STRING);
					} catch (CoderException ce) {
						throw new ASN1Exception("could not parse implicit data as an octet string", ce);
					}
				} else if (asn1Object.taggedContext() == ASNExtContext.TAG_EXPLICIT) {
					try {
						octetString = (ASN1OctetString)DERCoder.decodeExplicit(asn1Object);
					} catch (CoderException ce) {
						throw new ASN1Exception("could not parse explicit data as an octet string", ce);
					}
				}
			}
			// octetString stays null for a context-specific object that is neither implicitly nor
			// explicitly tagged, or for any other object type; the resulting exception is rethrown
			// as an ASN1Exception with its message only.
			try {
				// Both the bytes and the stream are set here, bypassing the either-or rule of the
				// setters, so toASN1Stream afterwards encodes the bytes.
				contentBytes = octetString.getValue();
				contentInputStream = octetString.getInputStream();
			} catch (Exception e) { throw new ASN1Exception(e.getMessage()); }
		}
	}

	/**
	 * Reads, parses and converts a stream of data into this CMSContent,
	 * using a SEQUENCE context.
	 * @param inputStream InputStream The stream to read from.
	 * @param desecureParams DesecureParams Desecure's Callback mechanism information.
	 * @throws ASN1Exception Thrown if a parse error occurs.
	 * @throws CoderException Thrown if problems occur decoding the data.
	 */   
	public void fromASN1Stream(InputStream inputStream,DesecureParams desecureParams)
		throws ASN1Exception,CoderException 
	{
		// SEQUENCE is the default context for streamed parsing.
		fromASN1Stream(inputStream,desecureParams,new ASNExtContext(ASN1.SEQUENCE));	
	}
	
	/**
	 * Reads, parses and converts a stream of data into this CMSContent.
	 * The stream is wrapped in a CMSContentInputStream, optionally digested, and
	 * handed to the content callback of the DesecureParams; the result becomes
	 * the internal message of this content.
	 * @param inputStream InputStream The stream to read from.
	 * @param desecureParams DesecureParams Desecure's Callback mechanism information.
	 * @param context ASNExtContext to read from.
	 * @throws ASN1Exception Thrown if a parse error occurs.
	 * @throws CoderException Thrown if problems occur decoding the data.
	 */   
	public void fromASN1Stream(InputStream inputStream, DesecureParams desecureParams,
												ASNExtContext context)
		throws ASN1Exception,CoderException
	{
		BufferedInputStream bufferedInputStream = null; 
		try {
			// Any failure while wrapping the stream in CMSContentInputStream is rethrown as an
			// ASN1Exception.
			bufferedInputStream = new CMSContentInputStream(inputStream,context);
		} catch (Exception e) {
			throw new ASN1Exception(e);
		}
		try {
			// Unlike toASN1Stream, an empty algorithm vector skips digesting here.
			if (digestAlgorithms != null && digestAlgorithms.size() > 0) {
				digestResults = CMSUtils.getDigestStreams(bufferedInputStream,null,digestAlgorithms);
				// Only the first CMSDigestInfo's stream replaces the buffered stream, and the
				// callback reads the content through it.
				CMSDigestInfo digInfo = (CMSDigestInfo)digestResults.elementAt(0);
				InputStream iStream = digInfo.getInputStream();
				bufferedInputStream = new BufferedInputStream(iStream);
			}
			// desecureParams must not be null, and contentFactories is still null unless
			// setContentFactories was called; the callback result is stored as a clone.
			setInternalMessage(desecureParams.retrieveContentCallback()
				.streamContent(bufferedInputStream,desecureParams.retrieveContentOutputStream(),this,contentFactories));
		} catch (CMSException ce) {
			throw new ASN1Exception(ce);
		}	
		// The digest values are updated only after the callback has consumed the stream, so they
		// cover everything it read.
		if (digestResults != null) {
			try {
				CMSUtils.updateDigestResults(digestResults);
			} catch (CMSException cmsException) {
				throw new ASN1Exception(cmsException);
			}
		}
		else {
			// With no digest algorithms set, the digest results are taken from desecureParams
			// instead.
			digestResults = desecureParams.retrieveDigestResults();
		}
	}


	/**
	 * Returns the Content elements contained within this object.
	 * @return byte[] Copy of contained content bytes, can be null.
	 */   
	public byte[] getContentBytes() {
		byte[] ret_bytes = null;
		if (contentBytes != null) {
			ret_bytes = new byte[contentBytes.length];
			System.arraycopy(contentBytes, 0, ret_bytes, 0, contentBytes.length);
		}	
		return ret_bytes;
	}

	/**
	 * Returns an input stream filled with the Contents data.
	 * @return InputStream The stream where the content can be read from.
	 */   
	public InputStream getContentInputStream() {
		return contentInputStream;
	}

	/**
	 * Returns the ASN1ObjectIdentifier indicating the content type of this CMSContent.
	 * @return ASN1ObjectIdentifier A copy of the object identifier indicating what type of content this is.
	 */   
	public ASN1ObjectIdentifier getContentType() {
		ASN1ObjectIdentifier oid = null;
		if (contentType != null) {
			oid = (ASN1ObjectIdentifier)contentType.clone();
		}
		return oid;
	}

	/**
	 * Returns a copy of the digest algorithms set for this content, or null
	 * if none were set.
	 * @return Vector AlgorithmIdentifier objects indicating what digest algorithms to use 
	 * when creating the CMSContent
	 */   
	public Vector getDigestAlgorithms() {
		Vector ret_vector = null;
		if (digestAlgorithms != null) {
			ret_vector = (Vector)digestAlgorithms.clone();
		}
		return ret_vector;
	}
	
	/**
	 * Returns a Vector of DigestInfo objects that were produced for the streamed content
	 * of the encoded CMSContentInfo objects.  Returns null if this information was not
	 * available.  
	 * @return Vector The results of a streaming operation.  Consists of valid CMSDigestinfo
	 * objects.
	 */   
	public Vector getDigestResults() {
		Vector ret_vector = null;
		if (digestResults != null) {
			ret_vector = (Vector)digestResults.clone();
		}	
		return ret_vector;
	}
	
	/**
	 * Returns a copy of the internal message of this content.
	 * @return MessagingContent copy of the internal message, can be null.
	 */   
	 public MessagingContent getInternalMessage() {
		 MessagingContent message = null;
		 if (internalMessage != null) {
			 message = (MessagingContent)internalMessage.clone();
		}
		return message;
	}
	
	/**
	 * To quickly tell if this object has contentBytes.
	 * @return boolean true if contentBytes were set.
	 */   
	public boolean hasContentBytes() {
		return contentBytes != null;
	}
	
	/**
	 * To quickly tell if this object has contentInputStream set.
	 * @return boolean true if contentInputStream were set.
	 */   
	public boolean hasContentInputStream() {
		return contentInputStream != null;
	}
	
	/**
	 * To tell if this object supports encapsulated content.
	 * @return boolean always false for this implementation.
	 */   
	public boolean hasEncapsulatedContent() {
		return false;
	}	
	
	/**
	 * Provides some info text describing the contents of this content.
	 * @return String describing any internal messaging content.
	 */   
	public String info() {
		String infoText = new String("CMSDefaultContent");
		if (internalMessage != null) {
			infoText += new String("[") + internalMessage.info() + new String("]");
		}
		return infoText;
	}
	
	/**
	 * Returns a vector of contentDigest Results.
	 * @return Vector  a vector of digest results.
	 */   
	public Vector retrieveContentDigestResults() {
		// This returns the stored vector itself, unlike getDigestResults, which returns a copy.
		return digestResults;
	}
	
	/**
	 * Returns encapsulated content.
	 * This implementation has no encapsulated content.
	 * @return CMSContent  always null.
	 */   
	public CMSContent retrieveEncapsulatedContent() {
		return null;
	}	
	
	/**
	 * Returns the internal MessagingContent object.
	 * @return MessagingContent object that was set in the setInternalMessage method.
	 */   
	public MessagingContent retrieveInternalMessage() {
		// This returns the stored object itself, unlike getInternalMessage, which returns a clone.
		return internalMessage;
	}

	/**
	 * Set a copy of the passed bytes to this CMSContent internal content bytes.
	 * @param contentBytes byte[] The content which you'd like to add.
	 * @exception CMSException Thrown if the contentInputStream has already been set, since both can not be set.
	 */
	public void setContentBytes(byte[] contentBytes) 
		throws CMSException 
	{
		if (contentBytes != null) {
			if (hasContentInputStream()) {
            // The bytes and the stream are mutually exclusive; passing null always clears the
            // bytes, even while a stream is set.
            throw new CMSException("CMSData::setContentBytes() - inputStream is already set.  Cannot set both.");
			}
			this.contentBytes = new byte[contentBytes.length];
			System.arraycopy(contentBytes, 0, this.contentBytes, 0, contentBytes.length);
		}
		else {
			this.contentBytes = null;
		}
	}

	/**
	 * Sets the content factories that can be used by this content type.
	 */
	public void setContentFactories(Vector factories) {
		// factories must not be null.
		contentFactories = (Vector)factories.clone();
	}
	
	/**
	 * Set the contentInputStream for this object.
	 * @param contentStream InputStream the stream which you'd like to add.
	 * @exception CMSException Thrown if the contentBytes have already been set, since both can not be set.
	 */
	public void setContentInputStream(InputStream contentStream) 
		throws CMSException 
	{
		// This throws whenever bytes are set, even when contentStream is null.
		if (hasContentBytes()) {
			throw new CMSException(
				"CMSData::setContentInputStream() - contentBytes is already set.  Cannot set both.");
		}
		this.contentInputStream = contentStream;
	}	
	
	/**
	 * Setting the Nested Content interface
	 * @param content CMSContent The content to encapsulate.
	 * @exception CMSException Always thrown, since this content has no encapsulated content.
	 */
	public void setEncapsulatedContent(CMSContent content)
		throws CMSException 
	{
		throw new CMSException("CMSData has no encapsulated content.");
	}
	   
	/**
	 * Sets the internal message to a copy of the passed in content.
	 * @param content MessagingContent The content that will be used by this object.
	 */   
	 public void setInternalMessage(MessagingContent content) {
		 if (content != null) {
			 // A clone is stored, so later changes to the caller's object are not seen here.
			 internalMessage = (MessagingContent)content.clone();
		}
		else {
			internalMessage = null;
		}	 
	}
	
	/**
	 * Converts this ASN1Interface into an ASN1Object.
	 * This method can not be used if only a contentInputStream is set.
	 * <p>
	 * This implementation creates simply an ASN1OctetString object.
	 * This implementation does not add any tagged context to the data.
	 *
	 * @return ASN1Object toASN1Object representing this object, or null if there are no content bytes.
	 * @throws ASN1Exception Thrown if a contentInputStream and no content bytes are set.
	 */   
	public ASN1Object toASN1Object()
		throws ASN1Exception 
	{
		// Bytes win when both are set; with neither set, null is returned rather than an
		// exception.
		if (hasContentInputStream() && !hasContentBytes()) {
			throw new ASN1Exception("CMSDefaultContent::toASN1Object()"
				+"Cannot convert between ASN1Objects and ASN1Streams. Use toASN1Stream() instead.");
		}		
		ASN1OctetString asn1Content = null;
		if (contentBytes != null) {
			asn1Content = new ASN1OctetString(contentBytes);
		}	
		return asn1Content;
	}

	/**
	 * Converts this ASN1Interface into an encoded representation of this object,
	 * using a SEQUENCE context.
	 * @param encodeStream output stream to write the encoded data to.
	 * @throws ASN1Exception Thrown if a parse error occurs.
	 * @throws CoderException Thrown if there is a problem encoding the data.
	 */   
	public void toASN1Stream(OutputStream encodeStream)
		throws ASN1Exception , CoderException 
	{
		// SEQUENCE is the default context for streamed encoding.
		toASN1Stream(encodeStream,new ASNExtContext(ASN1.SEQUENCE));	
	}
	
	/**
	 * Converts this ASN1Interface into an encoded representation of this object.
	 * If a contentInputStream and no content bytes are set, the stream is (optionally digested and)
	 * encoded as an OctetString; otherwise the content bytes are encoded, unless digest
	 * results exist.
	 * @param encodeStream output stream to write the encoded data to.
	 * @param context ASNExtContext giving the tagging to apply.
	 * @throws ASN1Exception Thrown if a parse error occurs.
	 * @throws CoderException Thrown if there is a problem encoding the data.
	 */   
	public void toASN1Stream(OutputStream encodeStream, ASNExtContext context)
		throws ASN1Exception , CoderException 
	{
		InputStream inStream = null;
		try {
			if (contentInputStream != null) {
				// The stream path is taken only when no content bytes exist; with both set, the
				// bytes path below is used.
				if (contentBytes == null) {
					inStream = contentInputStream;
					if (digestAlgorithms != null) {
						// The encoder reads through the first digest stream in place of the raw
						// content stream; an empty result keeps the raw stream and leaves
						// digestResults set.
						digestResults = CMSUtils.getDigestStreams(contentInputStream,null,digestAlgorithms);			
						if (digestResults != null && digestResults.size() > 0) {
							CMSDigestInfo digInfo = (CMSDigestInfo)digestResults.elementAt(0);
							inStream = digInfo.getInputStream();
						}	
					}
					octetString = new ASN1OctetString(inStream);
					if (context.isExplicit()) {
						octetString.setExplicit(context.taggedValue());
					}	
					else if (context.isImplicit()) {
						octetString.setImplicit(context.taggedValue());
					}	
					// With a null encodeStream the octet string is still built, but nothing is
					// written and the content stream is not read.
					if (encodeStream != null) {
						BERCoder.encode(octetString,encodeStream);
					}
					// This must run after the encoder has read the stream, because the digest
					// streams only see the content that has been read through them.
					if (digestResults != null) {
						try {
							CMSUtils.updateDigestResults(digestResults);
						} catch (CMSException cmsException) {
							throw new ASN1Exception(cmsException);
						}
					}	
				}
			}
			// Content bytes are encoded only while digestResults is null; once a streamed encode
			// or parse has filled digestResults, a later call writes nothing for the bytes.
			if (digestResults == null && contentBytes != null) {
				// This cannot throw or return null here, since contentBytes is non-null.
				octetString = (ASN1OctetString)toASN1Object();
				if (context.isExplicit()) {
					octetString.setExplicit(context.taggedValue());
				}	
				else if (context.isImplicit()) {
					octetString.setImplicit(context.taggedValue());
				}
				if (encodeStream != null) {
					BERCoder.encode(octetString,encodeStream);
				}
			}
		} catch (Exception e) {
			// Every failure in this method, including a CoderException from BERCoder, reaches the
			// caller as an ASN1Exception that carries only the message text, so the declared
			// CoderException never escapes from here.
			throw new ASN1Exception("CMSData::toASN1Stream()"+e.getMessage());
		}
	}
}
