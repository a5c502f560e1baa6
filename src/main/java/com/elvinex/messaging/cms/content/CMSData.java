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
import com.elvinex.jcrypto.utils.OIDs;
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
 * CMSData represents a stream of bytes that can be optionally 
 * have a digest calculated on them.
 * <pre>
 * concrete type:
 * CMSData ::= OCTET STRING
 * </pre>
 */
public class CMSData implements CMSContent {

	private byte[] encodedBytes = null;

	/**
	 * Content is held as bytes, as a stream, or both. setContentBytes drops the stream, and
	 * toASN1Stream streams only while contentBytes is null.
	 */
	private byte[] contentBytes = null;

	private InputStream contentInputStream = null;

	protected ASN1ObjectIdentifier contentType = OIDs.data;

	protected MessagingContent internalMessage = null;

	/**
	 * When this is non-empty, fromASN1Stream reads the content through digest streams, one per
	 * algorithm, and keeps the results in digestResults.
	 */
	protected Vector digestAlgorithms = null;

	protected Vector digestResults = null;

	/**
	 * These factories are handed to the content callback in fromASN1Stream. The copy constructor
	 * does not carry them over.
	 */
	private Vector contentFactories = null;

	private ASN1OctetString octetString = null;
	 
	/**
	 * Default constructor; does not populate any fields.
	 */
	public CMSData() {
	} // CMSData

	/**
	 * Construct a new CMSData from an existing ASN1Object
	 *
	 * @param obj the ASN1Object to make this Object out of
	 *
	 * @exception ASN1Exception 
	 */
	public CMSData(ASN1Object obj) throws ASN1Exception  {
		fromASN1Object(obj);
	} // CMSData

  /**
   * Copy constructor clones an existing CMSData.
   *
   * @param handle The CMSData to clone.
   */
  public CMSData(CMSData handle) {
  	if (handle != null) {
  		// Bytes, type, digest vectors and internal message are copied through getters, and the
  		// vectors are shallow clones. The input stream is shared, so reading it through either
  		// object consumes it for both.
  		this.contentBytes = handle.getContentBytes();
  		this.contentInputStream = handle.getContentInputStream();
  		this.contentType = handle.getContentType();
  		this.internalMessage = handle.getInternalMessage();
  		this.digestAlgorithms = handle.getDigestAlgorithms();
  		this.digestResults = handle.getDigestResults();
  	}
  } // CMSData

	/**
	 * Constructs a CMSData whose content is read from an input stream.
	 *
	 * @param inStream 
	 */
	public CMSData(InputStream inStream) {
		try {
			this.contentInputStream = inStream;
		}catch(Exception ex){}
	} // CMSData

	/**
	 * Constructor creates a CMSData object from an input stream.
	 *
	 * @param inStream 
	 * @param desecureParams
	 * @param parentExtContext
	 *
	 * @exception ASN1Exception
	 * @exception CoderException 
	 */
	public CMSData(final InputStream inStream, DesecureParams desecureParams, 
		final ASNExtContext parentExtContext)
	 throws ASN1Exception, CoderException {
		fromASN1Stream(inStream, desecureParams, parentExtContext);
	} // CMSData

	/**
	 * Construct a CMSData from a byte array.
	 *
	 * @param content the CMSData content
	 */
	public CMSData(byte[] content) {
		// A null array throws NullPointerException here.
		this.contentBytes = new byte[content.length];
		System.arraycopy(content, 0, contentBytes, 0, content.length);
	} // CMSData
	
	/**
	 * addDigestAlgorithms adds digest algorithms that can be used on this CMSData.
	 *
	 * Multiple digest algorithm can be added to a CMSData. A digest will be calculated
	 * on an internal message for each added digest algorithm.
	 * 
	 * @param digestAlgorithms the digestAlgorithms to add
	 */
	public void addDigestAlgorithms(Vector digestAlgorithms){
		if (digestAlgorithms != null) {
			// A shallow clone: later changes to the caller's Vector do not reach this object, but
			// the elements are shared.
			this.digestAlgorithms = (Vector)digestAlgorithms.clone();
		}
		else{
			this.digestAlgorithms = null;
		}
	} // addDigestAlgorithms

	/**
	 * Returns a copy of this CMSData.
	 *
	 * @return The clone.
	 */
	public Object clone(){
		return new CMSData(this);
	} // clone

