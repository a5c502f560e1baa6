// Stand-in for J/CRYPTO's ASN1GeneralizedTime: an ASN.1 GeneralizedTime (YYYYMMDDhhmmssZ when made from a date).
package com.elvinex.jcrypto.asn1;

import java.util.Calendar;
import java.util.Date;

public class ASN1GeneralizedTime extends ASN1Time
{
	public ASN1GeneralizedTime(Date date)
	{
		super(format("yyyyMMddHHmmss'Z'", date));
	}

	public ASN1GeneralizedTime(Calendar calendar)
	{
		this(calendar.getTime());
	}

	public ASN1GeneralizedTime(String text)
	{
		super(text);
	}

	public ASNTag getTag()
	{
		return ASN1.GeneralizedTime;
	}
}
