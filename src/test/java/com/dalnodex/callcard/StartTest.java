/*
 * Checks the app's startup paths. With a saved account, launching lands on Luncher's four-tab host
 * with the dial pad shown, and without one it lands on RegActivity. When offline, Start shows a
 * network dialog whose neutral button continues. A boot broadcast alone brings up both services
 * and the ongoing notification. Each test launches through ProgramTest and then drives the main
 * looper with ActivityManagerHost.run, home and back, so that activities and services the app
 * starts are built before the assertions.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalnodex.callcard.broadcast.BootReceiver;
import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import host.ActivityManagerHost;

public class StartTest extends ProgramTest {

	@Test
	public void launchWithAccountShowsDialPadUnderItsTitle() {
		saveAccount();
		Activity top = launch();
		assertTrue(top instanceof Luncher);
		assertNotNull(ActivityManagerHost.service(StartService.class));
		assertEquals(4, Luncher.tabHost.getTabWidget().getTabCount());
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
		assertTrue(DialPadActivity.dialActivity.findViewById(R.id.entry).isShown());
		assertNotNull(top.findViewById(R.id.main_call_title));
	}

	@Test
	public void firstLaunchGoesToSignUp() {
		assertTrue(launch() instanceof RegActivity);
	}

	@Test
	public void offlineLaunchAsksToCheckNetworkFirst() {
		saveAccount();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity manager report no connection, so Start
		// stops at its dialog instead of moving on to Luncher.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(launch() instanceof Start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.check_current_network), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Following the app for 500 ms after the click lets ActivityManagerHost build and resume
		// the activity Start asks for, so top() is Luncher.
		ActivityManagerHost.run(500);
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
	}

	@Test
	public void radioButtonsSwitchTabsAndTitlesAndBackReturnsToRecents() {
		saveAccount();
		Luncher luncher = (Luncher) launch();
		luncher.rbRecents.setChecked(true);
		// 100 ms lets the radio button's tab switch run on the main looper before the Recents
		// views are checked; the later switches are asserted without running the looper.
		ActivityManagerHost.run(100);
		assertEquals("Recents", Luncher.tabHost.getCurrentTabTag());
		assertNotNull(luncher.findViewById(R.id.button_trash_calls));
		assertTrue(Recents.recentsActivity.findViewById(R.id.calls_history).isShown());
		assertFalse(DialPadActivity.dialActivity.findViewById(R.id.entry).isShown());
		luncher.rbContacts.setChecked(true);
		assertEquals("Contacts", Luncher.tabHost.getCurrentTabTag());
		assertTrue(Contacts.contactsActivity.findViewById(R.id.search_contacts).isShown());
		luncher.rbSettings.setChecked(true);
		assertEquals("Settings", Luncher.tabHost.getCurrentTabTag());
		assertNotNull(luncher.findViewById(R.id.button_back_setting));
		assertTrue(Settings.settingsActivity.findViewById(R.id.setting_reset).isShown());
		// Back from Settings goes to Recents rather than to Contacts, the tab shown just before,
		// and also checks the Recents radio button.
		luncher.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals("Recents", Luncher.tabHost.getCurrentTabTag());
		assertTrue(luncher.rbRecents.isChecked());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Home pauses and stops Luncher, which must post notification 331079241; bringing the task
		// back from the recent apps restarts Luncher and must cancel it again.
		ActivityManagerHost.home();
		assertNotNull(shadowOf(nm).getNotification(331079241));
		ActivityManagerHost.back();
		assertEquals(null, shadowOf(nm).getNotification(331079241));
	}

	@Test
	public void bootStartsServiceThatPostsOngoingNotification() {
		// The receiver is called directly with the boot intent; 300 ms of run lets the services it
		// starts be created and given their start command.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ActivityManagerHost.run(300);
		assertNotNull(ActivityManagerHost.service(StartService.class));
		assertNotNull(ActivityManagerHost.service(CallcardService.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(331079241));
	}
}
