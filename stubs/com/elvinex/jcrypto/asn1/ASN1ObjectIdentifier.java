// Stand-in for J/CRYPTO's ASN1ObjectIdentifier: an ASN.1 OBJECT IDENTIFIER (dotted value, optional name).
package com.elvinex.jcrypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class ASN1ObjectIdentifier extends ASN1Object
{
	private String oid;
	private String name;

	/** An empty identifier, to be filled later with setOIDString(). */
	public ASN1ObjectIdentifier()
	{
	}

	public ASN1ObjectIdentifier(String dotted)
	{
		this(dotted, null);
	}

	public ASN1ObjectIdentifier(String dotted, String name)
	{
		this.oid = dotted;
		this.name = name;
	}

	public String getOIDString()
	{
		return oid;
	}

	public void setOIDString(String dotted)
	{
		this.oid = dotted;
	}

	public String getName()
	{
		return name != null ? name : oid;
	}

	/** Fills this (empty) identifier with the value of another one. */
	public void setValue(ASN1ObjectIdentifier other)
	{
		this.oid = other.oid;
		this.name = other.name;
	}

	public ASNTag getTag()
	{
		return ASN1.OBJECT_IDENTIFIER;
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(toContent(oid));
	}

	public static byte[] toContent(String dotted) throws IOException
	{
		if (dotted == null)
			throw new IOException("ASN1ObjectIdentifier: no value set");
		StringTokenizer st = new StringTokenizer(dotted, ".");
		if (st.countTokens() < 2)
			throw new IOException("ASN1ObjectIdentifier: bad value " + dotted);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BigInteger first = new BigInteger(st.nextToken());
		BigInteger second = new BigInteger(st.nextToken());
		writeArc(out, first.multiply(BigInteger.valueOf(40)).add(second));
		while (st.hasMoreTokens())
			writeArc(out, new BigInteger(st.nextToken()));
		return out.toByteArray();
	}

	private static void writeArc(ByteArrayOutputStream out, BigInteger arc)
	{
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int i = groups - 1; i >= 0; i--) {
			int b = arc.shiftRight(7 * i).intValue() & 0x7f;
			out.write(i > 0 ? b | 0x80 : b);
		}
	}

	public static String fromContent(byte[] c) throws ASN1Exception
	{
		StringBuffer sb = new StringBuffer();
		BigInteger arc = BigInteger.ZERO;
		boolean firstArc = true;
		if (c.length == 0 || (c[c.length - 1] & 0x80) != 0)
			throw new ASN1Exception("ASN1ObjectIdentifier: bad encoding");
		for (int i = 0; i < c.length; i++) {
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7f));
			if ((c[i] & 0x80) == 0) {
				if (firstArc) {
					int f = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
					sb.append(f).append('.').append(arc.subtract(BigInteger.valueOf(40L * f)));
					firstArc = false;
				}
				else
					sb.append('.').append(arc);
				arc = BigInteger.ZERO;
			}
		}
		return sb.toString();
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ASN1ObjectIdentifier))
			return false;
		String other = ((ASN1ObjectIdentifier) o).oid;
		return oid == null ? other == null : oid.equals(other);
	}

	public int hashCode()
	{
		return oid == null ? 0 : oid.hashCode();
	}

	/** The dotted value. */
	public String toString()
	{
		return oid;
	}
}
