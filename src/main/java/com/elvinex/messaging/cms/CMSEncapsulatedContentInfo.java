package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.messaging.cms.content.CMSContent;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSDefaultContent;
import com.elvinex.messaging.cms.content.CMSDigestedContentFactory;
import com.elvinex.messaging.cms.content.CMSDigestedData;
import com.elvinex.messaging.cms.content.CMSEncryptedContentFactory;
import com.elvinex.messaging.cms.content.CMSEncryptedData;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.ess.ESSReceipt;
import com.elvinex.messaging.ess.ESSReceiptContentFactory;
import com.elvinex.messaging.utils.ASN1ContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 ** ASN.1 EncapsulatedContentInfo of the
 ** Cryptographic Message Syntax Standard.
 **/


public class CMSEncapsulatedContentInfo extends CMSContentInfo 
{


  /** Content factories for constructing decoded content - used while decoding */
  protected Vector contentFactories = null; 

  /** Any digest algorithms that may be digested with this data - used while decoding */
  protected Vector digestAlgorithms = null;


  /**
   ** Constructor (EMPTY)
   **/
  public CMSEncapsulatedContentInfo() {}


  /**
   ** Constructor (ASN1Object,ContentFactories)
   *
   *    @param    asnObj              ASNObject
   *    @param    CMSContentFactories Vector of content factories
   *
   *    @throws   ASN1Exception       if problems parsing ASN1Object
   **/
  public CMSEncapsulatedContentInfo(ASN1Object asnObj, Vector CMSContentFactories) throws ASN1Exception {
    /** Set content factories */
    setContentFactories(CMSContentFactories);

    /** Parse ASN1 object */
    fromASN1Object(asnObj);
  }


  /**
   ** Constructor (CMSContentInfo)
   *
   *    @param  contentInfo Content Info object
   **/
  public CMSEncapsulatedContentInfo(CMSContentInfo contentInfo) {
    /** Set content field */
    if(contentInfo != null && contentInfo.getContent() != null) {
      // The source content is cloned so later changes to it do not reach this object. Content
      // factories and digest algorithms stay null after this constructor.
      super.content = (CMSContent)contentInfo.getContent().clone();
    } 
    else {
      super.content = null;
    }
  }


  /**
   ** Constructor (CMSContent)
   *
   *    @param  content
   **/
  public CMSEncapsulatedContentInfo(CMSContent content) {
    /** Set content field */
    if(content != null) {
      super.content = (CMSContent)content.clone();
    } 
    else {
      super.content = null;
    }
  } 


  /**
   ** Constructor (InputStream,DesecureParams,ASNExtContext,ContentFactories,DigestAlgorithms)
   *
   *    @param    inputStream                 InputStream
   *    @param    desecureParams              DesecureParams
   *    @param    asnExtContext               ASNExtContext
   *    @param    CMSContentFactories         
   *    @param    CMSDigestedAlgorithmsVector
   *    @throws   ASN1Exception               
   *    @throws   CoderException              
   **/
  public CMSEncapsulatedContentInfo(InputStream inputStream, DesecureParams desecureParams, ASNExtContext asnExtContext, 
                                    Vector CMSContentFactories, Vector CMSDigestedAlgorithmsVector) 
    throws ASN1Exception, CoderException 
  {
    /** Set content factories */
    setContentFactories(CMSContentFactories);

    /** Add digest algorithms if any */
    addDigestAlgorithms(CMSDigestedAlgorithmsVector);

    /** Parse stream */
    fromASN1Stream(inputStream,desecureParams,asnExtContext);
  }


  /**
   ** Constructor (InputStream,DesecureParams,ContentFactories,DigestAlgorithms)
   *
   *    @param    inputStream                 InputStream
   *    @param    desecureParams              DesecureParams
   *    @param    CMSContentFactories         
   *    @param    CMSDigestedAlgorithmsVector
   *    @throws   ASN1Exception               
   *    @throws   CoderException              
   **/
  public CMSEncapsulatedContentInfo(InputStream inputStream, DesecureParams desecureParams, 
                                    Vector CMSContentFactories, Vector CMSDigestedAlgorithmsVector) 
    throws ASN1Exception, CoderException
  {
    /** Set content factories */
    setContentFactories(CMSContentFactories);

    /** Add digest algorithms if any */
    addDigestAlgorithms(CMSDigestedAlgorithmsVector);

    /** Parse stream */     
    fromASN1Stream(inputStream,desecureParams);
  }


