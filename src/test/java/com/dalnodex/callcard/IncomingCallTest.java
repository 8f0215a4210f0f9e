/*
 * Drives the incoming-call flow end to end: a signed-up account is started, SipServer places a
 * call to it, and the tests act on the ringing screen and then check what the host shows, the SIP
 * messages seen, the ringer mode and the status written to CallHistory. ring is always the first
 * step, because it stores the account id in the shared field and returns the ringing activity that
 * the other steps act on. Each test checks one ending: answered and hung up, declined, answered by
 * headset key, or dropped by the caller.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalnodex.callcard.db.DatabaseHelper;

import org.junit.Test;

import host.ActivityManagerHost;
import sipsrv.SipServer;

public class IncomingCallTest extends ProgramTest {
	/**
	 * Account id from the latest ring call; the tests build the expected SIP message texts from
	 * it, so it is only valid after ring has run.
	 */
	private String id;

	/** The far end calls the signed-up user; returns the ringing screen. */
	private IncomingCallActivity ring(String phone, String caller) throws Exception {
		id = signedUp(phone);
		launch();
		// The call must be accepted before the host runs; the 800 ms run then lets the ringing
		// activity come to the top.
		assertTrue(SipServer.call(id, caller));
		ActivityManagerHost.run(800);
		Activity top = ActivityManagerHost.top();
		assertTrue(top instanceof IncomingCallActivity);
		return (IncomingCallActivity) top;
	}

	/**
	 * Reads callstatus from the first CallHistory row for the caller, so a row for that caller
	 * must already exist; if none does, getInt on the empty cursor throws. Of the values used
	 * here, 2 marks an answered call and 1 a declined one.
	 */
	private int status(String caller) {
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.getReadableDatabase().query("CallHistory", new String[] { "callstatus" },
				"callremoteid = ?", new String[] { caller }, null, null, null);
		c.moveToFirst();
		int status = c.getInt(0);
		c.close();
		db.close();
		return status;
	}

	/** Answers the ringing call; returns the call screen's state line. */
	private String answer(IncomingCallActivity ringing) {
		ringing.findViewById(R.id.answer_incoming_call).performClick();
		ActivityManagerHost.run(800);
		// The answered call is shown by the dial pad reached through its static dialActivity, not
		// by the ringing activity that was clicked.
		return ((TextView) DialPadActivity.dialActivity.findViewById(R.id.call_state_info)).getText().toString();
	}

	@Test
	public void answeredCallsConnectAndEnd() throws Exception {
		IncomingCallActivity ringing = ring("15550101", "15559101");
		// The caller's number is followed by two spaces, so the exact spacing is part of what is
		// checked.
		assertEquals("15559101  Calling . . .",
				((TextView) ringing.findViewById(R.id.incoming_call_phonenumber)).getText().toString());
		String connected = ringing.getString(R.string.Call_Connected);
		assertEquals(connected, answer(ringing));
		assertTrue(CallTest.seen(id + " answered the call from 15559101"));
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
		assertEquals(2, status("15559101"));
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		// Runs more than a minute of host time to show the call is not ended by any timer: the end
		// button is still shown and no BYE has gone out.
		ActivityManagerHost.run(61000);
		assertTrue(pad.findViewById(R.id.endcall).isShown());
		assertFalse(CallTest.seen("BYE from " + id));
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(500);
		assertTrue(CallTest.seen("BYE from " + id + ": call to 15559101 ended"));

		// a second call in the same process ends the same way
		assertTrue(SipServer.call(id, "15559104"));
		ActivityManagerHost.run(800);
		assertEquals(connected, answer((IncomingCallActivity) ActivityManagerHost.top()));
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(500);
		assertTrue(CallTest.seen("BYE from " + id + ": call to 15559104 ended"));
	}

	@Test
	public void declinedCallIsMissed() throws Exception {
		IncomingCallActivity ringing = ring("15550102", "15559102");
		ringing.findViewById(R.id.decline_incoming_call).performClick();
		ActivityManagerHost.run(800);
		// 603 is the SIP status the decline sends.
		assertTrue(CallTest.seen(id + " declined the call from 15559102: 603"));
		assertTrue(ringing.isFinishing());
		assertEquals(1, status("15559102"));
	}

	@Test
	public void headsetKeyAnswersAndTheRingerModeComesBack() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		IncomingCallActivity ringing = ring("15550104", "15559105");
		// While the phone rings the ringer is in vibrate mode; answering must put it back to
		// normal, which the last assertion checks.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// The key event is passed straight to onKeyDown rather than dispatched, so only the
		// activity's own headset-hook handling is tested.
		ringing.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		ActivityManagerHost.run(800);
		assertTrue(CallTest.seen(id + " answered the call from 15559105"));
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void callerHangingUpStopsRinging() throws Exception {
		IncomingCallActivity ringing = ring("15550103", "15559103");
		// The caller ends the call before it is answered; the ringing screen must finish on its
		// own and leave Luncher on top.
		SipServer.hangUp(id);
		ActivityManagerHost.run(800);
		assertTrue(ringing.isFinishing());
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
	}
}
