/*
 * Groups the app's shared constants and helpers in nested static classes. Https holds the server
 * addresses, and its fields are not final so the backend host can be switched at run time. Ints
 * holds platform values. Methods holds the form checks, hashing, sort keys, an alert that runs on
 * the UI thread, and server selection; getBestServerUrl pings each candidate through
 * HttpRequest.serverTest and rewrites Https.HTTP_SERVER.
 */
package com.dalnodex.callcard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.icu.text.Transliterator;
import android.os.Build;

import com.dalnodex.callcard.http.HttpRequest;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * Constants and helpers shared by the activities: the talksrv addresses, platform values and
 * the small checks used by the forms.
 */
public class Consts {

	public static class Https {
		/** Host of the talksrv backend, no scheme; getBestServerUrl may replace it. */
		public static String HTTP_SERVER = "proxy.voip.example";
		/** Answers the caller's two-letter country code. */
		public static String IP_TO_COUNTRY_URL = "http://proxy.example/talksrv/ts_ip_to_country.php";
		/** Answers the new account id, digits only. */
		public static String REGESTER_URL = "http://proxy.example/talksrv/ts_add_account.php";
		/** Creates or updates the account's SIP password; answers OK. */
		public static String SIP_UPDATE_ACCOUNT = "https://proxy.voip.example/talksrv/ts_sip_update_account.php";
		/** Answers "credit=" followed by the balance and two trailing characters. */
		public static String SIP_GET_ACCOUNT_CREDIT = "https://proxy.voip.example/talksrv/ts_sip_account_credit.php";
	}

	public static class Ints {
		/**
		 * Read once, when the class loads, from the running device.
		 */
		public static final int SDK = Build.VERSION.SDK_INT;
		/** acc_type of the app's own row in the account table; stored, so it never changes. */
		public static final int AB_ACC_INDEX = 1;
	}

	public static class Methods {
		private static final String TAG = "Consts";
		/**
		 * An optional leading plus, then 3 to 20 digits. Spaces, dashes and brackets fail, so
		 * 555-1234 is rejected and +15551234 passes.
		 */
		private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{3,20}$");
		private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
		/**
		 * \p{L} and \p{N} accept letters and digits of any script, so a Chinese name passes, while
		 * a 17-character name fails.
		 */
		private static final Pattern NAME = Pattern.compile("^[\\p{L}\\p{N} ._'-]{1,16}$");

		/** A plain alert with an OK button; safe to call from a background thread. */
		public static void showDialog(final Activity ctx, final String title, final String msg) {
			// The dialog is built only when the runnable runs on the UI thread, so the caller does
			// not wait for it.
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			});
		}

		public static boolean IsPhoneNumber(String str) {
			// A null argument gives false instead of an exception.
			return str != null && PHONE.matcher(str).matches();
		}

		public static boolean IsEmailAddr(String str) {
			return str != null && EMAIL.matcher(str).matches();
		}

		/** At most 16 letters, digits, spaces and . _ ' - */
		public static boolean IsLegalName(String str) {
			return str != null && NAME.matcher(str).matches();
		}

		public static String getMD5Str(String str) {
			try {
				// A missing algorithm, a missing charset and a null str all end up as a
				// RuntimeException through the catch below.
				byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					// Masking with 0xff stops sign extension, so each byte gives exactly two
					// lower-case hex digits and the result is always 32 characters long.
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** Sort key of a name: lower-case Latin (Chinese as pinyin), spaces removed. */
		public static String getPinYin(String name) {
			if (name == null) {
				return null;
			}
			// Han-Latin writes Chinese as pinyin with tone marks and Latin-ASCII strips them; 王伟
			// becomes wang wei, and the next line makes that wangwei.
			String latin = Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(name);
			return latin.toLowerCase().replaceAll("\\s+", "");
		}

		/**
		 * Picks the fastest answering host of the server list (separated by commas, semicolons
		 * or white space) as HTTP_SERVER. Hosts that do not answer a ping are passed over, and
		 * the default stays when none answers or the list is empty.
		 */
		public static void getBestServerUrl(String serverUrls) {
			if (serverUrls == null || "".equals(serverUrls.trim())) {
				return;
			}
			// 0 means no host has answered yet; a serverTest result of 0 or less is taken as a
			// failed ping.
			float best = 0;
			// The string is trimmed first and runs of separators split as one, so "a.example,
			// b.example" gives exactly two hosts and no empty entries.
			for (String host : serverUrls.trim().split("[,;\\s]+")) {
				float time = HttpRequest.serverTest(host);
				// Only a strictly smaller time wins, so on a tie the earlier host stays; if a
				// answers in 0.3 and b in 0.2, HTTP_SERVER ends as b.
				if (time > 0 && (best == 0 || time < best)) {
					best = time;
					Https.HTTP_SERVER = host;
				}
			}
			VnetLog.d(TAG, "getBestServerUrl: " + Https.HTTP_SERVER);
		}
	}
}
