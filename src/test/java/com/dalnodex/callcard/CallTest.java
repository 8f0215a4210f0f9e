/*
 * Robolectric tests that drive the dial pad against a simulated SIP server, which records each
 * request and answer as text in SipServer.events. Each test signs up a fresh number through
 * ProgramTest and launches the app. It then clicks views and lets ActivityManagerHost.run advance
 * the clock so threads and handlers finish. Last it checks the server events, visible views,
 * toasts, dialogs and audio state. seen is package-visible so ContactsTest can check calls with it
 * too.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.ActivityManagerHost;
import sipsrv.SipServer;

public class CallTest extends ProgramTest {

	/**
	 * A substring search over every event recorded so far, so events from earlier steps of the
	 * same test also match.
	 */
	static boolean seen(String event) {
		for (String line : SipServer.events) {
			if (line.contains(event)) {
				return true;
			}
		}
		return false;
	}

	static void dial(DialPadActivity pad, String number) {
		for (char c : number.toCharArray()) {
			// Maps each character to its key's view id; digits index the array by c - '0', so any
			// character other than a digit, * or # throws ArrayIndexOutOfBoundsException.
			int id = c == '*' ? R.id.dial_num_star : c == '#' ? R.id.dial_num_pound
					: new int[] { R.id.dial_num_0, R.id.dial_num_1, R.id.dial_num_2, R.id.dial_num_3, R.id.dial_num_4,
							R.id.dial_num_5, R.id.dial_num_6, R.id.dial_num_7, R.id.dial_num_8, R.id.dial_num_9 }[c - '0'];
			pad.findViewById(id).performClick();
		}
	}

	/** A long press, then the click Android delivers on release when onLongClick returns false. */
	private static void longPress(DialPadActivity pad, int id) {
		if (!pad.findViewById(id).performLongClick()) {
			pad.findViewById(id).performClick();
		}
	}

	static String entry(DialPadActivity pad) {
		return ((TextView) pad.findViewById(R.id.entry)).getText().toString();
	}

	/** Signs up, starts the app and returns the dial pad. */
	private String id;

	/**
	 * Keeps the signed-up account id in the field, because the expected event strings contain it.
	 */
	private DialPadActivity start(String phone) throws Exception {
		id = signedUp(phone);
		launch();
		// dialActivity is the static reference the app keeps to the dial pad.
		return (DialPadActivity) DialPadActivity.dialActivity;
	}

	private static void call(DialPadActivity pad, String number) {
		dial(pad, number);
		pad.findViewById(R.id.dial_num_pstn).performClick();
		// 1.5 s of simulated time lets the call finish setting up before the assertions run.
		ActivityManagerHost.run(1500);
	}

	@Test
	public void dialledNumberConnectsAndEnds() throws Exception {
		DialPadActivity pad = start("15550001");
		dial(pad, "5552001");
		assertEquals("5552001", entry(pad));
		pad.findViewById(R.id.dial_num_pstn).performClick();
		ActivityManagerHost.run(1500);
		// The server sees the number with 1 in front: 5552001 goes out as 15552001.
		assertTrue(seen("INVITE from " + id + " to 15552001"));
		assertEquals(pad.getString(R.string.Call_Connected),
				((TextView) pad.findViewById(R.id.call_state_info)).getText().toString());
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(500);
		assertTrue(seen("BYE from " + id + ": call to 15552001 ended"));
		// Once the call ends the call button shows again, so the pad is back in dialling mode.
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());
	}

	@Test
	public void dialPadKeysEditRecallAndAddContact() throws Exception {
		DialPadActivity pad = start("15550002");
		dial(pad, "12");
		pad.findViewById(R.id.backspace).performClick();
		assertEquals("1", entry(pad));
		// A long press on backspace clears the whole entry, and a long press on 0 enters a plus
		// sign.
		longPress(pad, R.id.backspace);
		assertEquals("", entry(pad));
		longPress(pad, R.id.dial_num_0);
		assertEquals("+", entry(pad));

		((TextView) pad.findViewById(R.id.entry)).setText("5557007");
		pad.findViewById(R.id.dial_add_contact).performClick();
		ActivityManagerHost.run(300);
		// otherApps collects the intents sent to other apps; the add-contact button sends an
		// insert intent with the entry as the phone extra.
		Intent add = ActivityManagerHost.otherApps.get(0);
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("5557007", add.getStringExtra("phone"));

		// The entry still holds 5557007, so this call dials it; after the call ends, pressing call
		// with an empty entry brings that last number back instead of dialling.
		call(pad, "");
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(300);
		pad.findViewById(R.id.dial_num_pstn).performClick();
		assertEquals("5557007", entry(pad));
	}

	@Test
	public void inCallControlsReachTheFarEnd() throws Exception {
		DialPadActivity pad = start("15550003");
		call(pad, "5552003");
		// Hold toggles: the first press sends hold and the second sends unhold.
		pad.findViewById(R.id.hold).performClick();
		ActivityManagerHost.run(300);
		assertTrue(seen("hold from " + id + " on call to 15552003"));
		pad.findViewById(R.id.hold).performClick();
		ActivityManagerHost.run(300);
		assertTrue(seen("unhold from " + id));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		pad.findViewById(R.id.mute).performClick();
		// general.isMute is the SIP stack's own mute flag; the AudioManager microphone state is
		// checked separately below.
		assertTrue(general.isMute);
		// hold and unhold leave a muted call muted
		pad.findViewById(R.id.hold).performClick();
		pad.findViewById(R.id.hold).performClick();
		ActivityManagerHost.run(300);
		assertTrue(audio.isMicrophoneMute());
		pad.findViewById(R.id.speakeron).performClick();
		assertTrue(audio.isSpeakerphoneOn());

		// The keyboard button brings the keys back during a call, where a key press sends a DTMF
		// tone instead of adding entry text.
		pad.findViewById(R.id.keyboard).performClick();
		dial(pad, "5#");
		ActivityManagerHost.run(300);
		assertTrue(seen("DTMF 5 from " + id));
		assertTrue(seen("DTMF # from " + id));

		pad.findViewById(R.id.hidekeypad).performClick();
		// Transfer takes its target from the entry, and hide_end_call sends it; the transfer ends
		// the call on this side.
		pad.findViewById(R.id.calltransfer).performClick();
		((TextView) pad.findViewById(R.id.entry)).setText("5553003");
		pad.findViewById(R.id.hide_end_call).performClick();
		ActivityManagerHost.run(800);
		assertTrue(seen("call to 15552003 transferred to <sip:5553003@"));
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());

		// the call ended muted with the speaker on: the next call starts unmuted, and one press
		// of each button turns it on
		assertFalse(general.isMute);
		assertFalse(audio.isMicrophoneMute());
		call(pad, "5552013");
		pad.findViewById(R.id.mute).performClick();
		assertTrue(general.isMute);
		pad.findViewById(R.id.speakeron).performClick();
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void busyAndUnroutableNumbersEndTheCall() throws Exception {
		DialPadActivity pad = start("15550004");
		// A number in busyNumbers makes the server answer 486; the toast text comes from the app.
		SipServer.busyNumbers.add("15554004");
		call(pad, "5554004");
		assertTrue(seen("to 15554004: 486 Busy Here"));
		assertEquals("Remote Peer is busy.", ShadowToast.getTextOfLatestToast());
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());

		// A 3-digit number gets no 1 prefix and has no route, so the server answers 404.
		call(pad, "123");
		assertTrue(seen("to 123: 404 Not Found"));
		assertEquals("Remote Peer is not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());
	}

	@Test
	public void dialChecksNumberNetworkAndRegistration() throws Exception {
		DialPadActivity pad = start("15550005");
		((TextView) pad.findViewById(R.id.entry)).setText("55x1");
		pad.findViewById(R.id.dial_num_pstn).performClick();
		// lastDialogMessage belongs to RegActivityTest and reads the message of the latest dialog.
		assertEquals(pad.getString(R.string.Attention_24) + "55x1", RegActivityTest.lastDialogMessage());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call is refused with Notification_6, and nothing reaches the
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);
		call(pad, "5552005");
		assertEquals(pad.getString(R.string.Notification_6), RegActivityTest.lastDialogMessage());
		assertFalse(seen("to 15552005"));
	}

	@Test
	public void refusedRegistrationLeavesNoRegistration() throws Exception {
		id = signedUp("15550006");
		// A wrong stored SIP password makes the server refuse REGISTER; a later call then finds no
		// registration and shows Attention_21.
		app.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
				.putString("password", "wrong").commit();
		launch();
		assertTrue(seen("REGISTER " + id + ": 403 Forbidden"));
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		call(pad, "5552006");
		assertEquals(pad.getString(R.string.Attention_21), RegActivityTest.lastDialogMessage());
	}

	@Test
	public void networkChangeRegistersAgain() throws Exception {
		start("15550007");
		// Only events after the broadcast count, so the REGISTER sent at launch cannot satisfy the
		// check.
		int before = SipServer.events.size();
		// The broadcast must produce a new, accepted REGISTER within 800 ms of simulated time.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ActivityManagerHost.run(800);
		assertTrue(SipServer.events.subList(before, SipServer.events.size()).toString()
				.contains("REGISTER " + id + ": 200 OK"));
	}

	@Test
	public void dialIntentCallsItsTelNumberAndClosesWithoutOne() throws Exception {
		id = signedUp("15550008");
		Intent button = new Intent("android.intent.action.CALL_BUTTON");
		// Start must be the activity the system picks for the call button and for CALL_PRIVILEGED
		// alike.
		assertEquals(Start.class.getName(), app.getPackageManager()
				.resolveActivity(button, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		// Without a tel: number Start finishes, so launch returns null.
		assertEquals(null, ActivityManagerHost.launch(button.setClass(app, Start.class), 300));

		Intent call = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:5552008"));
		assertEquals(Start.class.getName(), app.getPackageManager()
				.resolveActivity(call, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		// With tel:5552008, Start opens the dial pad and calls at once; 3 s covers both start-up
		// and call setup.
		ActivityManagerHost.launch(call.setClass(app, Start.class), 3000);
		assertTrue(seen("INVITE from " + id + " to 15552008"));
		assertTrue(DialPadActivity.dialActivity.findViewById(R.id.endcall).isShown());
	}
}
