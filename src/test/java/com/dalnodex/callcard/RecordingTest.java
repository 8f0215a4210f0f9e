package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import host.ActivityManagerHost;

public class RecordingTest extends ProgramTest {

	@Test
	public void recordingDuringCallLeavesBothSidesAsWav() throws Exception {
		signedUp("15550201");
		launch();
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		CallTest.dial(pad, "5552201");
		pad.findViewById(R.id.dial_num_pstn).performClick();
		ActivityManagerHost.run(1500);
		pad.findViewById(R.id.recording).performClick();
		ActivityManagerHost.run(1000);
		pad.findViewById(R.id.recording).performClick();
		ActivityManagerHost.run(500);

		File dir = new File(Environment.getExternalStorageDirectory(), "CallingCard/Recodings");
		String[] names = dir.list((d, name) -> name.endsWith(".wav"));
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0].endsWith("i.wav") && names[1].endsWith("o.wav"));
		for (String name : names) {
			File wav = new File(dir, name);
			byte[] header = new byte[12];
			try (FileInputStream in = new FileInputStream(wav)) {
				in.read(header);
			}
			assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
			assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
			assertTrue(name + " holds audio", wav.length() > 44 + 1000);
		}
	}
}
