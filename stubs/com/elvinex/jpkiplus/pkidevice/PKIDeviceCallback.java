/*
 * Stand-in for J/PKI Plus's PKIDeviceCallback: how a device (or the library
 * on its behalf) tells the user of something that went wrong but did not stop
 * the work.
 */
package com.elvinex.jpkiplus.pkidevice;

public interface PKIDeviceCallback
{
	/**
	 * @param device the device concerned (may be null)
	 * @param code a number for the kind of warning (the library uses 0 and 51000)
	 * @param message what happened
	 */
	void notifyWarning(PKIDevice device, int code, String message);
}