  /**
   ** Constuctor (OutputStream)
   *
   *    @param    ouputStream OutputStream
   *    @throws   ASN1Exception ASN1Exception
   *    @throws   CoderException CoderException
   **/
  public CMSEncapsulatedContentInfo(OutputStream ouputStream) throws ASN1Exception, CoderException {
    // The object is written as soon as it is built. Content is still null here, so neither a
    // content type nor a content component is added before the sequence is closed.
    toASN1Stream(ouputStream);
  }


  /**
   ** Constuctor (OutputStream,ASNExtContext)
   *
   *    @param    outputStream OutputStream
   *    @param    asnExtContext            ASNExtContext
   *
   *    @throws   ASN1Exception ASN1Exception
   *    @throws   CoderException CoderException
   **/
  public CMSEncapsulatedContentInfo(OutputStream outputStream, ASNExtContext asnExtContext) throws ASN1Exception, CoderException {
    toASN1Stream(outputStream,asnExtContext);
  }


  /**
   ** Add ASN1ContentFactory
   *
   *    @param  factory Content factory
   **/
  public void addContentFactory(ASN1ContentFactory factory) {
    if(factory != null) {
      // Initialise vector if null
      if(contentFactories == null) {
        // The vector is created on first use, so adding a factory to an object with no factories
        // yields a list holding only that factory, not the defaults.
        contentFactories = new Vector();
      }
      // Add content factory
      contentFactories.addElement(factory);
    }
  }


  /**
   ** Add digest algorithms 
   *
   *    @param  digestAlgAndParams Digest and parameters algorithms
   **/
  public void addDigestAlgorithms(Vector digestAlgAndParams) {
    if(digestAlgAndParams != null) {
      // Vector.clone copies the list but not its elements, so the algorithm objects themselves
      // stay shared with the caller.
      digestAlgorithms = (Vector)digestAlgAndParams.clone();
    }
    else {
      digestAlgorithms = null;
    }
  }


  /**
   ** Clone this object
   *
   *    @return Clone
   **/
  public Object clone() {
    // The copy gets cloned content through the constructor, plus its own copies of the factory
    // list and the digest algorithm list; the elements of both lists are shared.
    CMSEncapsulatedContentInfo copy = new CMSEncapsulatedContentInfo(this);
    copy.contentFactories = getContentFactories();
    copy.addDigestAlgorithms(digestAlgorithms);
    return copy;
  }


  /**
   ** Set(ASN1OBject), this method sets 'this' using the passed in ASN1object
   ** 
   ** Javadoc copied from interface: ASN1Interface#fromASN1Object(ASN1Object asnObj)
   *
   *    @param    asnObj ASN1Object
   *
   *    @throws   ASN1Exception ASN1Exception
   **/
  public void fromASN1Object(ASN1Object asnObj) throws ASN1Exception {
    // check the Outer SEQUENCE.
    ASN1Sequence OuterSEQUENCE = (ASN1Sequence) asnObj;

    // Obtain the content type.
    ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier)OuterSEQUENCE.getComponent(0);

    // Two components: the optional content is present.
    if(OuterSEQUENCE.getNumberOfComponents() == 2) {
      // Component 1 is the optional content; with one component only the content type is present.
      ASN1Object anASN1Object = OuterSEQUENCE.getComponent(1);

      // Content MUST be explicitly tagged Context 0.
      if(anASN1Object.taggedValue() != 0) {
        throw new ASN1Exception("ContentInfo.fromASN1Object(ASN1Object asnObj) - the content in this ASN.1 object is not explicitly tagged 0.");
    }
    // Set content factories
    if(contentFactories == null) {
    // Defaults are installed only when no factories are set. The Vector constructor always sets
    // them, so this matters for objects built another way.
    setContentFactories();
    }

      // Try each content factory until one decodes the content
      int length = contentFactories.size();
      // The loop runs only while content is null and stops at the first factory that returns
      // content. The order of the list therefore decides which factory wins, and content left over
      // from an earlier call is kept without trying any factory.
      for(int i=0; (i < length) && (super.content == null); i++) {
        ASN1ContentFactory factory = (ASN1ContentFactory)contentFactories.elementAt(i);
        // The content is expected as an OCTET STRING inside an explicit context tag 0.
        super.content = (CMSContent)factory.createASN1Content(contentType,anASN1Object,new ASNExtContext(ASNExtContext.TAG_EXPLICIT,0,ASN1.OCTET_STRING),contentFactories);
      } 
    // Checks to see if we have decoded the content using the content factories provided.
    if(super.content == null) {
      throw new ASN1Exception(
        new StringBuffer("ContentInfo.fromASN1Object(ASN1Object asnObj) - Could not ")
        .append("parse content with unknown content-type ")
        .append(contentType.toString())
        .append(" using content factories.").toString());
    }


    }

