// Stand-in for J/CRYPTO's ASN1Time: the base of UTCTime and GeneralizedTime.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class ASN1Time extends ASN1Object
{
	protected String text;

	protected ASN1Time(String text)
	{
		this.text = text;
	}

	protected static String format(String pattern, Date date)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	/** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise (RFC 5280's rule). */
	public static ASN1Time getTime(Date date)
	{
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		if (year >= 1950 && year < 2050)
			return new ASN1UTCTime(date);
		return new ASN1GeneralizedTime(date);
	}

	/** The text as encoded. */
	public String getValue()
	{
		return text;
	}

	public Date getTimeValue() throws ASN1Exception
	{
		return parse(text, this instanceof ASN1UTCTime);
	}

	static Date parse(String s, boolean utc) throws ASN1Exception
	{
		try {
			int i = 0;
			int year;
			if (utc) {
				year = Integer.parseInt(s.substring(0, 2));
				year += year < 50 ? 2000 : 1900;
				i = 2;
			}
			else {
				year = Integer.parseInt(s.substring(0, 4));
				i = 4;
			}
			int month = Integer.parseInt(s.substring(i, i + 2));
			int day = Integer.parseInt(s.substring(i + 2, i + 4));
			int hour = Integer.parseInt(s.substring(i + 4, i + 6));
			i += 6;
			int minute = 0, second = 0, millis = 0;
			if (i + 2 <= s.length() && Character.isDigit(s.charAt(i))) {
				minute = Integer.parseInt(s.substring(i, i + 2));
				i += 2;
			}
			if (i + 2 <= s.length() && Character.isDigit(s.charAt(i))) {
				second = Integer.parseInt(s.substring(i, i + 2));
				i += 2;
			}
			if (i < s.length() && (s.charAt(i) == '.' || s.charAt(i) == ',')) {
				int j = i + 1;
				while (j < s.length() && Character.isDigit(s.charAt(j)))
					j++;
				String frac = (s.substring(i + 1, j) + "000").substring(0, 3);
				millis = Integer.parseInt(frac);
				i = j;
			}
			TimeZone zone = TimeZone.getTimeZone("GMT");
			if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-'))
				zone = TimeZone.getTimeZone("GMT" + s.substring(i, i + 3) + ":" + s.substring(i + 3, i + 5));
			else if (i >= s.length() && !utc)
				zone = TimeZone.getDefault();
			Calendar c = new GregorianCalendar(zone);
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			c.set(Calendar.MILLISECOND, millis);
			return c.getTime();
		}
		catch (RuntimeException e) {
			throw new ASN1Exception("ASN1Time: cannot read time '" + s + "'", e);
		}
	}

	protected boolean isConstructedType()
	{
		return false;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		out.write(text.getBytes("ISO-8859-1"));
	}

	public String toString()
	{
		return tagString() + text;
	}
}
