package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;
import com.elvinex.messaging.smime.SMIMEUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Represents an ESSReceiptRequest object. Implements <tt>ASN1Interface</tt>.
 * 
 */
public class ESSReceiptRequest implements ASN1Interface, Cloneable 
{
    /**
     * Constant for the id-aa-receiptRequest OID
     */
    public static final ASN1ObjectIdentifier id_aa_receiptRequest //1.2.840.113549.1.9.16.2.1
    = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.1", "id-aa-receiptRequest");

    /**
     * Constant for the id-aa-contentIdentifier OID
     */
    public static final ASN1ObjectIdentifier id_aa_contentIdentifier //1.2.840.113549.1.9.16.2.7
    = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.7", "id-aa-contentIdentifier");

    /**
     * Constant for the maximum number of receiptsTo recipients
     */
    public static final int UB_RECEIPTSTO = 16;

    /**
     * One generator is shared by all instances for content identifiers.
     */
    private static final SecureRandom random = new SecureRandom();

    // fields
    private byte[] signedContentIdentifier = null;
    /**
     * Adders, setReceiptsTo and toASN1Object each cap this list at UB_RECEIPTSTO (16) entries.
     */
    private Vector receiptsTo = null;
    /**
     * Starts as a default object so toASN1Object has a receiptsFrom unless setReceiptsFrom(null)
     * is called.
     */
    private ESSReceiptsFrom receiptsFrom = new ESSReceiptsFrom();

    /**
     * Constructor. Parses the object from an ASN1Object version of this ESSReceiptRequest.
     * @param obj The ASN1Object.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public ESSReceiptRequest(ASN1Object obj) 
    throws ASN1Exception
    {
        fromASN1Object(obj);
    }
    
    /**
     * Constructor. Creates a copy of an ESSReceiptRequest.
     * @param obj The ESSReceiptRequest to copy.
     */
    public ESSReceiptRequest(ESSReceiptRequest obj) 
    {
        // Copies through the getters, so no field is shared with obj. obj must not be null.
        signedContentIdentifier = obj.getSignedContentIdentifier();
        receiptsTo = obj.getReceiptsTo();
        receiptsFrom = obj.getReceiptsFrom();
    }

    /**
     * Constructor. Creates an ESSReceiptRequest object from a single recipient.
     * @param recip The recipient. The rfc822Name part of the recipient.
     */
    public ESSReceiptRequest(String recip) 
    throws SMIMEException {
        // recip is used both to seed a fresh content identifier and as the only receiptsTo entry.
        // Two instances made from the same recip get different identifiers because of the random
        // part and the current time.
        setSignedContentIdentifier(recip);
        addReceiptsTo_Recipient(recip);
    }

    /**
     * Adds a GeneralNames recipient onto the receiptsTo.
     * @param gn The GeneralNames object containing the receipient.
     * @exception com.elvinex.messaging.smime.SMIMEException
     */
    public void addReceiptsTo_Recipient(GeneralNames gn) throws SMIMEException 
    {
        if (gn != null) 
        {
            if (receiptsTo == null) receiptsTo = new Vector();
            // Checked before adding: the 16th entry is accepted and the 17th throws, leaving the
            // list unchanged. A null gn is ignored.
            if (getNumberOfReceiptsTo() >= UB_RECEIPTSTO) 
            {
                throw new SMIMEException("Cannot set more than ub-receiptsTo (" + UB_RECEIPTSTO + ") receiptsTo.");
            }
            receiptsTo.addElement(gn);
        }
    }

    /**
     * Creates the GeneralNames object from the recipient and adds it to the list of
     * receiptsTo objects.
     * @param recip The String containing the recipient to add to the receipt.
     * @exception com.elvinex.messaging.smime.SMIMEException
     */
    public void addReceiptsTo_Recipient(String recip) throws SMIMEException 
    {
        if (recip != null) 
        {
            if (receiptsTo == null) receiptsTo = new Vector();
            if (getNumberOfReceiptsTo() >= UB_RECEIPTSTO) 
            {
                throw new SMIMEException("Cannot set more than ub-receiptsTo (" + UB_RECEIPTSTO + ") receiptsTo.");
            }
            // The string becomes a GeneralNames holding a single rfc822Name.
            GeneralNames gn = new GeneralNames();
            gn.addRFC822Name(recip);
            receiptsTo.addElement(gn);
        }
    }
    
