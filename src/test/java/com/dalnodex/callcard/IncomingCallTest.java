package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.dalnodex.callcard.db.DatabaseHelper;

import org.junit.Test;

import host.ActivityManagerHost;
import sipsrv.SipServer;

public class IncomingCallTest extends ProgramTest {
	private String id;

	/** The far end calls the signed-up user; returns the ringing screen. */
	private IncomingCallActivity ring(String phone, String caller) throws Exception {
		id = signedUp(phone);
		launch();
		assertTrue(SipServer.call(id, caller));
		ActivityManagerHost.run(800);
		Activity top = ActivityManagerHost.top();
		assertTrue(top instanceof IncomingCallActivity);
		return (IncomingCallActivity) top;
	}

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

	@Test
	public void answeredCallConnectsOnCallsTab() throws Exception {
		IncomingCallActivity ringing = ring("15550101", "15559101");
		assertTrue(((TextView) ringing.findViewById(R.id.incoming_call_phonenumber)).getText().toString()
				.contains("Calling"));
		ringing.findViewById(R.id.answer_incoming_call).performClick();
		ActivityManagerHost.run(800);
		assertTrue(CallTest.seen(id + " answered the call from 15559101"));
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
		assertTrue(DialPadActivity.dialActivity.findViewById(R.id.endcall).isShown());
		assertEquals(2, status("15559101"));
	}

	@Test
	public void declinedCallIsMissed() throws Exception {
		IncomingCallActivity ringing = ring("15550102", "15559102");
		ringing.findViewById(R.id.decline_incoming_call).performClick();
		ActivityManagerHost.run(800);
		assertTrue(CallTest.seen(id + " declined the call from 15559102: 603"));
		assertTrue(ringing.isFinishing());
		assertEquals(1, status("15559102"));
	}

	@Test
	public void callerHangingUpStopsRinging() throws Exception {
		IncomingCallActivity ringing = ring("15550103", "15559103");
		SipServer.hangUp(id);
		ActivityManagerHost.run(800);
		assertTrue(ringing.isFinishing());
		assertTrue(ActivityManagerHost.top() instanceof Luncher);
	}
}
