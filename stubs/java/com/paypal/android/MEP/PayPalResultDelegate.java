package com.paypal.android.MEP;

/** Stand-in for the PayPal library's result callback (see PayPal). */
public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey);

	void onPaymentFailed(String errorId, String errorMessage);

	void onPaymentCanceled();
}
