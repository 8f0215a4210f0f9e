package com.dalnodex.callcard.adapter;

import java.util.regex.Pattern;

public class GetAlphas {

	/**
	 * getAlpha is used to get the first letter; letters are upper-cased,
	 * digits and empty input map to "#", anything else is kept as is
	 * @param str the sort key
	 * @return first letter
	 */
	public static String getAlpha(String str) {
		if (str == null) {
			return "#";
		}
		if (str.trim().length() == 0) {
			return "#";
		}
		// Only the first non-blank character counts. For example, " bob" gives 'b', which is
		// returned as "B".
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		Pattern pattern_num = Pattern.compile("^[0-9]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else if (pattern_num.matcher(c + "").matches()) {
			return "#";
		} else {
			return c + "";
		}
	}

}
