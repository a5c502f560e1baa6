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
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSDigestInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Vector;

/**
* CMS DigestedData ASN.1 Object
**/

public class CMSDigestedData implements CMSContent {

	/**
	* Version of this structure
	**/
	private int version = 0;
	/**
	* DigestInfo structure. Contains the cryptographic attributes
	**/
	private CMSDigestInfo digestInfo = new CMSDigestInfo();
	/**
	* Encapsulated content information
	**/
	private CMSContentInfo encapsulatedContent = null;

	/**
	* Cached ASN1Sequence object that is the decoded version of the contents
	* of this object.
	**/
	private ASN1Sequence cachedSequence = null;

	/**
	* List of ASN1ContentFactory objects that will be used when
	* decoding fromASN1Object(...) and fromASN1Stream(...)
	**/
	private Vector contentFactories = null;

	public CMSDigestedData () {
	}

	public CMSDigestedData(ASN1Object data) throws ASN1Exception {
		fromASN1Object(data);
	}

	public CMSDigestedData(CMSDigestedData d) {
		if (d != null)
			try {
				version = d.getVersion();
				digestInfo = d.getDigestInfo();
				encapsulatedContent = new CMSContentInfo(d.getEncapsulatedContent());
			}
			catch (Exception e) {
			}
	}

	public CMSDigestedData(InputStream inp, DesecureParams params, ASNExtContext outerEC) throws ASN1Exception, CoderException {
		fromASN1Stream(inp, params, outerEC);
	}

	/**
	* Add Digest algorithms to the list that this CMS object should support.
	* Only one digest algorithm is kept; each added algorithm replaces the previous one.
	* @param digestAlgorithms Vector containing AlgorithmIdentifier objects to be added.
	* @exception CMSException for CMS errors.
	*/
	public void addDigestAlgorithms(Vector digestAlgorithms) throws CMSException {

		if (digestInfo == null)	digestInfo = new CMSDigestInfo();

		// Each element replaces the previous algorithm, so only the last one in the vector is
		// kept. An empty vector leaves the current algorithm as it is.
		for (int i = 0; i < digestAlgorithms.size(); i++) {
				digestInfo.setDigestAlgorithm((AlgorithmIdentifier) digestAlgorithms.elementAt(i));
			}
	}

	public Object clone() {
		return new CMSDigestedData(this);
	}

	/**
	* Perform a hash of the contents.
	* @exception Exception
	**/

	public void digest () throws Exception {
		if ((encapsulatedContent == null) || (!encapsulatedContent.hasContentBytes())){
			throw new CMSException("CMSDigestedData.digest() - encapsulatedContentInfo null or has no content bytes");
		}

		if (digestInfo == null) digestInfo = new CMSDigestInfo();

		// The digest OID is turned into a MessageDigest algorithm name. This needs a digest
		// algorithm to have been set, and the content must be available as bytes, not only as a
		// stream.
		MessageDigest messageDigest = MessageDigest.getInstance(OIDs.getStringFromOID(digestInfo.getDigestAlgorithm().getAlgorithm()));
		messageDigest.update (encapsulatedContent.getContentBytes());
		digestInfo.setDigest (messageDigest.digest());
	}

	/**
	* Converts a valid ASN.1 sequence to the CMSDigestedData structure.
 	*
	* @exception ASN1Exception if the ASN1Object doesn't represent
	* a DigestedData object or some other error.
 	**/