	/**
	 * Create a CMSData out of an exisiting ASN1Object.
	 *
	 * @param asn1IncomingObj the ASN1Object to make this CMSData out of
	 *
	 * @exception ASN1Exception 
	 */
	public void fromASN1Object(ASN1Object asn1IncomingObj)
	 throws ASN1Exception {
		// A null argument leaves the object unchanged.
		if (asn1IncomingObj != null) {
			ASN1OctetString anASN1OctetString = null;

			if (asn1IncomingObj instanceof ASN1OctetString) {
				anASN1OctetString = (ASN1OctetString)asn1IncomingObj;
			}

			else if (asn1IncomingObj instanceof ASN1ContextSpecific) {
				// implicitly tagged
				if (asn1IncomingObj.taggedContext() == ASNExtContext.TAG_IMPLICIT) {
					try {
						anASN1OctetString = (ASN1OctetString)DERCoder.decodeImplicit(
						 asn1IncomingObj, ASN1.OCTET_STRING);
					}
					catch (CoderException ce) {
						throw new ASN1Exception("could not parse implicit data "+
						 "as an octet string", ce);
					}
				}
				// explicitly tagged
				else if (asn1IncomingObj.taggedContext() == ASNExtContext.TAG_EXPLICIT) {
					try {
						anASN1OctetString = (ASN1OctetString)DERCoder.decodeExplicit(
						 asn1IncomingObj);
					}
					catch (CoderException ce) {
						throw new ASN1Exception("could not parse explicit data "+
						 "as an octet string", ce);
					}
				}
			}

			// Any other input leaves anASN1OctetString null, and the resulting exception is
			// rethrown below as ASN1Exception. Bytes and stream both come from the same octet
			// string.
			try {
				contentBytes = anASN1OctetString.getValue();
				contentInputStream = anASN1OctetString.getInputStream();
			}
			catch(Exception ex){
				throw new ASN1Exception(ex.getMessage());
			}

		}
	} // fromASN1Object

	/**
	 * fromASN1Stream create a CMSData out of an input stream.
	 *
	 * @param inStream the input to create from
	 * @param desecureParams
	 *
	 * @exception ASN1Exception 
	 * @exception CoderException 
	 */
	public void fromASN1Stream(final InputStream inStream, 
		DesecureParams desecureParams) 
	 throws ASN1Exception, CoderException {
		// A SEQUENCE context is used when the caller supplies none.
		fromASN1Stream(inStream, desecureParams, new ASNExtContext(ASN1.SEQUENCE));
	} // fromASN1Stream

	/**
	 * fromASN1Stream create a CMSData out of an input stream.
	 *
	 * @param inStream the input to create from
	 * @param desecureParams parameters supplying the content callback, output stream and digest results
	 * @param parentContext parent context
	 * 
	 * @exception ASN1Exception 
	 * @exception CoderException 
	 */
	public void fromASN1Stream(final InputStream inStream, final DesecureParams desecureParams, 
		final ASNExtContext parentContext)
	 throws ASN1Exception, CoderException {

		BufferedInputStream contentInputStream = null;
		try	{
			contentInputStream = new CMSContentInputStream(inStream, parentContext);
		}
		catch (Exception e) {
			throw new ASN1Exception(e);
		}

		try {
			// addDigestAlgorithms must be called before this method, or no digest is computed here
			// and the results come from desecureParams instead.
			if (this.digestAlgorithms != null && this.digestAlgorithms.size() > 0) {
				this.digestResults = CMSUtils.getDigestStreams(contentInputStream, 
					null, this.digestAlgorithms);
				// the original stream is no longer used in the calculation of a digest
				InputStream digestStream = ((CMSDigestInfo)this.digestResults.elementAt(0)).getInputStream();
				// The callback then reads through the first digest entry's stream, so every byte
				// it consumes passes through the digest calculation.
				contentInputStream = new BufferedInputStream(digestStream);
			}

			// desecureParams must be non-null and supply a callback. The callback's result is
			// stored as a clone.
			setInternalMessage(desecureParams.retrieveContentCallback().streamContent(
				contentInputStream, desecureParams.retrieveContentOutputStream(), this,
				this.contentFactories));

		}
		catch(CMSException cmsex){
			throw new ASN1Exception(cmsex);
		}

		// Digest values can only be finalised after the callback has read the whole stream, so
		// this step must stay after streamContent.
		if (this.digestResults != null) {
			try {
				CMSUtils.updateDigestResults(this.digestResults);
			}
			catch (CMSException cmsex) {
				throw new ASN1Exception(cmsex);
			}
		}
		else {
			// When this object computed no digests, retrieveContentDigestResults reports whatever
			// desecureParams holds.
			this.digestResults = desecureParams.retrieveDigestResults();
		}
	} // fromASN1Stream

