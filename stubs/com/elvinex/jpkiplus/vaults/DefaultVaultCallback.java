/*
 * Stand-in for J/PKI Plus's DefaultVaultCallback: the callback a vault
 * starts with. When several of the user's certificates fit, it chooses the
 * first (key providers in order, then key store order); warnings are kept
 * (getWarnings()), not printed. Subclass it to choose otherwise, as
 * IASNVaultCallback does, and push it on the vault.
 */
package com.elvinex.jpkiplus.vaults;

import com.elvinex.jpkiplus.pkidevice.KeyProviderCallback;
import com.elvinex.jpkiplus.pkidevice.PKIDevice;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class DefaultVaultCallback implements KeyProviderCallback
{
	private final Vector warnings = new Vector();

	public X509Certificate chooseCertificate(Vector allMatchingCertificates)
	{
		for (int i = 0; allMatchingCertificates != null && i < allMatchingCertificates.size(); i++)
		{
			CertKeyPair pair = (CertKeyPair) allMatchingCertificates.elementAt(i);
			if (pair != null && pair.cert != null)
				return pair.cert;
		}
		return null;
	}

	public void notifyWarning(PKIDevice device, int code, String message)
	{
		warnings.addElement((device == null ? "" : device.getName() + ": ") + code + ": " + message);
	}

	/** The warnings received so far, as "device: code: message" strings. */
	public Vector getWarnings()
	{
		return (Vector) warnings.clone();
	}
}
