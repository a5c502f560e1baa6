package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.messaging.cms.content.CMSContent;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSDigestedContentFactory;
import com.elvinex.messaging.cms.content.CMSEncryptedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.ess.ESSReceipt;
import com.elvinex.messaging.ess.ESSReceiptContentFactory;
import com.elvinex.messaging.utils.ASN1ContentFactory;
import com.elvinex.messaging.utils.ASN1StreamingInterface;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
This object is the CMS <code>ContentInfo</code> type that is the container for CMS content. This
contains:<br><br>

ContentType contentType - identifies the type of the content.<br>
ASN1Interface content - the content.
*/
public
class CMSContentInfo 
implements ASN1Interface, 
           ASN1StreamingInterface, 
           Cloneable {

  	/**
  	 * Null until parsed or set. The content type is derived from it, so with no content
  	 * getContentType() returns null and toASN1Object() throws.
  	 */
  	protected CMSContent content = null; 
  	/**
  	 * Parsers try these in order and keep the first non-null result. Null here makes
  	 * fromASN1Object install the defaults but makes fromASN1Stream throw.
  	 */
  	protected Vector contentFactories = null; 
 	protected Vector digestAlgorithms = null;

 	
	/**
	 * Creates an empty content info.
	 */
 	public CMSContentInfo(){} 

 	/**
 	* Create a CMSContent object from an ASN.1 object.
 	* @param asnObject The ASN.1 object (SEQUENCE).
 	* @param contentFactories the vector of content factories used to create the content objects.
 	* @exception ASN1Exception thrown when an error occurs using <code>fromASN1Object </code> to parse <code>asnObject</code>.
 	*/
 	public 
 	CMSContentInfo(ASN1Object asnObject, Vector contentFactories)
 	throws ASN1Exception{ 
 		//initialize the content factories
 		setContentFactories(contentFactories); 
 		//parse the asnObject
 		fromASN1Object(asnObject); 
	} 

 	/**
 	* Create a CMSContentInfo object from a single other CMSContentInfo object.
 	* @param other the object from which to create this object.
 	*/
 	public 
 	CMSContentInfo (CMSContentInfo other){
 		// The content is cloned, while the factory and digest-algorithm Vectors are
 		// shallow-copied, so the factory objects themselves are shared with other.
 		if(other!=null && other.getContent()!=null){
 			content = (CMSContent)other.getContent().clone(); 
 		}else{
 			content = null; 
 		} 
 		if(other!=null){
 			contentFactories = other.getContentFactories(); 
 			addDigestAlgorithms(other.digestAlgorithms); 
 		}
 	}

 	/**
 	* Create a CMSContentInfo from a <code>CMSContent</code> object.
 	* @param content the CMS content.
 	*/
 	public 
 	CMSContentInfo (CMSContent content)
 	{ 
 		// Factories and digest algorithms stay null here; fromASN1Object installs the default
 		// factories when it needs them.
 		if(content!=null){ 
 			//store a clone of the content if the content is not null.
 			this.content = (CMSContent)content.clone(); 
 		}else{
 			this.content = null; 
 		}
 	}

 	/**
 	* Creating a CMSConentInfo from a stream
 	* @param inputStream the ASN.1 stream to create the content from.
 	* @param desecureParams security parameters (cert finder and key index etc)
 	* @param asnExtContextContainer the stream's ASN.1 extension stack block 
 	* @param contentFactories the vector of content factories used to create the content objects.
 	* @param digestAlgorithms used in the message digest
 	* @exception ASN1Exception thrown when an error occurs parsing the stream.
 	* @exception CoderException thrown when an error occurs when decoding the byte stream.
 	*/
 	public 
 	CMSContentInfo(InputStream inputStream, 
 			DesecureParams desecureParams, 
 			ASNExtContext asnExtContextContainer, 
 			Vector contentFactories, 
 			Vector digestAlgorithms)
 	throws ASN1Exception, CoderException{ 
 		setContentFactories(contentFactories);
 		addDigestAlgorithms(digestAlgorithms);
 		fromASN1Stream(inputStream, desecureParams, asnExtContextContainer); 
 	}

 	/**
 	* Creating a CMSConentInfo from a stream
 	* @param inputStream the ASN.1 stream to create the content from.
 	* @param desecureParams security parameters (cert finder, and key index etc)
 	* @param contentFactories the vector of content factories used to create the content objects.
 	* @param digestAlgorithms used in the message digest
 	* @exception ASN1Exception thrown when an error occurs parsing the stream.
 	* @exception CoderException thrown when an error occors when decoding the byte stream.
 	*/
 	public 
 	CMSContentInfo(InputStream inputStream, 
		DesecureParams desecureParams, 
		Vector contentFactories, 
    	Vector digestAlgorithms)
 	throws ASN1Exception, CoderException{ 
 		setContentFactories(contentFactories); 
 		addDigestAlgorithms(digestAlgorithms); 
 		fromASN1Stream(inputStream, desecureParams);	
	}

 	/**
 	* Create a CMSContentInfo object and write it to an outputStream.
 	* @param outputStream the stream to write to.
 	* @exception ASN1Exception thrown when an error occurs using <code>toASN1Stream</code> to write <code>outputStream</code>.
 	* @exception CoderException thrown when an error occurs when encoding the byte stream.
 	*/
 	public 
 	CMSContentInfo(OutputStream outputStream) 
 	throws ASN1Exception, CoderException{
 		// Content is null at this point, so only the outer wrapper is written, with no contentType
 		// inside it.
 		toASN1Stream(outputStream);
 	}

 	/**
 	* Create a CMSContentInfo object and write it to an outputStream.
 	* @param outputStream the stream to write to.
 	* @param asnExtContextContainer the ASN.1 extension block (not necessarily the stack block.).
 	* @exception ASN1Exception thrown when an error occurs using <code>toASN1Stream</code> to write <code>outputStream</code>.
 	* @exception CoderException thrown when an error occurs when encoding the byte stream.
 	*/
 	public 
 	CMSContentInfo(OutputStream outputStream, ASNExtContext asnExtContextContainer) 
 	throws ASN1Exception, CoderException{ 
 		toASN1Stream(outputStream, asnExtContextContainer); 	
 	}


 	//-----------------------------
 	// Interface Setter Operations
 	//-----------------------------
	 
 	/**
 	* Adds to the content factory list.
 	* @param contentFactory the content factory to add.
 	*/
 	public void 
 	addContentFactory(ASN1ContentFactory contentFactory){
 		// Null factories are ignored. A new factory goes to the end of the list, so it is tried
 		// only after the existing ones fail to produce content.
 		if (contentFactory != null){ 
 			if (contentFactories == null){
 				contentFactories = new Vector();
 			}
 			contentFactories.addElement(contentFactory); 
 		} 
 	}
	 
 	/**
 	* Sets the digest algorithms passed on to the content factories.
 	*/
 	public void 
 	addDigestAlgorithms(Vector digestAlgorithms){ 
 		if (digestAlgorithms != null){ 
 			// Shallow copy: the Vector is new, its elements are shared.
 			this.digestAlgorithms = (Vector)digestAlgorithms.clone();
 		}else{
 			this.digestAlgorithms = null; 
 		}
 	}
 	 
 	/**
 	* Creates and returns a copy of this object.
 	* @return a copy of this object
 	*/
 	public Object 
 	clone(){
 		return new CMSContentInfo(this); 
 	}
 	 
 	/**
 	* Parse an ASN.1 Object into this object.
 	*@param asnObject the ASN.1 object to parse
 	*@exception ASN1Exception thrown when an error occurs indexing the ASN.1 object (<code>asnObject</code>) or validating the oid and/or content factory list.
 	*/
 	public void 
 	fromASN1Object(ASN1Object asnObject) 
 	throws ASN1Exception{
 		// A non-SEQUENCE input fails here with ClassCastException rather than ASN1Exception.
 		ASN1Sequence sequence = (ASN1Sequence)asnObject; 
 		ASN1ObjectIdentifier contentTypeOID = (ASN1ObjectIdentifier)sequence.getComponent(0);
 		// Content is parsed only when the sequence has exactly two components. With only the
 		// contentType, content stays as it was and the OID read above is not kept, since the type
 		// is always taken from content.
 		if (sequence.getNumberOfComponents()==2){
 			ASN1Object contentObject = sequence.getComponent(1);

 			// The content field must carry tag [0]; any other tag is rejected.
 			if (contentObject.taggedValue()==0){
 				if (contentFactories == null){
 					setContentFactories(); 
 				} 
 				// Stops at the first factory that returns non-null. If content was already set
 				// before this call, no factory runs and the earlier content is kept.
 				for (int i=0; i<contentFactories.size() && content == null; i++){
 					content = (CMSContent)((ASN1ContentFactory)contentFactories.elementAt(i)).createASN1Content(
 							contentTypeOID, 
 					        contentObject, 
 					        new ASNExtContext(
 					        		ASNExtContext.TAG_EXPLICIT, 
 					        		0, 
 					        		ASN1.SEQUENCE
 					        ), 
 					        contentFactories 
 					); 
 				} 
 				if (content == null){ 
 					throw new ASN1Exception("ContentInfo.fromASN1Object(ASN1Object asnObj) - "
 							+"Could not parse content with unknown content-type "
 							+contentTypeOID.toString()+" using content factories."); 
 				} 
 			}else{
 				throw new ASN1Exception("ContentInfo.fromASN1Object(ASN1Object asnObj) - "
 					+"the content in this ASN.1 object is not explicitly tagged 0."); 
			} 
		} 
 	} 
 	 
 	/**
 	* Reads data from an ASN1 encoded stream and initializes this object.
 	* @param contentInfoAsnStream The stream containing the encoded content.
 	* @param desecureParams security parameters (cert finder, and key index etc)
 	* @exception ASN1Exception Thrown when an error occurs using an <code>ASNExtContext</code> object to parse <code>contentInfoAsnStream</code>.
 	* @exception CoderException thrown when an error occurs when decoding the byte stream.
 	*/ 
 	public void 
 	fromASN1Stream(InputStream contentInfoAsnStream, DesecureParams desecureParams)
 	throws ASN1Exception, CoderException{
 		// The outer ContentInfo defaults to a plain SEQUENCE.
 		ASNExtContext asnExtContextContainer = null; 
 		if (!contentInfoAsnStream.markSupported()){
 			contentInfoAsnStream = new BufferedInputStream(contentInfoAsnStream); 
 		}
 		asnExtContextContainer = new ASNExtContext(ASN1.SEQUENCE);
 		this.fromASN1Stream (contentInfoAsnStream, desecureParams, asnExtContextContainer);
	}

	/**
     Reads data from an ASN1 encoded stream and initializes this object.
     @param contentInfoAsnStream The stream containing the encoded content.
     @param desecureParams security parameters (cert finder, key index, etc).
     @param asnExtContextContainer the ASN.1 extension block (not necessarily the stack block.).
     @exception ASN1Exception Thrown when an error occurs using an <code>ASNExtContext</code> object to parse <code>contentInfoAsnStream</code>.
     @exception CoderException thrown when an error occurs when decoding the byte stream.
     */
 	public void 
 	fromASN1Stream(InputStream contentInfoAsnStream, DesecureParams desecureParams, ASNExtContext asnExtContextContainer)
 	throws ASN1Exception, CoderException{ 
 		if (!contentInfoAsnStream.markSupported()){
 			contentInfoAsnStream = new BufferedInputStream(contentInfoAsnStream); 
 		}
 		// Reads only the header of the outer wrapper; its components are then pulled one by one
 		// from the stream.
 		ASN1IOUObject contentInfoObject = CMSUtils.readTaggedIOUObject(contentInfoAsnStream, asnExtContextContainer); 
 		
 		if (contentInfoObject == null){
 			throw new ASN1Exception("CMSContentInfo.fromASN1Stream(InputStream is) - Expected outer ContentInfo");
 		} 
 		
 		ASN1ObjectIdentifier contentTypeOID = null;

 		ASN1IOUObject contentTypeObject = contentInfoObject.getNextComponent();

 		if (contentTypeObject == null){
 			throw new ASN1Exception("CMSContentInfo.fromASN1Stream(InputStream is) - Expected contentType");
 		}else{
 			contentTypeOID = (ASN1ObjectIdentifier)contentTypeObject.getValue();
 		}

		ASN1IOUObject contentObject = null; 

  		if (contentTypeOID==ESSReceipt.id_ct_receipt){
			// Mark before reading the next component so the stream can be rewound and the chosen
			// factory reads the [0] content from its start. Under the InputStream contract, reset
			// may fail once more than 10 bytes have been read past the mark.
			contentInfoAsnStream.mark(10); 
			
			//Check to see if content exists here...
			 contentObject = contentInfoObject.getNextComponent();			}else{
 			// Same mark-and-rewind as above.
 			contentInfoAsnStream.mark(10); 
  			contentObject = contentInfoObject.getNextComponent();  		}
		// A null component means the optional content is absent. Then only id-data gets an empty
		// CMSData; for any other type content stays null.
		if(contentObject != null){  
			try{  
				contentInfoAsnStream.reset(); 
  			}catch(IOException e){  
  				throw new CoderException("CMSContentInfo.fromASN1Stream(InputStream is) - could not reset "
  					+ "the ASN1 stream before reading the content", e);
  			}  
  			// No defaults are installed here, unlike fromASN1Object. The stream constructors never
  			// reach this with null, because setContentFactories(null) installs the defaults.
  			if (contentFactories == null){  
  				throw new ASN1Exception("ContentInfo.fromASN1Stream(InputStream is) - no content factories provided."); 
  			}  
  			for (int i=0; i<contentFactories.size() && content == null; i++){ 
  				// Factories get the same [0] EXPLICIT SEQUENCE context that toASN1Stream writes,
  				// so encoding and parsing match.
  				content = (CMSContent)((ASN1ContentFactory)contentFactories.elementAt(i)).createASN1Content(
  						contentTypeOID,  
  						contentInfoAsnStream,  
  						desecureParams, 
  						new ASNExtContext(ASNExtContext.TAG_EXPLICIT, 0, ASN1.SEQUENCE),  
  						contentFactories, 
  						digestAlgorithms 
  				); 
  			} 
  			if (content == null){  
  				throw new CoderException("ContentInfo.fromASN1Stream(InputStream is) - Could not parse "  
  						+"content with unknown content-type " 
  						+contentTypeOID.toString()+" using content factories."); 
  			}  
  		}else if(contentTypeOID.equals(OIDs.data)){ 
  			this.content = new CMSData(); 
  		} 
 		// Closes the outer wrapper; this runs whether or not content was present.
 		contentInfoObject.endIOU();   	 }
 	 
 	/**
 	* Get the contained content object.  Note: The stored content is replaced by a clone, which is returned.
 	* @return the CMSContent object
 	*/
 	public CMSContent 
 	getContent(){ 
 		// Each call allocates a new clone; retrieveContent() returns the stored object without
 		// copying.
 		if ( content != null){ 
 			content = (CMSContent)content.clone(); 
 		}
 		return content; 
 	}
 	 
 	public byte[] 
 	getContentBytes() 
 	throws CoderException, ASN1Exception, CMSException {
 		if(content == null){
 			throw new CMSException("CMSContentInfo.getContentBytes() - content is null");
 		}else{ 
 			return content.getContentBytes(); 
 		} 
 	} 

 	public Vector 
 	getContentFactories(){
 		Vector factories = null;
 		if (contentFactories != null){
			// Shallow copy; the factory objects are shared.
			factories = (Vector)contentFactories.clone(); 
 		}  
 		return factories; 
 	} 

	public InputStream 
 	getContentInputStream()
 	throws CMSException {
 		if(content == null){
 			throw new CMSException("CMSContentInfo.getContentInputStream() - content is null");
 		}else{
 			return content.getContentInputStream(); 
 		}
 	}

 	/**
 	* Returns the OID that identifies this content type.
 	* @return The OID that identifies this content type.
 	*/
 	public ASN1ObjectIdentifier 
 	getContentType(){
 		ASN1ObjectIdentifier contentType = null; 
 		if(content != null){ 
 			contentType = content.getContentType();
 		} 
 		return contentType; 
 	}

 	public boolean 
 	hasContentBytes(){
 		boolean result = false; 
 		if(content != null){ 
 			result = content.hasContentBytes(); 
 		} 
 		return result; 
 	}

 	public boolean 
 	hasContentInputStream(){
 		boolean result = false; 
 		if(content != null){ 
 			result = content.hasContentInputStream(); 
 		} 
 		return result; 
 	}

 	/**
 	* This method is a string representation of the object.
 	* @return the string representation
 	*/
 	public String 
 	info(){
 		String buf = new String("ContentInfo["); 

 		if (content != null){
 			buf = buf+content.info(); 
 		} 
 		buf = buf+(new String("]")); 
 		return buf; 
 	} 

 	public CMSContent 
 	retrieveContent(){
 		// Returns the stored object itself, so changes made through it are seen by this info.
 		return content; 
 	} 
 	 
 	public Vector 
 	retrieveContentFactories(){
 		// Returns the stored Vector itself; adding to it changes which factories later parses try.
 		return contentFactories; 
 	} 

 	/**
 	* sets the content; a null content leaves the current content unchanged.
 	* @param content the content.
 	*/
 	public void
 	setContent(CMSContent content) {
 		if (content != null) {
 			// Stores a clone, so later changes to the caller's object do not reach this info.
 			this.content = (CMSContent)content.clone();
 		}
 	}

 	public void 
 	setContentBytes(byte[] bytes) 
 	throws CoderException, ASN1Exception, CMSException {
 		if(content == null){ 
 			throw new CMSException("CMSContentInfo.setContentBytes() - content is null"); 
 		}else{ 
 			content.setContentBytes(bytes); 
 		} 
 	} 

 	/**
 	* Sets the list of default ContentFactory objects.
 	*/
 	public void 
 	setContentFactories(){
 		Vector factories = null; 
 		factories = new Vector();
 		// Order matters because parsing keeps the first factory that returns content.
 		// ESSReceiptContentFactory appears only in this default list.
 		factories.addElement(new CMSDataContentFactory()); 
 		factories.addElement(new CMSSignedContentFactory()); 
 		factories.addElement(new CMSEnvelopedContentFactory()); 
 		factories.addElement(new CMSDigestedContentFactory()); 
 		factories.addElement(new CMSEncryptedContentFactory());  			factories.addElement(new ESSReceiptContentFactory());  
 		if (factories != null){
 			contentFactories = (Vector)factories.clone(); 
 		}else{
 			contentFactories = null; 
 		}
 	}
 	 
 	/**
 	* Replaces the list of content factories with a new set.
 	* @param factories replace the content factory list with this list.
 	*/
 	public void 
 	setContentFactories(Vector factories){
 		// Null installs the defaults, so contentFactories is non-null after this call.
 		if (factories != null){
 			contentFactories = (Vector)factories.clone(); 
 		}else{
 			setContentFactories();
 		}
 	}
	 
 	public void
	setContentInputStream(InputStream is) 
 	throws CMSException {
 		if(content == null){
 			throw new CMSException("CMSContentInfo.setContentInputStream() - content is null"); 
 		}else{ 
			content.setContentInputStream(is); 
 		} 
 	}

 	/**
 	* Converts this object to an ASN.1 SEQUENCE.
 	* @exception ASN1Exception Thrown when the content type is not set.
 	*/
 	public ASN1Object 
 	toASN1Object() 
 	throws ASN1Exception{
 		ASN1Sequence asnObject = new ASN1Sequence();

 		// The type comes from the content, so an info without content cannot be converted.
 		ASN1ObjectIdentifier contentTypeOID = getContentType();
 		
 		if (contentTypeOID != null){
 			asnObject.addComponent(contentTypeOID);
 			if (content != null){
 				asnObject.addComponent(content);
 				// Component 1 is the content, encoded as [0] EXPLICIT and marked optional as in
 				// the ContentInfo structure.
 				asnObject.setComponentOptional(1, true);
 				asnObject.setComponentExplicit(1, 0);
 			}
			return asnObject;
 		}else {
 			throw new ASN1Exception("ContentInfo content type is not set");
 		}
 	}

 	/**
 	* Writes the data in this object to the specified stream.
 	* @param outputStream this stream to write to
 	* @exception CoderException thrown when an error occurs when encoding the byte stream.
 	*/
 	public void 
 	toASN1Stream(OutputStream outputStream) 
 	throws ASN1Exception, CoderException{
 		// The outer wrapper defaults to a plain SEQUENCE; callers embedding this info under
 		// another tag pass their own context instead.
 		ASNExtContext asnExtContextContainer = new ASNExtContext(ASN1.SEQUENCE);
 		toASN1Stream (outputStream, asnExtContextContainer); 
 	} 
 	 
 	/**
 	* Writes the data in this object to the specified stream.  
 	* The ASN1 Extension block is required to swallow this super sequence.
 	* @param outputStream this stream to write to
 	* @param asnExtContextContainer the extension block (not necessarily the stack block.)
 	* @exception CoderException thrown when an error occurs when encoding the byte stream.
 	*/ 
 	public void 
 	toASN1Stream(OutputStream outputStream, ASNExtContext asnExtContextContainer) 
 	throws ASN1Exception, CoderException{ 
 		ASN1IOUObject contentInfoObject = 
 			CMSUtils.writeTaggedIOUObject(outputStream, asnExtContextContainer); 
 		ASN1ObjectIdentifier contentTypeOID = getContentType();

 		// Unlike toASN1Object, a missing type does not throw; the wrapper is then written with
 		// nothing in it.
 		if (contentTypeOID != null){ 
 			contentInfoObject.addComponent(contentTypeOID);
 		} 
 		if (content != null){
 			// Written as [0] EXPLICIT SEQUENCE, matching the context fromASN1Stream gives the
 			// factories.
 			content.toASN1Stream(outputStream, 
 				new ASNExtContext(
					ASNExtContext.TAG_EXPLICIT, 
 					0, 
					ASN1.SEQUENCE
 				)
			); 
		} 
 		// Must run after the content is written so that the wrapper encloses it.
 		contentInfoObject.endIOU();
	} 

};
