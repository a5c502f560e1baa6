package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSEncryptedContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 *  The Cryptographic Message Syntax for Encrypted Data.
 */
public class CMSEncryptedData implements CMSContent {

  // Data member variables
  private int version;
  private CMSEncryptedContentInfo encryptedContentInfo = null;
  private Attributes unprotectedAttributes = null;

  // Cached encoding, decryption key and content factories
  private InputStream inputStream = null;
  private ASN1Sequence sequence = null;
  private SecretKey sessionKey = null;
  private Vector contentFactories = null;




  /**
   *  Creates default CMSEncryptedData object.
   */
  public CMSEncryptedData() {
  }


  /**
   *  Creates CMSEncryptedData object from ASN.1 object.
   *
   *  @param  asn1_object  ASN.1 object to decode.
   *
   *  @exception  ASN1Exception  Thrown if error occurs during creation of ASN.1.
   */
  public CMSEncryptedData(ASN1Object asn1_object)
    throws ASN1Exception {

      // contentFactories is always null in this constructor, so nested content is decoded without
      // content factories.
      fromASN1Object(asn1_object);

  }


  /**
   *  Creates CMSEncryptedData object from another CMSEncryptedData object.
   *
   *  @param  encrypteddata  CMSEncryptedData object from which to create new object.
   */
  public CMSEncryptedData(CMSEncryptedData encrypteddata) {

    // A null source leaves a default object: version 0, with no content info and no attributes.
    if (encrypteddata != null) {

      // The getters return clones, so the copy shares no content info or attributes with the
      // source. The cached sequence, session key and content factories are not copied.
      version = encrypteddata.getVersion();
      encryptedContentInfo = encrypteddata.getEncryptedContentInfo();
      unprotectedAttributes = encrypteddata.getUnprotectedAttributes();
    }
  }


  /**
   *  Constructs the object from an InputStream.
   *
   *  @param  in InputStream containing object data.
   *  @param  params Object defining additional decoding parameters.
   *
   *  @exception  ASN1Exception Thrown if ASN.1 exception occurs while decoding.
   *  @exception  CoderException Thrown if exception occurs while decoding.
   */
  public CMSEncryptedData(InputStream in, DesecureParams params, ASNExtContext ctx)
    throws ASN1Exception, CoderException {

      // No session key has been set yet, so params must be non-null and must carry one.
      fromASN1Stream(in,params,ctx);
  }

  /**
   *  Constructs the object from an InputStream.
   *
   *  @param  in InputStream containing object data.
   *  @param  params Object defining additional decoding parameters.
   *
   *  @exception  ASN1Exception Thrown if ASN.1 exception occurs while decoding.
   *  @exception  CoderException Thrown if exception occurs while decoding.
   */
  public CMSEncryptedData(InputStream in, DesecureParams params, SecretKey sessionKey)
    throws ASN1Exception, CoderException {

      ASNExtContext ctx = new ASNExtContext(ASN1.SEQUENCE);

      // The key is stored before decoding so that fromASN1Stream uses it instead of any key in
      // params.
      this.sessionKey = sessionKey;

      fromASN1Stream(in,params,ctx);
  }

  /**
   *  Returns an int that represents the version of the syntax to use for CMSEncryptedData object.
   *
   *  @return  int that represents the version of the syntax to use for CMSEncryptedData object.
   */
  public int getVersion() {

      return version;
  }

  /**
   *  Returns content info associated with message.
   *
   *  @return  content info for this object.
   */
  public CMSEncryptedContentInfo getEncryptedContentInfo() {

    CMSEncryptedContentInfo rv = null;

    if ( encryptedContentInfo != null ) {

      // Returning a clone keeps callers from changing the state without going through a setter
      // that calls clearSequence.
      rv = (CMSEncryptedContentInfo) encryptedContentInfo.clone();
    }

    return rv;
  }


  /**
   *  Returns all unprotected attributes.
   *
   * @return all unprotected attributes.
   */
  public Attributes getUnprotectedAttributes() {

    Attributes rv = null;

    if ( unprotectedAttributes != null ) {

        rv = (Attributes) unprotectedAttributes.clone();
    }

    return rv;
  }


  /**
   * Sets an int that represents the version of the syntax to use for object.
   */
  public void setVersion(int version) {

    // Every setter that changes an encoded field drops the cached sequence first, so toASN1Object
    // rebuilds it.
    clearSequence();
    this.version = version;
  }


