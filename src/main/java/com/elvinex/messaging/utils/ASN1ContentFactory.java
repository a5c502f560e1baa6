package com.elvinex.messaging.utils;

import java.util.Vector;

public interface ASN1ContentFactory extends Cloneable
{
    com.elvinex.messaging.utils.MessagingContent createASN1Content(com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier a_ASN1ObjectIdentifier, com.elvinex.jcrypto.asn1.ASN1Object a_ASN1Object, com.elvinex.messaging.utils.ASNExtContext a_ASNExtContext, Vector a_Vector) throws com.elvinex.jcrypto.asn1.ASN1Exception;
    com.elvinex.messaging.utils.MessagingContent createASN1Content(com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier a_ASN1ObjectIdentifier, java.io.InputStream a_InputStream, com.elvinex.messaging.utils.DesecureParams a_DesecureParams, com.elvinex.messaging.utils.ASNExtContext a_ASNExtContext, java.util.Vector a_Vector, java.util.Vector a_Vector2) throws com.elvinex.jcrypto.asn1.ASN1Exception;
}
