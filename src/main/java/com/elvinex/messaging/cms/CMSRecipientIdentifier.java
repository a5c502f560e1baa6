package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

/**
 * This object stores the IssuerAndSerialNumber which uniquely identifies the 
 * certificate for a specific user. It is stored in a 
 * CMSKeyTransRecipientInfo object.
 *<BR>
 * The ASN.1 structure for this class is:
 *<BR>
 *       IssuerAndSerialNumber ::= SEQUENCE {<BR>
 *           issuer Name,<BR>
 *           serialNumber CertificateSerialNumber }<BR>
 *<BR>
* A CMSRecipientIdentifier instance may be created in the following way:
*
<pre>
*   1) Via a default constructor.
*   CMSRecipientIdentifier rid = new CMSRecipientIdentifier();
*   JCRYPTO_X509Certificate signerCert = new JCRYPTO_X509Certificate("recipient's Cert");
*   rid.setIssuerAndSerialNumber(signerCert.getIssuerAndSerialNumber());
*
*   2) Via an ASN1.Object
*   CMSRecipientIdentifier rid = new CMSRecipientIdentifier(objfromfile);
*
*   3) Via IssuerAndSerialNumber
*   JCRYPTO_X509Certificate signerCert = new JCRYPTO_X509Certificate("recipient's Cert");
*   CMSRecipientIdentifier rid = new CMSRecipientIdentifier(signerCert.getIssuerAndSerialNumber());
*
* </pre>
 */
public class CMSRecipientIdentifier extends CMSSignerIdentifier
{
    /**
     * Creates an empty CMSRecipientIdentifier object.
     *
     */
    public CMSRecipientIdentifier() {}

    /**
     * Creates a CMSRecipientIdentifier object from a ASN1.Object instance.
     *
     *
     *
     * @param  obj The ASN1 object
     * @return A CMSRecipientIdentifier object.
     * @exception  ASN1Exception Extracting the object parts
     */
    public CMSRecipientIdentifier(ASN1Object obj)
        throws ASN1Exception
    {
        super(obj);
    }

    /**
     * Creates a CMSRecipientIdentifier object from an IssuerAndSerialNumber object.
     *
     *
     *
     * @param  ias A IssuerAndSerialNumber object.
     */
    public CMSRecipientIdentifier(IssuerAndSerialNumber ias)
    {
        super(ias);
    }

    /**
     * Creates a CMSRecipientIdentifier object from another CMSRecipientIdentifier object.
     *
     *
     *
     * @param  entity A CMSRecipientIdentifier object.
     * object
     */
    public CMSRecipientIdentifier(CMSRecipientIdentifier entity)
    {
        super(entity);
    }


    /**
    * Creates a CMSRecipientIdentifier object from the subjectkeyIdentifier bytes.
    *
    *
    *
    * @param  subjectKeyIdentifier An subjectKeyIdentifier object.
    * object
     */
    public CMSRecipientIdentifier(byte[] subjectKeyIdentifier) {

        super(subjectKeyIdentifier);


    }

    /**
     * Makes a copy of the current object which includes deep copies of all internal
     * state.
     *
     *
     *
     * @return The copy
     */
    public Object clone()
    {
        return new CMSRecipientIdentifier(this);
    }
}
