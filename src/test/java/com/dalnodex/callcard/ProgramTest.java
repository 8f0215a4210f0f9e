/*
 * Base class for every program test. Before each test it sets up the app the way a fresh process
 * would see it: it starts the servers, boots the activity host and puts back every static field
 * that the app's classes keep between runs. Subclasses then call signedUp or saveAccount to write
 * the preferences the app reads at start, and after that launch or openTab, because Start reads
 * those preferences while it launches. signedUp creates a real account over HTTP, so it needs the
 * servers that newProcess has already started.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalnodex.callcard.broadcast.BootReceiver;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.service.CallcardService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.ActivityManagerHost;
import host.Servers;

/**
 * Base of the tests: each starts as a new process would, with the host following the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
	/**
	 * The Robolectric application, set again before each test; preferences, services and databases
	 * are all reached through it.
	 */
	protected Application app;

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// The servers are started before the host boots, so the HTTP calls in signedUp and the
		// app's own calls at launch can reach them.
		Servers.start();
		ActivityManagerHost.boot();
		// statics a new process starts with
		BootReceiver.boot = false;
		CallcardService.taskid = -1;
		Luncher.flag = Luncher.LOG_FLAG_FAIL;
		Luncher.handlerToWhere = 0;
		RegActivity.regActivity = null;
		DialPadActivity.countryCodeNum = "";
		// Set by reflection so the test does not depend on the field being accessible.
		ReflectionHelpers.setStaticField(StartService.class, "mListening", false);
		Contacts.contactslist.clear();
		Contacts.alphaList.clear();
		Contacts.contactsListAdapter = null;
		Contacts.loadContacts_progressDialog = null;
		Contacts.loadTime = 0;
		Contacts.isLoadingContacts = false;
		Contacts.modified_CB = null;
	}

	protected Activity launch() {
		// Starts Start as the launcher icon would; callers cast the result to Luncher or
		// RegActivity, depending on whether an account was saved beforehand.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Start.class);
		return ActivityManagerHost.launch(launch, 2500);
	}

	/**
	 * An account signed up with the backend as the sign-up form does it, with its SIP account;
	 * the app's preferences hold it as after a verified sign-up. Returns the account id.
	 */
	protected String signedUp(String phone) throws Exception {
		// The server's reply body, trimmed, is the new account id; the SIP password is made from
		// it, for example id 1042 gives pw1042.
		String id = get("http://proxy.example/talksrv/ts_add_account.php?phonenum=" + phone + "&name=" + phone);
		String password = "pw" + id;
		get("https://proxy.voip.example/talksrv/ts_sip_update_account.php?accountid=" + id + "&passwd=" + password);
		// commit writes the preferences synchronously, so they are in place before launch reads
		// them.
		app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).edit()
				.putString("LOG_FLAG", "1").putString("accountid", id).putString("phone_email", phone)
				.putString("code", "(+1)United States").putString("REG_FLAG", "true").commit();
		DatabaseManager db = new DatabaseManager(app);
		db.insertCountryItems(null);
		db.close();
		app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
				.putString("domain", "sip.callcard.example:5070").putString("username", id).putString("authuser", id)
				.putString("password", password).putString("displayname", "").putInt("needreg", 1).commit();
		return id;
	}

	/** Starts with a signed-up account and shows the tab of the radio button. */
	protected Luncher openTab(String phone, int radioButton) throws Exception {
		signedUp(phone);
		// The launch must return Luncher, which only happens when the preferences written just
		// above mark the account as logged in.
		Luncher luncher = (Luncher) launch();
		((android.widget.RadioButton) luncher.findViewById(radioButton)).setChecked(true);
		// Gives the tab switch time to run before the caller looks up the tab's activity.
		ActivityManagerHost.run(300);
		return luncher;
	}

	private static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// trim drops the trailing whitespace of the response, so "1042\n" comes back as
			// "1042"; try-with-resources closes the stream even when reading throws.
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
		}
	}

	/**
	 * Writes only a logged-in account with id 1001 and no SIP preferences, which is enough for
	 * screens that do not register; the history rows in RecentsTest use the same local id 1001.
	 */
	protected void saveAccount() {
		app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).edit()
				.putString("LOG_FLAG", "1").putString("accountid", "1001")
				.putString("code", "(+1)United States").commit();
	}
}