	public void fromASN1Object (ASN1Object a) throws ASN1Exception {
		try {
		// An OCTET STRING input is treated as a BER-encoded DigestedData and decoded first;
		// anything else must already be the SEQUENCE.
		if (a instanceof ASN1OctetString){
			// The decoded sequence is kept as the cache, so a later toASN1Object returns it
			// unchanged until a setter clears it.
			cachedSequence = (ASN1Sequence) BERCoder.decode(((ASN1OctetString)a).getValue());
		} else {
			cachedSequence = (ASN1Sequence) a;
		}

		// Components are read in fixed order: version, digestAlgorithm, encapContentInfo, digest.
		// A missing or wrongly typed component ends in the catch below.
		int cur = 0;
		ASN1Integer asnVersion = (ASN1Integer) cachedSequence.getComponent(cur++);
		version = asnVersion.getIntValue();

		// Only versions 0 and 2 are accepted, so a DigestedData with any other version number
		// fails to decode.
		if ((version != 0) && (version != 2))
			throw new ASN1Exception("DigestedData version unknown");
		ASN1Object ai = cachedSequence.getComponent(cur++);
		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(ai);
		if (digestInfo == null) digestInfo = new CMSDigestInfo();
		digestInfo.setDigestAlgorithm(digestAlgorithm);
		ASN1Sequence asnCI = (ASN1Sequence) cachedSequence.getComponent(cur++);
		encapsulatedContent = new CMSContentInfo(asnCI, contentFactories);
		ASN1OctetString asnDigest =  (ASN1OctetString)cachedSequence.getComponent(cur++);
		digestInfo.setDigest(asnDigest.getValue());

		} catch (Exception e) {
			// Every failure, including a failed cast or a missing component, is reported as an
			// ASN1Exception carrying only the original message.
			throw new ASN1Exception(e.getMessage());
		}
	}

	/**
	* Converts an ASN1 stream into a valid CMSDigestedData object.
 	*
	* @param inp InputStream containing asn.1.
	* @param params DesecureParams
 	*
	* @exception ASN1Exception if stream doesn't read into a DigestedData object.
	* @exception CoderException if BER decoding problems arise.
	**/
	public void fromASN1Stream (InputStream inp, DesecureParams params) throws ASN1Exception, CoderException {

		// Wrapping guarantees mark and reset support on the stream passed on to the tagged
		// readers.
		if(!inp.markSupported()) {
			inp = new BufferedInputStream(inp);
		}

		// With no outer context given, the structure is read as a plain untagged SEQUENCE.
		ASNExtContext outerEC = new ASNExtContext(ASN1.SEQUENCE);

		fromASN1Stream(inp, params, outerEC);
	}

	/**
	* Creates a CMSDigestedData from the InputStream ASN1Object.
	* @param inp InputStream containing the CMSDigestedData
	* @param params DesecureParams
	* @param outerEC context object of outer object.
	* @exception ASN1Exception for ASN encoding/decoding problems.
	**/

	public void fromASN1Stream (InputStream inp, DesecureParams params, ASNExtContext outerEC) throws ASN1Exception {

		try {
				ASN1IOUObject ioUObject = null;

				// With an OCTET STRING inner tag, the DigestedData is wrapped in an octet string.
				// That header is read first, and the real SEQUENCE is then read untagged.
				if(outerEC.innerTag().equals(ASN1.OCTET_STRING)){
					CMSUtils.readTaggedIOUObject(inp, outerEC);
					outerEC = new ASNExtContext(ASN1.SEQUENCE);
		 		}

				ioUObject = CMSUtils.readTaggedIOUObject(inp, outerEC);

				ASN1Integer asnVersion =  null;
				ASN1IOUObject ioUObjectTemp;
				ioUObjectTemp = ioUObject.getNextComponent();
				if (ioUObjectTemp != null) asnVersion = (ASN1Integer) ioUObjectTemp.getValue();
				else throw new ASN1Exception("CMSEnvelopedData.fromASN1Object() - Version expected.");

				version = asnVersion.getIntValue();
				if ((version != 0) && (version != 2))
			   		throw new ASN1Exception("DigestedData version unknown");

				ioUObjectTemp = ioUObject.getNextComponent();
				AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(ioUObjectTemp.getValue());
				if (digestInfo == null) digestInfo = new CMSDigestInfo();
				digestInfo.setDigestAlgorithm(digestAlgorithm);

				ioUObjectTemp = ioUObject.getNextComponent();
				ASN1Sequence asnCI = (ASN1Sequence) ioUObjectTemp.getValue();
				encapsulatedContent = new CMSContentInfo(asnCI, contentFactories);

				ioUObjectTemp = ioUObject.getNextComponent();
				ASN1OctetString asnDigest = (ASN1OctetString)ioUObjectTemp.getValue();
				digestInfo.setDigest(asnDigest.getValue());

			// The digest read from the stream is checked against a fresh digest of the decoded
			// content, so a decoded object is never left holding a mismatched digest.
			boolean digestMatches;
			try {
				digestMatches = verify ();
			}
			catch (Exception e) {
				throw new ASN1Exception("CMSDigestedData.fromASN1Stream() - verify()");
			}
			if (!digestMatches)
				throw new ASN1Exception("CMSDigestedData.fromASN1Stream() - digest mismatch");
			// Content bytes are written to the caller's output stream only after the digest has
			// matched.
			OutputStream output = params.retrieveContentOutputStream();
			if (output != null)
				output.write(getContentBytes());

		}
		catch (Exception e) {
			throw new ASN1Exception("CMSDigestedData.fromASN1Stream() " + e);
		}
	}