  /**
   *  Sets the EncryptedContentInfo  for this object.
   *
   *  @param  encryptedContentInfo  the EncryptedContentInfo for this object.
   */
  public void setEncryptedContentInfo(CMSEncryptedContentInfo encryptedContentInfo) {

    clearSequence();

    if ( encryptedContentInfo != null ) {

      // store a clone of the parameter

      this.encryptedContentInfo = (CMSEncryptedContentInfo)encryptedContentInfo.clone();

    } else {

        this.encryptedContentInfo = null;
    }
  }

  /**
   *  Set unprotected attributes for this object.
   *  Non-empty attributes also set the version to 2.
   *
   *  @param  unprotectedAttributes an object that holds unprotected attribute data.
   */
  public void setUnprotectedAttributes( Attributes unprotectedAttributes) {

    // Null or empty attributes are ignored: the stored attributes and the version stay as they
    // were, so this method cannot clear them.
    if ( (unprotectedAttributes != null) && (unprotectedAttributes.getNumberAttributes() > 0) ) {

      clearSequence();
      this.unprotectedAttributes = (Attributes)unprotectedAttributes.clone();

      // CMS EncryptedData uses version 2 when unprotected attributes are present. A later
      // setVersion can still overwrite this.
      this.version = 2;
    }
  }


  /**
   *  Adds a message digest algorithm to this object.
   *  This function is only here for implementation purposes, its invocation
   *  at this level will cause a CMSException.  You should be calling this method
   *  at the SignedData level.
   *
   * @exception  CMSException  Thrown when this method is invoked at this level.
   */
  public void addDigestAlgorithms(Vector digestAlgorithms) throws CMSException {

    // Digesting is never supported here; this always throws.
    throw new CMSException("CMSEncryptedData.addDigestAlgorithms() - does not support digesting the CMSEncryptedData.");
  }

  /**
   *  Returns a clone of this EncryptedData object.
   *
   * @return  a clone of this EncryptedData object.
   */
  public Object clone() {

    // The copy goes through the copy constructor, so it has no cached sequence, session key or
    // content factories.
    return new CMSEncryptedData(this);
  }

  /**
   *  Constructs object from an ASN1Object.
   *
   *  @param  asn1_object  ASN1Object from which to construct object.
   *
   *  @exception  ASN1Exception  Thrown if ASN.1 exception occurs while decoding.
   */
  public void fromASN1Object(ASN1Object asn1_object) throws ASN1Exception {

    if (asn1_object == null) {

      throw new ASN1Exception("CMSEncryptedData.fromASN1Object() - null ASN1Object parameter.");
    }

    // DER-encoded object has the form of an ASN1OctetString wrapping a ASN1Sequence.

    ASN1Sequence sequence = null;

    // The octet string form holds a BER encoding of the sequence. Its value is decoded and the
    // result is cast to ASN1Sequence.
    if (asn1_object instanceof ASN1OctetString) {

      // First skip the ASN1OctetString

      ASN1Object tempObject = null;

      try {

        tempObject = BERCoder.decode(((ASN1OctetString)asn1_object).getValue());

      } catch (CoderException e) {

        // The coder failure is rewrapped so the method throws only its declared ASN1Exception.
        throw new ASN1Exception("CMSEncryptedData.fromASN1Object() " + e);
      }

      sequence = (ASN1Sequence)tempObject;

    } else {

      // object wasn't disguised

      sequence = (ASN1Sequence)asn1_object;
    }

    // Now grab the individual bits of the EncryptedData Sequence and decode

    int max_Components = sequence.getNumberOfComponents();

    // Version and encryptedContentInfo are mandatory; only the third component, the unprotected
    // attributes, is optional.
    if(max_Components < 2 )
     {
        throw new ASN1Exception("CMSEncryptedData::fromASN1Object() ASN1Object needs atleast two or more elements");
     }

    int current_Components = 0;

    ASN1Object tempObject = null;

    tempObject = sequence.getComponent(current_Components++);

    if (tempObject == null) {

      throw new ASN1Exception("CMSEncryptedData.fromASN1Object() - Version expected.");
    }

    // The components are read in a fixed order: version, then encryptedContentInfo, then an
    // optional implicit attribute set.
    version = ((ASN1Integer)tempObject).getIntValue();

    // Encrypted Algorithm ID and Data next, need to decode them further

    tempObject = sequence.getComponent(current_Components++);

    if (tempObject == null) {

      throw new ASN1Exception("CMSEncryptedData.fromASN1Object() - EncryptedContentInto expected.");
    }

    // contentFactories must be set before decoding for nested content types to be recognized.
    encryptedContentInfo = new CMSEncryptedContentInfo(tempObject,this.contentFactories);

    try {
      // UnprotectedAttributes
      if (current_Components < sequence.getNumberOfComponents()) {

        tempObject = sequence.getComponent(current_Components++);

        // A third component that is not implicitly tagged is skipped, and unprotectedAttributes
        // keeps its earlier value.
        if (tempObject.taggedContext() == ASNExtContext.TAG_IMPLICIT) {

          // Implicit attributes tag


          tempObject = DERCoder.decodeImplicit(tempObject, ASN1.SET);
          // The implicit tag is first replaced by the SET tag so that Attributes can parse the
          // component.
          unprotectedAttributes = new Attributes(tempObject);
        }
      }

    } catch (CoderException e) {

      // CoderException is wrapped to match the declared exception.
      throw new ASN1Exception(e);
    }

    //  Save the decoded EncryptedData in case its extracted again without modification.

    this.sequence = sequence;
  }


