/*
 * Covers sign-up in RegActivity against TalkServer: Luncher hands over to the form when there is
 * no account, the input is checked before anything is sent, an account and its SIP account are
 * created, the access code is checked, and country and profile are picked. Most tests launch
 * through Start with nothing stored, so Start opens the form. Failure cases change static switches
 * on TalkServer, or the registration URL in Consts, and always put them back in finally, because
 * those values stay set for later tests. Dialog text is read through lastDialogMessage, which
 * RecentsTest and SettingsTest also use.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.callcard.db.DatabaseHelper;
import com.dalnodex.callcard.util.Consts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import host.ActivityManagerHost;
import talksrv.TalkServer;

public class RegActivityTest extends ProgramTest {

	@Test
	public void withoutAccountLuncherHandsOverToSignUpForm() {
		// Only create is run, and with no account saved Luncher must start RegActivity and finish
		// itself.
		Luncher luncher = Robolectric.buildActivity(Luncher.class).create().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(luncher.isFinishing());

		// setup runs the form through create, start and resume with the intent that Luncher sent.
		RegActivity reg = Robolectric.buildActivity(RegActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		for (int id : new int[] { R.id.phone_or_email_text, R.id.country_code_text,
				R.id.profile_add, R.id.button_ok, R.id.register_done }) {
			assertEquals(View.VISIBLE, reg.findViewById(id).getVisibility());
		}
		TextView country = (TextView) reg.findViewById(R.id.country_code_text);
		// The preset country text has the form "(+1)United States", digits in brackets followed by
		// a name.
		assertTrue(country.getText().toString().matches("\\(\\+\\d+\\).+"));
	}

	static String lastDialogMessage() {
		// Idles first so a dialog posted by the last action is shown; returns null when no alert
		// dialog has been shown since the last reset.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private String submit(RegActivity reg, String phoneOrEmail) {
		// Clears earlier dialogs, so a submit that shows no dialog returns null rather than an
		// older message.
		ShadowAlertDialog.reset();
		((EditText) reg.findViewById(R.id.phone_or_email_text)).setText(phoneOrEmail);
		reg.findViewById(R.id.register_done).performClick();
		ActivityManagerHost.run(1500);
		return lastDialogMessage();
	}

	/** Signs up with the phone number; the code screen is shown when it returns. */
	private TalkServer.Account signUp(RegActivity reg) {
		// The number is sent without a country code; the preset country adds it, so the account
		// holds 15551234.
		submit(reg, "5551234");
		// The account id is read back from the preferences the form wrote and then looked up on
		// TalkServer; "" is used when sign-up stored no id.
		String id = app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).getString("accountid", "");
		return TalkServer.account(id);
	}

	@Test
	public void submitCreatesAccountAndSipAccountAndAsksForCode() {
		RegActivity reg = (RegActivity) launch();
		TalkServer.Account account = signUp(reg);
		assertEquals("15551234", account.phoneOrEmail);
		SharedPreferences sip = app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
		assertEquals(account.id, sip.getString("username", ""));
		assertEquals(account.sipPassword, sip.getString("password", ""));
		assertNotNull(account.code);
		assertTrue(reg.findViewById(R.id.accesscode_input).isShown());
		// the account row holds the new account id
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor rows = db.getReadableDatabase().query("account", new String[] { "acc_id" }, null, null, null, null, null);
		// Exactly one account row must exist, and it must hold the new id.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(account.id, rows.getString(0));
		rows.close();
		db.close();

		reg.findViewById(R.id.back_in_accesscode).performClick();
		ActivityManagerHost.run(300);
		assertTrue(reg.findViewById(R.id.phone_or_email_text).isShown());
		// Submitting again after going back must bring the code screen back.
		reg.findViewById(R.id.register_done).performClick();
		ActivityManagerHost.run(1500);
		assertTrue(reg.findViewById(R.id.accesscode_input).isShown());
	}

	@Test
	public void submitChecksPhoneOrEmailFirst() {
		RegActivity reg = (RegActivity) launch();
		assertEquals(reg.getString(R.string.Attention_1), submit(reg, ""));
		// The checks run in order: empty gives Attention_1, a space gives Attention_2, text that
		// is not a number gives Attention_3.
		assertEquals(reg.getString(R.string.Attention_2), submit(reg, "555 1234"));
		assertEquals(reg.getString(R.string.Attention_3), submit(reg, "not-a-number"));
		// None of the refused inputs reached the server, so no account id was stored.
		assertEquals("", app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).getString("accountid", ""));
	}

	@Test
	public void nonNumericAccountAnswerShowsFailure() {
		RegActivity reg = (RegActivity) launch();
		TalkServer.refuseNewAccounts = true;
		try {
			// A refused account, an unreachable host and a refused code all give the same
			// Attention_4 notice.
			assertEquals(reg.getString(R.string.Attention_4), submit(reg, "5559876"));
		} finally {
			TalkServer.refuseNewAccounts = false;
		}
		// and so does a request that does not reach the server
		String url = Consts.Https.REGESTER_URL;
		Consts.Https.REGESTER_URL = "http://unknown.example/talksrv/ts_add_account.php";
		try {
			assertEquals(reg.getString(R.string.Attention_4), submit(reg, "5559877"));
		} finally {
			Consts.Https.REGESTER_URL = url;
		}
		// and so does a code request that is refused
		TalkServer.refuseCodes = true;
		try {
			assertEquals(reg.getString(R.string.Attention_4), submit(reg, "5559878"));
			View code = reg.findViewById(R.id.accesscode_input);
			// A code field that was never built counts as not shown.
			assertFalse(code != null && code.isShown());
		} finally {
			TalkServer.refuseCodes = false;
		}
	}

	@Test
	public void printedCodeLogsInAndTitleShowsCredit() {
		RegActivity reg = (RegActivity) launch();
		TalkServer.Account account = signUp(reg);
		EditText code = (EditText) reg.findViewById(R.id.accesscode_input);

		code.setText("");
		reg.findViewById(R.id.enter_button).performClick();
		// An empty code is refused before anything is sent, so no host run is needed.
		assertEquals(reg.getString(R.string.Attention_7), lastDialogMessage());

		// Picks a six-digit code that cannot match: "000001" when the real code is "000000",
		// otherwise "000000".
		code.setText(account.code.equals("000000") ? "000001" : "000000");
		reg.findViewById(R.id.enter_button).performClick();
		ActivityManagerHost.run(1000);
		assertEquals(reg.getString(R.string.Attention_8), lastDialogMessage());

		code.setText(account.code);
		reg.findViewById(R.id.enter_button).performClick();
		ActivityManagerHost.run(2000);
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
		assertEquals("1", app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).getString("LOG_FLAG", ""));
		// The logged-in Luncher shows the account's credit exactly as the server holds it.
		TextView credit = (TextView) ActivityManagerHost.top().findViewById(R.id.sipaccount_overage);
		assertEquals(account.credit, credit.getText().toString());

		// After going home, a notification with this id must be posted.
		ActivityManagerHost.home();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(331079241));
	}

	@Test
	public void pickedCountryStandsForTheAccount() {
		RegActivity reg = (RegActivity) launch();
		reg.findViewById(R.id.country_code_text).performClick();
		((EditText) reg.findViewById(R.id.search_text)).setText("Germ");
		ListView list = findList(reg.getWindow().getDecorView());
		assertEquals(1, list.getAdapter().getCount());
		// The filter leaves one match, so position 0 is Germany; the 1 s run lets the choice be
		// applied to the form.
		list.performItemClick(null, 0, 0);
		ActivityManagerHost.run(1000);
		assertEquals("(+49)Germany", ((TextView) reg.findViewById(R.id.country_code_text)).getText().toString());
		// The number now gets 49 in front instead of 1.
		assertEquals("495551234", signUp(reg).phoneOrEmail);
	}

	/**
	 * Depth-first search of the view tree; returns the first ListView found, or null when there is
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	@Test
	public void profileToggleShowsAndHidesNames() {
		RegActivity reg = (RegActivity) launch();
		// Opening the profile shows the name fields and hides the profile_add button.
		reg.findViewById(R.id.profile_configuration).performClick();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.profile_details).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.profile_add).getVisibility());
		((EditText) reg.findViewById(R.id.first_name_text)).setText("Ann");
		reg.findViewById(R.id.profile_add).performClick();
		assertEquals(View.GONE, reg.findViewById(R.id.profile_details).getVisibility());
		// Closing the profile puts the entered first name on the profile_add button.
		assertEquals("Ann", ((TextView) reg.findViewById(R.id.profile_add)).getText().toString());
	}
}