	/**
	* Returns the bytes of the encapsulated content, or null if none is set.
	* @exception CoderException if the encapsulatedContentInfo cannot be read.
	* @exception ASN1Exception if the ASN.1 is corrupt
	* @exception CMSException for CMS errors.
	**/
	public byte[] getContentBytes() throws CoderException, ASN1Exception, CMSException {
		byte[] contentBytes = null;

		if (encapsulatedContent != null) {
			contentBytes = encapsulatedContent.getContentBytes();
		}

		return contentBytes;
	}

	/**
	* Return the contents as an InputStream.
	* @exception CMSException if the InputStream cannot be acquired.
	**/
	public InputStream getContentInputStream() throws CMSException {
		InputStream contentInputStream = null;
		if (encapsulatedContent != null) {
			contentInputStream = encapsulatedContent.getContentInputStream();
		}
		return contentInputStream;
	}

	/**
	 * Implements the getContentType() method of CMSContent.
	 * Returns the digestedData object identifier.
	 ******/
	public ASN1ObjectIdentifier getContentType()
	{
		return OIDs.digestedData;
	}

	/**
	* Get the digest algorithm specified by this object
	* @return AlgorithmIdentifier object that is the digest algorithm or null if none is specified.
	**/
	public AlgorithmIdentifier getDigestAlgorithm() {
		AlgorithmIdentifier digestAlgorithm = null;
		if (digestInfo != null) digestAlgorithm = digestInfo.getDigestAlgorithm();
		return digestAlgorithm;
	}

	/**
	* Get the list of digest algorithms supported by this object.
	* @return Vector of AlgorithmIdentifier objects or null if none specified.
	**/

	public Vector getDigestAlgorithms() {
		Vector digestAlgorithms = null;
		// The list has at most one element, since only one digest algorithm is kept.
		if (digestInfo.getDigestAlgorithm() != null) {
			digestAlgorithms = new Vector();
			digestAlgorithms.addElement(digestInfo.getDigestAlgorithm());
		}
		return digestAlgorithms;
	}

	/**
	* Retrieves the digest information.
	* @return CMSDigestInfo object representing this objects digest information
	* or null if none set.
	**/
	public CMSDigestInfo getDigestInfo () {
		CMSDigestInfo tempDigestInfo = null;
		// A clone is returned, so changes to the result do not affect this object. setDigestInfo
		// likewise stores a clone.
		if (digestInfo != null) tempDigestInfo = (CMSDigestInfo) digestInfo.clone();
		return tempDigestInfo;
	}

	/**
	* Returns a copy of the encapsulated content contained in this CMSDigestedData object
	* @return a CMSContent object, or null if none set.
	**/

	public CMSContent getEncapsulatedContent() {
		CMSContent c = null;
		if (encapsulatedContent != null && encapsulatedContent.retrieveContent() != null) {
			c = (CMSContent) (encapsulatedContent.retrieveContent().clone());
		}
		return c;
	}

	public int getVersion() {
		return version;
	}



	public boolean hasContentBytes() {
		boolean hcb = false;
		if (encapsulatedContent != null) {
			hcb = encapsulatedContent.hasContentBytes();
		}
		return hcb;
	}

	public boolean hasContentInputStream() {
		boolean hcis  = false;
		if (encapsulatedContent != null){
			hcis = encapsulatedContent.hasContentInputStream();
		}
		return hcis;
	}

	public boolean hasEncapsulatedContent() {
		return (encapsulatedContent != null && encapsulatedContent.retrieveContent() != null);
	}



	public String info(){
		String result = new String("DigestedData");
		if (encapsulatedContent != null){
			// For example, this gives "DigestedData[" followed by the content's info and "]".
			result += new String("[") + encapsulatedContent.info() + new String("]");
		}
		return result;
	}

	private void clearCachedSequence() {
		cachedSequence = null;
	}

