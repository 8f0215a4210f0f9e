/*
 * Parses a payment answer by plain substring search and maps it to one of three result codes.
 */
package com.dalnodex.callcard.alipay;

/**
 * Reads the answer of the Alipay payment service, "resultStatus=...;memo=...;result=...".
 */
public class ResultChecker {
	public static final int RESULT_NOT_PAID = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;
	private static final String STATUS_PAID = "9000";

	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/** 2 when the payment went through with success="true", 1 when it did not, 0 when unpaid. */
	public int checkSign() {
		String status = field("resultStatus=");
		// Anything but exactly 9000 counts as not paid, and that includes a missing field, which
		// comes back as an empty string.
		if (!STATUS_PAID.equals(status)) {
			return RESULT_NOT_PAID;
		}
		// The success test is a substring check on the result value alone, so the other fields
		// cannot affect it.
		return field("result=").contains("success=\"true\"") ? RESULT_CHECK_SIGN_SUCCEED
				: RESULT_CHECK_SIGN_FAILED;
	}

	private String field(String key) {
		int start = content.indexOf(key);
		if (start < 0) {
			return "";
		}
		start += key.length();
		// A value runs to the next semicolon, or to the end when none follows; for
		// "resultStatus=9000;memo=;result=x" the status is 9000 and the result is x.
		int end = content.indexOf(';', start);
		return end < 0 ? content.substring(start) : content.substring(start, end);
	}
}
