/*
 * Records part of an outgoing call and checks the files it leaves in the recordings folder on
 * external storage. The folder is listed before and after, so only the files this call created are
 * checked, even when an earlier call in the same test has already left files there. Each recording
 * must be two files, one ending in i.wav and one in o.wav, each with a RIFF/WAVE header and audio
 * past the header. The test repeats this at a 44100 Hz sample rate on a second call, after ending
 * the first.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.rallanex.asip.general.general;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.ActivityManagerHost;

public class RecordingTest extends ProgramTest {

	/**
	 * Lists only .wav names; File.list returns null when the folder does not exist, and that case
	 * becomes an empty list.
	 */
	private static List<String> recordings(File dir) {
		String[] names = dir.list((d, name) -> name.endsWith(".wav"));
		return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
	}

	/** Records a second of a call to the number; checks both sides' new WAV files hold audio. */
	private static void recordCall(DialPadActivity pad, String number) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "CallingCard/Recodings");
		List<String> before = recordings(dir);
		CallTest.dial(pad, number);
		pad.findViewById(R.id.dial_num_pstn).performClick();
		// The call is given 1.5 s to connect before recording starts; recording then runs for 1 s
		// of host time before it is stopped.
		ActivityManagerHost.run(1500);
		pad.findViewById(R.id.recording).performClick();
		ActivityManagerHost.run(1000);
		pad.findViewById(R.id.recording).performClick();
		ActivityManagerHost.run(500);

		List<String> names = recordings(dir);
		names.removeAll(before);
		// Sorting puts the i file before the o file when their names differ only in that letter,
		// since 'i' sorts before 'o'.
		Collections.sort(names);
		assertEquals(2, names.size());
		assertTrue(names.get(0).endsWith("i.wav") && names.get(1).endsWith("o.wav"));
		for (String name : names) {
			File wav = new File(dir, name);
			byte[] header = new byte[12];
			try (FileInputStream in = new FileInputStream(wav)) {
				in.read(header);
			}
			// A WAV file starts with "RIFF" in bytes 0 to 3 and "WAVE" in bytes 8 to 11, so only
			// these two parts of the 12-byte read are checked.
			assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
			assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
			// 44 bytes is the size of a plain PCM WAV header, so a file must hold more than 1000
			// bytes of samples after it.
			assertTrue(name + " holds audio", wav.length() > 44 + 1000);
		}
	}

	@Test
	public void recordingDuringCallLeavesBothSidesAsWav() throws Exception {
		signedUp("15550201");
		launch();
		DialPadActivity pad = (DialPadActivity) DialPadActivity.dialActivity;
		recordCall(pad, "5552201");

		// the microphone at 44100 Hz is sent and kept as well
		pad.findViewById(R.id.endcall).performClick();
		ActivityManagerHost.run(500);
		// The new rate is set after the first call has ended and before the second is dialled.
		general.setSampleRate(44100);
		recordCall(pad, "5552202");
	}
}