	public Vector retrieveContentDigestResults(){
		return null;
	}

	public CMSContent retrieveEncapsulatedContent() {
		return encapsulatedContent.retrieveContent();
	}
	public MessagingContent retrieveInternalMessage() {
		return null;
	}

	/**
	* Replaces the current encapsulatedContentInfo with a new CMSData object.
	* @param data byte array containing the data
	***/
	public void setContentBytes(byte[] data) throws CoderException, ASN1Exception, CMSException {
		clearCachedSequence();
		// Existing content info keeps its content type and only has its bytes replaced. Without
		// one, the bytes are wrapped as CMSData.
		if (encapsulatedContent == null) {

			CMSData cmsData = new CMSData(data);
			encapsulatedContent = new CMSContentInfo (cmsData);
		}
		else {
			encapsulatedContent.setContentBytes(data);
		}
	}

	/**
	* Set the list of ASN1ContentFactory objects that will be used for decoding.
	* @param contentFactories Vector of factories that should be used by the decoder.
	**/
	public void setContentFactories(Vector contentFactories) {
		// The factories must be set before decoding, because nested content in the
		// encapContentInfo is built with them. A null vector is not accepted.
		this.contentFactories = (Vector) contentFactories.clone();
	}

	/**
	* Sets the contents of data using an InputStream.
	* @exception CMSException for CMS errors.
	**/
	public void setContentInputStream(InputStream inp) throws CMSException {
		clearCachedSequence();
		if (encapsulatedContent == null) {
			CMSData cmsData = new CMSData(inp);
			encapsulatedContent = new CMSContentInfo (cmsData);
		}
		else {
			encapsulatedContent.setContentInputStream(inp);
		}
	}

	/**
	* Sets the digest algorithm to use for this digested data object.
	* @param digestAlgorithm AlgorithmIdentifier of the digest algorithm.
	* @exception ASN1Exception for ASN1 object.
	**/
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
		throws ASN1Exception {
		clearCachedSequence();
		if (digestInfo == null) digestInfo = new CMSDigestInfo();
		digestInfo.setDigestAlgorithm(digestAlgorithm);
	}

	/**
	* Sets the digest information.
	* @param digestInfo CMSDigestInfo object representing the digest information for
	* this object.
	* @exception ASN1Exception for ASN object errors.
	**/
	public void setDigestInfo (CMSDigestInfo digestInfo)
		throws ASN1Exception {
		clearCachedSequence();
		if (digestInfo != null) this.digestInfo = (CMSDigestInfo) digestInfo.clone();
		else this.digestInfo = null;
	}

	/**
	* Sets the encapsulated content of this CMSDigestedData object.
	* @param content MessagingContent object  containing the content required.
	**/

	public void setEncapsulatedContent(CMSContent content) {
		clearCachedSequence();
		if (content != null) {
			// A clone of the content is stored, so later changes to the caller's object are not
			// picked up.
			encapsulatedContent = new CMSContentInfo((CMSContent) content.clone());
		}
		else {
			encapsulatedContent = null;
		}
	}

	/**
	 * Unsupported operation: internal messages
	 ******/
	public void setInternalMessage(MessagingContent internalMessage) throws CMSException {
		// Internal messages are not supported by DigestedData, so this always throws.
		throw new CMSException("CMSDigestedData.setInternalMessage() - does not support internal messages.");
	}

	/**
	* Set the version of this structure
	* @param version int
	**/
	public void setVersion(int version) {
		// This does not clear the cached sequence, so a version set after encoding or decoding is
		// not reflected by toASN1Object until another setter runs.
		this.version = version;
	}

