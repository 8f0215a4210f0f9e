/*
 * Builds the order string for one recharge, shows a spinner and hands the order to PayService,
 * which answers through Settings.mHandler. The spinner is held in a static field, and
 * closeProgress is public and static, so code that holds no VnetAlipay instance can still dismiss
 * it.
 */
package com.dalnodex.callcard.alipay;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alipay.stub.PayService;
import com.dalnodex.callcard.Settings;
import com.dalnodex.callcard.service.StartService;

/**
 * Hands a recharge order to the Alipay payment service; its answer reaches Settings.mHandler as
 * message 1 with the answer string.
 */
public class VnetAlipay {
	private static ProgressDialog progress;
	private Activity activity;

	public VnetAlipay(Activity activity) {
		this.activity = activity;
	}

	public void initAlipay(String subject, String totalFee) {
		// The millisecond clock serves as the trade number, so two orders placed in the same
		// millisecond would share one; the device id goes in body.
		String orderInfo = "out_trade_no=\"" + System.currentTimeMillis() + "\"&subject=\"" + subject
				+ "\"&total_fee=\"" + totalFee + "\"&body=\"" + StartService.UDID + "\"";
		BaseHelper.log("VnetAlipay", "orderInfo = " + orderInfo);
		// Dismisses any spinner left from an earlier order before the static field is overwritten,
		// so that spinner does not stay on screen.
		closeProgress();
		progress = ProgressDialog.show(activity, null, subject, true);
		// The answer arrives with 1 as the message's what code.
		PayService.pay(orderInfo, Settings.mHandler, 1);
	}

	public static void closeProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
}
