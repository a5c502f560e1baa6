// Stand-in for J/CRYPTO's ASN1: the tag constants of the ASN.1 types.
package com.elvinex.jcrypto.asn1;

public class ASN1
{
	public static final ASNTag BOOLEAN = new ASNTag(ASNTag.UNIVERSAL, 1);
	public static final ASNTag INTEGER = new ASNTag(ASNTag.UNIVERSAL, 2);
	public static final ASNTag BIT_STRING = new ASNTag(ASNTag.UNIVERSAL, 3);
	public static final ASNTag OCTET_STRING = new ASNTag(ASNTag.UNIVERSAL, 4);
	public static final ASNTag NULL = new ASNTag(ASNTag.UNIVERSAL, 5);
	public static final ASNTag OBJECT_IDENTIFIER = new ASNTag(ASNTag.UNIVERSAL, 6);
	public static final ASNTag ENUMERATED = new ASNTag(ASNTag.UNIVERSAL, 10);
	public static final ASNTag UTF8String = new ASNTag(ASNTag.UNIVERSAL, 12);
	public static final ASNTag SEQUENCE = new ASNTag(ASNTag.UNIVERSAL, 16);
	public static final ASNTag SET = new ASNTag(ASNTag.UNIVERSAL, 17);
	public static final ASNTag NumericString = new ASNTag(ASNTag.UNIVERSAL, 18);
	public static final ASNTag PrintableString = new ASNTag(ASNTag.UNIVERSAL, 19);
	public static final ASNTag T61String = new ASNTag(ASNTag.UNIVERSAL, 20);
	public static final ASNTag IA5String = new ASNTag(ASNTag.UNIVERSAL, 22);
	public static final ASNTag UTCTime = new ASNTag(ASNTag.UNIVERSAL, 23);
	public static final ASNTag GeneralizedTime = new ASNTag(ASNTag.UNIVERSAL, 24);
	public static final ASNTag VisibleString = new ASNTag(ASNTag.UNIVERSAL, 26);
	public static final ASNTag UniversalString = new ASNTag(ASNTag.UNIVERSAL, 28);
	public static final ASNTag BMPString = new ASNTag(ASNTag.UNIVERSAL, 30);
	/** What getTag() of any decoded context-specific element equals; its number is in taggedValue(). */
	public static final ASNTag CONTEXT_SPECIFIC = new ASNTag(ASNTag.CONTEXT, ASNTag.ANY_NUMBER);
}
