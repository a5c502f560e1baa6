package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.messaging.utils.ASN1StreamingInterface;

/**
 * This wrapper allows all the different implementations of recipietninfo to be
 * supported. It doesn't define much functionality, but allows a series of methods
 * to be inovked generically.
 *<BR>
 *     Relevant abstractions:<BR>
 *<BR>
 *      RecipientInfo ::= CHOICE {<BR>
 *          KeyTransRecipientInfo,<BR>
 *          [1] KEKRecipientInfo,<BR>
 *          [2, 1] KeyAgreeRecipientInfo,<BR>
 *          [2, 2] KEKRecipientInfo}<BR>
*<BR>
*       KeyTransRecipientInfo ::= SEQUENCE {<BR>
*           version Version,<BR>
*           recipientIdentifier RecipientIdentifier,<BR>
*           keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,<BR>
*           encryptedKey EncryptedKey }<BR>
*<BR>
*       RecipientIdentifier ::= CHOICE {<BR>
*           issuerAndSerialNumber IssuerAndSerialNumber,<BR>
*           subject [0] IMPLICIT OCTET STRING }<BR>
* <BR>
*       KeyAgreeRecipientInfo ::= SEQUENCE {<BR>
*          version CMSVersion,  -- always set to 3<BR>
*          originator [0] EXPLICIT OriginatorIdentifierOrKey,<BR>
*          ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,<BR>
*          keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,<BR>
*          recipientEncryptedKeys RecipientEncryptedKeys }<BR>
* <BR>
*       OriginatorIdentifierOrKey ::= CHOICE {<BR>
*          issuerAndSerialNumber IssuerAndSerialNumber,<BR>
*          subjectKeyIdentifier [0] SubjectKeyIdentifier,<BR>
*          originatorKey [1] OriginatorPublicKey }<BR>
* <BR>
*       RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey<BR>
* <BR>
*       RecipientEncryptedKey ::= SEQUENCE {<BR>
*          rid KeyAgreeRecipientIdentifier,<BR>
*          encryptedKey EncryptedKey }<BR>
* <BR>
*       KeyAgreeRecipientIdentifier ::= CHOICE {<BR>
*          issuerAndSerialNumber IssuerAndSerialNumber,<BR>
*          rKeyId [0] IMPLICIT RecipientKeyIdentifier }<BR>
* <BR>
*       RecipientKeyIdentifier ::= SEQUENCE {<BR>
*          subjectKeyIdentifier SubjectKeyIdentifier,<BR>
*          date GeneralizedTime OPTIONAL,<BR>
*          other OtherKeyAttribute OPTIONAL }<BR>
* <BR>
*       SubjectKeyIdentifier ::= OCTET STRING<BR>
* <BR>
*       KEKRecipientInfo ::= SEQUENCE {<BR>
*          version CMSVersion,  -- always set to 4<BR>
*          kekid KEKIdentifier,<BR>
*          keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,<BR>
*          encryptedKey EncryptedKey }<BR>
*<BR>
 * @see CMSRecipientInfoFactory
*/
public interface CMSRecipientInfo extends ASN1Interface, ASN1StreamingInterface, Cloneable
{

    /**
     * This indicates if the object as been set to a KEK type
     *
     *
     *
     * @return true if it is a KEK
     */
    public boolean isKEKRecipientInfo();

    /**
     * This indicates if the object has been configured as a key agreement type.
     * Not implemented yet.
     *
     *
     *
     * @return true if it is a key agreement instance
     */
    public boolean isKeyAgreeRecipientInfo();

    /**
     * This indicates if the object is encoded as a KeyTransportRecipientinfo.
     * If not, then the CMSRecipientInfoFactory can be used to get the equivalent
     * object.
     *
     *
     *
     * @return true if it is
     */
    public boolean isKeyTransRecipientInfo();

    /**
     * Returns the version of the CMSRecipientInfo. This is
     * typically just 0.
     *
     *
     *
     * @return The version number
     *
     */
    public int getVersion();
    
    /**
    * This gets a clone of the object
    *
    * @return An object containining a copy of the objects nominal values.
    */
    public Object clone();

}
