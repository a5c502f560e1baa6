/*
 * Declares a callback that streams input to output and returns content.
 */
package com.elvinex.messaging.utils;

import java.util.Vector;

public interface MessagingCallback
{
    java.lang.Object clone();
    /**
     * Takes the current content plus an untyped Vector, and may throw CMS, ASN.1 or coder
     * exceptions.
     */
    com.elvinex.messaging.utils.MessagingContent streamContent(java.io.InputStream inputStream, java.io.OutputStream outputStream, com.elvinex.messaging.utils.MessagingContent mc, Vector digestResults) throws com.elvinex.messaging.cms.CMSException , com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException;
}
