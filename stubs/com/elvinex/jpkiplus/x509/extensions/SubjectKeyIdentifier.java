/*
 * Stand-in for J/PKI Plus's SubjectKeyIdentifier extension (RFC 5280
 * 4.2.1.2): the key identifier bytes. Made from a DER SubjectPublicKeyInfo
 * (PublicKey.getEncoded(), as SMIMEEncryptionKeyPreference does) or a
 * PublicKey, it computes the identifier by method (1): the SHA-1 of the
 * subjectPublicKey bits. Any other bytes are taken as the identifier itself.
 * equals accepts another SubjectKeyIdentifier or the identifier as a byte[]
 * (CMSUtils.findCertificate compares with a signer identifier's bytes).
 */
package com.elvinex.jpkiplus.x509.extensions;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1BitString;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

public class SubjectKeyIdentifier implements ASN1Interface
{
	private byte[] keyIdentifier;

	public SubjectKeyIdentifier()
	{
	}

	/** From a DER SubjectPublicKeyInfo (identifier computed) or from the identifier bytes. */
	public SubjectKeyIdentifier(byte[] data)
	{
		byte[] bits = subjectPublicKeyBits(data);
		keyIdentifier = bits != null ? sha1(bits) : copy(data);
	}

	/** From the identifier bytes when keyIdentifier is true, otherwise as SubjectKeyIdentifier(byte[]). */
	public SubjectKeyIdentifier(byte[] data, boolean isKeyIdentifier)
	{
		this.keyIdentifier = isKeyIdentifier ? copy(data) : new SubjectKeyIdentifier(data).keyIdentifier;
	}

	public SubjectKeyIdentifier(PublicKey key)
	{
		byte[] bits = subjectPublicKeyBits(key.getEncoded());
		if (bits == null)
			throw new IllegalArgumentException("SubjectKeyIdentifier - the key has no X.509 encoding");
		keyIdentifier = sha1(bits);
	}

	public SubjectKeyIdentifier(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	/* the subjectPublicKey BIT STRING value (unused-bits octet dropped) when data is a whole SubjectPublicKeyInfo, else null */
	private static byte[] subjectPublicKeyBits(byte[] data)
	{
		if (data == null || data.length < 16)
			return null;
		try
		{
			ASN1Object spki = DERCoder.decode(data);
			if (!(spki instanceof ASN1Sequence) || spki.getNumberOfComponents() != 2 || DERCoder.encode(spki).length != data.length
				|| !(spki.getComponent(0) instanceof ASN1Sequence) || !(spki.getComponent(1) instanceof ASN1BitString))
				return null;
			return ((ASN1BitString) spki.getComponent(1)).getValue();
		}
		catch (CoderException | ASN1Exception | RuntimeException e)
		{
			return null;
		}
	}

	private static byte[] sha1(byte[] b)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(b);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-1 is not available");
		}
	}

	private static byte[] copy(byte[] b)
	{
		return b == null ? null : b.clone();
	}

	public byte[] getKeyIdentifier()
	{
		return copy(keyIdentifier);
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		return new ASN1OctetString(keyIdentifier);
	}

	/** Reads the OCTET STRING (or an [n] IMPLICIT one). */
	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("SubjectKeyIdentifier.fromASN1Object() - null object");
		try
		{
			keyIdentifier = ((ASN1OctetString) DERCoder.decodeImplicit(obj, ASN1.OCTET_STRING)).getValue();
		}
		catch (CoderException e)
		{
			throw new ASN1Exception("SubjectKeyIdentifier.fromASN1Object()", e);
		}
	}

	public boolean equals(Object o)
	{
		if (o instanceof SubjectKeyIdentifier)
			return Arrays.equals(keyIdentifier, ((SubjectKeyIdentifier) o).keyIdentifier);
		if (o instanceof byte[])
			return Arrays.equals(keyIdentifier, (byte[]) o);
		return false;
	}

	public int hashCode()
	{
		return Arrays.hashCode(keyIdentifier);
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer("SubjectKeyIdentifier:");
		if (keyIdentifier != null)
			for (int i = 0; i < keyIdentifier.length; i++)
				s.append(i == 0 ? " " : ":").append(String.format("%02x", keyIdentifier[i] & 0xff));
		return s.toString();
	}
}
