package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1PrintableString;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.asn1.ASNTag;
import com.elvinex.messaging.cms.CMSUtils;

/**
 * ESS privacy mark, a choice of PrintableString and UTF8String.
 */

public class ESSPrivacyMark implements ASN1Interface, Cloneable {

    /**
     * Maximum number of characters allowed for the privacy mark
     * in PrintableString form.
     */
    public static final int UB_PRIVACY_MARK_LENGTH = 128;

    /**
     * Mode 0 means unset, 1 means PrintableString and 2 means UTF8String. Both strings may be held
     * at once, but only the one matching the mode is encoded, compared or printed.
     */
    private int mode = 0;
    private String pString = null;
    private String utf8String = null;


    /**
     * Default constructor. 
     */
    public ESSPrivacyMark() {
    } // ESSPrivacyMark

    /**
     * Constructor from DER encoding.
     * @param object
     * @exception ASN1Exception
     */
    public ESSPrivacyMark(ASN1Object object) throws ASN1Exception {
        fromASN1Object(object);
    } // ESSPrivacyMark

    /**
     * Copy constructor, so that no references are shared.
     * This means it can be modified without worrying what
     * will happen with the input object's data.
     * @param s
     */
    public ESSPrivacyMark(ESSPrivacyMark s) {
        if (s != null) {
            mode = s.mode;
            // Strings are immutable, so sharing them shares no mutable state. A null source leaves
            // the mark unset.
            pString = s.pString;
            utf8String = s.utf8String;
        }
    } // copy constructor

    /**
     * Creates a new <code>ESSPrivacyMark</code> instance.
     *
     * @param smark
     */
    public ESSPrivacyMark(String smark) {
        // A plain string always selects the UTF8String choice, with no length limit.
        setUtf8String(smark);
    } // constructor

    /**
     * implements Cloneable interface.
     * @return the cloned object
     */
    public Object clone() {
        return new ESSPrivacyMark(this);
    } // clone


    /**
     * Determine if two objects are equivalent.
     * @param obj
     * @return <code>true</code> if the objects are equivalent
     */
    public boolean equals(Object obj) {
        // Only the string of the active mode is compared. Two unset marks are equal whatever
        // strings they hold.
        ESSPrivacyMark s = obj instanceof ESSPrivacyMark ? (ESSPrivacyMark)obj : null;
        boolean ret = true;
        if (s == null) {
            ret = false;
        } else {
            if (s.mode != mode) {
                ret = false;
            } else if (mode==1) {
                // pstring mode
                if (!CMSUtils.equals(pString, s.pString)) {
                    ret = false;
                }
            } else if (mode == 2) {
                // UTF8string mode
                if (!CMSUtils.equals(utf8String, s.utf8String)) {
                    ret = false;
                }
            } // end of if-else
        } // end of if-else

        return ret;
    } // equals


    /**
     * Set the ESSPrivacyMark object data from the ASN.1 data.
     * @param object
     * @exception ASN1Exception
     */
    public void fromASN1Object(ASN1Object object) throws ASN1Exception {
        // A null object leaves the mark as it was.
        if (object != null) {
            if (object.getTag().equals(ASN1.PrintableString)) {
                // Decoding goes through setPString, so decoded PrintableStrings over 128
                // characters are rejected too.
                setPString(((ASN1PrintableString)object).toString());
            } else if (object.getTag().equals(ASN1.UTF8String)) {
                setUtf8String(((ASN1UTF8String)object).toString());
            } else {
                throw new ASN1Exception("Expecting the privacy mark to be a choice of PrintableString and UTF8String");
            }
        }
    } // fromASN1Object


    /**
     * Gets the mode.
     * @return mode.
     */
    public int getMode() {
        return mode;
    } // getMode


    /**
     * Gets the PString.
     * @return <code>pString</code>
     */
    public String getPString() {
        return pString;
    } // getPString


    /**
     * Gets the UTF8string.
     * @return <code>utf8String</code>
     */
    public String getUtf8String() {
        return utf8String;
    } // getUtf8String


    /**
     * Checks whether a tag is one of the privacy mark choices.
     * @param tag the tag to check
     * @return <code>true</code> for PrintableString or UTF8String tags
     */
    public static boolean hasTag(ASNTag tag) {
        boolean ret = false;
        if (tag != null) {
            // This accepts exactly the two tags that fromASN1Object accepts.
            if (tag.equals(ASN1.PrintableString) || tag.equals(ASN1.UTF8String)) {
                ret =  true;
            }
        }
        return ret;
    } // hasTag


    /**
     * Sets the PString.
     * @param p <code>pString</code>
     * @exception ASN1Exception
     */
    public void setPString(String p) throws ASN1Exception { 
        // The limit counts Java chars. For example, a 129-character string throws, while null is
        // accepted.
        if (p != null && p.length()>UB_PRIVACY_MARK_LENGTH) {
            throw new ASN1Exception("ESSPrivacyMark - PString may only be up to "+UB_PRIVACY_MARK_LENGTH+" characters long");
        }
        // Switching to this mode keeps any utf8String value, but it is ignored while the mode is
        // 1.
        mode = 1;
        pString = p;
    } // setPString

    /**
     * Set the UTF8String.
     * @param n <code>utf8String</code>
     */
    public void setUtf8String(String n) {
        // This has no length check, unlike setPString. Any pString value is kept but ignored.
        mode = 2;
        utf8String = n;
    } // setUtf8String


    /**
     * Return the DER encoded ASN.1 sequence of this object.
     * @return the privacy mark as an ASN.1 string
     * @exception ASN1Exception
     */
    public ASN1Object toASN1Object() throws ASN1Exception {
        ASN1Object ret = null;
        if (mode == 1) {
            ret = new ASN1PrintableString(pString);
        } else if (mode == 2) {
            ret = new ASN1UTF8String(utf8String);
        } else {
            // Encoding an unset mark (mode 0) is refused.
            throw new ASN1Exception("Privacy Mark not set.");
        }
        return ret;
    } // toASN1Object


    /**
     * Reuturns a string representation of the privacy mark object. 
     * This string returned also depends in the internal mode in which is set.
     * @return the privacy mark text, or null if not set
     */
    public String toString() {
        // The result is null for an unset mark or a null string.
        String ret = null;
        if (mode == 1) {
            ret = getPString();
        } else if (mode == 2) {
            ret = getUtf8String();
        }
        return ret;
    } // toString


} // ESSPrivacyMark
