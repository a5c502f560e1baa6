/*
 * Declares two-way stream coding of a content object: decoding from an input stream with desecure
 * parameters, and encoding to an output stream, each with or without an ASN.1 tagging context.
 */
package com.elvinex.messaging.utils;

public interface ASN1StreamingInterface
{
    void fromASN1Stream(java.io.InputStream inputStream, com.elvinex.messaging.utils.DesecureParams desecureParams, com.elvinex.messaging.utils.ASNExtContext context) throws com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException;
    void toASN1Stream(java.io.OutputStream outputStream, com.elvinex.messaging.utils.ASNExtContext context) throws com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException;
/**
 * These two overloads take no ASNExtContext.
 */
void fromASN1Stream(java.io.InputStream inputStream, com.elvinex.messaging.utils.DesecureParams desecureParams) throws com.elvinex.jcrypto.asn1.ASN1Exception , com.elvinex.jcrypto.coders.CoderException; 
void toASN1Stream(java.io.OutputStream outputStream) throws com.elvinex.jcrypto.asn1.ASN1Exception , com.elvinex.jcrypto.coders.CoderException; 
}