  /**
   * Constructs object from an InputStream.
   *
   * @param  in  InputStream containing object data.
   * @param  params  Object defining additional decoding parameters.
   *
   * @exception  ASN1Exception  Thrown if ASN.1 exception occurs while decoding.
   * @exception  CoderException  Thrown if exception occurs while decoding.
   */
  public void fromASN1Stream(InputStream in, DesecureParams params) throws ASN1Exception, CoderException {

    // The default context expects an untagged SEQUENCE.
    fromASN1Stream(in, params, new ASNExtContext(ASN1.SEQUENCE));
  }


  /**
   *  Constructs object from an InputStream with an expected tag.
   *
   *  @param  in  InputStream containing object data.
   *  @param  params  Object defining additional decoding parameters.
   *  @param  ctx  Required tag for object.
   *
   *  @exception  ASN1Exception  Thrown if ASN.1 exception occurs while decoding.
   *  @exception  CoderException  Thrown if exception occurs while decoding.
   */
  public void fromASN1Stream(InputStream in, DesecureParams params, ASNExtContext ctx) throws ASN1Exception, CoderException {

    if ( in == null ) {

      throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - Can't construct object from a null ImputStream.");
    }

    // Key lookup happens before anything is read, so a missing key fails without consuming input.
    // A key set earlier wins over params.
    if (sessionKey == null ) {
    // obtain the session key from params, unless it has already been set

      if (params.getSesstionKey() == null ) {

        throw new ASN1Exception("CMEEncryptedContentInfo.fromASN1Stream() - no session key has been specified.");
      }

      sessionKey = params.getSesstionKey();
    }

    // Read in the Sequence object

    ASN1IOUObject seqObject = CMSUtils.readTaggedIOUObject(in, ctx);


    // Now grab the individual bits of the EncryptedData Sequence and decode it

    ASN1IOUObject userObject = null;

    // The first component must be the version.
    userObject = seqObject.getNextComponent();

    if ( userObject == null ) {

      throw new ASN1Exception("CMSEncryptedData.fromASN1Object() - Version expected.");
    }

    version = ((ASN1Integer)userObject.getValue()).getIntValue();

    // create and configure a new CMSEncryptedContentInfo
    // object

    encryptedContentInfo = new CMSEncryptedContentInfo();
    try {
      // The content info gets the key before it reads from the stream, because it decrypts while
      // decoding.
      encryptedContentInfo.setSessionKey(sessionKey,0);
    }
    catch (Exception e) {

      // Any failure while setting the key surfaces as ASN1Exception.
      throw new ASN1Exception("CMSEncryptedData.fromASN1Stream() - ",e);
    }

    // Factories are set before decoding so nested content can be built from them.
    encryptedContentInfo.setContentFactories(this.contentFactories);
    // The content info reads straight from in, so afterwards the stream sits at the start of the
    // optional attributes.
    encryptedContentInfo.fromASN1Stream(in,params);


    // UnprotectedAttributes

    if ( CMSUtils.derCoder_isContextSpecific(in) && (CMSUtils.derCoder_peekAtTaggedValue(in) == 1)) {


      // Unprotected attributes are read only when the next tag is context-specific with number 1;
      // they are parsed as an implicit SET.
      userObject = seqObject.getNextImplicitComponent(ASN1.SET);
      unprotectedAttributes = new Attributes(userObject.getValue());
    }
  }