    /**
     * Adds a ReceiptRequest to a SignerInfo.
     * @param si The CMSSignerInfo object to add the receipt request to.
     * @exception com.elvinex.messaging.cms.CMSException
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public void addToSignerInfo(CMSSignerInfo si)
    throws CMSException, ASN1Exception
    {
        // first, we remove the existing ReceiptRequest if there is one
        Attributes atrs = si.retrieveSignedAttributes();
        // Any existing receiptRequest is removed first, so the signer info carries at most one. If
        // toASN1Object then throws, the old attribute is already gone.
        si.setSignedAttributes(CMSUtils.removeAttribute(atrs, id_aa_receiptRequest));
        
        // second, we create the signedAttribute and add it to the SignerInfo
        si.addSignedAttribute(id_aa_receiptRequest, this.toASN1Object());
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() 
    {
        // Built through the copy constructor, so the clone shares no mutable fields.
        return new ESSReceiptRequest(this);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        boolean retVal = true;
        if (!(obj instanceof ESSReceiptRequest)) 
        {
            retVal = false;
        } 
        else 
        {
            ESSReceiptRequest tmpobj = (ESSReceiptRequest)obj;
            // All three fields must match. hashCode hashes only the identifier's content, which
            // equals requires to match.
            if (! Utils.cmpByteArrays(this.signedContentIdentifier, tmpobj.signedContentIdentifier)) 
            {
                retVal = false;
            } 
            else if (! SMIMEUtils.generalNamesVector_equals(this.receiptsTo, tmpobj.receiptsTo)) 
            {
                retVal = false;
            } 
            else if (! CMSUtils.equals(this.receiptsFrom, tmpobj.receiptsFrom)) 
            {
                retVal = false;
            }
            else 
            {
                // made it through the gauntlet of tests, so they must be equal
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return Arrays.hashCode(signedContentIdentifier);
    }

    /**
     * @see com.elvinex.jcrypto.asn1.ASN1Interface#fromASN1Object(com.elvinex.jcrypto.asn1.ASN1Object)
     */
    public void fromASN1Object(ASN1Object obj) throws ASN1Exception {

        // Expects a SEQUENCE of identifier, receiptsFrom and receiptsTo, in that order. Wrong
        // component types throw ClassCastException, and all three fields are replaced.
        ASN1Sequence thisObj = (ASN1Sequence)obj;
        int idx = 0;

        signedContentIdentifier = ((ASN1OctetString)thisObj.getComponent(idx++)).getValue();
        receiptsFrom = new ESSReceiptsFrom(thisObj.getComponent(idx++));
        ASN1Sequence seq = (ASN1Sequence)obj.getComponent(idx++);

        // A fresh list replaces any previous receiptsTo. The cap is not applied while parsing.
        receiptsTo = new Vector();
        for (int i=0; i<seq.getNumberOfComponents(); i++)
        {
            GeneralNames gn = new GeneralNames(seq.getComponent(i));
            receiptsTo.addElement(gn);
        }
    }

    /**
     * Creates an <tt>ESSReceiptRequest</tt> object from a CMSSignerInfo object.
     * @param signerInfo The CMSSignerInfo object that contains an ESSReceiptRequest.
     * @return The ESSReceiptRequest, if found in the SignerInfo, or null, if not.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static ESSReceiptRequest fromSignerInfo(CMSSignerInfo signerInfo) 
    throws ASN1Exception 
    {
        // Null when the signer info has no signed attributes or no receiptRequest attribute.
        // signerInfo itself must not be null.
        ESSReceiptRequest retval = null;
        Attributes atrs = signerInfo.retrieveSignedAttributes();
        if (atrs != null) 
        {
            ASN1Object obj = atrs.parseAttribute(id_aa_receiptRequest);
            if (obj != null) 
            {
                retval = new ESSReceiptRequest(obj);
            }
        }
        return retval;
    }

    /**
     * Generates a random contentIdentifier.
     * @param sendList The identified of the person sending the request.
     * @param sendTime The date that it is being sent.
     * @return The byte array contentIdentifier.
     */
    public static byte[] generateSignedContentIdentifier(String sendList, Date sendTime)
    {
        // The identifier is the decimal text of a random double, then sendList, then
        // sendTime.toString(), turned into bytes with the platform default charset. For d = 0.25
        // the text starts with "0.25". A null sendList appends "null", and a null sendTime throws.
        double d = random.nextDouble();
        StringBuffer cID = new StringBuffer(new String(Double.toString(d))).append(sendList).append(sendTime.toString());
        return (cID.toString()).getBytes();
    }

