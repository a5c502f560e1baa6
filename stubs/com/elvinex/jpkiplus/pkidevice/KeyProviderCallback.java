/*
 * Stand-in for J/PKI Plus's KeyProviderCallback: asked to choose a
 * certificate when several of the user's certificates fit a request. It is
 * also a PKIDeviceCallback, so the callback a vault holds takes warnings too.
 */
package com.elvinex.jpkiplus.pkidevice;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public interface KeyProviderCallback extends PKIDeviceCallback
{
	/**
	 * @param allMatchingCertificates a Vector of CertKeyPair, at least two
	 * @return the chosen certificate (one of the pairs' cert), or null for none
	 */
	X509Certificate chooseCertificate(Vector allMatchingCertificates);

	/** One of the user's certificates, its private key and the key provider holding them. */
	public static class CertKeyPair
	{
		public X509Certificate cert;
		public PrivateKey key;
		public KeyProvider provider;

		public CertKeyPair(X509Certificate cert, PrivateKey key)
		{
			this.cert = cert;
			this.key = key;
		}

		public CertKeyPair(X509Certificate cert, PrivateKey key, KeyProvider provider)
		{
			this(cert, key);
			this.provider = provider;
		}
	}
}
