package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSContent;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.cms.content.CMSUserData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;

import java.io.InputStream;
import java.util.Vector;

/**
 * <p/>
 * ESSReceipt ::=
 * SEQUENCE {
 *   version Int
 *   receiptContentType OID
 *   signedContentIdentifier OCTET STRING
 *   originatorSignatureValue OCTET STRING
 * } (DER Encoded)
 *
 */
public class ESSReceipt extends CMSUserData {
	/**
	 * OID for this content type
	 */
	public static final ASN1ObjectIdentifier id_ct_receipt = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.1.1", "id-ct-receipt");

	/**
	 * These are the defaults: version 1 and the data content type. Both identifiers stay null
	 * until they are set or decoded.
	 */
	private int version = 1;
	private ASN1ObjectIdentifier receiptContentType = OIDs.data;
	// the reqContentId of the receipt request that was received
	private byte[] signedContentIdentifier = null;
	// the signature value from the signerInfo portion of the receipt request
        private byte[] originatorSignatureValue = null;

	/**
	 * Default constructor
	 */
	public ESSReceipt() {
		super(id_ct_receipt);
	} // ESSReceipt

    /**
     * Constructor from DER encoding
     * @param obj ASN1Object
     * @throws com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public ESSReceipt(ASN1Object obj) throws ASN1Exception {
        super(id_ct_receipt);
        fromASN1Object(obj);
    } // ESSReceipt

	/**
	 * Constructor from the signerInfo of a receipt request
	 * @param si CMSSignerInfo
	 * @throws ASN1Exception
	 */
	public ESSReceipt(CMSSignerInfo si) throws ASN1Exception {
		super(id_ct_receipt);
		fromReceiptRequestSignerInfo(si);
	}

    /**
      * Copy constructor, so that no references are shared
      * @param r ESSReceipt
      */
    public ESSReceipt(ESSReceipt r) {
        // The getters return fresh arrays and a cloned identifier, so this copy shares none of
        // them with r.
        super(r);
        if (r != null) {
            version = r.getVersion();
            receiptContentType = r.getReceiptContentType();
            signedContentIdentifier = r.getSignedContentIdentifier();
            originatorSignatureValue = r.getOriginatorSignatureValue();
            digestAlgorithms = r.getDigestAlgorithms();
            digestResults = r.getDigestResults();
        }
    } // ESSReceipt

	/**
	 * Constructor from an ASN.1 stream, registering the given digest
	 * algorithms first.
	 */
    public ESSReceipt(InputStream ins, DesecureParams dp, ASNExtContext ctx,
                      Vector digestAlgorithms) throws ASN1Exception, CoderException {
        super(id_ct_receipt);

        try {
            // Digest algorithms are registered before the stream is read. Any CMSException is
            // rethrown as ASN1Exception.
            addDigestAlgorithms(digestAlgorithms);
        } catch (CMSException e) {
            throw new ASN1Exception(e);
        }
		fromASN1Stream(ins, dp, ctx);
	} // ESSReceipt

    /**
     * implements Cloneable interface.
     * @return clone object
     */
    public Object clone() {
        return new ESSReceipt(this);
    } // clone

    /**
      * Determine if two objects are equivalent.
      * @param o Object
      * @return boolean
      */
    public boolean equals(Object o) {
        // Only the four encoded fields are compared. Digest algorithms, digest results and
        // inherited state are ignored.
        if (!(o instanceof ESSReceipt)) return false;
        ESSReceipt r = (ESSReceipt) o;
        if (version != r.version) {
            return false;
        }

        if (!CMSUtils.equals(receiptContentType, r.receiptContentType)) {
            return false;
        }

        if (!Utils.cmpByteArrays(signedContentIdentifier,
                                 r.signedContentIdentifier)) {
            return false;
        }

        if (!Utils.cmpByteArrays(originatorSignatureValue,
                                 r.originatorSignatureValue)) {
            return false;
        }

        return true;
    } // equals

    /**
	 * Set the ESSReceipt object data from the ASN1Object
	 * @param obj ASN1Object
	 * @throws ASN1Exception
	 *
	 */
    public void fromASN1Object(ASN1Object obj) throws ASN1Exception {
        try {
            ASN1Sequence asn1seq;
            int i = 0;

            // octet string case - the sequence is DER encoded inside it
            if (obj instanceof ASN1OctetString) {
                ASN1Object seqWithContent = DERCoder.decode(
                        ((ASN1OctetString) obj).getValue());
                asn1seq = (ASN1Sequence) seqWithContent;
            } else {
                asn1seq = (ASN1Sequence) obj;
            }

            // Components are read by position: version, content type, signed content identifier,
            // then signature value. A missing or mistyped component ends up as ASN1Exception
            // carrying only the original exception's text.
            version = ((ASN1Integer) asn1seq.getComponent(i++)).getIntValue();
            receiptContentType = (ASN1ObjectIdentifier) asn1seq.getComponent(i++);
            signedContentIdentifier = ((ASN1OctetString) asn1seq.getComponent(i++)).getValue();
            originatorSignatureValue = ((ASN1OctetString) asn1seq.getComponent(i++)).getValue();

        } catch (Exception e) {
            throw new ASN1Exception("ESSReceipt::fromASN1Object()," + e);
        }
    } // fromASN1Object


