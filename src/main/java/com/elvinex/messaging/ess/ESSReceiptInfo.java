package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.messaging.cms.CMSDigestInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;
import com.elvinex.messaging.smime.SMIMEUtils;

import java.util.Vector;

/**
 * Contains all of the non-receipt and non-receipt request related information
 * that is vital to the ESS mechanisms. Some of these components are not actually
 * pulled out of the receipt or receipt request, but are derived at some
 * point in the sending or receiving process.
 * 
 */
public class ESSReceiptInfo 
{
    /**
     * Only VALIDATE_SUCCESS lets validateReceipt return true. fromSignedReceipt sets it or
     * VALIDATE_VERIFY_FAILURE, and validateReceipt replaces it with one of the other negative
     * codes at the first mismatch it finds.
     */
    public static final int VALIDATE_SUCCESS =                                1;
    public static final int VALIDATE_UNTESTED =                               0;
    public static final int VALIDATE_VERIFY_FAILURE =                        -1;
    public static final int VALIDATE_DIFF_SIGNED_CONTENT_IDENTIFIER =        -3;
    public static final int VALIDATE_DIFF_MSG_SIG_DIGEST =                   -4;
    public static final int VALIDATE_DIFF_MESSAGE_DIGEST =                   -5;
    
    /**
     * Setters and getters copy the digests, receipt and recipients. addRecipient and addRecipients
     * store the given elements as they are.
     */
    private Vector recipients =                                              null;
    private byte[] msgSigDigest =                                            null;
    private byte[] messageDigest =                                           null;
    private ESSReceipt receipt =                                             null;
    private int validateStatus =                                             VALIDATE_UNTESTED;
    private String validateStatusString =                                    "Untested";
    
    /**
     * Constructor.
     */
    public ESSReceiptInfo() 
    {
    }

    /**
     * Copy constructor.
     */
    public ESSReceiptInfo(ESSReceiptInfo src) 
    {
        // Copies through the getters, so arrays, receipt and recipients are not shared with src. A
        // null src leaves the defaults, which means status untested and every field null.
        if (src != null)
        {
            recipients = src.getRecipients();
            msgSigDigest = src.getMsgSigDigest();
            messageDigest = src.getMessageDigest();
            receipt = src.getReceipt();
            validateStatus = src.getValidateStatus();
            validateStatusString = src.getValidateStatusString();
        }
    }
    
    /**
     * Adds another recipient.
     * @param gn The recipient to add.
     */
    public void addRecipient(GeneralNames gn)
    {
        if (gn != null)
        {
            // The list is created on the first non-null add. Until then getRecipients returns null
            // rather than an empty Vector.
            if (recipients==null) recipients=new Vector();
            recipients.addElement(gn);
        }
    }
    
    /**
     * Adds a set of recipients.
     * @param rv The recipients to add.
     */
    public void addRecipients(Vector rv)
    {
         if (rv!=null)
         {               
             if (recipients==null) recipients = new Vector();
             // Elements are appended in order without type check or copy, and duplicates are kept.
             // A null rv changes nothing.
             for (int i=0; i<rv.size(); i++)
             {
                 recipients.addElement(rv.elementAt(i));
             }
         }
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        // Built through the copy constructor rather than super.clone, so the result holds its own
        // copies of every field.
        return new ESSReceiptInfo(this);
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) 
    {
        if (obj instanceof ESSReceiptInfo) 
        {
            ESSReceiptInfo oo = (ESSReceiptInfo)obj;
            
            // Recipients and receipt must match through CMSUtils.equals. The validation status and
            // its message are not part of equality.
            if (! CMSUtils.equals(recipients, oo.getRecipients())) return false;
            if ((msgSigDigest != null)&&(oo.msgSigDigest != null)) 
            {
                if (! Utils.cmpByteArrays(msgSigDigest, oo.msgSigDigest)) 
                {
                    return false;
                }
            }
            if ((messageDigest != null)&&(oo.messageDigest != null)) 
            {
                if (! Utils.cmpByteArrays(messageDigest, oo.messageDigest)) 
                {
                    return false;
                }
            }
            if (! CMSUtils.equals(receipt, oo.getReceipt())) return false;
        }
        // Reaching here with an ESSReceiptInfo means every check passed. Any other object,
        // including null, gives false.
        return obj instanceof ESSReceiptInfo;
    }
    