  /**
   *  Returns the content bytes of the encrypted content info.
   *
   *  @return  byte[] containing the content, or <code>null</code> if there is no
   *           encrypted content info.
   *
   *  @exception  CoderException  Thrown if exception occurs while encoding.
   *  @exception  ASN1Exception   Thrown if exception occurs while decoding ASN.
   *  @exception  CMSException    Thrown if exception occurs due to this object not
   *                              containing data to encode.
   *
   *  @see  CMSContentInfo#getContentBytes()
   */
  public byte[] getContentBytes() throws CoderException, ASN1Exception, CMSException {

    // Null is returned when there is no content info.
    byte[] returnVal = null;

    if ( encryptedContentInfo != null ) {

        returnVal = encryptedContentInfo.getContentBytes();
    }

    return returnVal;
  }

  /**
   *  Gets a stream of the content of the encrypted content info.
   *
   *  @return  InputStream of the content, or <code>null</code> if there is no
   *           encrypted content info.
   *
   *  @exception  CMSException    Thrown if exception occurs due to this object not
   *                              containing data to encode.
   *
   */
  public InputStream getContentInputStream() throws CMSException {

    InputStream returnVal = null;

    if ( encryptedContentInfo != null ) {

        returnVal = encryptedContentInfo.getContentInputStream();
    }

    return returnVal;
  }

  /**
   *  Returns the object identifier of this content type.
   *
   *  @return the object identifier of this content type.
   *
   *  @see com.elvinex.jcrypto.utils.OIDs#encryptedData
   */
  public ASN1ObjectIdentifier getContentType() {

    return OIDs.encryptedData;
  }

  /**
   *  Not supported for EncryptedData; always throws.
   *
   *  @exception CMSException  Thrown when this method is invoked at this level.
   *
   *  @see  CMSException
   */
  public Vector getDigestAlgorithms() throws CMSException {

      throw new CMSException("CMSEncryptedData.getDigestAlgorithms() - does not support digesting the CMSEncryptedData.");
  }


  /**
   *  Returns the encapsulated content for this object.  The encapsulated content is represented as a
   *  CMSContent object.
   *
   *  @return  the encapsulated cms content for this object.  Returns null if no content or content is already taken.
   *
   *  @see CMSEncryptedData#retrieveEncapsulatedContent()
   */
  public CMSContent getEncapsulatedContent() {

    CMSContent returnVal = null;

    // The content is cloned, so changes to the result do not reach this object.
    if ( (encryptedContentInfo != null) && (encryptedContentInfo.retrieveContent() != null)) {

      returnVal = (CMSContent) encryptedContentInfo.retrieveContent().clone();
    }

    return returnVal;
  }

  /**
   *  Determines whether or not the contained content has content bytes.
   *
   *  @return  <code>boolean true</code> if the contained content has content bytes,
   *           <code>false</code> otherwise.
   *
   *  @see  CMSEncryptedData#getEncapsulatedContent()
   */
  public boolean hasContentBytes() {

    boolean rv = false;

    if ( encryptedContentInfo != null ) {

        CMSContent  content = encryptedContentInfo.getContent();


        if ( content != null )
            rv = content.hasContentBytes();
    }

    return rv;
  }

  /**
   *  Determines whether or not the contained content has a content input stream.
   *
   *  @return  <code>boolean true</code> if the contained content has a content input stream,
   *           <code>false</code> otherwise.
   *
   *
   *  @see  CMSEncryptedData#getEncapsulatedContent()
   */
  public boolean hasContentInputStream() {

    boolean rv = false;

    if ( encryptedContentInfo != null ) {

        CMSContent  content = encryptedContentInfo.getContent();


        if ( content != null )
            rv = content.hasContentInputStream();
    }

    return rv;
  }

