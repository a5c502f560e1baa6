/*
 * Stand-in for J/PKI Plus's KeyUsage extension: the nine key-usage bits of
 * RFC 5280 (4.2.1.3), indexed as in X509Certificate.getKeyUsage().
 * A KeyUsage made from a null array (a certificate without the extension)
 * has every bit set: such a key may be used for anything.
 *
 * compareTo reads as the library's callers use it (required.compareTo(permitted)):
 *   0  both have the same bits;
 *   1  every bit of this one is in the other, which has more;
 *  -1  this one has a bit the other lacks (the other does not permit it).
 */
package com.elvinex.jpkiplus.x509.extensions;

public class KeyUsage
{
	public static final int DIGITAL_SIGNATURE = 0;
	public static final int NON_REPUDIATION = 1;
	public static final int KEY_ENCIPHERMENT = 2;
	public static final int DATA_ENCIPHERMENT = 3;
	public static final int KEY_AGREEMENT = 4;
	public static final int KEY_CERT_SIGN = 5;
	public static final int CRL_SIGN = 6;
	public static final int ENCIPHER_ONLY = 7;
	public static final int DECIPHER_ONLY = 8;
	public static final int NUMBER_OF_FIELDS = 9;

	private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
		"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

	private final boolean[] fields = new boolean[NUMBER_OF_FIELDS];

	/** No bits set. */
	public KeyUsage()
	{
	}

	/** The bits of X509Certificate.getKeyUsage(); null (no extension) sets every bit. */
	public KeyUsage(boolean[] bits)
	{
		for (int i = 0; i < NUMBER_OF_FIELDS; i++)
			fields[i] = bits == null || (i < bits.length && bits[i]);
	}

	public void setField(int field, boolean value)
	{
		check(field);
		fields[field] = value;
	}

	private static void check(int field)
	{
		if (field < 0 || field >= NUMBER_OF_FIELDS)
			throw new IllegalArgumentException("KeyUsage field out of range 0.." + (NUMBER_OF_FIELDS - 1) + ": " + field);
	}

	/** True when every bit set in required is set here. */
	public boolean permits(KeyUsage required)
	{
		for (int i = 0; i < NUMBER_OF_FIELDS; i++)
			if (required.fields[i] && !fields[i])
				return false;
		return true;
	}

	public int compareTo(KeyUsage other)
	{
		if (other == null || !other.permits(this))
			return -1;
		return this.equals(other) ? 0 : 1;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof KeyUsage))
			return false;
		return java.util.Arrays.equals(fields, ((KeyUsage) o).fields);
	}

	public int hashCode()
	{
		return java.util.Arrays.hashCode(fields);
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer("KeyUsage:");
		for (int i = 0; i < NUMBER_OF_FIELDS; i++)
			if (fields[i])
				s.append(' ').append(NAMES[i]);
		return s.toString();
	}
}
