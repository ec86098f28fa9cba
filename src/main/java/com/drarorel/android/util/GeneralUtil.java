package com.drarorel.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time strings of the app (read dates, download dates, sync times, also those exchanged with the
 * sync server) all use TIME_FORMAT in local time, e.g. "2014-05-20 13:45:00".
 */
public class GeneralUtil {
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * SimpleDateFormat is not thread-safe, so each call makes its own.
	 */
	private static SimpleDateFormat getFormat() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US);
	}

	public static String getTodayString() {
		return getFormat().format(new Date());
	}

	/**
	 * Returns null for null or for text that does not start with a time in TIME_FORMAT.
	 */
	public static Date FormatParse(String time) {
		if (time == null) {
			return null;
		}
		try {
			return getFormat().parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String TimeLongToString(long time) {
		return getFormat().format(new Date(time));
	}

	/**
	 * A missing or unreadable time gives 0.
	 */
	public static long TimeStringToLong(String time) {
		Date date = FormatParse(time);
		return date == null ? 0 : date.getTime();
	}

	/**
	 * Milliseconds from time2 to time1 (time1 - time2). A missing or unreadable time counts as 0,
	 * the oldest possible time, so a readable time is always newer than it.
	 */
	public static long TimeInterval(String time1, String time2) {
		return TimeStringToLong(time1) - TimeStringToLong(time2);
	}

	/**
	 * Surrounding blanks are ignored; text that is not a number gives 0.
	 */
	public static int ParseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String CalcMd5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The client id of this device: the Android id, or the hardware serial where no Android id
	 * is available.
	 */
	@SuppressWarnings("deprecation")
	public static String GetSerialNumber(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = Build.SERIAL;
		}
		return id;
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void CloseSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