  /**
   *  Determines if object contains encapsulated content.
   *
   *  @return  <code>boolean true</code> if object contains encapsulated
   *           content, <code>false</code> otherwise.
   *
   *  @see  CMSEncryptedData#getEncapsulatedContent()
   */
  public boolean hasEncapsulatedContent() {

    // This is true only when a content info exists and it holds content.
    return ((encryptedContentInfo != null) && (encryptedContentInfo.retrieveContent() != null));
  }


  /**
   * Returns a String containing information about the current EncryptedData object.
   *
   * @return  A String containing information about the current EncryptedData object.
   */
  public String info() {

    String rv = new String("EncryptedData");

    if ( encryptedContentInfo != null ) {

        rv += new String("[") + encryptedContentInfo.info() + new String("]");
    }

    return rv;
  }

  /**
   * Dropping the cache makes the next toASN1Object call encode the current fields.
   */
  private void clearSequence() {

    sequence = null;

  }

  /**
   *  Returns <code>null</code>. Only here to support <code>CMSContent</code> interface.
   *
   *  @return <code>null</code>.
   *
   *  @see  CMSContent
   */
  public Vector retrieveContentDigestResults() {

    return null;
  }


  /**
   *  Returns the encapsulated content for this object.  The encapsulated content is represented as a
   *  CMSContent object.  Unlike <code>getEncapsulatedContent</code> this method will not clone the
   *  encapsulated content.
   *
   *  @return  the encapsulated cms content for this object.  Returns null if no content or content is already taken.
   *
   *  @see CMSEncryptedData#getEncapsulatedContent()
   */
  public CMSContent retrieveEncapsulatedContent() {

    // No clone is made, and changes made through the returned object never call clearSequence.
    CMSContent returnVal = null;

    if ( encryptedContentInfo != null )
        returnVal = encryptedContentInfo.retrieveContent();

    return returnVal;
  }

  /**
   *  Returns <code>null</code>.
   *  Only here to support <code>CMSContent</code> interface.
   *
   *  @return  <code>null</code>.
   *
   *  @see  CMSContent
   */
  public MessagingContent retrieveInternalMessage() {

    return null;
  }


  /**
   *  Sets the object's content as an array of bytes.
   *
   *  @param  bytes  Object's contents array of bytes.
   *
   *  @exception  CoderException  Thrown if exception occurs while encoding.
   *  @exception  ASN1Exception   Thrown if exception occurs while decoding.
   *  @exception  CMSException    Thrown if exception occurs while decoding.
   */

  public void setContentBytes(byte[] bytes) throws CoderException, ASN1Exception, CMSException {

    // With no content info yet, the bytes are wrapped in CMSData inside a new content info;
    // otherwise the existing one gets the new bytes in place.
    clearSequence();

    // If we don't have data yet, create a valid CMSEncryptedContentInfo object

    if (encryptedContentInfo == null) {

      CMSData nested = new CMSData(bytes);
      encryptedContentInfo = new CMSEncryptedContentInfo(nested);

    } else {

      // else just fill in the data

      encryptedContentInfo.setContentBytes(bytes);
    }
  }

  /**
   * Sets the Vector of content types that we are willing to handle.
   * @param contentFactories <code>Vector</code> of content object identifiers (OIDs).
   */
  public void setContentFactories(Vector contentFactories) throws CMSException {

    // A null argument throws NullPointerException. The Vector clone is shallow, and the factories
    // only affect a later decode.
    this.contentFactories = (Vector)contentFactories.clone();

  }


  /**
   * Sets the object's content as an <code> InputStream</code>.
   * @param stream  An <code>InputStream</code> from which the CMSEncryptedData is built.
   * @exception  CMSException    Thrown if exception in setting new content.
   */
  public void setContentInputStream(InputStream stream) throws CMSException {

    // This follows the same rule as setContentBytes: a new CMSData wrapper if none exists,
    // otherwise the stream replaces the existing content.
    clearSequence();

    if (encryptedContentInfo == null) {

      // Wrap the stream in CMSData

      CMSData nested = new CMSData(stream);
      encryptedContentInfo = new CMSEncryptedContentInfo(nested);

    } else {

      // EncryptedContentInfo currently exists, so set its data

      encryptedContentInfo.setContentInputStream(stream);
    }
  }

  /**
   * Directly set's the session key that is used to decrypt the
   * CMSEncryptedData.
   *
   * @param sessionKey the SecretKey value to be used for
   * decrypting the data.
   */
  public void setDecryptionKey(SecretKey sessionKey) {

    // The key only takes effect for a later fromASN1Stream call, where it overrides any key in
    // params. It does not clear the cached sequence.
    this.sessionKey = sessionKey;
  }