    /**
     * Gets the number of recipients to send the reciept to.
     * @return The number of receiptsTo recipients.
     */
    public int getNumberOfReceiptsTo() 
    {
        // Zero when the list was never created.
        int retval = 0;
        if (receiptsTo != null) retval = receiptsTo.size();
        return retval;
    }

    /**
     * Gets the ESSReceiptsFrom object.
     * @return The receiptsFrom object.
     */
    public ESSReceiptsFrom getReceiptsFrom() 
    {
        ESSReceiptsFrom retval = null;
        if (receiptsFrom != null) 
        {
            retval = (ESSReceiptsFrom)receiptsFrom.clone();
        }
        return retval;
    }

    /**
     * Gets the Vector object containing the list of recipients to send the
     * reciept to.
     * @return The receiptsTo recipients.
     */
    public Vector getReceiptsTo() 
    {
        Vector retval = null;
        if (receiptsTo != null) 
        {
            // must clone the object to ensure that it does not change outside the class
            retval = SMIMEUtils.generalNamesVector_clone(receiptsTo);
        }
        return retval;
    }

    /**
     * Gets the random contentIdentifier associated with the request.
     * @return The contentIdentifier for the request.
     */
    public byte[] getSignedContentIdentifier() 
    {
        byte[] retval = null;
        if (signedContentIdentifier != null) 
        {
            retval = new byte[signedContentIdentifier.length];
            System.arraycopy(signedContentIdentifier, 0, retval, 0, signedContentIdentifier.length);
        }
        return retval;
    }

    /**
     * Gets the CMSSignerInfo object that contains the reciept request from an S/MIME
     * object. The signerInfo is found in the innermost layer of the object.
     * @param smf The SMIMEFormat object that was received.
     * @return The CMSSignerInfo object that contains the receipt request if found,
     * null if not found.
     * @exception SMIMEException if the ContentInfo couldn't be retrieved or the
     * signerInfos could not be processed.
     */
    public static CMSSignerInfo getSignerInfoFromSMIMEFormat(SMIMEFormat smf)
    throws SMIMEException 
    {
        // Null when smf is null, the innermost content is not signed data, or no signer info
        // carries a request. CMS and ASN.1 errors are rethrown as SMIMEException.
        CMSSignerInfo retval = null;
        if (smf != null) 
        {
            // get to the innermost layer
            SMIMEFormat tmpsmf = smf;
            while (tmpsmf.hasInnerSMIMELayer()) 
            {
                tmpsmf=tmpsmf.getInnerSMIMELayer();
            }
            try
            {
                CMSContentInfo ci = tmpsmf.getContentInfo();
                if (ci != null) 
                {
                    if (CMSSignedContentFactory.isSignedData(ci)) 
                    {
                        CMSSignedData signedData = (CMSSignedData)ci.getContent();
                        CMSSignerInfos signerInfos = signedData.getSignerInfos();
                        retval = ESSReceiptRequest.retrieveReceiptRequestSignerInfo(signerInfos);
                    }
                }
            }
            catch (CMSException ce)
            {
                throw new SMIMEException(ce);
            }
            catch (ASN1Exception ae)
            {
                throw new SMIMEException(ae);   
            }
        }
        return retval;
    }