    /**
     * Fill this receipt from the signerInfo of a receipt request.
     * @param rsi CMSSignerInfo
     * @throws ASN1Exception
     */
    public void fromReceiptRequestSignerInfo(CMSSignerInfo rsi) throws
            ASN1Exception {
        ESSReceiptRequest rreq = null;
        // A null signer info leaves every field unchanged.
        if (rsi != null) {
            // The receipt request is parsed first, so if it fails to parse, no field has been
            // changed yet.
            rreq = ESSReceiptRequest.fromSignerInfo(rsi);
            setVersion(1);
            ASN1ObjectIdentifier rct = null;
            // This is the contentType attribute from the signed attributes. When it is absent, the
            // current receipt content type stays.
            rct = (ASN1ObjectIdentifier) rsi.retrieveSignedAttributes()
                    .parseAttribute(OIDs.contentType);
            if (rct != null) {
                setReceiptContentType(rct);
            }
            setSignedContentIdentifier(rreq.getSignedContentIdentifier());
            // A missing signature value keeps whatever value was already set.
            if (rsi.getSignatureValue() != null) {
                setOriginatorSignatureValue(rsi.getSignatureValue());
            }
        }
    } // fromReceiptRequestSignerInfo


    /**
     * Utility function which aids in creating an ESSReceipt form a signed receipt.
     * Returns null if the SMIMEFormat is not a signed receipt.
     * @param smf SMIMEFormat
     * @return ESSReceipt
     */
    public static ESSReceipt fromSignedReceipt(SMIMEFormat smf) {

        // we only handle the inner layer as this is all that should exist
        SMIMEFormat entity = smf;
        // Only the innermost S/MIME layer is examined. Any wrapping layers are skipped.
        while (entity.hasInnerSMIMELayer()) {
            entity = entity.getInnerSMIMELayer();
        }

        if (entity != null) {
            // the cms content info should be a signedData
            CMSContentInfo signedDataContentInfo = entity.getContentInfo();
            if (signedDataContentInfo != null &&
                CMSSignedContentFactory.isSignedData(signedDataContentInfo)) {
                // the content of the signedData is the userDataContent
                CMSSignedData thesd = (CMSSignedData) signedDataContentInfo.getContent();
                CMSContent theUserData = thesd.retrieveEncapsulatedContent();
                if (theUserData != null) {
                    // the inner cms content info should be of a receipt type
                    CMSContentInfo userDataContentInfo = new CMSContentInfo(
                            theUserData);
                    // The encapsulated content is wrapped in a content info only to test its type.
                    // The cast relies on id-ct-receipt content being an ESSReceipt.
                    if (ESSReceiptContentFactory.isReceipt(userDataContentInfo)) {
                        return (ESSReceipt) theUserData;
                    }
                }
            }
        }
        // The result is null when the innermost layer is not signed data, has no encapsulated
        // content, or is not a receipt.
        return null;
    } // fromSignedReceipt


    /**
     * Get the SignedContentType object identifier.
     * @return id-ct-receipt OID
     */
    public ASN1ObjectIdentifier getContentType() {
        return id_ct_receipt;
    } // getContentType


    /**
     * Returns the signature value from the ReceiptRequest signerInfo
     * that was processed to create this particular receipt
     * @return byte[]
     */
    public byte[] getOriginatorSignatureValue() {
        byte[] ret = null;
         if (originatorSignatureValue != null) {
                  ret = new byte[originatorSignatureValue.length];
                  System.arraycopy(originatorSignatureValue, 0, ret, 0, originatorSignatureValue.length);
          }
          return ret;
     } // getOriginatorSignatureValue


    /**
     * The content type of the signed receipt (if applicable)
     * @return ASN1ObjectIdentifier
     */
    public ASN1ObjectIdentifier getReceiptContentType() {
        ASN1ObjectIdentifier ret = null;
        if (receiptContentType != null) {
            // A clone is returned, so callers cannot alter the stored identifier.
            ret = (ASN1ObjectIdentifier) receiptContentType.clone();
        }
        return ret;
    } // getReceiptContentType


    /**
     * Utility function -take a receipt in SMIMEFormat and return only its signer info
     * @param smf SMIMEFormat
     * @throws SMIMEException
     * @return CMSSignerInfo
     */
    public static CMSSignerInfo getReceiptSignerInfo(SMIMEFormat smf) throws
            SMIMEException {
        CMSSignerInfo ret = null;
        if (smf != null) {
            // for signed receipts get only the inner layer as this is the one interested
            SMIMEFormat smfi = smf;
            // The signer info is taken from the innermost layer, the same layer fromSignedReceipt
            // uses.
            while (smfi.hasInnerSMIMELayer()) {
                smfi = smfi.getInnerSMIMELayer();
            }
            CMSContentInfo cci = smfi.getContentInfo();
            if (cci != null && CMSSignedContentFactory.isSignedData(cci)) {
                CMSSignedData csd = (CMSSignedData) cci.getContent();
                CMSSignerInfos csis = csd.getSignerInfos();
                if (csis != null) {
                    // A signed receipt may carry only one signer. More than one raises
                    // SMIMEException.
                    if (csis.numSigners() > 1) {
                        throw new SMIMEException(
                                "Signed Receipt has too many signerInfos");
                    }
                    ret = csis.getSignerInfo(0);
                }
            }
        }
        return ret;
    } // getReceiptSignerInfo


