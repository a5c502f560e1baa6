package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.utils.ByteArray;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.SubjectKeyIdentifier;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;
import com.elvinex.messaging.utils.ASNExtContext;

import java.security.cert.X509Certificate;

//////////////////////////////////////////////////////////////////////////
// class SMIMEEncryptionKeyPreference ////////////////////////////////////

/**
 * The SMIMEEncryptionKeyPreference class implements the EncrypKeyPref CHOICE ASN.1
 * type.
 *
 * <PRE>
 * SMIMEEncryptionKeyPreference ::= CHOICE {
 *     issuerAndSerialNumber [0] IssuerAndSerialNumber,
 *     receipentKeyId [1] RecipientKeyIdentifier,
 *     subjectAltKeyIdentifier [2] SubjectKeyIdentifier }
 *
 * </PRE>
 */

public class SMIMEEncryptionKeyPreference {
    // Constants
    private final int NOT_SET = -1;
    /**
     * These values double as the context tag numbers of the CHOICE arms: fromASN1Object compares
     * taggedValue() against them and toASN1Object passes them to setImplicit. Changing one changes
     * the encoding.
     */
    private final int ISSUER_AND_SERIAL_NUMBER = 0;
    private final int RECIPIENT_KEY_IDENTIFIER = 1;
    private final int SUBJECT_KEY_IDENTIFIER = 2;

    // Private members
    private int choice = NOT_SET;
    /**
     * Only the field matching choice is used for encoding and printing. Setters switch choice
     * without clearing the other field.
     */
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private ByteArray subjectKeyIdentifier;

    /**
     * Creates a SMIME EncryptionKeyPreference object with no encryption preference explicitly set.
     *
     */
    public SMIMEEncryptionKeyPreference(){;}

    /**
     * Creates a new SMIMEEncryptionKeyPreference from the ASN.1 structure <I>ed</I>.
     *
     * @param ed the ASN1Object to decode.
     * @exception ASN1Exception if the ASNObject cannot be decoded.
     */
    public SMIMEEncryptionKeyPreference(ASN1Object ed) throws ASN1Exception {
        try {
            this.fromASN1Object(ed);
        } catch (ASN1Exception ae) {
            throw new ASN1Exception(ae);
        }
    } // SMIMEEncryptionKeyPreference(ASN1Object)

    /**
     * Creates a SMIME EncryptionKeyPreference object with the subject key identifier encryption preference
     * set to <I>subjectKeyIdentifier</I>.
     *
     * @param subjectKeyIdentifier The subjectKeyIdentifier to use for this preference class.
     */
    public SMIMEEncryptionKeyPreference(ByteArray subjectKeyIdentifier) {
        // A null identifier is accepted here, and toASN1Object throws for it later.
        choice = SUBJECT_KEY_IDENTIFIER;
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    } //SMIMEEncryptionKeyPreference(ByteArray)