    /**
     * Creates an ESSReceiptInfo object from a signed receipt.
     * @param smf The signed receipt to parse.
     * @return The parsed versoin of the ESSReceiptInfo object.
     */
    public static ESSReceiptInfo fromSignedReceipt(SMIMEFormat smf) throws SMIMEException
    {
        // Returns null when smf holds no receipt. Throws when a receipt exists but its signer info
        // lacks signed attributes, msgSigDigest or messageDigest.
        ESSReceiptInfo info = null;
        
        // get the ESSReceipt out of the signedReceipt
        ESSReceipt tmpReceipt = ESSReceipt.fromSignedReceipt(smf);
        if (tmpReceipt != null)
        {   
            // create the info object
            info = new ESSReceiptInfo();
            info.setReceipt(tmpReceipt);
            
            // get the innermost layer of the receipt
            SMIMEFormat tmpsmf = smf;
            // The signed receipt sits in the innermost layer, so every outer wrapping layer is
            // skipped.
            while (tmpsmf.hasInnerSMIMELayer())
            {
                tmpsmf = tmpsmf.getInnerSMIMELayer();
            }            
            // The innermost content must be signed data, or this cast throws ClassCastException.
            CMSSignedData tmpsd = (CMSSignedData)tmpsmf.getContentInfo().getContent();
            
            // now we check to verify that the receipt verifies
            boolean verify = false;
            // Any exception from verify is recorded as a verification failure rather than
            // propagated. The digests are still extracted below, so validateReceipt can report
            // VALIDATE_VERIFY_FAILURE.
            try { verify = tmpsd.verify(); } catch (Exception e) { verify = false; }
            if (verify)
            {
                info.setValidateStatus(VALIDATE_SUCCESS);
                info.setValidateStatusString("success");
            }
            else
            {
                info.setValidateStatus(VALIDATE_VERIFY_FAILURE);
                info.setValidateStatusString("signed receipt failed to verify");  
            }
            
            // get the message signature digest and message digest out
            // of the signed attributes of the SignerInfo which contains
            // the receipt
            Attributes attr = ESSReceipt.getReceiptSignerInfo(tmpsmf).retrieveSignedAttributes();
            if (attr != null)
            {                
                try
                {
                    // The msgSigDigest attribute is mandatory here. Its absence throws instead of
                    // setting a status.
                    ASN1Object aTmp = attr.parseAttribute(CMSUtils.id_aa_msgSigDigest);
                    if (aTmp != null)
                    {
                        // The attribute value must be an OCTET STRING; any other type fails this
                        // cast.
                        ASN1OctetString aMsgSigDigest = (ASN1OctetString)aTmp;
                        info.setMsgSigDigest(aMsgSigDigest.getValue());
                    }
                    else
                    {
                        throw new SMIMEException("No msgSigDigest in receipt signerInfo signed attributes");
                    }
                    
                }
                catch (ASN1Exception e)
                {
                    throw new SMIMEException("Unable to parse receipt msgSigDigest", e);
                }
                
                try
                {
                    ASN1Object aTmp = attr.parseAttribute(OIDs.messageDigest);
                    if (aTmp != null)
                    {
                        ASN1OctetString aMessageDigest = (ASN1OctetString)aTmp;
                        // This is the digest the receipt signer computed over the receipt content.
                        // validateReceipt compares it with a digest of a receipt rebuilt from the
                        // original request.
                        info.setMessageDigest(aMessageDigest.getValue());
                    }
                    else
                    {
                        throw new SMIMEException("No message digest in receipt signerInfo signed attributes");
                    }                    
                }
                catch (ASN1Exception e)
                {
                    throw new SMIMEException("Unable to parse receipt message digest", e);
                }                
            }
            else
            {
                throw new SMIMEException("No signed attributes in the receipt signerInfo");
            }
        }
        return info;
    }
    
