package com.brivaren.xpa.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601DateFormat
	extends DateFormat
{
	/**
	 * Order matters: parse tries the most specific pattern first, and format uses only the first.
	 */
	String[] patterns = {
	    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.SSSzz",
	    "yyyy-MM-dd'T'HH:mm:ss'Z'",
	    "yyyy-MM-dd'T'HH:mm:sszz",
	    "yyyy-MM-dd'T'HH:mm'Z'",
	    "yyyy-MM-dd'T'HH:mmzz",
	    "yyyy-MM-dd",
	    "yyyy-MM",
	    "yyyy"
	};
	SimpleDateFormat[] iso = new SimpleDateFormat[patterns.length];
	public ISO8601DateFormat()
	{
		for (int i = 0; i < iso.length; i++) {
			iso[i] = new SimpleDateFormat(
				patterns[i],
				Locale.ENGLISH);
			// Only literal-Z patterns are pinned to UTC. The others read the zone from the text or
			// use the default.
			if (patterns[i].endsWith("'Z'")) {
				iso[i].setTimeZone(
					TimeZone.getTimeZone("UTC"));
			}
			iso[i].setLenient(false);
		}
	}

	public StringBuffer format(
		Date date,
		StringBuffer sb,
		FieldPosition pos)
	{
		return iso[0].format(date, sb, pos);
	}

	public Date parse(
		String s,
		ParsePosition pos)
	{
		int start = pos.getIndex();
		for (int i = 0; i < iso.length; i++) {
			// Each pattern begins from the same index. One that reads only the leading part of
			// the text does not count, so a time no pattern covers is not dropped for midnight.
			Date date = iso[i].parse(s, pos);
			if (date != null && pos.getIndex() == s.length()) return date;
			pos.setIndex(start);
		}
		return null;
	}

}
