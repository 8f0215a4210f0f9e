package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the PayPal payment library (billing, not to be had here). It initializes at once
 * and its checkout never takes money: the checkout screen answers "cancelled" unless a test has
 * called CheckoutActivity.setPaidForTest.
 */
public class PayPal {
	private static PayPal instance;
	private String language;

	private PayPal() {
	}

	public static PayPal getInstance() {
		return instance;
	}

	/**
	 * The app ID and environment are ignored and a new instance replaces any earlier one; the
	 * PayPal library uses them to pick the app and the sandbox or live servers.
	 */
	public static PayPal initWithAppID(Context context, String appId, int env) {
		instance = new PayPal();
		return instance;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * These setters keep nothing, so fee payer, shipping, dynamic amounts, return URL and PIN
	 * state have no effect, while the PayPal library applies them to its checkout.
	 */
	public void setFeesPayer(int payer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public void setReturnUrl(String url) {
	}

	public void setPINCreated(boolean created) {
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	/**
	 * Style and text type are ignored, unlike the PayPal library, which draws the button they
	 * name.
	 */
	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		CheckoutActivity.delegate = delegate;
		return new Intent(context, CheckoutActivity.class)
				.putExtra("amount", payment.getSubtotal().toPlainString());
	}
}