    /**
     * Creates an ESSReceiptInfo object from an S/MIME formatted reciept request.
     * @param smf The S/MIME formatted receipt request. 
     * @return The ESSReceiptInfo.
     */
    public static ESSReceiptInfo fromSignedReceiptRequest(SMIMEFormat smf) throws SMIMEException
    {
        // Returns null when smf is null or when the latest mailing-list policy asks for receipts
        // from none. Otherwise the result holds recipients, a receipt built from the request
        // signer info and msgSigDigest, with status still untested.
        ESSReceiptInfo info = null;
        
        if (smf != null)
        {
            // get the receiptRequest out to create recipients
            CMSSignerInfo rrsi = ESSReceiptRequest.getSignerInfoFromSMIMEFormat(smf);
            if (rrsi != null) 
            {
                // The request signer info must already report VERIFY_SUCCESS. Nothing in this
                // method runs verification.
                if (!(rrsi.getVerifyStatus() == CMSSignerInfo.VERIFY_SUCCESS))
                    throw new SMIMEException("Receipt request signerInfo does not verify");
            }
            else
            {
                throw new SMIMEException("SignerInfo does not have ReceiptRequest");
            }
            
            ESSReceiptRequest rreq = null;
            if (rrsi != null)
            {
                try
                {
                    // The result is non-null: the signer info was chosen because it carries the
                    // receiptRequest attribute, so fromSignerInfo finds it.
                    rreq = ESSReceiptRequest.fromSignerInfo(rrsi);
                }
                catch (ASN1Exception ae)
                {
                    throw new SMIMEException("Unable to parse receipt request", ae);
                }
            }
            
            CMSSignerInfo ehsi = ESSMLExpansionHistory.getSignerInfoFromSMIMEFormat(smf);
            ESSMLExpansionHistory eh = null;
            if (ehsi != null)
            {
                try
                {
                    eh = ESSMLExpansionHistory.fromSignerInfo(ehsi);
                }
                catch (ASN1Exception ae) 
                {
                    throw new SMIMEException("Unable to parse expansion history", ae);
                }
            }
            
            // check the most recent expansion in the expansion history for a mailing list
            // policy so that we know where to send the receipt
            if (eh != null)
            {
                // Only the policy of the most recent expansion decides where the receipt goes.
                ESSMLReceiptPolicy essmlr = eh.getLastMLReceiptPolicy();
                if (essmlr != null) 
                {                    
                    // A receipts-from-none policy means no receipt is produced, and the method
                    // returns null.
                    if (essmlr.isReceiptsFromNone())
                    {
                        info = null;
                    }
                    else 
                    {
                        info = new ESSReceiptInfo();
                        // insteadOf replaces the request's receiptsTo list. inAdditionTo puts the
                        // policy's names first and then appends receiptsTo.
                        if (essmlr.isInsteadOf())
                        {
                            info.setRecipients(essmlr.getInsteadOf());    
                        }
                        else if (essmlr.isInAdditionTo())
                        {
                            info.setRecipients(essmlr.getInAdditionTo());
                            info.addRecipients(rreq.getReceiptsTo());
                        }
                        else
                        {
                            // A policy that is none of the three kinds is rejected rather than
                            // falling back to receiptsTo.
                            throw new SMIMEException("Unknown receipt policy type");
                        }
                    }
                }
                else
                {
                    // there was no policy set, so we send it to the receiptsTo list
                    info = new ESSReceiptInfo();
                    // The last expansion had no policy, so the request's own receiptsTo list
                    // applies.
                    info.setRecipients(rreq.getReceiptsTo());
                }
            }
            else
            {
                // there was no expansion history, so we send it to the receiptsTo list
                info = new ESSReceiptInfo();
                info.setRecipients(rreq.getReceiptsTo());
            }
            
            if (info != null) 
            {
                // set the receipt object
                try
                {
                    // The receipt is built from the same signer info whose signed attributes are
                    // digested next, so both values describe one request.
                    info.setReceipt(new ESSReceipt(rrsi));
                }
                catch (ASN1Exception ae)
                {
                    throw new SMIMEException("Could not set receipt details", ae);   
                }
                
                // create the msgSigDigest
                try
                {
                    // Digest of the request's signed attributes. validateReceipt recomputes it
                    // from the original message and compares it with the receipt's signed copy.
                    info.setMsgSigDigest(rrsi.digestSignedAttributes());
                }
                catch (CMSException ce)
                {   
                    throw new SMIMEException("Could not digest receipt signerInfo signed attributes");
                }
            }            
        }
        return info;
    }    
    
    /**
     * Gets the message digest.
     * @return The message digest.
     */
    public byte[] getMessageDigest() 
    {
        // Returns a copy, so callers cannot alter the stored digest. Null stays null.
        byte[] retval = null;
        if (messageDigest != null) 
        {
            retval = new byte[messageDigest.length];
            System.arraycopy(messageDigest, 0, retval, 0, messageDigest.length);
        }
        return retval;
    }
    