	/**
	 * Returns the byte array held by the CMSData.
	 *
	 * @return The byte array held by the CMSData.
	 */
	public byte[] getContentBytes(){
		// A copy is returned, or null when no bytes are set.
		byte [] contentBytesCopy = null;
		if (contentBytes != null) {
			contentBytesCopy = new byte[contentBytes.length];
			System.arraycopy(contentBytes, 0, contentBytesCopy, 0, contentBytes.length);
		}
		return contentBytesCopy;
	} // getContentBytes

	/**
	 * getContentInputStream.
	 *
	 * @return InputStream
	 */
	public InputStream getContentInputStream(){
		return this.contentInputStream;
	} // getContentInputStream

	/**
	 * getContentType 
	 * 
	 * @return ASN1ObjectIdentifier
	 */
	public ASN1ObjectIdentifier getContentType(){
		ASN1ObjectIdentifier retOid = null;
		if (contentType != null) {
			// A clone is returned so callers cannot alter the stored OID.
			retOid = (ASN1ObjectIdentifier)contentType.clone();
		}
		return retOid;
	} // getContentType

	/**
	 * getDigestAlgorithms
	 *
	 * @return Vector
	 */
	public Vector getDigestAlgorithms(){
		Vector retDigestAlgorithms = null;
		if (digestAlgorithms != null) {
			retDigestAlgorithms = (Vector)digestAlgorithms.clone();
		}
		return retDigestAlgorithms;
	} // getDigestAlgorithms

	/**
	 * getDigestResults.
	 *
	 * @return Vector
	 */
	public Vector getDigestResults(){
		 Vector retDigestResults = null;
		 if (digestResults != null) {
			retDigestResults = (Vector)digestResults.clone();
		 }
		 return retDigestResults;
	} // getDigestResults

	/**
	 * getInternalMessage.
	 *
	 * @return MessagingContent
	 */
	public MessagingContent getInternalMessage(){
		if (internalMessage != null) {
		  // Both the getter and setInternalMessage clone, so no caller shares the stored instance
		  // through them.
		  return (MessagingContent)internalMessage.clone();
		}

		return internalMessage;
	} // getInternalMessage

	/**
	 * hasContentBytes.
	 *
	 * @return boolean - true if it has bytes.
	 */
	public boolean hasContentBytes(){
		// An empty array counts as having no bytes.
		return (contentBytes != null && contentBytes.length > 0);
	} // hasContentBytes

	/**
	 * hasContentInputStream.
	 *
	 * @return boolean - true if contentInputStream exists
	 */
	public boolean hasContentInputStream(){
		return (contentInputStream != null);
	} // hasContentInputStream

	/**
	 * CMSData does not have encapsulated content.
	 * 
	 * @return boolean false
	 */
	public boolean hasEncapsulatedContent() {
		return false;
	} // hasEncapsulatedContent
	
	/**
	 * @return String
	 */
	public String info(){
		String anInfo = new String("Data");
		if (internalMessage != null) {
			anInfo = anInfo + new String("[") + internalMessage.info() + 
			 new String("]");
		}
		return anInfo;
	} // info

	/**
	 * Returns the Vector of digest results.
	 *
	 * @return Vector The vector of digest results.
	 */
	public Vector retrieveContentDigestResults(){
		// Unlike getDigestResults, this returns the live Vector.
		return digestResults;
	} // retrieveContentDigestResults

	/**
	 * CMSData does not have encapsulated content.
	 * 
	 * @return CMSContent null
	 */
	public CMSContent retrieveEncapsulatedContent(){
		return null;
	} // retrieveEncapsulatedContent

	/**
	 * Returns the internal message.
	 *
	 * @return MessagingContent
	 */
	public MessagingContent retrieveInternalMessage(){
		// Unlike getInternalMessage, this returns the stored instance itself.
		return internalMessage;
	} // retrieveInternalMessage

	/**
	 * Set the byte array of the CMSData.
	 *
	 * @param contentBytes the byte array that makes up the CMSData.
	 *
	 * @exception CMSException 
	 */
	public void setContentBytes(byte[] contentBytes) throws CMSException {
		if (contentBytes != null) {
			// A non-null array clears any stream, so only the bytes remain. null clears the bytes
			// and leaves the stream as it is.
			if (hasContentInputStream()) {
				setContentInputStream(null);
			}
			this.contentBytes = new byte[contentBytes.length];
			System.arraycopy(contentBytes, 0, this.contentBytes, 0, contentBytes.length);
		}
		else {
			this.contentBytes = null;
		}
	}

	/**
	 * Set the vector of ContentFactories.
	 *
	 * @param contentFactories the vector of ASN1ContentFactory objects that are 
	 * registered with this CMSData.
	 */
	public void setContentFactories(Vector contentFactories){
		// A null Vector throws NullPointerException here.
		this.contentFactories = (Vector)contentFactories.clone();
	} // setContentFactories

