/*
 * Declares cloneable content that exposes its type, its info and a nested inner message.
 */
package com.elvinex.messaging.utils;

public interface MessagingContent extends Cloneable
{
    /**
     * Redeclared so that clone can be called publicly through the interface, since Object.clone is
     * protected.
     */
    java.lang.Object clone();
    com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier getContentType();
    java.lang.String info();
    com.elvinex.messaging.utils.MessagingContent retrieveInternalMessage();
    void setInternalMessage(com.elvinex.messaging.utils.MessagingContent mc) throws com.elvinex.messaging.cms.CMSException;
    java.lang.String toString();
}
