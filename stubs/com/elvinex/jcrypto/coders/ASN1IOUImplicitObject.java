// Stand-in for J/CRYPTO's ASN1IOUImplicitObject: an ASN1IOUObject for an implicitly tagged [n].
// Reading, its content is read as the given universal type; writing, it opens [n] constructed.
package com.elvinex.jcrypto.coders;

import com.elvinex.jcrypto.asn1.ASNTag;

import java.io.InputStream;
import java.io.OutputStream;

public class ASN1IOUImplicitObject extends ASN1IOUObject
{
	public ASN1IOUImplicitObject(InputStream in, ASNTag innerType) throws CoderException
	{
		super(in);
		this.implicitType = innerType;
	}

	public ASN1IOUImplicitObject(OutputStream out, int taggedValue) throws CoderException
	{
		super(out);
		writeOpen(ASNTag.CONTEXT, taggedValue);
		push(out, this);
	}
}