    /**
     * Checks the signedAttributes for the receiptRequest in a CMSSignerInfo.
     * @param signerInfo The CMSSignerInfo object to check for the signed attribute.
     * @return true if there is an ESSReceiptRequest in the CMSSignerInfo; 
     * false otherwise.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static boolean hasReceiptRequest(CMSSignerInfo signerInfo)
    throws ASN1Exception 
    {
        boolean retval = false;
        Attributes atrs = signerInfo.retrieveSignedAttributes();
        if (atrs != null) 
        {
            ASN1Object obj = atrs.parseAttribute(id_aa_receiptRequest);
            if (obj != null) 
            {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Checks all of the signerInfos in a Vector for a ReceiptRequest.
     * @param sivect The Vector containing the CMSSignerInfos.
     * @return true if there is a receiptRequest in one or more of the CMSSignerInfos; false otherwise.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static boolean hasReceiptRequests(CMSSignerInfos sivect)
    throws ASN1Exception
    {
        // Returns at the first signer info that carries a request. A null signer info list counts
        // as none.
        boolean retval = false; //starts out assuming there isn't a receiptRequest
        Vector v = sivect.retrieveSignerInfos();
        if (v != null)
        {    
            for (int i=0; i<v.size(); i++)
            {
                CMSSignerInfo signerInfo = (CMSSignerInfo)v.elementAt(i);
                if (ESSReceiptRequest.hasReceiptRequest(signerInfo)) return true;
            }
        }
        return retval; //no receiptRequest in any signerInfo
    }

    /**
     * Checks the innermost SMIMEFormat layer to see if it has a receipt request signed
     * attribute that is targeted to a specific recipient.
     * @param smf The SMIMEFormat object to check.
     * @param recipient The GeneralNames object that contains the recipient's
     * identity.
     * @return true if the recipient has a reciept request targetted towards them, false otherwise.
     * @exception com.elvinex.messaging.smime.SMIMEException
     */
    public static boolean isReceiptRequestForMe(SMIMEFormat smf, GeneralNames recipient)
    throws SMIMEException
    {
        boolean retval = false;
        // returns true if it is a receipt request for the correct recipient
        if (smf != null) 
        {
            CMSSignerInfo signerInfo = getSignerInfoFromSMIMEFormat(smf);
            ESSReceiptRequest tmprr = null;
            if (signerInfo != null)
            {
                try
                {
                    tmprr = ESSReceiptRequest.fromSignerInfo(signerInfo);    
                }
                catch (ASN1Exception ae)
                {
                    throw new SMIMEException("Unable to parse receipt request", ae);
                }
            }
            ESSReceiptsFrom tmprcpfrom = null;
            if (tmprr != null) tmprcpfrom = tmprr.getReceiptsFrom();
            // get the expansion history
            CMSSignerInfo ehsi = ESSMLExpansionHistory.getSignerInfoFromSMIMEFormat(smf);
            ESSMLExpansionHistory tmpeh = null;
            if (ehsi != null)
            {
                try
                {
                    tmpeh = ESSMLExpansionHistory.fromSignerInfo(ehsi);
                }
                catch (ASN1Exception ae) 
                {
                    throw new SMIMEException("Unable to parse expansion history", ae);
                }
            }
            // The second argument is true only when the message has no expansion history. Without
            // a receiptsFrom, the answer is false.
            if ((tmprcpfrom != null) && (tmprcpfrom.requestsReceiptFrom(recipient,tmpeh == null))) 
            {
                retval = true;
            }
        }
        return retval;
    }
    
    /**
     * Checks the innermost SMIMEFormat layer to see if it has a receipt request signed
     * attribute that is targeted to a specific recipient.
     * @param smf The SMIMEFormat object to check.
     * @param recipient The String that contains the recipient's identity.
     * @return true if the recipient has a reciept request targetted towards them, false otherwise.
     * @exception com.elvinex.messaging.smime.SMIMEException
     */
    public static boolean isReceiptRequestForMe(SMIMEFormat smf, String recipient)
    throws SMIMEException 
    {
        // The string is wrapped as a single rfc822Name before matching.
        GeneralNames gn = new GeneralNames();
        gn.addRFC822Name(recipient);
        return isReceiptRequestForMe(smf, gn);
    }

    /**
     * Checks to see if the ESSReceiptRequests from the different signerInfos are consistent with
     * each other.
     * @param sivect The Vector containing the CMSSignerInfos.
     * @return true if there is a consistency in the ESSReceiptRequests in the CMSSignerInfo
     * objects or there were no ESSReceiptRequests in the objects. Returns false otherwise.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static boolean receiptRequestsAreConsistent(CMSSignerInfos sivect)
    throws ASN1Exception 
    {
        // The first request found becomes the reference. Later signer infos without a request are
        // skipped, and any request that differs from the reference makes the result false.
        boolean retval = true;
        ESSReceiptRequest last = null;
        Vector v = sivect.retrieveSignerInfos();
        if (v != null) 
        {
            for (int i=0; i<v.size(); i++)
            {
                CMSSignerInfo signerInfo = (CMSSignerInfo)v.elementAt(i);
                ESSReceiptRequest current = ESSReceiptRequest.fromSignerInfo(signerInfo);
                //need a receiptRequest object to compare with others
                if (last == null) last=current;
                else 
                {
                    // signerInfos without a receiptRequest are skipped
                    if (!(current == null) && !(last.equals(current))) 
                    {
                        return false;
                    }
                }
            }
        }
        // there are no receiptRequest objects, or they are consistent
        return retval;
    }

    /**
     * Retrieves the CMSSignerInfo among a set of CMSSignerInfos that contains
     * the ESSReceiptRequest.
     * @param sivect The CMSSignerInfos object with one or more of the CMSSignerInfos containing
     * a receipt request.
     * @return The first signerInfo encounted that contains an ESSReceiptRequest, or null
     * if none contains a ESSReceiptRequest.
     * @exception com.elvinex.messaging.cms.CMSException
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static CMSSignerInfo retrieveReceiptRequestSignerInfo(CMSSignerInfos sivect)
    throws CMSException, ASN1Exception 
    {
        // Signer infos are searched in order, and only the first one carrying a request is
        // returned.
        CMSSignerInfo retval = null;
        Vector v = sivect.retrieveSignerInfos();
        if (v != null) 
        {
            for (int i=0; i<v.size(); i++)
            {
                CMSSignerInfo signerInfo = (CMSSignerInfo)v.elementAt(i);
                if (hasReceiptRequest(signerInfo)) 
                {
                    return signerInfo;
                }
            }
        }
        return retval;
    }

    /**
     * Sets a new ESSReceiptsFrom object.
     * @param rf The ESSReceiptsFrom object.
     */
    public void setReceiptsFrom(ESSReceiptsFrom rf) 
    {
        if (rf != null) 
        {
            // Stores a clone. Null is accepted here, but toASN1Object then throws.
            receiptsFrom = (ESSReceiptsFrom)rf.clone();
        } 
        else 
        {
            receiptsFrom = null;
        }
    }

