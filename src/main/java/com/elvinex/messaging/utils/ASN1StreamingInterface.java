package com.elvinex.messaging.utils;

public interface ASN1StreamingInterface
{
    void fromASN1Stream(java.io.InputStream a_InputStream, com.elvinex.messaging.utils.DesecureParams a_DesecureParams, com.elvinex.messaging.utils.ASNExtContext a_ASNExtContext) throws com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException;
    void toASN1Stream(java.io.OutputStream a_OutputStream, com.elvinex.messaging.utils.ASNExtContext a_ASNExtContext) throws com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException;
void fromASN1Stream(java.io.InputStream a_InputStream, com.elvinex.messaging.utils.DesecureParams a_DesecureParams) throws com.elvinex.jcrypto.asn1.ASN1Exception , com.elvinex.jcrypto.coders.CoderException; 
void toASN1Stream(java.io.OutputStream a_OutputStream) throws com.elvinex.jcrypto.asn1.ASN1Exception , com.elvinex.jcrypto.coders.CoderException; 
}
