package com.alipay.stub;

import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Alipay payment service (billing, not to be had here). It answers every
 * order unpaid, "resultStatus=6001;memo=...;result=", posted to the caller's handler. Only a
 * test's own call to setPaidForTest makes it answer paid (status 9000).
 */
public class PayService {
	private static boolean paid = false;

	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	public static void pay(final String orderInfo, final Handler handler, final int what) {
		final String answer = paid
				? "resultStatus=9000;memo=Payment made;result=" + orderInfo + "&success=\"true\""
				: "resultStatus=6001;memo=Payment not made;result=";
		// Answers from a new thread without any payment screen, unlike Alipay, which asks the user
		// first.
		new Thread(new Runnable() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, what, answer));
			}
		}).start();
	}
}