    /**
     * Sets a vector of GeneralNames objects into the receiptsTo vector.
     * @param v The Vector containing the recipients to send the receipt to.
     * @exception com.elvinex.messaging.smime.SMIMEException
     */
    public void setReceiptsTo(Vector v) 
    throws SMIMEException 
    {
        if (v != null) 
        {
            // Checked before copying, so 17 entries throws and the old list is kept. An empty
            // Vector is accepted here, but toASN1Object rejects it.
            if (v.size() > UB_RECEIPTSTO) 
            {
                throw new SMIMEException("Cannot set more than ub-receiptsTo (" + UB_RECEIPTSTO + ") receiptsTo.");
            }
            receiptsTo = SMIMEUtils.generalNamesVector_clone(v);
        } 
        else 
        {
            receiptsTo = null;
        }
    }

    /**
     * Sets the signedContentIdentifier using the recipient in the stored byte array.
     * @param recip The receipient to put into the byte array.
     */
    public void setSignedContentIdentifier(String recip) 
    {
        // Stores a newly generated random identifier, not recip itself.
        signedContentIdentifier = generateSignedContentIdentifier(recip, new Date());
    }

    /**
     * Sets the signedContentIdentifier.
     * @param tmpsci The byte array to put into signedContentIdentifier.
     */
    public void setSignedContentIdentifier(byte[] tmpsci) 
    {
        if (tmpsci != null) 
        {
            signedContentIdentifier = new byte[tmpsci.length];
            System.arraycopy(tmpsci, 0, signedContentIdentifier, 0, tmpsci.length);
        } 
        else 
        {
            signedContentIdentifier = null;
        }
    }

    /**
     * @see com.elvinex.jcrypto.asn1.ASN1Interface#toASN1Object()
     */
    public ASN1Object toASN1Object()
    throws ASN1Exception
    {
        // Encodes identifier, receiptsFrom and receiptsTo in that order. Throws if the identifier
        // is missing, receiptsFrom is null, or receiptsTo has fewer than 1 or more than 16
        // entries.
        ASN1Sequence receiptRequest = new ASN1Sequence();

        if (signedContentIdentifier == null) 
        {
            throw new ASN1Exception("ESSReceiptRequest.toASN1Object() - No signed content identifier");
        } 
        else 
        {
            receiptRequest.addComponent(new ASN1OctetString(signedContentIdentifier));
        }

        if (receiptsFrom == null) 
        {
            throw new ASN1Exception("ESSReceiptRequest.toASN1Object() - No receiptsFrom");
        } 
        else 
        {
            receiptRequest.addComponent(receiptsFrom);
        }

        if ((receiptsTo == null) || (receiptsTo.size() < 1))
        {
            throw new ASN1Exception("ESSReceiptRequest.toASN1Object() - No receipts in receiptsTo");
        } 
        else if (receiptsTo.size() > UB_RECEIPTSTO) 
        {
            throw new ASN1Exception("ESSReceiptRequest.toASN1Object() - Too many receiptsTo - cannot exceed ub-receiptsTo: " + UB_RECEIPTSTO);
        } 
        else 
        {
            ASN1Sequence seq = new ASN1Sequence();
            for (int i=0; i<receiptsTo.size(); i++)
            {
                seq.addComponent((GeneralNames)receiptsTo.elementAt(i));
            }
            receiptRequest.addComponent(seq);
        }
        return receiptRequest;
    }
}
