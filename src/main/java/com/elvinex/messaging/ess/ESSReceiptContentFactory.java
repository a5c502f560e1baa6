package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASN1ContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.util.Vector;

/**
 * Content factory creating ESSReceipt objects from ASN.1 data.
 */
public class ESSReceiptContentFactory implements ASN1ContentFactory {
    /**
     * Creates a new <code>ESSReceiptContentFactory</code> instance.
     */
    public ESSReceiptContentFactory() {
    } // ESSReceiptContentFactory
    
    /**
     * Copy Constructor.
     */
    public ESSReceiptContentFactory(ESSReceiptContentFactory srcFactory){
        // do nothing
    } // ESSReceiptContentFactory
    
    /**
     * Get a clone of this object.
     */
    public Object clone(){
        // The factory holds no state, so a copy is simply a new instance.
        return new ESSReceiptContentFactory(this);
    } // clone()

    /**
     * Creates ASN1 content.
     * @param oid                    <code>ASN1ObjectIdentifier</code>
     * @param obj                    <code>ASN1Object</code>
     * @param context                <code>ASNExtContext</code>
     * @param certsInCRLEngine       <code>Vector</code>
     * @return MessagingContent, or null if the content type is not a receipt
     * @throws ASN1Exception
     */
    public MessagingContent createASN1Content(ASN1ObjectIdentifier oid, 
                                              ASN1Object obj,
                                              ASNExtContext context,
                                              Vector certsInCRLEngine) throws ASN1Exception {

        ESSReceipt receipt = null;

        try {
            // Any other content type returns null. A null oid raises a NullPointerException that
            // is caught and rethrown as ASN1Exception.
            if (oid.equals(ESSReceipt.id_ct_receipt)) {
                // other content types yield null
                receipt = new ESSReceipt();
                // The content is first passed through CMSUtils.readTaggedObject with the context.
                // The result may be an OCTET STRING or a sequence, both of which fromASN1Object
                // accepts.
                receipt.fromASN1Object(CMSUtils.readTaggedObject(obj, context));
            }
        } catch (Exception e) {
            // Every failure, runtime exceptions included, reaches the caller as ASN1Exception.
            throw new ASN1Exception(e);
        }
        return receipt;
    } // createASN1Content


    /**
     * Creates ASN1 content.
     * @param oid                    <code>ASN1ObjectIdentifier</code>
     * @param is                     <code>InputStream</code>
     * @param dp                     <code>DesecureParams</code>
     * @param context                <code>ASNExtContext</code>
     * @param detachedDigests        <code>Vector</code>
     * @param digestAlgorithms       <code>Vector</code>
     * @return MessagingContent, or null if the content type is not a receipt
     * @throws ASN1Exception
     */
    public MessagingContent createASN1Content(ASN1ObjectIdentifier oid,
                                              InputStream is,
                                              DesecureParams dp,
                                              ASNExtContext context,
                                              Vector detachedDigests,
                                              Vector digestAlgorithms) throws ASN1Exception {

        ESSReceipt receipt = null;

        try {
            if (oid.equals(ESSReceipt.id_ct_receipt)) {
                // other content types yield null
                receipt = new ESSReceipt(is, dp, context, digestAlgorithms);
            }
        } catch (Exception e) {
            throw new ASN1Exception(e);
        }
        return receipt;
    } // createASN1Content


    /**
     * isReceipt method
     * @param cci CMSContentInfo
     * @return <code>true</code> if the content type is id-ct-receipt
     */
    public static boolean isReceipt(CMSContentInfo cci) {
        boolean ret = false;
        if (cci != null) {
            ASN1ObjectIdentifier coid = cci.getContentType();
            if (coid != null) {
                // Only the content type identifier is checked. The content itself is not inspected
                // or parsed.
                ret = coid.equals(ESSReceipt.id_ct_receipt);
            }
        }
        return ret;
    } // isReceipt
} // class ESSReceiptContentFactory