    // No content present: create an empty content of the given type.
    if(super.content == null) {
      // Only the five types known to contentForType get an empty object. A missing content of any
      // other type is an error.
      CMSContent empty = contentForType(contentType);
      if(empty == null) {
        throw new ASN1Exception("ContentInfo.fromASN1Object(ASN1Object asnObj) - no content and no empty content for content-type " + contentType.toString());
      }
      super.content = (CMSContent) empty.clone();
    }
  }


  /**
   ** Set(InputStream,DesecureParams), this method sets 'this' using the passed in InputStream
   * 
   *    @param    ins           InputStream
   *    @param    desecureParams  DessecureParams
   *
   *    @throws   ASN1Exception   ASN1Exception
   *    @throws   CoderException  CodedException
   **/
  public void fromASN1Stream(InputStream ins, DesecureParams desecureParams)  
                             throws ASN1Exception, CoderException {
    // If the input stream does not support the "mark" or "reset" methods, then we 
    // convert it to be a BufferedInputStream.
    if(ins.markSupported() == false) {
        // The stream is buffered here and again in the three-argument overload only if the
        // buffered stream still lacks mark support.
        ins = new BufferedInputStream(ins);
      }
    // The default context expects an untagged SEQUENCE as the outer element.
    fromASN1Stream(ins,desecureParams,new ASNExtContext(ASN1.SEQUENCE));
    }

  /**
   ** Set(InputStream,DesecureParams), this method sets 'this' using the passed in InputStream
   *
   *    @param    ins           InputStream
   *    @param    desecureParams  DesecureParams
   *    @param    asnExtContext   ASNExtContext
   *
   *    @throws   ASN1Exception   ASN1Exception
   *    @throws   CoderException  CoderException
   **/

  public void fromASN1Stream(InputStream ins, DesecureParams desecureParams, ASNExtContext asnExtContext) 
                            throws ASN1Exception, CoderException {

    // The content is read after a mark and reset: buffer a stream that cannot.
    if(ins.markSupported() == false) {
      // The stream is reset after peeking at the optional content, so mark support is required.
      ins = new BufferedInputStream(ins);
    }

    // Check the Outer SEQUENCE.
    ASN1IOUObject contentInfoOuterSEQUENCE = CMSUtils.readTaggedIOUObject(ins,asnExtContext);

    if(contentInfoOuterSEQUENCE != null) {
      ASN1IOUObject contentTypeIOUObject = contentInfoOuterSEQUENCE.getNextComponent();

      // Check to see if the content type is not null.
      if(contentTypeIOUObject != null) {
        // Obtain the content type.
        ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier)contentTypeIOUObject.getValue();

        ASN1IOUObject contentIOUObject = null;

        // Mark the stream and check whether the optional content is present.
        if(contentType == ESSReceipt.id_ct_receipt) {
          // The reset below only works if no more than 10 bytes are read past this mark; otherwise
          // reset can throw and a CoderException is raised.
          ins.mark(10);
          contentIOUObject = contentInfoOuterSEQUENCE.getNextComponent();
        } 
        else {
          // Check to see is there a content present.
          ins.mark(10);
          contentIOUObject = contentInfoOuterSEQUENCE.getNextComponent();
        }

        // if contentIOUObject = null this content info is empty so content = null.
        if(contentIOUObject != null) {
          // Reset the stream so that the content factory can decode the content.
          try {
            // Rewinds to the start of the content, so the factory reads the content's own tag and
            // length itself.
            ins.reset();
          } 
          catch(IOException e) {
            throw new CoderException("CMSContentInfo.fromASN1Stream(InputStream is) - " +
                                     "could not reset the ASN1 stream before reading " +
                                     "the content",e);
          }

          // OK, it is not an empty content, so parse the info in order to get the
          // content out.

          // If we have got this far then we have a content type, so lets obtain a
          // suitable factory that can generate the correct content.
          if(contentFactories == null) {
            // Unlike fromASN1Object, no default factories are installed here. An object built with
            // the empty constructor must have factories set before reading.
            throw new ASN1Exception("ContentInfo.fromASN1Stream(InputStream is) - no content factories provided.");
          } 
          else {
            // Try each content factory until one decodes the content
            int length = contentFactories.size();
            for(int i=0; (i<length) && (super.content == null); i++) {
              ASN1ContentFactory factory = (ASN1ContentFactory)contentFactories.elementAt(i);
              // The digest algorithms are handed to every factory and may be null.
              super.content = (CMSContent)factory.createASN1Content(contentType,ins,desecureParams,
                                                        new ASNExtContext(ASNExtContext.TAG_EXPLICIT,0, ASN1.OCTET_STRING),
                                                        contentFactories,digestAlgorithms);
            } // loop

            // Throw exception if content is still null
            if(super.content == null) {
              throw new CoderException(
                new StringBuffer("ContentInfo.fromASN1Stream(InputStream is) - Could not ")
                .append("parse content with unknown content-type ")
                .append(contentType.toString())
                .append(" using content factories.").toString());
            }
          } // else have content factories
        } // else has content
        else if(contentType.equals(OIDs.data)) { // Special case of defaulting content to CMSData
          // A missing content of type data becomes an empty CMSData. For any other type with no
          // content, the stored content is left as it was.
          super.content = new CMSData();
        }

        // Just ensure that the IOUObject state machine has successfully terminated this
        // IOU.
        contentInfoOuterSEQUENCE.endIOU();
      }
      else {
        throw new ASN1Exception("CMSContentInfo.fromASN1Stream(InputStream is) - Expected contentType");
      }
    }
    else {
      throw new ASN1Exception("CMSContentInfo.fromASN1Stream(InputStream is) - Expected outer ContentInfo");
    }
  }

  /**
   ** Retreive Content
   *
   *    @return Content of this CMSContentInfo
   **/
  public CMSContent getContent() {
    if(super.content != null) {
      // The clone becomes the stored content and is also the object returned, so the caller and
      // this instance hold the same reference afterwards.
      super.content = (CMSContent)super.content.clone();
    } 
    return super.content;
  }


  /**
   ** Retrieve content factories
   *
   *    @return Content factories
   **/
  public Vector getContentFactories() {
    Vector factories = null;
    if(contentFactories != null) {
      // The list is copied but the factory objects in it are shared.
      factories = (Vector)contentFactories.clone();
    } 
    return factories;
  }


  /**
   ** Retreive Content type
   *
   *    @return Content type
   **/
  public ASN1ObjectIdentifier getContentType() {
    ASN1ObjectIdentifier contentType = null;
    if(super.content != null) {
      // The type always comes from the content, so with no content there is no type.
      contentType = super.content.getContentType();
    }
    return contentType;
  }


  /**
   ** Local assist method : creates an empty content object for the
   ** given content type.
   *
   *    @return new CMSContent, or null for an unknown type
   **/
  private CMSContent contentForType(ASN1ObjectIdentifier contentType) {
    CMSContent data = null;

    // Only these five types are known; any other type, including the receipt type, gives null.
    if(contentType.equals(OIDs.data)) {
      data = new CMSData();
    } 
    else if(contentType.equals(OIDs.signedData)) {
      data = new CMSSignedData();
    } 
    else if(contentType.equals(OIDs.envelopedData)) {  
      data = new CMSEnvelopedData();
    } 
    else if(contentType.equals(OIDs.encryptedData)) {
      data = new CMSEncryptedData();
    } 
    else if(contentType.equals(OIDs.digestedData)) {
      data = new CMSDigestedData();
    }

    return data;
  }


  /**
   ** Retrieve the contained Content without copying it.
   *
   *    @return contained Content
   **/
  public CMSContent retrieveContent() {
    // Returns the stored reference, so changes made by the caller affect this object.
    return super.content;
  }


  /**
   ** Retrieve the content factories without copying them.
   *
   *    @return contained content factories
   **/
  public Vector retrieveContentFactories() {
    return contentFactories; 
  }


  /**
   ** Sets the CMSContent field to a copy of the given CMSContent.
   *
   *    @param  inputContent      CMSContent to set
   **/
  public void setContent(CMSContent inputContent) {
 
    // A null input leaves the current content unchanged
    if(inputContent != null) {
      super.content = (CMSContent)inputContent.clone();
    }
  }


  /**
   ** Set content factories to defaults
   **/
  public void setContentFactories() {
    Vector factories = new Vector();

    // The data factory is tried first. Each decode loop stops at the first factory that returns
    // content, so this order decides precedence.
    factories.addElement(new CMSDataContentFactory());
    factories.addElement(new CMSSignedContentFactory());
    factories.addElement(new CMSEnvelopedContentFactory());
    factories.addElement(new CMSDigestedContentFactory());      
    factories.addElement(new CMSEncryptedContentFactory());
    factories.addElement(new ESSReceiptContentFactory());
    
    // Copy content factories into object
    if(factories != null) {
      contentFactories = (Vector)factories.clone();
    }
    else {
      contentFactories = null;
    }
  }


  /**
   ** Set content factories to input
   *
   *    @param  factories Content factories
   **/
  public void setContentFactories(Vector factories) {
    
    // Copy content factories into object
    if(factories != null) {
      // The list is copied so that later additions by the caller do not affect this object; a null
      // list means the defaults.
      contentFactories = (Vector)factories.clone();
    }
    else {
      // Set default content factories
      setContentFactories();
    }
  }


  /**
   ** Return this object as an ASN1Object.
   ** 
   ** Javadoc copied from interface:  ASN1Interface#toASN1Object()
   **
   *    @return Coded object
   *
   *    @throws ASN1Exception ASN1Exception
   **/
  public ASN1Object toASN1Object() throws ASN1Exception {
    // Create container object
    ASN1Sequence codedSequence = new ASN1Sequence();

    // add the content type
    ASN1ObjectIdentifier contentType = getContentType();
    if(contentType != null) {
      codedSequence.addComponent(contentType);
    } 
    else {
      // Without content there is no type, and a ContentInfo cannot be encoded without one.
      throw new ASN1Exception("ContentInfo content type is not set");
    }

    // For types other than data, this method replaces the stored content with a CMSDefaultContent
    // holding the encoded bytes. A later call then finds a CMSDefaultContent and re-decodes it
    // first.
    if(!contentType.equals(OIDs.data)) {
      // The content type of the CMS encapsulated object is not data, so the
      // content is encoded and wrapped in a default content.
      try {
        // Set the default content factories, unless the caller has set some
        if(contentFactories == null) {
          setContentFactories();
        }

        if(super.content != null && super.content instanceof CMSDefaultContent) {
          // Re-decode the default content through the content factories to obtain
          // a content object of the proper type.
          ASN1Object asnContent = ((ASN1Interface)super.content).toASN1Object();

          // Content is cleared so the factory loop below runs. If no factory decodes it, content
          // stays null when it is encoded.
          super.content = null;

          // If we have got this far then we have a content type; so lets obtain a
          // suitable factory that can generate the correct content.
          for(int i=0; (i<contentFactories.size()) && (super.content == null); i++) {
            ASN1ContentFactory factory = (ASN1ContentFactory)contentFactories.elementAt(i);
            // The re-decode uses an explicit tag 0 around a SEQUENCE, not the OCTET STRING context
            // used when reading.
            super.content = (CMSContent)factory.createASN1Content(contentType,asnContent,
                                                                  new ASNExtContext(ASNExtContext.TAG_EXPLICIT,0, ASN1.SEQUENCE),
                                                                  contentFactories);
          } // loop
        } // end if the content is a default content.

        // Encode the existing content and replace it with a default content
        // holding the encoded bytes
        byte[] actualContent = BERCoder.encode(super.content);

        // Create loose content for super
        CMSDefaultContent defaultContent = new CMSDefaultContent(contentType);

        // Stick the coded byte values into super
        defaultContent.setContentBytes(actualContent);
        // Keep the original as the internal message.
        defaultContent.setInternalMessage(super.content);

        // Set super content
        super.content = defaultContent;
      } 
      catch(Exception e) {
        // Any failure, including a coder error, is reported as an ASN1Exception carrying only the
        // original message text.
        throw new ASN1Exception("CMSEncapsulatedContentInfo.toASN1Object()," + e);
      }
    } 
    else {

      // available() reports only bytes readable without blocking, so a stream that reports 0
      // counts as empty here.
      try {
        // Tests to see if the super CMSContent has any data before adding it to the
        // Sequence.  Else, we will revert to default
        if( (super.content.retrieveContentDigestResults() == null) &&
            ( (super.content.getContentInputStream() ==  null) || 
              (super.content.getContentInputStream().available() <= 0) 
            ) && 
            ( (super.content.getContentBytes() == null) || 
              (super.content.getContentBytes().length <= 0) 
            ) && 
            ( super.content.retrieveInternalMessage() == null) 
          ) 
        {
          // With no digest results, data, bytes or internal message, the content is replaced by a
          // new empty CMSData. That CMSData still produces a content component below.
          super.content = contentForType(contentType);
        }
      } 
      catch(Exception e) {
        throw new ASN1Exception("CMSEncapsulatedContentInfo.toASN1Object()," + e);
      }

    } // is data.
 
    // We only set this if there is some content to set.
    if(super.content != null) {
      // add the content
      codedSequence.addComponent(super.content);

      // Set other flags on the sequence
      codedSequence.setComponentOptional(1,true);
      // The content goes in component 1, marked optional and explicitly tagged with context 0.
      codedSequence.setComponentExplicit(1,0);
    }

    // return the coded object
    return codedSequence;
  }


  /**
   ** Assigns stream.
   *
   *    @param  outputStream      OutputStream
   *    @throws ASN1Exception     Error while writing to stream
   *    @throws CoderException    Error coding or decoding data
   **/ 
  public void toASN1Stream(OutputStream outputStream) throws ASN1Exception, CoderException { 
    // The default context writes an untagged SEQUENCE, the form the one-context-less
    // fromASN1Stream expects.
    toASN1Stream(outputStream, new ASNExtContext(ASN1.SEQUENCE));
  }

  /**
   ** Assigns stream using asnExtContext.
   *
   *
   *    @param  outputStream    OutputStream
   *    @param  asnExtContext   ASNExtContext
   *    @throws ASN1Exception   Error while writing to stream
   *    @throws CoderException  Error coding or decoding data
   *    
   **/ 
  public void toASN1Stream(OutputStream outputStream, ASNExtContext asnExtContext) 
                           throws ASN1Exception, CoderException { 

    // create the container object
    ASN1IOUObject contentInfoOuterSEQUENCE = 
      CMSUtils.writeTaggedIOUObject(outputStream,asnExtContext);

    // add the content type
    ASN1ObjectIdentifier contentType = getContentType();
    // Unlike toASN1Object, a missing content type is not an error here; the component is simply
    // left out.
    if(contentType != null) {
      contentInfoOuterSEQUENCE.addComponent(contentType);
    }

    // Non-data content is written with an explicit tag 0 around an OCTET STRING, the same context
    // fromASN1Stream passes to its factories.
    if(super.content != null && !contentType.equals(OIDs.data)) {
      // The content type is not data: write the content explicitly tagged
      // with context 0.

      super.content.toASN1Stream(outputStream,new ASNExtContext(ASNExtContext.TAG_EXPLICIT,0, ASN1.OCTET_STRING));
    } 
    else if(super.content != null && contentType.equals(OIDs.data)) {
      // Data content is written only if its stream or bytes hold data. Digest results and the
      // internal message are not considered here, unlike in toASN1Object.
      try {
        // Add only if input stream has data
        if( ( (super.content.getContentInputStream() != null) &&
              (super.content.getContentInputStream().available() > 0) 
            ) || 
            ( (super.content.getContentBytes() != null) && 
              (super.content.getContentBytes().length > 0)
            ) 
          ) 
        {
          // Data content is written with an explicit tag 0 around a SEQUENCE context.
          super.content.toASN1Stream(outputStream,new ASNExtContext(ASNExtContext.TAG_EXPLICIT,0, ASN1.SEQUENCE));
        }
      } 
      catch(IOException e) {
        throw new ASN1Exception("CMSEncapsulatedContentInfo.toASN1Stream()," + e);
      } 
      catch(CMSException e) {
        throw new ASN1Exception("CMSEncapsulatedContentInfo.toASN1Stream()," + e);
      }
    }

    // Just ensure that the IOUObject state machine has successfully terminated this
    // IOU.
    contentInfoOuterSEQUENCE.endIOU();    

    return;
  }
}
