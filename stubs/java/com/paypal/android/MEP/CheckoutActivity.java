package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the PayPal checkout screen (see PayPal): answers "cancelled", nothing is paid.
 * Only a test's own call to setPaidForTest makes it answer with a pay key.
 */
public class CheckoutActivity extends Activity {
	static PayPalResultDelegate delegate;
	private static boolean paid = false;

	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (paid) {
			String payKey = "PK-" + System.currentTimeMillis();
			if (delegate != null) {
				delegate.onPaymentSucceeded(payKey);
			}
			setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", payKey));
		} else {
			if (delegate != null) {
				delegate.onPaymentCanceled();
			}
			setResult(RESULT_CANCELED);
		}
		// Finishes in onCreate without showing a screen and never calls onPaymentFailed, whereas
		// PayPal's checkout lets the user log in and confirm.
		finish();
	}
}
