/*
 * The one text form of date and time that the screens store in a channel's last_update and
 * compare for their five-minute staleness check.
 */
package com.mivorio.dev73510.app194908;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	public static String getCurrentDateTime() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Reads text written by getCurrentDateTime; null for text in any other form.
	 */
	public static Date parseDateTime(String text) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
