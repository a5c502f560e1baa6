package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.util.Vector;

/**
 * Implements the S/MIME Enhanced Security Services mailing list expansion
 * history signed attribute (RFC 2634):
 * <pre>
 * MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 * MLData ::= SEQUENCE {
 *     mailListIdentifier EntityIdentifier,
 *     expansionTime GeneralizedTime,
 *     mlReceiptPolicy MLReceiptPolicy OPTIONAL }
 * </pre>
 * Each mailing list agent appends its MLData, so the last one is the most
 * recent expansion.
 */
public class ESSMLExpansionHistory implements ASN1Interface, Cloneable {
    // the MLData sequences, oldest expansion first
    private Vector mlData = new Vector();
    // the receipt policy of the most recent expansion, if it has one
    private ESSMLReceiptPolicy lastMLReceiptPolicy = null;

    /**
     * Constructor from DER encoding
     */
    public ESSMLExpansionHistory(ASN1Object object) throws ASN1Exception {
        fromASN1Object(object);
    }

    public Object clone() {
        try {
            return new ESSMLExpansionHistory(toASN1Object());
        }
        catch (ASN1Exception ae) {
            return null;
        }
    }

    public void fromASN1Object(ASN1Object object) throws ASN1Exception {
        ASN1Sequence seq = (ASN1Sequence) object;
        if (seq.getNumberOfComponents() < 1)
            throw new ASN1Exception("ESSMLExpansionHistory.fromASN1Object() - no MLData");
        mlData = new Vector();
        for (int i = 0; i < seq.getNumberOfComponents(); i++) {
            mlData.addElement(seq.getComponent(i));
        }
        ASN1Sequence last = (ASN1Sequence) mlData.lastElement();
        lastMLReceiptPolicy = (last.getNumberOfComponents() < 3)
            ? null : new ESSMLReceiptPolicy(last.getComponent(2));
    }

    public ASN1Object toASN1Object() throws ASN1Exception {
        ASN1Sequence seq = new ASN1Sequence();
        for (int i = 0; i < mlData.size(); i++) {
            seq.addComponent((ASN1Object) mlData.elementAt(i));
        }
        return seq;
    }

    /**
     * Gets the mailing list receipt policy of the most recent expansion.
     * @return the ESSMLReceiptPolicy of the last MLData, or null if it has none.
     */
    public ESSMLReceiptPolicy getLastMLReceiptPolicy() {
        return lastMLReceiptPolicy;
    }

    /**
     * Reads the mlExpansionHistory signed attribute of a CMSSignerInfo.
     * @param signerInfo The CMSSignerInfo object to read the attribute from.
     * @return the ESSMLExpansionHistory, or null if the signer has none.
     * @exception com.elvinex.jcrypto.asn1.ASN1Exception
     */
    public static ESSMLExpansionHistory fromSignerInfo(CMSSignerInfo signerInfo)
    throws ASN1Exception
    {
        Attributes atrs = signerInfo.retrieveSignedAttributes();
        if (atrs == null) return null;
        ASN1Object obj = atrs.parseAttribute(CMSUtils.id_aa_mlExpandHistory);
        return (obj == null) ? null : new ESSMLExpansionHistory(obj);
    }

    /**
     * Finds, from the outermost SMIMEFormat layer inwards, the first CMSSignerInfo
     * that has an mlExpansionHistory signed attribute.
     * @param smf The SMIMEFormat object to search.
     * @return the CMSSignerInfo, or null if no layer has one.
     * @exception com.elvinex.messaging.smime.SMIMEException if a ContentInfo couldn't
     * be retrieved or the signerInfos could not be processed.
     */
    public static CMSSignerInfo getSignerInfoFromSMIMEFormat(SMIMEFormat smf)
    throws SMIMEException
    {
        for (SMIMEFormat tmpsmf = smf; tmpsmf != null;
             tmpsmf = tmpsmf.hasInnerSMIMELayer() ? tmpsmf.getInnerSMIMELayer() : null)
        {
            try
            {
                CMSContentInfo ci = tmpsmf.getContentInfo();
                if (ci == null || !CMSSignedContentFactory.isSignedData(ci)) continue;
                Vector v = ((CMSSignedData) ci.getContent()).getSignerInfos().retrieveSignerInfos();
                for (int i = 0; v != null && i < v.size(); i++)
                {
                    CMSSignerInfo signerInfo = (CMSSignerInfo) v.elementAt(i);
                    if (fromSignerInfo(signerInfo) != null) return signerInfo;
                }
            }
            catch (ASN1Exception ae)
            {
                throw new SMIMEException(ae);
            }
        }
        return null;
    }
}
