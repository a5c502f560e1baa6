// Stand-in for J/CRYPTO's ASN1IOUExplicitObject: an ASN1IOUObject for an explicitly tagged [n].
// Reading, it reads the [n] header and the inner element's header, and then works on the inner
// element; writing, it opens [n] and the inner type, both with indefinite length.
package com.elvinex.jcrypto.coders;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASNTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1IOUExplicitObject extends ASN1IOUObject
{
	public ASN1IOUExplicitObject(InputStream in) throws CoderException
	{
		super(in);
		try {
			StreamReader.Header h = StreamReader.readHeader(in);
			if (h == null)
				throw new CoderException("ASN1IOUExplicitObject - no inner element");
			inner = new ASN1IOUObject(in, h);
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUExplicitObject - could not read the inner header: " + e.getMessage(), e);
		}
	}

	public ASN1IOUExplicitObject(OutputStream out, ASNTag innerType, int taggedValue) throws CoderException
	{
		super(out);
		if (innerType == null)
			innerType = ASN1.SEQUENCE;
		writeOpen(ASNTag.CONTEXT, taggedValue);
		writeOpen(innerType.getTagClass(), innerType.getNumber());
		push(out, this);
	}
}