    /**
     * Gets the messagec signature digest.
     * @return The msg sig digest.
     */
    public byte[] getMsgSigDigest() 
    {
        byte[] retval = null;
        if (msgSigDigest != null) 
        {
            retval = new byte[msgSigDigest.length];
            System.arraycopy(msgSigDigest, 0, retval, 0, msgSigDigest.length);
        }
        return retval;
    }
    
    /**
     * Gets the receipt associated with this object.
     * @return The receipt.
     */
    public ESSReceipt getReceipt()
    {
        // Returns a clone, so changes by the caller do not reach this object.
        ESSReceipt retval = null;
        if (receipt != null) 
        {
            retval = (ESSReceipt)receipt.clone();
        }
        return retval;
    }
    
    /**
     * Gets the Vector of recipients.
     * @return The recipients.
     */
    public Vector getRecipients()
    {
        Vector retval = null;
        if (recipients != null)
        {
            // Returns a cloned Vector of GeneralNames, so adding to or removing from it does not
            // touch the stored list.
            retval = SMIMEUtils.generalNamesVector_clone(recipients);
        }
        return retval;
    }
    
    /**
     * Gets the validation status.
     * @return The validation status - defined in constants.
     */
    public final int getValidateStatus()
    {
        return validateStatus;    
    }
    
    /**
     * Gets the validation status message.
     * @return The validation status message.
     */
    public final String getValidateStatusString()
    {
        return validateStatusString;
    }
    
    /**
     * Sets the message digest.
     * @param mmsd The message digest.
     */
    public void setMessageDigest(byte[] mmsd) 
    {
        // Stores a copy of the array. Null clears the digest.
        if (mmsd != null)
        {
            messageDigest = new byte[mmsd.length];
            System.arraycopy(mmsd, 0, messageDigest, 0, mmsd.length);
        } 
        else 
        {
            messageDigest = null;
        }
    }
    
    /**
     * Sets the signature digest.
     * @param msd The msg sig digest.
     */
    public void setMsgSigDigest(byte[] msd) 
    {
        if (msd != null) 
        {
            msgSigDigest = new byte[msd.length];
            System.arraycopy(msd, 0, msgSigDigest, 0, msd.length);
        } 
        else 
        {
            msgSigDigest = null;
        }
    }
    
    /**
     * Sets the receipt.
     * @param _receipt The receipt.
     */
    public void setReceipt(ESSReceipt _receipt) 
    {
        if (_receipt != null) 
        {
            // Stores a clone, so later changes to _receipt do not affect this object.
            receipt = (ESSReceipt)_receipt.clone();
        } 
        else 
        {
            receipt = null;
        }
    }
    
    /**
     * Sets the recipients.
     * @param v The recipients.
     */
    public void setRecipients(Vector v)
    {
        if (v != null)
        {
            // Stores a cloned Vector; null clears the recipients.
            recipients = SMIMEUtils.generalNamesVector_clone(v);
        }
        else
        {
            recipients = null;            
        }
    }
     
    /**
     * Sets the validation status.
     * @param status The validation status - defined in constants.
     */
    public final void setValidateStatus(int status)
    {
        validateStatus = status;    
    }
    
    /**
     * Sets the validation status.
     * @param status The validationStatus.
     */
    public final void setValidateStatusString(String status)
    {
        validateStatusString = status;    
    }

