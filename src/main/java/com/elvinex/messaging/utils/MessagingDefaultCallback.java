/*
 * Default content callback that copies decoded content from an input stream to an output stream in
 * 1024-byte chunks, or reads and discards it when no output stream is given.
 */
package com.elvinex.messaging.utils;

import com.elvinex.messaging.cms.CMSException;

import java.io.IOException;
import java.util.Vector;

public class MessagingDefaultCallback implements MessagingCallback
{
    public java.lang.Object clone()
    {
        // The class holds no state, so a new instance serves as the copy.
        return new MessagingDefaultCallback();
    }
	
   public MessagingContent streamContent(java.io.InputStream inputStream, java.io.OutputStream outputStream, MessagingContent mc, Vector digestResults) throws com.elvinex.messaging.cms.CMSException, com.elvinex.jcrypto.asn1.ASN1Exception, com.elvinex.jcrypto.coders.CoderException
    {

        byte buffer[] = new byte[1024];     // byte array for the read or write operation
        int bytesRead = 0;
        try {
            if (outputStream != null) {
                // The loop ends when read returns 0, or -1 at the end of the stream.
                while ((bytesRead = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer,0, bytesRead);
            } else {
                while ((inputStream.read(buffer)) > 0);
            }
        } catch(IOException ioEx) {
            // An IOException is wrapped in a CMSException so that it fits the declared exceptions.
            throw new CMSException(ioEx);
         }

        return null;
    }
}
