// Stand-in for J/CRYPTO's ASN1Set: an ASN.1 SET. In DER (and BER) its components are sorted by their
// encodings, unless the set was decoded and not changed since (then the order read is kept).
package com.elvinex.jcrypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ASN1Set extends ASN1Constructed
{
	protected boolean keepOrder = false;

	public ASN1Set()
	{
	}

	public ASNTag getTag()
	{
		return ASN1.SET;
	}

	/** Keeps the components in the order they are (used for decoded sets). */
	public void setKeepOrder(boolean keepOrder)
	{
		this.keepOrder = keepOrder;
	}

	protected void changed()
	{
		keepOrder = false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		if (keepOrder) {
			super.encodeContent(out, der);
			return;
		}
		byte[][] enc = new byte[components.size()][];
		for (int i = 0; i < enc.length; i++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			((ASN1Object) components.elementAt(i)).encode(b, true);
			enc[i] = b.toByteArray();
		}
		Arrays.sort(enc, new Comparator() {
			public int compare(Object x, Object y)
			{
				byte[] a = (byte[]) x, b = (byte[]) y;
				for (int i = 0; i < a.length && i < b.length; i++) {
					int d = (a[i] & 0xff) - (b[i] & 0xff);
					if (d != 0)
						return d;
				}
				return a.length - b.length;
			}
		});
		for (int i = 0; i < enc.length; i++)
			out.write(enc[i]);
	}
}
