/*
 * Stand-in for J/PKI Plus's KeyProvider: a device holding the user's private
 * keys with their certificates and chains, here the key entries of one or more
 * JDK key stores (PKCS #12 files as made by keytool -storetype PKCS12; the
 * store password opens the keys too). An empty provider is a device with no
 * keys.
 */
package com.elvinex.jpkiplus.pkidevice;

import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class KeyProvider implements PKIDevice
{
	private final String name;
	/* Entry per private key */
	private final Vector entries = new Vector();

	private static class Entry
	{
		JCRYPTO_X509Certificate cert;
		PrivateKey key;
		JCRYPTO_X509Certificate[] chain;
	}

	public KeyProvider(String name)
	{
		this.name = name;
	}

	/** A provider holding the key entries of a PKCS #12 file. */
	public KeyProvider(String p12File, char[] password) throws PKIProviderException
	{
		this(p12File);
		addPKCS12(p12File, password);
	}

	public String getName()
	{
		return name;
	}

	public void addPKCS12(String p12File, char[] password) throws PKIProviderException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(p12File);
			addPKCS12(in, password);
		}
		catch (IOException e)
		{
			throw new PKIProviderException("KeyProvider - cannot read " + p12File, e);
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	public void addPKCS12(InputStream in, char[] password) throws PKIProviderException
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			addKeyStore(ks, password);
		}
		catch (PKIProviderException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PKIProviderException("KeyProvider - cannot load the PKCS #12 key store: " + e.getMessage(), e);
		}
	}

	/** Takes every private key entry of a loaded key store; the password opens the keys. */
	public void addKeyStore(KeyStore keyStore, char[] password) throws PKIProviderException
	{
		try
		{
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();)
			{
				String alias = (String) aliases.nextElement();
				if (!keyStore.isKeyEntry(alias))
					continue;
				Key key = keyStore.getKey(alias, password);
				Certificate cert = keyStore.getCertificate(alias);
				if (!(key instanceof PrivateKey) || !(cert instanceof X509Certificate))
					continue;
				Entry entry = new Entry();
				entry.key = (PrivateKey) key;
				entry.cert = JCRYPTO_X509Certificate.wrap((X509Certificate) cert);
				Certificate[] chain = keyStore.getCertificateChain(alias);
				if (chain == null)
					chain = new Certificate[] {cert};
				entry.chain = new JCRYPTO_X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
					entry.chain[i] = JCRYPTO_X509Certificate.wrap((X509Certificate) chain[i]);
				entries.addElement(entry);
			}
		}
		catch (Exception e)
		{
			throw new PKIProviderException("KeyProvider - cannot read the key store: " + e.getMessage(), e);
		}
	}

	private Entry find(X509Certificate cert)
	{
		if (cert == null)
			return null;
		for (int i = 0; i < entries.size(); i++)
		{
			Entry e = (Entry) entries.elementAt(i);
			if (e.cert.equals(cert))
				return e;
		}
		return null;
	}

	/** The private key of this certificate, or null when this provider does not hold it. */
	public PrivateKey getPrivateKeyForCert(X509Certificate cert) throws PKIProviderException
	{
		Entry e = find(cert);
		return e == null ? null : e.key;
	}

	/** The certificate's chain as the key store holds it (the certificate first), or null when this provider does not hold the key. */
	public CertificateChain getCertChainForCert(PrivateKey key, X509Certificate cert) throws PKIProviderException
	{
		Entry e = find(cert);
		if (e == null || (key != null && !key.equals(e.key)))
			return null;
		return new CertificateChain(e.chain);
	}

	/** Every certificate with a private key here, as CertKeyPairs. */
	public Vector getCertKeyPairs()
	{
		Vector result = new Vector();
		for (int i = 0; i < entries.size(); i++)
		{
			Entry e = (Entry) entries.elementAt(i);
			result.addElement(new KeyProviderCallback.CertKeyPair(e.cert, e.key, this));
		}
		return result;
	}

	public String toString()
	{
		return "KeyProvider " + name + " (" + entries.size() + " keys)";
	}
}