    /**
     * @return reqContentId of the original ReceiptRequest the receipt is in response to
     */
    public byte[] getSignedContentIdentifier() {
        byte[] ret = null;
        if (signedContentIdentifier != null) {
            ret = new byte[signedContentIdentifier.length];
            System.arraycopy(signedContentIdentifier, 0, ret, 0,
                             signedContentIdentifier.length);
        }
        return ret;
    } // getSignedContentIdentifier


    /**
     * Get the version number of this object
     * @return version
     */
    public int getVersion() {
        return version;
    } // getVersion

    /**
       * utility function
       * @return "Receipt"
       */
      public String info() {
          return new String("Receipt");
      } // info


    /**
     * Checks whether an SMIMEFormat object is of content type
     * receipt. Does not handle encryption.
     * @param smf SMIMEFormat
     * @return boolean
     */
    public static boolean isContentOf(SMIMEFormat smf) {
        return (fromSignedReceipt(smf) != null);
    } // isContentOf


    /**
     * utility function
     * @param smf verify currentId matches original request id
     * @return boolean
     * @throws SMIMEException
     */
    public boolean isReceiptRequestor(SMIMEFormat smf) throws SMIMEException {
        boolean ret = false;
        ESSReceiptRequest rreq = null;

        if (smf != null) {
            // smf is the message that carried the receipt request. The match rests only on its
            // content identifier equalling the one held here.
            CMSSignerInfo rsi = ESSReceiptRequest.getSignerInfoFromSMIMEFormat(
                    smf);
            if (rsi != null) {
                try {
                    rreq = ESSReceiptRequest.fromSignerInfo(rsi);
                } catch (ASN1Exception e) {
                    // A receipt request that cannot be parsed raises SMIMEException instead of
                    // returning false.
                    throw new SMIMEException("Unable to parse receipt request", e);
                }
            }
            if (rreq != null) {
                byte[] reqId = rreq.getSignedContentIdentifier();
                if (Utils.cmpByteArrays(signedContentIdentifier, reqId)) {
                    ret = true;
                }
            }
        }
        return ret;

    } // isReceiptRequestor


    /**
     * Set the originatorSignatureValue from the receipt request this receipt is acknowledging.
     * <br/>
     *  This is usually the signatureValue of the ReceiptRequest's signerInfo.
     * @param sigv byte[]
     */
    public void setOriginatorSignatureValue(byte[] sigv) {
        // The array is copied, so later changes by the caller do not alter the receipt.
        if (sigv != null) {
            originatorSignatureValue = new byte[sigv.length];
            System.arraycopy(sigv, 0, originatorSignatureValue, 0, sigv.length);
        } else {
            originatorSignatureValue = null;
        }
    } // setOriginatorSignatureValue


    /**
     * @param r receiptContentType
     */
    public void setReceiptContentType(ASN1ObjectIdentifier r) {
        if (r != null) {
            receiptContentType = (ASN1ObjectIdentifier) r.clone();
        } else {
            receiptContentType = null;
        }
    } // setReceiptContentType


    /**
     * This id should match the original requestId -the one in the sender receipt request
     * <br/>
     * This is the reqContentId of the receipt request that was received.
     * @param scid byte[]
     */
    public void setSignedContentIdentifier(byte[] scid) {
        // The array is copied in. This value is compared with the request's identifier in
        // isReceiptRequestor.
        if (scid != null) {
            signedContentIdentifier = new byte[scid.length];
            System.arraycopy(scid, 0, signedContentIdentifier, 0, scid.length);
        } else {
            signedContentIdentifier = null;
        }
    } // setSignedContentIdentifier


    /**
     * @param v version number
     */
    public void setVersion(int v) {
        version = v;
    } // setVersion


    /**
       * Return the DER encoded ASN.1 sequence of this object
       * @throws ASN1Exception
       * @return ASN1Object
       */
      public ASN1Object toASN1Object() throws ASN1Exception {

          // build the sequence with the ASN.1 values of each component
          ASN1Sequence seq = new ASN1Sequence();
          seq.addComponent(new ASN1Integer(version));
          // The order must match the positions read in fromASN1Object. The identifier is added as
          // stored, without a clone.
          seq.addComponent(receiptContentType);
          seq.addComponent(new ASN1OctetString(signedContentIdentifier));
          seq.addComponent(new ASN1OctetString(originatorSignatureValue));
          return seq;
      } // toASN1Object

} // class ESSReceipt