  /**
   *  Sets the encapsulated content for this object.  The encapsulated content must implement the
   *  CMSContent interface and may be another CMS object.
   *
   *  @param  content  the cms content represented by this object.
   */
  public void setEncapsulatedContent(CMSContent content) {

    clearSequence();

    if (content != null) {

      // The content is cloned, and a new content info replaces any existing one instead of
      // updating it.
      encryptedContentInfo = new CMSEncryptedContentInfo((CMSContent)content.clone());
    } else {

        encryptedContentInfo = null;
    }
  }

  /**
   *  Not supported for EncryptedData; always throws.
   *
   *  @see  CMSContent
   *
   * @exception  CMSException  Thrown when this method is invoked at this level.
   */
  public void setInternalMessage(MessagingContent msg) throws CMSException {

    // Internal messages are never supported; this always throws.
    throw new CMSException("CMSEncryptedData.setInternalMessage() - does not support internal messages.");
  }

  /**
   *  Returns this object as an ASN.1 sequence, reusing the cached encoding if unchanged.
   *
   *  @return  the ASN.1 sequence of this object.
   *
   *  @exception  ASN1Exception  Thrown if there is no encrypted content info.
   */
  public ASN1Object toASN1Object() throws ASN1Exception {

    // A cached sequence, including one kept by fromASN1Object, is returned unchanged until a
    // setter clears it.
    if (sequence == null ) {

      ASN1Sequence enveloped_components = null;

      enveloped_components = new ASN1Sequence();

      // Version Number
      int current_Component = 0;

      enveloped_components.addComponent(new ASN1Integer(version));

      // current_Component tracks the component index, so the attribute flags land on index 2.
      current_Component++;

      // EncryptedContentInfo contains all EncryptedKey info

      if(encryptedContentInfo == null)
        {
           // This throws before caching, so sequence stays null after a failed call.
           throw new ASN1Exception("CMSEncryptedContentInfo::toASN1Object() encryptedcontent never be null");
        }
      enveloped_components.addComponent(encryptedContentInfo);

      current_Component++;

      // Unprotected Attributes
      if (unprotectedAttributes != null) {
        enveloped_components.addComponent(unprotectedAttributes);
        // The attributes are encoded as optional implicit [1], matching the implicit tag that
        // fromASN1Object expects.
        enveloped_components.setComponentImplicit(current_Component, 1);
        enveloped_components.setComponentOptional(current_Component, true);
     }

      // The encoding is cached until clearSequence is called.
      sequence = enveloped_components;
    }

    return sequence;
  }

  /**
   * The default context writes an untagged SEQUENCE.
   */
  public void toASN1Stream(OutputStream out) throws ASN1Exception, CoderException {

    toASN1Stream(out, new ASNExtContext(ASN1.SEQUENCE));
  }

  /**
   *  Writes this object's encoding as a sequence to the stream.
   *
   *  @param out - an outputstream onto which the CMSEncryptedData
   *  should be encoded.
   *
   *  @exception  ASN1Exception  Thrown if ASN.1 exception occurs while encoding.
   *  @exception  CoderException  Thrown if exception occurs while encoding.
   */
  public void toASN1Stream(OutputStream out, ASNExtContext ctx) throws ASN1Exception, CoderException {

    if ( out == null ) {

      throw new ASN1Exception("CMSEncryptedData.toASN1Stream() - null OutputStream passed.");
    }

    // Arrange for the correct encoding of the object.

    ASN1IOUObject seqObject = CMSUtils.writeTaggedIOUObject(out, ctx);

     // add the Version field first

    seqObject.addComponent(new ASN1Integer(version));

    // Now add the EncryptedContentInfo

    encryptedContentInfo.toASN1Stream(out);

    // Now add the Unprotected Attributes field

    if (unprotectedAttributes != null) {

        // The order is version, then the content info written straight to out, then optional
        // attributes as implicit [1].
        ASN1Object implicitObject = unprotectedAttributes.toASN1Object();
        implicitObject.setImplicit(1);
        implicitObject.setOptional(true);
        seqObject.addComponent(implicitObject);
    }

    // endIOU closes the sequence and must come after the last component.
    seqObject.endIOU();
  }
}
