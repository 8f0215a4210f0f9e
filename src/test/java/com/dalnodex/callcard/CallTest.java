package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import host.ActivityManagerHost;
import sipsrv.SipServer;

public class CallTest extends ProgramTest {

	private static boolean seen(String event) {
		for (String line : SipServer.events) {
			if (line.contains(event)) {
				return true;
			}
		}
		return false;
	}

	private void dial(DialPadActivity pad, String number) {
		for (char c : number.toCharArray()) {
			int id = c == '*' ? R.id.dial_num_star : c == '#' ? R.id.dial_num_pound
					: new int[] { R.id.dial_num_0, R.id.dial_num_1, R.id.dial_num_2, R.id.dial_num_3, R.id.dial_num_4,
							R.id.dial_num_5, R.id.dial_num_6, R.id.dial_num_7, R.id.dial_num_8, R.id.dial_num_9 }[c - '0'];
			pad.findViewById(id).performClick();
		}
	}

	@Test
	public void dialledNumberConnectsAndEnds() throws Exception {
		String id = signedUp("15550001");
		launch();
		assertTrue(SipServer.registered(id));
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		dial(pad, "5552001");
		assertEquals("5552001", ((TextView) pad.findViewById(R.id.entry)).getText().toString());
		pad.findViewById(R.id.dial_num_pstn).performClick();
		ActivityManagerHost.run(1500);
		assertTrue(seen("INVITE from " + id + " to 15552001"));
		assertEquals(pad.getString(R.string.Call_Connected),
				((TextView) pad.findViewById(R.id.call_state_info)).getText().toString());
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(500);
		assertTrue(seen("BYE from " + id + ": call to 15552001 ended"));
		assertTrue(pad.findViewById(R.id.dial_num_pstn).isShown());
	}
}