    /**
     * Validates a receipt.
     * @param smf The S/MIME object containing the original message.
     * @return true if validation succeeded; false otherwise.
     */
    public boolean validateReceipt(SMIMEFormat smf) throws SMIMEException
    {
        // Checks run in a fixed order: prior status, then signed content identifier, then
        // msgSigDigest, then messageDigest. Each later check runs only if all earlier ones passed,
        // and the status records the first failure. If the status was not already success, the
        // method returns false and leaves the status unchanged.
        boolean validateReceiptReturnCode = true;
        // validate the receipt
        
        // get the msgSigDigest and the receipt digest
        // from the orignial smf
        
        // check the contentIdentifier in the two signedReceipts for equality
        // check the messageSignatureDigest for equality
        // check the messageDigest for equality
        
        if (getValidateStatus() != VALIDATE_SUCCESS) validateReceiptReturnCode = false;
        
        // first, get the innermost layer in the SMIMEFormat
        SMIMEFormat tmpOrigFormat = smf;
        // The receipt request signer info is looked up in the innermost layer of the original
        // message.
        while (tmpOrigFormat.hasInnerSMIMELayer())
        {
            tmpOrigFormat = tmpOrigFormat.getInnerSMIMELayer();
        }
        
        // now get the signedContentIdentifier from the signedData
        ESSReceiptRequest origRequest = null;
        byte[] tmpMsgSigDigest = null;
        CMSDigestInfo origReceiptDigest = null;
        if (tmpOrigFormat != null)
        {
            CMSSignerInfo origSignerInfo = ESSReceiptRequest.getSignerInfoFromSMIMEFormat(tmpOrigFormat);
            // Without a request signer info, all three originals stay null. The content identifier
            // check is then skipped, and the msgSigDigest check fails before the message digest is
            // compared.
            if (origSignerInfo != null) 
            {
                try
                {   
                    origRequest = ESSReceiptRequest.fromSignerInfo(origSignerInfo);
                }
                catch (ASN1Exception ae)
                {
                    throw new SMIMEException("Unable to parse receipt request", ae);  
                }
            
                try
                {   
                    // Computed the same way fromSignedReceiptRequest computed msgSigDigest on the
                    // receiving side, so a faithful receipt yields identical bytes.
                    tmpMsgSigDigest = origSignerInfo.digestSignedAttributes();
                }
                catch (CMSException ce)
                {
                    throw new SMIMEException("Unable to create receipt request msgSigDigest", ce);     
                }
            
                try
                {
                    // The receipt is rebuilt from the original signer info, DER encoded and
                    // digested with that signer's digest algorithm. The encoding must match the
                    // receipt signer's byte for byte, or the messageDigest comparison fails.
                    origReceiptDigest = CMSUtils.digest(DERCoder.encode(new ESSReceipt(origSignerInfo).toASN1Object()), origSignerInfo.getDigestAlgorithm());
                }
                catch (Exception e)
                {
                    throw new SMIMEException("Unable to digest messageDigest of receipt from receipt request info", e);
                }
            }            
        }
                
        if (validateReceiptReturnCode && origRequest != null)
        {   
            // The signed content identifier ties a receipt to one particular sent message.
            if (!Utils.cmpByteArrays(origRequest.getSignedContentIdentifier(), receipt.getSignedContentIdentifier()))
            {
                // it is not the receipt for this message
                validateReceiptReturnCode = false;
                setValidateStatus(VALIDATE_DIFF_SIGNED_CONTENT_IDENTIFIER);
                setValidateStatusString("This is not the receipt for this message - the signed content identifiers differ.");
            }
        }
        
        // Either digest missing counts as a mismatch, the same as differing bytes.
        if (validateReceiptReturnCode && (tmpMsgSigDigest == null || msgSigDigest == null || 
                !Utils.cmpByteArrays(tmpMsgSigDigest, msgSigDigest)))
        {
            // this contentIdentifier matched, but the messageSigDigest didn't, so
            // there's an inconsistency error here
            validateReceiptReturnCode = false;
            setValidateStatus(VALIDATE_DIFF_MSG_SIG_DIGEST);
            setValidateStatusString("message signature digests differ.");
        }
        
        // the receipt is rebuilt from the original signerInfo and its digest
        // is compared with the message digest of the receipt
        if (validateReceiptReturnCode && (origReceiptDigest.getDigest() == null || messageDigest == null ||
                        !Utils.cmpByteArrays(origReceiptDigest.getDigest(), messageDigest)))
        {
            validateReceiptReturnCode = false;
            setValidateStatus(VALIDATE_DIFF_MESSAGE_DIGEST);     
            setValidateStatusString("message digests differ.");
        }
        
        // True only when verification succeeded and every comparison above matched.
        return validateReceiptReturnCode;
    }
    
    /**
     * Checks to see if the result of a receipt validation is successful. The ValidateStatus
     * is set to VALIDATION_SUCCESS. The receipt was verified and the message digest and
     * message signature digest are both equal. The signedContentIdentifiers are equal.
     * @param receiptSMIME The returned receipt. 
     * @param sentSMIME The original object that was sent.
     */
    public static boolean validateReceipt(SMIMEFormat receiptSMIME, SMIMEFormat sentSMIME) throws Exception
    {   
        // get the receipt out of the receiptSMIME to create the ESSReceiptInfo object
        ESSReceiptInfo rcpinfo = fromSignedReceipt(receiptSMIME);
        
        // validate the receipt
        return rcpinfo.validateReceipt(sentSMIME);
    }
}
