// Stand-in for J/CRYPTO's ASNTag: the class and number of an ASN.1 tag.
package com.elvinex.jcrypto.asn1;

public class ASNTag
{
	public static final int UNIVERSAL = 0x00;
	public static final int APPLICATION = 0x40;
	public static final int CONTEXT = 0x80;
	public static final int PRIVATE = 0xC0;

	/** Tag number standing for "any context-specific tag" (ASN1.CONTEXT_SPECIFIC). */
	public static final int ANY_NUMBER = -1;

	private final int tagClass;
	private final int number;

	public ASNTag(int tagClass, int number)
	{
		this.tagClass = tagClass;
		this.number = number;
	}

	public ASNTag(ASNTag other)
	{
		this.tagClass = other.tagClass;
		this.number = other.number;
	}

	public int getTagClass()
	{
		return tagClass;
	}

	public int getNumber()
	{
		return number;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ASNTag))
			return false;
		ASNTag t = (ASNTag) o;
		return t.tagClass == tagClass && t.number == number;
	}

	public int hashCode()
	{
		return tagClass * 31 + number;
	}

	public String toString()
	{
		String c = tagClass == UNIVERSAL ? "UNIVERSAL" : tagClass == CONTEXT ? "CONTEXT" : tagClass == APPLICATION ? "APPLICATION" : "PRIVATE";
		return "[" + c + " " + number + "]";
	}
}
