/*
 * Covers the Settings tab in Luncher: sound options and sample rate, account info and reset, exit,
 * connection status, recharge pages, help, invite and about, and the list of audio recordings.
 * open uses openTab, which signs up an account and checks the settings radio button, so each test
 * starts with a real account and the Settings activity reached through its static
 * settingsActivity. Sub-pages open inside the same activity and show Luncher's back button, so
 * pressing that button is how tests return to the main settings page. Choices are checked in
 * SharedPreferences, in general's sample rate and in dialogs, popups and intents captured by
 * Robolectric and the host.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.stub.PayService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Player;
import com.paypal.android.MEP.CheckoutActivity;
import com.rallanex.asip.general.general;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import android.os.Environment;

import host.ActivityManagerHost;

public class SettingsTest extends ProgramTest {
	/**
	 * Luncher from open; holds the back button of the settings sub-pages.
	 */
	private Luncher luncher;
	/**
	 * The Settings activity shown in the tab; set by open, or directly in
	 * statusShowsConnectionAndCreatesMissingSipAccount.
	 */
	private Settings settings;

	private Settings open() throws Exception {
		luncher = openTab("15550501", R.id.rb_settings);
		settings = (Settings) Settings.settingsActivity;
		return settings;
	}

	/**
	 * Idles so a dialog posted by the last click is shown before it is read.
	 */
	private static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles afterwards, so the work the button posts has finished before the caller checks
	 * anything.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void soundOptionsAreKeptAndSampleRateReachesTheStack() throws Exception {
		Settings main = open();
		// The back button is hidden on the main settings page and shown once a sub-page opens.
		assertFalse(luncher.findViewById(R.id.button_back_setting).isShown());
		main.findViewById(R.id.setting_sound).performClick();
		assertTrue(luncher.findViewById(R.id.button_back_setting).isShown());
		CheckBox ringing = (CheckBox) settings.findViewById(R.id.ringing_checkbox);
		ringing.performClick();
		SharedPreferences sound = app.getSharedPreferences("spSoundSetting", Context.MODE_PRIVATE);
		// 1 is the default passed to getInt, so reading 0 shows that the click wrote the value.
		assertEquals(0, sound.getInt("RINGING MODE", 1));
		assertEquals(settings.getString(R.string.OFF), ringing.getText().toString());

		Spinner ringtone = (Spinner) settings.findViewById(R.id.ringtone_spinner);
		// Two selections with idles between them, so the listener runs for each; only the last
		// one, 3, is kept.
		ringtone.setSelection(2);
		ShadowLooper.idleMainLooper();
		ringtone.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(3, sound.getInt("RINGTONE", 0));

		Spinner rates = (Spinner) settings.findViewById(R.id.sample_rate_spinner);
		rates.setSelection(3);
		ShadowLooper.idleMainLooper();
		// Position 3 in the rate spinner sets the stack's rate to 16000 Hz.
		assertEquals(16000, general.getSampleRate());
		// text that is not a number is not taken
		rates.setSelection(7);
		AlertDialog notANumber = dialog();
		((EditText) notANumber.findViewById(R.id.sample_rate_edit)).setText("");
		press(notANumber, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(16000, general.getSampleRate());
		// With no valid number, the rate stays at 16000 and the spinner goes back to position 3.
		assertEquals(3, rates.getSelectedItemPosition());
		rates.setSelection(7);
		AlertDialog custom = dialog();
		((EditText) custom.findViewById(R.id.sample_rate_edit)).setText("12000");
		press(custom, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(12000, general.getSampleRate());
		// The custom rate is kept as a string, so it survives a restart.
		assertEquals("12000", app.getSharedPreferences("spSampleRateSetting", Context.MODE_PRIVATE)
				.getString("OTHERSAMPLERATE", ""));

		luncher.findViewById(R.id.button_back_setting).performClick();
		assertTrue(settings.findViewById(R.id.setting_reset).isShown());
		assertFalse(luncher.findViewById(R.id.button_back_setting).isShown());

		// the settings page as the next start builds it
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		again.findViewById(R.id.setting_sound).performClick();
		assertTrue(!((CheckBox) again.findViewById(R.id.ringing_checkbox)).isChecked());
		assertEquals(3, ((Spinner) again.findViewById(R.id.ringtone_spinner)).getSelectedItemPosition());
		assertEquals(6, ((Spinner) again.findViewById(R.id.sample_rate_spinner)).getSelectedItemPosition());
	}

	@Test
	public void accountInfoOpensFormAndResetStartsOver() throws Exception {
		open().findViewById(R.id.setting_sound).performClick();
		settings.findViewById(R.id.account_info).performClick();
		ActivityManagerHost.run(300);
		assertTrue(ActivityManagerHost.top() instanceof RegActivity);
		// Closes the form so the settings page is back on top before reset is tried.
		ActivityManagerHost.top().finish();
		ActivityManagerHost.run(300);

		luncher.findViewById(R.id.button_back_setting).performClick();
		settings.findViewById(R.id.setting_reset).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		ActivityManagerHost.run(2500);
		assertEquals("-1", app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).getString("LOG_FLAG", ""));
		// "x" is the default, so reading "" shows that reset wrote an empty user name rather than
		// removing the key.
		assertEquals("", app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE).getString("username", "x"));
		assertTrue(ActivityManagerHost.top() instanceof RegActivity);
	}

	@Test
	public void exitStopsServicesAfterConfirming() throws Exception {
		open().findViewById(R.id.btn_exit).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		ActivityManagerHost.run(200);
		// The host has no running StartService left after the exit is confirmed.
		assertNull(ActivityManagerHost.service(StartService.class));
	}

	@Test
	public void statusShowsConnectionAndCreatesMissingSipAccount() throws Exception {
		String id = signedUp("15550502");
		// No SIP user and needreg 0, so the status check must create the SIP account and register
		// it itself.
		app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
				.putString("username", "").putInt("needreg", 0).commit();
		luncher = (Luncher) launch();
		luncher.rbSettings.setChecked(true);
		// The status page gets 3.5 s to create the SIP account and register it.
		ActivityManagerHost.run(3500);
		settings = (Settings) Settings.settingsActivity;
		assertEquals(settings.getString(R.string.net_status_connected),
				((TextView) settings.findViewById(R.id.setting_status)).getText().toString());
		assertEquals(id, app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE).getString("username", ""));
		assertTrue(CallTest.seen("REGISTER " + id + ": 200 OK"));

		// a device on Wi-Fi without mobile data
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Wi-Fi is connected and active while mobile data has no network info at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Switching to another tab and back makes the settings page read the connection again.
		luncher.rbRecents.setChecked(true);
		ActivityManagerHost.run(300);
		luncher.rbSettings.setChecked(true);
		ActivityManagerHost.run(500);
		assertEquals(settings.getString(R.string.net_status_connected),
				((TextView) settings.findViewById(R.id.setting_status)).getText().toString());
	}

	@Test
	public void rechargePagesShowBalanceAndUnpaidAnswers() throws Exception {
		open().findViewById(R.id.setting_sip_account).performClick();
		// The new account's balance shown on the recharge page.
		assertEquals("$5.00", ((TextView) settings.findViewById(R.id.setting_recharge_overage)).getText().toString());

		settings.findViewById(R.id.setting_recharge_pp).performClick();
		ActivityManagerHost.run(300);
		int[] rows = { R.id.setting_paypal_10_layout, R.id.setting_paypal_20_layout, R.id.setting_paypal_50_layout,
				R.id.setting_paypal_100_layout, R.id.setting_paypal_200_layout };
		for (int row : rows) {
			// Each amount row holds two views; the second one starts the payment.
			assertEquals(2, ((LinearLayout) settings.findViewById(row)).getChildCount());
		}
		((LinearLayout) settings.findViewById(R.id.setting_paypal_10_layout)).getChildAt(1).performClick();
		ActivityManagerHost.run(300);
		assertEquals(settings.getString(R.string.Recharge_Can_Description), RegActivityTest.lastDialogMessage());
		// Turns on paid for the first payment page; finally turns it off again, because the switch
		// is static.
		CheckoutActivity.setPaidForTest(true);
		try {
			((LinearLayout) settings.findViewById(R.id.setting_paypal_20_layout)).getChildAt(1).performClick();
			ActivityManagerHost.run(300);
			assertTrue(RegActivityTest.lastDialogMessage().startsWith(settings.getString(R.string.Recharge_Suc_Description)));
		} finally {
			CheckoutActivity.setPaidForTest(false);
		}

		settings.findViewById(R.id.button_pp_back).performClick();
		settings.findViewById(R.id.setting_sip_account).performClick();
		settings.findViewById(R.id.setting_recharge_ap).performClick();
		settings.findViewById(R.id.setting_alipay_10_layout).performClick();
		ActivityManagerHost.run(300);
		// The second payment page, not paid, gives this fixed message.
		assertEquals("Payment not made", RegActivityTest.lastDialogMessage());
		PayService.setPaidForTest(true);
		try {
			settings.findViewById(R.id.setting_alipay_30_layout).performClick();
			ActivityManagerHost.run(300);
			assertEquals(settings.getString(R.string.check_sign_succ), RegActivityTest.lastDialogMessage());
		} finally {
			PayService.setPaidForTest(false);
		}
	}

	@Test
	public void helpShowsPageInWebViewInviteSharesAndAboutOpens() throws Exception {
		open().findViewById(R.id.setting_help).performClick();
		settings.findViewById(R.id.help_faq).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		View page = popup.getContentView();
		assertEquals("EasyTalk FAQ", ((TextView) page.findViewById(R.id.help_title)).getText().toString());
		// The help page loads some URL into its WebView; the test checks only that one was loaded.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.help_web)).getLastLoadedUrl() != null);
		page.findViewById(R.id.quit_web).performClick();
		assertTrue(!popup.isShowing());

		luncher.findViewById(R.id.button_back_setting).performClick();
		settings.findViewById(R.id.setting_invite).performClick();
		ActivityManagerHost.run(100);
		// The last intent the host handed to another app is a chooser that wraps the send intent.
		Intent chooser = ActivityManagerHost.otherApps.get(ActivityManagerHost.otherApps.size() - 1);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.Invite), share.getStringExtra(Intent.EXTRA_TEXT));

		settings.findViewById(R.id.setting_about).performClick();
		assertTrue(luncher.findViewById(R.id.button_back_setting).isShown());
	}

	@Test
	public void audioRecordsListPlayDeleteAndClear() throws Exception {
		open().findViewById(R.id.setting_sound).performClick();
		settings.findViewById(R.id.audio_records).performClick();
		View empty = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_records).getVisibility());
		empty.findViewById(R.id.btn_audio_records_done).performClick();

		File dir = new File(Environment.getExternalStorageDirectory(), "CallingCard/Recodings");
		// Two pairs of fake 100-byte recordings, each pair an o file and an i file with the same
		// prefix; the list shows one row for each pair.
		for (String name : new String[] { "5551_1o.wav", "5551_1i.wav", "5552_2o.wav", "5552_2i.wav" }) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(new byte[100]);
			}
		}
		settings.findViewById(R.id.audio_records).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView list = (ListView) popup.findViewById(R.id.list_audio_records);
		assertEquals(2, list.getAdapter().getCount());

		View first = list.getAdapter().getView(0, null, list);
		first.performClick();
		// The neutral button plays the recording, which shows the play dialog; with only 100 bytes
		// it closes within the 2 s idle.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		android.app.ProgressDialog playing = Player.playDialog;
		assertTrue(playing.isShowing());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(!playing.isShowing());

		first.performLongClick();
		// A long click then the neutral button deletes that pair, leaving one row.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, list.getAdapter().getCount());

		popup.findViewById(R.id.btn_audio_records_trash).performClick();
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the list also deletes every file in the folder.
		assertEquals(0, dir.list().length);
		popup.findViewById(R.id.btn_audio_records_done).performClick();
		assertTrue(!shadowOf(app).getLatestPopupWindow().isShowing());
	}
}
