/*
 * Stand-in for J/PKI Plus's PKIDevice: something that holds keys for a
 * vault (a key store file here; a token in the product). A vault's devices
 * are its key providers.
 */
package com.elvinex.jpkiplus.pkidevice;

public interface PKIDevice
{
	/** A name for messages. */
	String getName();
}
