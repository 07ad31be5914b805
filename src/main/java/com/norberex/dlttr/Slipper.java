package com.norberex.dlttr;

import com.norberex.dlttr.extensions.ExtensionsKt;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Slipper {

	/**
	 * Lowercase hex MD5 of the string, 32 characters.
	 */
	public static String md5(String s) {
		return ExtensionsKt.md5(s);
	}

	/**
	 * Takes {year, 1-based month, day}; gives e.g. "21 March 2006" in the default locale.
	 */
	public static String translateDate(int[] date) {
		GregorianCalendar calendar = new GregorianCalendar(date[0], date[1] - 1, date[2]);
		return new SimpleDateFormat("d MMMM yyyy").format(calendar.getTime());
	}
}
