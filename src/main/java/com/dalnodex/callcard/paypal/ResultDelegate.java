/*
 * PayPal library callbacks that only store a title, a message and an extra value in static
 * Settings fields; nothing is shown from here.
 */
package com.dalnodex.callcard.paypal;

import com.dalnodex.callcard.Settings;
import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Keeps the outcome of a PayPal checkout in Settings' result fields.
 */
public class ResultDelegate implements PayPalResultDelegate {

	public void onPaymentSucceeded(String payKey) {
		Settings.resultTitle = "SUCCESS";
		Settings.resultInfo = "You have successfully completed your phone recharge!";
		// The pay key goes in the extra field; on failure the error id takes its place, and on
		// cancel an empty string does.
		Settings.resultExtra = payKey;
	}

	public void onPaymentFailed(String errorId, String errorMessage) {
		Settings.resultTitle = "FAILURE";
		Settings.resultInfo = errorMessage;
		Settings.resultExtra = errorId;
	}

	public void onPaymentCanceled() {
		Settings.resultTitle = "CANCELED";
		Settings.resultInfo = "The transaction has been cancelled.";
		Settings.resultExtra = "";
	}
}
