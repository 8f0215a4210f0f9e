/*
 * Checks the call timers against the SIP test server. An outgoing call the server leaves
 * unanswered ends after 60 s, and an incoming call left ringing ends after 30 s. Both show the
 * same timeout toast and leave a CANCEL or 603 decline in the server's log. The time passes for
 * real through ActivityManagerHost.run.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.ActivityManagerHost;
import sipsrv.SipServer;

public class TimeoutTest extends ProgramTest {

	@Test
	public void unansweredCallEndsAfterSixtySeconds() throws Exception {
		String id = signedUp("15550601");
		launch();
		// The pad is given 5556001, but the CANCEL check shows the server sees 15556001, so the
		// number is listed in that form.
		SipServer.silentNumbers.add("15556001");
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		CallTest.dial(pad, "5556001");
		pad.findViewById(R.id.dial_num_pstn).performClick();
		// At 58 s the end-call button must still be shown, so the call is still up; the next 3 s
		// cross the 60 s limit.
		ActivityManagerHost.run(58000);
		assertTrue(pad.findViewById(R.id.endcall).isShown());
		ActivityManagerHost.run(3000);
		assertEquals("The ongoing phone call timeout!", ShadowToast.getTextOfLatestToast());
		assertTrue(CallTest.seen("CANCEL from " + id + ": call to 15556001 given up"));
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());
	}

	@Test
	public void ringingStopsAfterThirtySeconds() throws Exception {
		String id = signedUp("15550602");
		launch();
		SipServer.call(id, "15556002");
		ActivityManagerHost.run(800);
		IncomingCallActivity ringing = (IncomingCallActivity) ActivityManagerHost.top();
		// 30.5 s after the ringing screen is up is just past the 30 s limit.
		ActivityManagerHost.run(30500);
		assertEquals("The ongoing phone call timeout!", ShadowToast.getTextOfLatestToast());
		assertTrue(ringing.isFinishing());
		assertTrue(CallTest.seen(id + " declined the call from 15556002: 603"));
	}
}
