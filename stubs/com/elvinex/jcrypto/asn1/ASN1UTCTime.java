// Stand-in for J/CRYPTO's ASN1UTCTime: an ASN.1 UTCTime (YYMMDDhhmmssZ when made from a date).
package com.elvinex.jcrypto.asn1;

import java.util.Calendar;
import java.util.Date;

public class ASN1UTCTime extends ASN1Time
{
	public ASN1UTCTime(Date date)
	{
		super(format("yyMMddHHmmss'Z'", date));
	}

	public ASN1UTCTime(Calendar calendar)
	{
		this(calendar.getTime());
	}

	public ASN1UTCTime(String text)
	{
		super(text);
	}

	public ASNTag getTag()
	{
		return ASN1.UTCTime;
	}
}