    /**
     * Creates a SMIME EncryptionKeyPreference object with the issuer and serial number encryption preference
     * set to <I>issuerAndSerialNumber</I>.
     *
     * @param issuerAndSerialNumber the issuer and serial number to use for this preference class.
     */
    public SMIMEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerialNumber){
        choice = ISSUER_AND_SERIAL_NUMBER;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
    } //SMIMEEncryptionKeyPreference(IssuerAndSerialNumber)

    /**
     * Creates a SMIME EncryptionKeyPreference object using either the X509Certificate's
     * issuer and serial number or the X509Certificate's subject key identifier as the
     * encryption preference set, as specified.
     *
     * @param cert The X509Certificate to use for this preference class.
     * @param useSubjectKeyIdentifier A boolean indicating whether to use the certificate's
     * issuer and serial number(false) or the certificate's subject key identifier(true) as
     * the preference value.
     */
    public SMIMEEncryptionKeyPreference(X509Certificate cert, boolean useSubjectKeyIdentifier){
        // cert is cast to JCRYPTO_X509Certificate in both branches, so any other X509Certificate
        // implementation fails with ClassCastException.
        if(useSubjectKeyIdentifier == true){
            choice = SUBJECT_KEY_IDENTIFIER;
            // Without a subject key identifier extension, the identifier is derived from the
            // certificate's encoded public key through SubjectKeyIdentifier.
            if(((JCRYPTO_X509Certificate)cert).getExtension(OIDs.subjectKeyIdentifier) != null)
                subjectKeyIdentifier = new ByteArray(((JCRYPTO_X509Certificate)cert).
                getSubjectKeyIdentifier().getKeyIdentifier());
            else
                subjectKeyIdentifier = new ByteArray(new SubjectKeyIdentifier(((JCRYPTO_X509Certificate)cert).
                getPublicKey().getEncoded()).getKeyIdentifier());
        }else{
            choice = ISSUER_AND_SERIAL_NUMBER;
            issuerAndSerialNumber = new IssuerAndSerialNumber((JCRYPTO_X509Certificate)cert);
        }
    } //SMIMEEncryptionKeyPreference(X509Certificate, boolean)

    /**
     * Copies the ASN.1 data from the specified ASN1Object into the current
     * object.
     *
     * @param obj The ASN.1 structure representing the encryption key preference.
     * @exception ASN1Exception if there is a problem with the underlying ASN1 data.
     * Upon catching this error, you should assume that the partially generated object
     * is not well defined.
     * @see ASN1Object
     */
    public void fromASN1Object(ASN1Object obj)throws ASN1Exception {
        // the choice must be implicitly tagged
        if(obj.taggedContext()==ASNExtContext.TAG_IMPLICIT){
            // taggedValue() is matched directly against the choice constants, so [0], [1] and [2]
            // map to the constants 0, 1 and 2.
            if(obj.taggedValue() == ISSUER_AND_SERIAL_NUMBER){
                setIssuerAndSerialNumber(new IssuerAndSerialNumber(obj));
            }else if(obj.taggedValue() == RECIPIENT_KEY_IDENTIFIER){
                choice = RECIPIENT_KEY_IDENTIFIER;
                // not implemented
            }else if(obj.taggedValue() == SUBJECT_KEY_IDENTIFIER){
                ASN1OctetString keyIdentifier;
                try {
                    // The [2] arm is an OCTET STRING whose tag was replaced by [2], so its
                    // universal type is restored before the raw identifier bytes are taken.
                    keyIdentifier = (ASN1OctetString)DERCoder.decodeImplicit(obj, ASN1.OCTET_STRING);
                } catch (CoderException ce) {
                    throw new ASN1Exception(ce);
                }
                setSubjectKeyIdentifier(new ByteArray(keyIdentifier.getValue()));
            }else{
                throw new ASN1Exception("SMIMEEncryptionKeyPreference::fromASN1Object" +
                    "Could not parse the SMIMEEncryptionKeyPreference: unknown implicitly tagged choice");
            }
        }else{
            throw new ASN1Exception("Badly formed ASN.1. Should be implicitly tagged 0, 1 or 2.");
        }
    } //fromASN1Object

    /**
     * Returns the choice made; can be one of:
     * -1 (not set), 0 (issuer and serial number),
     * 1 (recipient key identifier) or 2 (subject key identifier).
     *
     * @return An int representing the encryption key preference choice.
     */
    public int getEncrypKeyPrefChoice(){
        // This is -1 after the no-argument constructor until a setter or fromASN1Object assigns a
        // choice.
        return choice;
    } //getEncrypKeyPrefChoice

    /**
     * Returns the IssuerAndSerialNumber.
     *
     * @return The IssuerAndSerialNumber.
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber(){
        // The stored reference is returned as is; no copy is made.
        IssuerAndSerialNumber clone = null;
        if (issuerAndSerialNumber != null)
            clone = issuerAndSerialNumber;
        return clone;
    } // getIssuerAndSerialNumber

    /**
     * Returns the subject key identifier.
     *
     * @return The subject key identifier.
     */
    public ByteArray getSubjectKeyIdentifier(){
        return subjectKeyIdentifier;
    } //getSubjectKeyIdentifier

    /**
     * null is stored as given and choice still switches to 0, so toASN1Object then returns null.
     */
    public void setIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber){
        if (issuerAndSerialNumber!=null)
            this.issuerAndSerialNumber = issuerAndSerialNumber;
        else
            this.issuerAndSerialNumber = null;
        choice = ISSUER_AND_SERIAL_NUMBER;
    } //setIssuerAndSerialNumber
    /**
     * Set the SMIMEEncryptionKeyPreference to SubjectKeyIdentifier.
     *
     * @param subjectKeyIdentifier the SubjectKeyIdentifier to use for this preference class.
     */
    public void setSubjectKeyIdentifier(ByteArray subjectKeyIdentifier){
        this.subjectKeyIdentifier = subjectKeyIdentifier;
        choice = SUBJECT_KEY_IDENTIFIER;
    } //setSubjectKeyIdentifier(ByteArray)

    /**
     * Converts this object into an ASN.1 structure.
     *
     * @return the ASN.1 structure describing the contents of this class.
     * @exception ASN1Exception if an error occurs while creating the underlying ASN1 data.
     * Upon catching this error, you should assume that the resulting ASN1 Object is not valid.
     * @see ASN1Object
     */
    public ASN1Object toASN1Object() throws ASN1Exception {
        // These two choices give null rather than an exception, so callers must check the result.
        if(choice == NOT_SET || choice ==RECIPIENT_KEY_IDENTIFIER){
            return null;
        }else if(choice == ISSUER_AND_SERIAL_NUMBER){
            if(issuerAndSerialNumber == null)
                return null;
            ASN1Object o= issuerAndSerialNumber.toASN1Object();
            // The implicit tag [0] replaces the SEQUENCE tag, which is the form fromASN1Object
            // expects for this arm.
            o.setImplicit(ISSUER_AND_SERIAL_NUMBER);
            return o;
        }else if(choice == SUBJECT_KEY_IDENTIFIER){
            // Unlike the issuer arm, a missing value here throws instead of returning null.
            if(subjectKeyIdentifier == null)
                throw new ASN1Exception("SMIMEEncryptionKeyPreference::toASN1Object()" +
                    "SubjectKeyIdentifier is empty");
            ASN1Object o = new ASN1OctetString(subjectKeyIdentifier.getBytes());
            // Tagging implicitly with [2] lets fromASN1Object read this back with decodeImplicit
            // as an OCTET STRING.
            o.setImplicit(SUBJECT_KEY_IDENTIFIER);
            return o;
        }else{
            throw new ASN1Exception("SMIMEEncryptionKeyPreference::toASN1Object()," +
                "Could not create ASN1Object: unknown EncryptKeyPref choice.");
        }
    } // toASN1Object

    /** Returns a String displaying information on the this class.
     *
     * @return The String
     */
    public String toString(){
        String s = "SMIMEEncryptionKeyPreference: ";
        if(choice == NOT_SET){
            s += "Not Set";
        }else if(choice ==ISSUER_AND_SERIAL_NUMBER){
            s += "[IssuerAndSerialNumber: ";
            // For this choice issuerAndSerialNumber must be non-null. Issuer and serial number are
            // appended with no separator between them.
            s += issuerAndSerialNumber.getIssuer().toString();
            s += issuerAndSerialNumber.getSerialNumber().toString();
            s += "]";
        }else if(choice ==SUBJECT_KEY_IDENTIFIER){
            s += "[SubjectKeyIdentifier: ";
            s += subjectKeyIdentifier.toString();
            s += "]";
        }else if(choice ==RECIPIENT_KEY_IDENTIFIER){
            s += "RecipientKeyIdentifier: " + "Not implemented";
        }else{
            // An unknown choice prints to standard output, and the returned string stops after the
            // prefix.
            System.out.println("SMIMEEncryptionKeyPreference::toString," +
                "Unknown choice. Must be IssuerAndSerialNumber or SubjectKeyIdentifier");
        }
        return s;
    } // toString

} // SMIMEEncryptionKeyPreference
