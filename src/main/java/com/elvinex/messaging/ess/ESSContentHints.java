package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.util.Vector;

/**
 * The ESS content hints attribute (id-aa-contentHint), carrying an
 * optional UTF8 description of the content and the content type of
 * the innermost content. It is added to and read from the signed
 * attributes of a CMSSignerInfo.
 */
public class ESSContentHints
        implements ASN1Interface, Cloneable {
    /*
     * The object identifier: 1.2.840.113549.1.9.16.2.4.
     */
    public static final ASN1ObjectIdentifier id_aa_contentHint = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.4",
            "id-aa-contentHint");

    /*
     * The (optional) string describing this content.
     */
    private String contentDescription = null;
    /*
     * The content type of the innermost content.
     */
    private ASN1ObjectIdentifier contentType = null;

    /**
     * Default constructor for ESSContentHint.
     */
    public ESSContentHints() {
    }

    /**
     * Constructor for ESSContentHint taking an ASN.1 content hints
     * sequence.
     *
     * @param essContentHints the ASN.1 content hints
     * @exception ASN1Exception if parsing fails
     */
    public ESSContentHints(ASN1Object essContentHints)
            throws ASN1Exception {
        // A null object leaves both fields null.
        fromASN1Object(essContentHints);
    }

    /**
     * Constructor for ESSContentHint taking the content type, which
     * is cloned.
     *
     * @param contentType the content type
     */
    public ESSContentHints(ASN1ObjectIdentifier contentType) {
        setContentType(contentType);
    }

    /**
     * Constructor for ESSContentHint taking an object identifier content
     * type and an additional description string.
     *
     * @param contentType identifier
     * @param contentDescription
     */
    public ESSContentHints(ASN1ObjectIdentifier contentType,
                           String contentDescription) {
        // Unlike the one-argument constructor, this stores the given OID without cloning it.
        this.contentType = contentType;
        setContentDescription(contentDescription);
    }

    /**
     * Constructor for ESSContentHint that duplicated the specified
     * essContentHints.
     *
     * @param essContentHints
     */
    public ESSContentHints(ESSContentHints essContentHints) {
        // getContentType returns a clone; the String is immutable, so sharing it is harmless.
        this.contentDescription = essContentHints.getContentDescription();
        this.contentType = essContentHints.getContentType();
    }

    /**
     * Adds this content hint as a signed attribute to the specified
     * CMSSignerInfo object.
     *
     * @param signerInfo the CMSSignerInfo object
     * @exception ASN1Exception
     */
    public void addToSignerInfo(CMSSignerInfo signerInfo)
            throws ASN1Exception {
        signerInfo.retrieveSignedAttributes();
        // toASN1Object throws when no content type is set, so no attribute is added in that case.
        signerInfo.addSignedAttribute(id_aa_contentHint, toASN1Object());
    }

    public Object clone() {
        return new ESSContentHints(this);
    }

    /**
     * Compares this content hints with the specified content hints.
     *
     * @param o the other content hints to compare this one to
     *
     * @return true if both hints have equal content descriptions
     *         and contentTypes
     */
    public boolean equals(Object o) {
        // Anything that is not an ESSContentHints, including null, is unequal. A null field
        // matches only a null field.
        ESSContentHints contentHints = o instanceof ESSContentHints ? (ESSContentHints) o : null;
        boolean identical = true;
        if (contentHints != null) {
            String description = contentHints.getContentDescription();
            if (description == null ? this.contentDescription != null
                    : !description.equals(this.contentDescription)) {
                identical = false;
            }

            ASN1ObjectIdentifier contentType = contentHints.getContentType();
            if (contentType == null ? this.contentType != null
                    : !contentType.equals(this.contentType)) {
                identical = false;
            }
        } else {
            identical = false;
        }
        return identical;
    }

    public int hashCode() {
        // Only contentType is hashed, which stays consistent with equals: two hints with the same
        // type but different descriptions share a hash code yet are unequal.
        return this.contentType == null ? 0 : this.contentType.hashCode();
    }

    public void fromASN1Object(ASN1Object object)
            throws ASN1Exception {
        if (object != null) {
            if (object.getTag().equals(ASN1.SEQUENCE)) {
                ASN1Sequence asn1Sequence = (ASN1Sequence) object;
                int i = 0;
                // The first component is either the optional UTF8String description or the content
                // type OID.
                ASN1Object asn1Object = asn1Sequence.getComponent(i++);

                if (asn1Object.getTag().equals(ASN1.UTF8String)) {
                    this.contentDescription = ((ASN1UTF8String) asn1Object).toString();
                    // When a description is present, the OID must come second.
                    asn1Object = asn1Sequence.getComponent(i++);
                }
                // Components after the OID are ignored.
                if (!asn1Object.getTag().equals(ASN1.OBJECT_IDENTIFIER)) {
                    throw new ASN1Exception("Expected an object identifier in content hints");
                }
                // The OID is stored without cloning. An earlier description is not cleared when
                // the sequence has none.
                this.contentType = (ASN1ObjectIdentifier) asn1Object;
            } else {
                throw new ASN1Exception("Expecting the content-hints to be a sequence");
            }
        }
    }

    /**
     * Returns an ESSContentHints object from the signed attributes of
     * the specified CMSSignerInfo object.
     *
     * @param signerInfo the source object to search data for
     *
     * @return an initialized ESSContentHints object or null if none found
     *
     * @exception ASN1Exception if parsing of the retrieved data fails
     */
    public static ESSContentHints fromSignerInfo(CMSSignerInfo signerInfo)
            throws ASN1Exception {
        ESSContentHints essContentHints = null;

        Attributes authAttributes = signerInfo.retrieveSignedAttributes();
        if (authAttributes != null) {
            Object attribute = authAttributes.parseAttribute(id_aa_contentHint);
            if (attribute != null) {
                // parseAttribute's result is assumed to be an ASN1Object; anything else throws
                // ClassCastException.
                essContentHints = new ESSContentHints((ASN1Object) attribute);
            }
        }
        return essContentHints;
    }

    /**
     * Returns the contentDescription associated with this ESSContentHints
     * object.
     *
     * @return the contentDescription associated with this ESSContentHints
     *         object.
     */
    public String getContentDescription() {
        return this.contentDescription;
    }

    /**
     * Returns a clone of the contentType associated with this ESSContentHints
     * object.
     *
     * @return a clone of the contentType or null if not set
     */
    public ASN1ObjectIdentifier getContentType() {
        ASN1ObjectIdentifier innerMostContentType = null;
        if (this.contentType != null) {
            innerMostContentType = (ASN1ObjectIdentifier) this.contentType.clone();
        }
        return innerMostContentType;
    }

    /**
     * Returns the first signer info carrying content hints in the
     * specified smimeFormat, if its content info is signed data.
     *
     * @param smimeFormat format containing the hints
     *
     * @return the signer info with content hints, or null
     *
     * @exception SMIMEException
     */
    public static CMSSignerInfo getSignerInfoFromSMIMEFormat(SMIMEFormat smimeFormat)
            throws SMIMEException {
        CMSSignerInfo signerInfo = null;

        if (smimeFormat != null) {
            try {
                CMSContentInfo contentInfo = smimeFormat.getContentInfo();
                // Only signed data is examined; any other content yields null.
                if (contentInfo != null && CMSSignedContentFactory.isSignedData(contentInfo)) {
                    CMSSignedData signedData = (CMSSignedData) contentInfo.getContent();
                    signerInfo = retrieveContentHintsSignerInfo(signedData.getSignerInfos());
                }
            } catch (CMSException cmsException) {
                // Both failure types are rethrown as SMIMEException so callers handle a single
                // type.
                throw new SMIMEException(cmsException);
            } catch (ASN1Exception asn1Exception) {
                throw new SMIMEException(asn1Exception);
            }
        }
        return signerInfo;
    }

    /**
     * Indicates if the attributes of the specified signer info contain
     * ESS Content Hints.
     *
     * @param signerInfo the signer info to query
     *
     * @return true if the specified signer info contains the ESS content
     *         hints attribute, false otherwise
     *
     * @exception ASN1Exception if parsing for signed attributes fails
     */
    public static boolean hasContentHints(CMSSignerInfo signerInfo)
            throws ASN1Exception {
        boolean result = false;
        // signerInfo must not be null.
        Attributes authAttributes = signerInfo.retrieveSignedAttributes();
        if (authAttributes != null) {
            Object attribute = authAttributes.parseAttribute(id_aa_contentHint);
            if (attribute != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Indicates if the attributes of the specified signer infos contain
     * ESS Content Hints attribute. This will search through all signer
     * infos to locate the content hints.
     *
     * @param signerInfos the signer infos to query
     *
     * @return true if the specifed signer info contains the ESS content
     *         hints attribute, false otherwise
     *
     * @exception ASN1Exception if parsing for signed attributes fails
     */
    public static boolean hasContentHints(CMSSignerInfos signerInfos)
            throws ASN1Exception {
        boolean result = false;
        CMSSignerInfo signerInfo = null;
        Vector signerInfosList = signerInfos.retrieveSignerInfos();
        if (signerInfosList != null) {
            int counter = 0;
            // The search stops at the first signer info that carries the attribute.
            while (counter < signerInfosList.size()) {
                signerInfo = (CMSSignerInfo) signerInfosList.elementAt(counter);
                if (hasContentHints(signerInfo)) {
                    result = true;
                    break;
                }
                counter++;
            }
        }
        return result;
    }

    /**
     * Retrieves the first CMSSignerInfo in the specifed CMSSignerInfos
     * that contains ESSContentHints as an authenticated attribute.
     *
     * @param signerInfos list containing the signer infos
     *
     * @return the first found CMSSignerInfo that contains ESSContentHints
     */
    public static CMSSignerInfo retrieveContentHintsSignerInfo(CMSSignerInfos
                                                                       signerInfos)
            throws CMSException,
            ASN1Exception {
        CMSSignerInfo retval = null;
        CMSSignerInfo signerInfo = null;
        Vector signerInfosList = signerInfos.retrieveSignerInfos();
        if (signerInfosList != null) {
            int counter = 0;
            // "First" means first in the order of the Vector returned by retrieveSignerInfos.
            while (counter < signerInfosList.size()) {
                signerInfo = (CMSSignerInfo) signerInfosList.elementAt(counter);
                if (hasContentHints(signerInfo)) {
                    retval = signerInfo;
                    break;
                }
                counter++;
            }
        }
        return retval;
    }

    /**
     * Sets the content description of the inner most wrapped content.
     *
     * @param contentDescription the description of the most wrapped
     *                            content
     */
    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    /**
     * Sets a clone of the content type of the inner most wrapped content.
     *
     * @param contentType the inner most content type
     */
    public void setContentType(ASN1ObjectIdentifier contentType) {
        if (contentType != null) {
            this.contentType = (ASN1ObjectIdentifier) contentType.clone();
        } else {
            this.contentType = null;
        }
    }

    public ASN1Object toASN1Object()
            throws ASN1Exception {
        ASN1Sequence retval = null;
        retval = new ASN1Sequence();

        // The description is optional and, when present, is written before the OID, the order
        // fromASN1Object expects.
        if (this.contentDescription != null) {
            retval.addComponent(new ASN1UTF8String(this.contentDescription));
        }
        // A content type is required; the sequence built so far is discarded when it is missing.
        if (this.contentType == null) {
            throw new ASN1Exception("No contentType");
        }
        // The stored OID itself is added, not a clone.
        retval.addComponent(this.contentType);
        return retval;
    }
}
