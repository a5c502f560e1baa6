package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;

/**
* This class is used to create the various instances of RecipientInfo objects
* from ASN objects. It is usually used, because RecipientInfo is encoded
* using an inidcator of the type of class it encoding, so the right
* logic is used to decode i
*<BR>
*     RecipientInfo ::= CHOICE {<BR>
*          KeyTransRecipientInfo,<BR>
*          [1] KEKRecipientInfo,<BR>
*          [2, 1] KeyAgreeRecipientInfo,<BR>
*          [2, 2] KEKRecipientInfo}<BR>
*/
public class CMSRecipientInfoFactory {

    /**
    * This looks at the type of encoding and then creates the correct object
    * for the ASN1 object. If any of the extra parts of namespace are not
    * suppported, then an ASN1Exception is thown.
    *<BR>
    *     RecipientInfo ::= CHOICE {<BR>
    *          KeyTransRecipientInfo,<BR>
    *          [1] KEKRecipientInfo,<BR>
    *          [2, 1] KeyAgreeRecipientInfo,<BR>
    *          [2, 2] KEKRecipientInfo}<BR>
    * <BR>
    * @param aobj The object to process
    * @return The object created or null
    * @exception  ASN1Exception unsupported or unknown recipient info type
    */
    public static CMSRecipientInfo fromASN1Object(ASN1Object aobj)
        throws ASN1Exception {

        CMSRecipientInfo rval = null;
        if(aobj != null) {
            switch(aobj.taggedContext()) {
                case 0:
                    rval = new CMSKeyTransRecipientInfo(aobj);
                    break;
                case 1:
                    throw new ASN1Exception("CMSRecipientInfoFactory.fromASN1Object() KEKRecipientInfo not currently supported");
                case 2:
                    switch(aobj.taggedValue()) {
                        case 1:
                            throw new ASN1Exception("CMSRecipientInfoFactory.fromASN1Object() KeyAgreeRecipientInfo not currently supported");
                        case 2:
                            throw new ASN1Exception("CMSRecipientInfoFactory.fromASN1Object() KEKRecipientInfo not currently supported");
                        default:
                            throw new ASN1Exception("CMSRecipientInfoFactory.fromASN1Object() Unknown explicit tag: " + String.valueOf(aobj.taggedValue()));
                    }
                default:
                    throw new ASN1Exception("CMSSignerIdentifer::toASN1Object() Don't recognise the tagged context");
            }
        }

        return rval;
    }
}