	/**
	 * setContentInputStream.
	 *
	 * @param contentInputStream the stream to read the content from
	 *
	 * @exception CMSException
	 */
	public void setContentInputStream(InputStream contentInputStream)
	 throws CMSException {
		this.contentInputStream = contentInputStream;
	} // setContentInputStream

	/**
	 * CMSData does not have encapsulated content.
	 * 
	 * @param content ignored
	 *
	 * @exception CMSException always
	 */
	public void setEncapsulatedContent (CMSContent content)
	throws CMSException {
		throw(new CMSException("CMSData has no encapsulated content."));
	} // setEncapsulatedContent

	/**
	 * Set the object that the CMSData wraps.
	 *
	 * @param internalMessage the object that this contains
	 */
	public void setInternalMessage (MessagingContent internalMessage) {
		if (internalMessage != null) {
		  this.internalMessage = (MessagingContent)internalMessage.clone();
		}
		else {
			this.internalMessage = null;
		}

	} // setInternalMessage

	/**
	 * Converts this CMSData into an ASN1Object.
	 * 
	 * @return ASN1Object the ASN.1 object representing this object.
	 *
	 * @exception ASN1Exception 
	 */
	public ASN1Object toASN1Object() throws ASN1Exception {
		ASN1OctetString anASN1OctetString = new ASN1OctetString(contentBytes);

		try {
			if (contentBytes != null && contentBytes.length > 0){
				// Each call recomputes and overwrites digestResults. Null or empty content keeps
				// the previous results.
				digestResults = CMSUtils.digest(contentBytes, digestAlgorithms);
				if (digestResults != null)
					CMSUtils.updateDigestResults(digestResults);
			}
		}
		catch(Exception e) {
			throw new ASN1Exception(e);
		}

		return anASN1OctetString;
	} // toASN1Object

	/**
	 * toASN1Stream.
	 *
	 * @param outStream the output stream to write to
	 * 
	 * @exception ASN1Exception 
	 * @exception CoderException 
	 */
	public void toASN1Stream(OutputStream outStream) throws ASN1Exception, CoderException {
		toASN1Stream(outStream, new ASNExtContext(ASN1.SEQUENCE));
	} // toASN1Stream

	/**
	 * toASN1Stream.
	 *
	 * @param outStream the output stream to write to
	 * @param parentExtContext 
	 * 
	 * @exception ASN1Exception 
	 * @exception CoderException 
	 */
	public void toASN1Stream(OutputStream outStream, ASNExtContext parentExtContext)
	 throws ASN1Exception, CoderException {

		try	{
			if (contentInputStream != null && contentBytes == null){
				InputStream digestStream = contentInputStream; 
				if (this.digestAlgorithms != null) {
					this.digestResults = CMSUtils.getDigestStreams(contentInputStream, 
						null, this.digestAlgorithms);
					// the original stream is no longer used in the calculation of a digest
					if (this.digestResults != null && this.digestResults.size() > 0) {
						digestStream = ((CMSDigestInfo)this.digestResults.elementAt(0)).getInputStream();
					}
				}

				octetString = new ASN1OctetString(digestStream);

				// The parent context's tag is applied to the octet string: explicit wraps it,
				// implicit replaces its tag.
				if (parentExtContext.isExplicit()) {
					octetString.setExplicit(parentExtContext.taggedValue());
				}
				else if (parentExtContext.isImplicit()) {
					octetString.setImplicit(parentExtContext.taggedValue());
				}

				// With a null outStream nothing is encoded, but octetString is still built.
				if (outStream != null) {
					BERCoder.encode(octetString, outStream);
				}
				if (digestResults != null) {
					try	{
						CMSUtils.updateDigestResults(digestResults);
					}
					catch (CMSException cmsex) {
						throw new ASN1Exception(cmsex);
					}
				}
			}
			// The byte path runs only while digestResults is null. If digests exist from an
			// earlier call or from the stream path, nothing is written here.
			if (digestResults == null && contentBytes != null) {
				octetString = (ASN1OctetString)toASN1Object();

				if (parentExtContext.isExplicit()) {
					octetString.setExplicit(parentExtContext.taggedValue());
				}
				else if (parentExtContext.isImplicit()) {
					octetString.setImplicit(parentExtContext.taggedValue());
				}

				if (outStream != null) {
					BERCoder.encode(octetString, outStream);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including CoderException, becomes an ASN1Exception that keeps only
			// the message text.
			throw new ASN1Exception("CMSData::toASN1Stream()" + e.getMessage());
		}
	} // toASN1Stream

} // CMSData
