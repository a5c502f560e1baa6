/*
 * Declares how messaging content objects are built for an ASN.1 content type, either from an ASN.1
 * object that is already decoded or directly from an input stream together with desecure
 * parameters.
 */
package com.elvinex.messaging.utils;

import java.util.Vector;

public interface ASN1ContentFactory extends Cloneable
{
    com.elvinex.messaging.utils.MessagingContent createASN1Content(com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentType, com.elvinex.jcrypto.asn1.ASN1Object asn1Object, com.elvinex.messaging.utils.ASNExtContext context, Vector contentFactories) throws com.elvinex.jcrypto.asn1.ASN1Exception;
    /**
     * The stream form also takes a vector of digest results alongside the vector of content
     * factories.
     */
    com.elvinex.messaging.utils.MessagingContent createASN1Content(com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentType, java.io.InputStream inputStream, com.elvinex.messaging.utils.DesecureParams desecureParams, com.elvinex.messaging.utils.ASNExtContext context, java.util.Vector contentFactories, java.util.Vector digestResults) throws com.elvinex.jcrypto.asn1.ASN1Exception;
}
