// Stand-in for J/CRYPTO's DERCoder: encodes ASN1Objects as canonical DER (definite lengths, SET OF sorted) and decodes DER/BER.
package com.elvinex.jcrypto.coders;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Parser;
import com.elvinex.jcrypto.asn1.ASNTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DERCoder
{
	public static byte[] encode(ASN1Object obj) throws CoderException
	{
		if (obj == null)
			throw new CoderException("DERCoder.encode() - nothing to encode");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			obj.encode(out, true);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new CoderException("DERCoder.encode() - " + e.getMessage(), e);
		}
	}

	public static byte[] encode(ASN1Interface obj) throws CoderException, ASN1Exception
	{
		return encode(obj.toASN1Object());
	}

	public static void encode(ASN1Object obj, OutputStream out) throws CoderException
	{
		if (obj == null)
			throw new CoderException("DERCoder.encode() - nothing to encode");
		try {
			obj.encode(out, true);
		}
		catch (IOException e) {
			throw new CoderException("DERCoder.encode() - " + e.getMessage(), e);
		}
	}

	public static void encode(ASN1Interface obj, OutputStream out) throws CoderException
	{
		try {
			encode(obj.toASN1Object(), out);
		}
		catch (ASN1Exception e) {
			throw new CoderException("DERCoder.encode() - " + e.getMessage(), e);
		}
	}

	/** Decodes one element (BER is accepted: indefinite lengths, constructed strings). */
	public static ASN1Object decode(byte[] encoded) throws CoderException
	{
		try {
			return ASN1Parser.decode(encoded);
		}
		catch (ASN1Exception e) {
			throw new CoderException("DERCoder.decode() - " + e.getMessage(), e);
		}
	}

	/** Reads one whole element from the stream and decodes it. */
	public static ASN1Object decode(InputStream in) throws CoderException
	{
		try {
			return decode(StreamReader.readElement(in));
		}
		catch (IOException e) {
			throw new CoderException("DERCoder.decode() - " + e.getMessage(), e);
		}
	}

	/** Reads the content of a decoded [n] as the given universal type (see ASN1Object). */
	public static ASN1Object decodeImplicit(ASN1Object obj, ASNTag tag) throws CoderException
	{
		try {
			return ASN1Parser.decodeImplicit(obj, tag);
		}
		catch (ASN1Exception e) {
			throw new CoderException("DERCoder.decodeImplicit() - " + e.getMessage(), e);
		}
	}

	/** Gives the element inside a decoded [n] (see ASN1Object). */
	public static ASN1Object decodeExplicit(ASN1Object obj) throws CoderException
	{
		try {
			return ASN1Parser.decodeExplicit(obj);
		}
		catch (ASN1Exception e) {
			throw new CoderException("DERCoder.decodeExplicit() - " + e.getMessage(), e);
		}
	}
}
