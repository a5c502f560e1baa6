/*
 * Collects the settings read while decoding secured content: where extracted content is written,
 * the vault, key store or session key, a vector for digest results, limits on header, preamble and
 * postamble length, and the callback that receives the content. Callers fill it in with the
 * setters before decoding, and the decoding code reads it through the get and retrieve accessors.
 */
package com.elvinex.messaging.utils;

import java.util.Vector;

import javax.crypto.SecretKey;

public class DesecureParams
{
    private java.io.OutputStream contentOutputStream = null;
    private com.elvinex.jpkiplus.vaults.Vault vault = null;
    private Vector digestResults = null;
    /**
     * Each of the three limits defaults to 65536, and the setters accept any int without checking
     * it.
     */
    private int maximumHeaderLength = 65536;
    private int maximumPreambleLength = 65536;
    private int maximumPostambleLength = 65536;
    /**
     * Starts as a MessagingDefaultCallback, which copies content to the output stream or reads and
     * discards it.
     */
    private MessagingCallback contentCallback = new com.elvinex.messaging.utils.MessagingDefaultCallback();
    private SecretKey sessionKey = null;
    private SMIMEKeyStore smimeKeyStore = null;

    public int getMaximumHeaderLength()
    {
        return this.maximumHeaderLength;
    }
    public int getMaximumPostambleLength()
    {
        return this.maximumPostambleLength;
    }
    public int getMaximumPreambleLength()
    {
        return this.maximumPreambleLength;
    }

	public javax.crypto.SecretKey getSesstionKey(){
	return sessionKey;
	}

	public SMIMEKeyStore getSmimeKeyStore() {
	return smimeKeyStore;
	}

    public MessagingCallback retrieveContentCallback()
    {
        return this.contentCallback;
    }
    public java.io.OutputStream retrieveContentOutputStream()
    {
        return this.contentOutputStream;
    }
    public Vector retrieveDigestResults()
    {
        return this.digestResults;
    }
    public com.elvinex.jpkiplus.vaults.Vault retrieveVault()
    {
        return this.vault;
    }
    public void setContentCallback(MessagingCallback callback)
    {
        // Stores what callback.clone() returns rather than the caller's own instance. A null
        // argument restores a new default callback instead of storing null.
        if (callback != null)
        {
            this.contentCallback = (MessagingCallback)callback.clone();
        }else{
            this.contentCallback = new com.elvinex.messaging.utils.MessagingDefaultCallback();
        }
    }
    public void setContentOutputStream(java.io.OutputStream outputStream)
    {
        this.contentOutputStream = outputStream;
    }
    public void setDigestResults(Vector digestResults)
    {
        // Keeps a reference to the caller's vector, so results added to it are visible to the
        // caller.
        this.digestResults = digestResults;
    }
    public void setMaximumHeaderLength(int maxHeaderLen)
    {
        this.maximumHeaderLength = maxHeaderLen;
    }
    public void setMaximumPostambleLength(int maxPostambleLen)
    {
        this.maximumPostambleLength = maxPostambleLen;
    }
    public void setMaximumPreambleLength(int maxPreambleLen)
    {
        this.maximumPreambleLength = maxPreambleLen;
    }

	public void setSessionKey(javax.crypto.SecretKey pSessionKey){
	sessionKey = pSessionKey;
	}

	public void setSmimeKeyStore(SMIMEKeyStore smimeKeyStore) {
	this.smimeKeyStore = smimeKeyStore;
	}

    public void setVault(com.elvinex.jpkiplus.vaults.Vault myVault)
    {
        this.vault = myVault;
    }
}