	public ASN1Object toASN1Object() throws ASN1Exception {
		if (digestInfo == null)
			throw new ASN1Exception ("CMSDigestedData().toASN1Object() - No digest information set");
		if (encapsulatedContent == null)
			throw new ASN1Exception ("CMSDigestedData().toASN1Object() - No encapsulated content info information set");

		ASN1Sequence asn1Seq = null;

		// A cached sequence, from decoding or an earlier encode, is returned as is. Only the
		// setters that call clearCachedSequence force a rebuild.
		if (cachedSequence != null) {
			asn1Seq = cachedSequence;
		}
		else {
			asn1Seq = new ASN1Sequence();
			asn1Seq.addComponent(new ASN1Integer(version));
			asn1Seq.addComponent(digestInfo.getDigestAlgorithm().toASN1Object());

			CMSContentInfo contentInfo = new CMSContentInfo(encapsulatedContent);

			try {
				// The content is given this object's algorithm only when it lists none of its own,
				// so an existing list on the content is kept.
				if (contentInfo.getContent().getDigestAlgorithms() == null)
					contentInfo.getContent().addDigestAlgorithms(getDigestAlgorithms());
			} catch (Exception excp) {
				throw new ASN1Exception("CMSDigestedData.toASN1Object(),failed to retrieve digest algorthms");
			}


			ASN1Object data = contentInfo.toASN1Object();
			asn1Seq.addComponent(data);

			// force full digest generation.
			digestInfo.setDigest(null);
			if (digestInfo.getDigest() == null || digestInfo.getDigest().length <= 0) {

				try {
					digest();
				}
				catch (Exception e1) {
					throw new ASN1Exception ("CMSDigestedData.toASN1Object() - digest()");
				}
			}

			asn1Seq.addComponent(new ASN1OctetString(digestInfo.getDigest()));
		}
		cachedSequence = asn1Seq;
		return asn1Seq;
	}

	public void toASN1Stream(OutputStream out) throws ASN1Exception, CoderException {
		ASNExtContext outerEC = new ASNExtContext(ASN1.SEQUENCE);
		toASN1Stream(out, outerEC);
	}

	public void toASN1Stream(OutputStream out, ASNExtContext outerEC) throws ASN1Exception, CoderException {
		if (encapsulatedContent == null) {
			throw new CoderException("CMSSignedData::toASN1Stream(OutputStream os, int tagType, int tagValue) " +
					"- encapsulatedContentInfo null");
		}

		// Components are added in the order they are encoded. The digest is computed after the
		// content info is written, and endIOU closes the structure.
		ASN1IOUObject ioUObject = CMSUtils.writeTaggedIOUObject(out, outerEC);

		ioUObject.addComponent (new ASN1Integer(version));
		ioUObject.addComponent (digestInfo.getDigestAlgorithm().toASN1Object());

		Vector algorithms = new Vector();
		algorithms.addElement (digestInfo.getDigestAlgorithm());
		CMSContent content = encapsulatedContent.retrieveContent();
		try {
			content.addDigestAlgorithms(algorithms);
		}
		catch (CMSException e) {
			throw new ASN1Exception ("Can't digest content specified",e);
		}

		ioUObject.addComponent(encapsulatedContent.toASN1Object());

		// force full digest generation.
		digestInfo.setDigest(null);
		if (digestInfo.getDigest() == null || digestInfo.getDigest().length <= 0) {

			try {
				digest();
			}
			catch (Exception e1) {
				throw new ASN1Exception ("CMSDigestedData.toASN1Stream() - digest()");
			}
		}

		ioUObject.addComponent(new ASN1OctetString(digestInfo.getDigest()));
		ioUObject.endIOU();
	}

	public int updateVersion() {
		if (encapsulatedContent != null) {
			// Version 2 is used when the encapsulated content type is anything other than id-data,
			// and 0 for id-data or no content, following the CMS rule for DigestedData.
			if (!encapsulatedContent.getContentType().equals(OIDs.data)) setVersion(2);
			else setVersion(0);
		}
		else {
			setVersion(0);
		}
		return version;
	 }

	/**
	* Verify that the digest information contained in this CMSDigestedData object
	* is correct.
	* @return true if the digest information is correct; false if not.
	* @exception Exception if there is no content or digest info, or digesting fails.
	**/

	public boolean verify() throws Exception {
		if ((encapsulatedContent == null) || (!encapsulatedContent.hasContentBytes())){
			throw new CMSException("CMSDigestedData.verify() - encapsulatedContentInfo null or has no content bytes");
		}

		if (digestInfo == null)
			throw new CMSException("CMSDigestedData.verify() - no digest info");

		MessageDigest messageDigest = MessageDigest.getInstance(OIDs.getStringFromOID(digestInfo.getDigestAlgorithm().getAlgorithm()));

		messageDigest.update (encapsulatedContent.getContentBytes());

		// The digest is recomputed over the content bytes and compared with the stored digest.
		return Utils.cmpByteArrays(messageDigest.digest(), digestInfo.getDigest());
	}
}
