package com.norberex.dlttr;

import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * Device values sent to the server; udid is made once per process.
 */
public class Globals {

	public static String udid = UUID.randomUUID().toString();
	public static String device = Build.MODEL;
	public static String os_version = Build.VERSION.RELEASE;
	public static String loc = Locale.getDefault().toString();
}
