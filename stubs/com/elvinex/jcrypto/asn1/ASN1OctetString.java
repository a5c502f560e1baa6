// Stand-in for J/CRYPTO's ASN1OctetString: an ASN.1 OCTET STRING, held as bytes or read from a stream.
// BER encoding of a stream-backed string writes it constructed, with indefinite length, chunk by chunk.
package com.elvinex.jcrypto.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1OctetString extends ASN1Object
{
	private static final int CHUNK = 4096;

	private byte[] value;
	private InputStream stream;

	public ASN1OctetString()
	{
		this.value = new byte[0];
	}

	public ASN1OctetString(byte[] value)
	{
		this.value = value == null ? new byte[0] : value.clone();
	}

	/** An octet string whose value is read from the stream when encoded or asked for. */
	public ASN1OctetString(InputStream stream)
	{
		this.stream = stream;
	}

	public byte[] getValue()
	{
		if (stream != null) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[CHUNK];
				for (int n; (n = stream.read(buf)) != -1; )
					b.write(buf, 0, n);
				value = b.toByteArray();
				stream = null;
			}
			catch (IOException e) {
				throw new IllegalStateException("ASN1OctetString: could not read the stream: " + e.getMessage(), e);
			}
		}
		return value.clone();
	}

	/** The value as a stream: the source stream itself if it has not been read yet. */
	public InputStream getInputStream()
	{
		if (stream != null)
			return stream;
		return new ByteArrayInputStream(value);
	}

	public ASNTag getTag()
	{
		return ASN1.OCTET_STRING;
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(getValue());
	}

	public void encode(OutputStream out, boolean der) throws IOException
	{
		if (der || stream == null) {
			super.encode(out, der);
			return;
		}
		// BER, streaming: constructed, indefinite length, primitive chunks
		if (tagContext == 2) {
			writeIdentifier(out, ASNTag.CONTEXT, true, tagValue);
			out.write(0x80);
			writeIdentifier(out, ASNTag.UNIVERSAL, true, 4);
		}
		else if (tagContext == 1)
			writeIdentifier(out, ASNTag.CONTEXT, true, tagValue);
		else
			writeIdentifier(out, ASNTag.UNIVERSAL, true, 4);
		out.write(0x80);
		byte[] buf = new byte[CHUNK];
		for (int n; (n = readFully(stream, buf)) > 0; ) {
			out.write(0x04);
			writeLength(out, n);
			out.write(buf, 0, n);
		}
		stream = null;
		value = new byte[0];
		out.write(0);
		out.write(0);
		if (tagContext == 2) {
			out.write(0);
			out.write(0);
		}
	}

	private static int readFully(InputStream in, byte[] buf) throws IOException
	{
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	public Object clone()
	{
		ASN1OctetString c = (ASN1OctetString) super.clone();
		if (stream == null)
			c.value = value.clone();
		return c;
	}

	public boolean equals(Object o)
	{
		if (stream != null)
			return this == o;
		return super.equals(o);
	}

	public int hashCode()
	{
		return stream != null ? System.identityHashCode(this) : super.hashCode();
	}

	public String toString()
	{
		if (stream != null)
			return tagString() + "OCTET STRING (stream)";
		StringBuffer sb = new StringBuffer(tagString()).append("OCTET STRING ");
		for (int i = 0; i < value.length && i < 64; i++)
			sb.append(Integer.toHexString((value[i] & 0xff) | 0x100).substring(1));
		if (value.length > 64)
			sb.append("...");
		return sb.toString();
	}
}
