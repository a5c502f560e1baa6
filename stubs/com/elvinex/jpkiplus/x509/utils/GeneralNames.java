/*
 * Stand-in for J/PKI Plus's GeneralNames (RFC 5280 4.2.1.6):
 * GeneralNames ::= SEQUENCE OF GeneralName. Names are added as RFC 822 names
 * ([1] IMPLICIT IA5String) or directory names ([4] EXPLICIT Name); names of
 * other kinds read from ASN.1 are kept as they came, byte for byte.
 */
package com.elvinex.jpkiplus.x509.utils;

import com.elvinex.jcrypto.asn1.ASN1ContextSpecific;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class GeneralNames implements ASN1Interface
{
	public static final int OTHER_NAME = 0;
	public static final int RFC822_NAME = 1;
	public static final int DNS_NAME = 2;
	public static final int X400_ADDRESS = 3;
	public static final int DIRECTORY_NAME = 4;
	public static final int EDI_PARTY_NAME = 5;
	public static final int URI = 6;
	public static final int IP_ADDRESS = 7;
	public static final int REGISTERED_ID = 8;

	/* each GeneralName as it decodes: an ASN1ContextSpecific [n] */
	private Vector names = new Vector();

	public GeneralNames()
	{
	}

	public GeneralNames(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public void addRFC822Name(String address)
	{
		if (address == null)
			throw new IllegalArgumentException("GeneralNames.addRFC822Name() - null address");
		names.addElement(new ASN1ContextSpecific(RFC822_NAME, ascii(address)));
	}

	/** Adds a directory name from its DER Name. */
	public void addDirectoryName(byte[] derName)
	{
		try
		{
			names.addElement(new ASN1ContextSpecific(DIRECTORY_NAME, DERCoder.decode(derName)));
		}
		catch (CoderException e)
		{
			throw new IllegalArgumentException("GeneralNames.addDirectoryName() - " + e.getMessage());
		}
	}

	private static byte[] ascii(String s)
	{
		try
		{
			return s.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** The tag number (RFC822_NAME, DIRECTORY_NAME...) of name i. */
	public int getNameType(int i)
	{
		return ((ASN1Object) names.elementAt(i)).taggedValue();
	}

	/* the content octets of name i: the address of an RFC 822 name, the DER Name of a directory name */
	private byte[] content(int i)
	{
		return ((ASN1ContextSpecific) names.elementAt(i)).getContentBytes();
	}

	public String[] getRFC822Names()
	{
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++)
			if (getNameType(i) == RFC822_NAME)
				result.addElement(new String(content(i), java.nio.charset.Charset.forName("US-ASCII")));
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	/** The DER Names of the directory names. */
	public byte[][] getDirectoryNames()
	{
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++)
			if (getNameType(i) == DIRECTORY_NAME)
				result.addElement(content(i));
		byte[][] array = new byte[result.size()][];
		result.copyInto(array);
		return array;
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		ASN1Sequence seq = new ASN1Sequence();
		for (int i = 0; i < names.size(); i++)
			seq.addComponent((ASN1Object) ((ASN1Object) names.elementAt(i)).clone());
		return seq;
	}

	/** Reads a GeneralNames (the outer tag is not checked, so it may be implicit). */
	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null)
			throw new ASN1Exception("GeneralNames.fromASN1Object() - null object");
		names = new Vector();
		for (int i = 0; i < obj.getNumberOfComponents(); i++)
			names.addElement(obj.getComponent(i).clone());
	}

	/** Equal when they hold the same names, encoded alike. */
	public boolean equals(Object o)
	{
		return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
	}

	public int hashCode()
	{
		return names.hashCode();
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer("GeneralNames [");
		for (int i = 0; i < names.size(); i++)
		{
			if (i > 0)
				s.append(", ");
			switch (getNameType(i))
			{
				case RFC822_NAME:
					s.append("rfc822Name: ").append(new String(content(i), java.nio.charset.Charset.forName("US-ASCII")));
					break;
				case DIRECTORY_NAME:
					s.append("directoryName: ");
					try
					{
						s.append(new javax.security.auth.x500.X500Principal(content(i)).getName());
					}
					catch (IllegalArgumentException e)
					{
						s.append("(unparsable)");
					}
					break;
				default:
					s.append("[").append(getNameType(i)).append("] (").append(((ASN1Object) names.elementAt(i)).getDERBytes().length).append(" bytes)");
			}
		}
		return s.append("]").toString();
	}
}
