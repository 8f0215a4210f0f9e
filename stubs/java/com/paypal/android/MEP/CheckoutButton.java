package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/** Stand-in for the PayPal library's checkout button (see PayPal). */
public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		updateButton();
	}

	/**
	 * Always plain enabled text, with no PayPal button artwork.
	 */
	public void updateButton() {
		setText("PayPal");
		setEnabled(true);
	}
}
