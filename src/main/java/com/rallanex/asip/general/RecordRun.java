/*
 * Captures microphone audio and sends it to the SIP stack. run opens a mono 16-bit AudioRecord at
 * the rate general.getSampleRate() gave when this object was built, reads about every 20 ms, and
 * reduces 44100 Hz frames to 160 samples. Each frame goes to general.audiowritetopjsip, and also
 * to RecordTool.fos_out while recording. The loop ends when stopRecord clears recordThread or
 * general.callid drops below zero. The static byte counter is shared with PlayRun through
 * class-level synchronized methods.
 */
package com.rallanex.asip.general;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.dalnodex.callcard.util.RecordTool;
import com.dalnodex.callcard.util.VnetLog;

import java.util.Arrays;

public class RecordRun implements Runnable {
	private AudioRecord recorder;
	private volatile Thread recordThread;
	private String TAG = "RecordRun";
	/**
	 * Read once at construction, so a later general.setSampleRate affects only recorders created
	 * after that call.
	 */
	private int samplerate = general.getSampleRate();
	private static int mbps = 0;

	public synchronized static int getMbps() {
		return mbps;
	}

	public synchronized static void addMbps(int bytes) {
		mbps += bytes;
	}

	public synchronized static void setMbps(int initMbps) {
		mbps = initMbps;
	}

	/**
	 * Releases the recorder from the calling thread, then clears recordThread; run leaves its loop
	 * at the next check.
	 */
	public void stopRecord() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		recordThread = null;
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		int minBufferSize = AudioRecord
				.getMinBufferSize(
						samplerate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		long last_tx = 0;
		// At 8000 Hz one frame is 320 bytes: 160 samples of 2 bytes, which is 20 ms of audio. At
		// 44100 Hz, 20 ms is 882 samples, which the downsampling below takes 160 of.
		byte[] buffer = new byte[samplerate == 44100 ? 1764 : general.DEFAULT_FRAME_SIZE]; 
		recordThread = thisThread;
		try {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);// PRIORITY_URGENT_AUDIO
			int apilevel = Integer.parseInt(Build.VERSION.SDK);
			// The VOICE_COMMUNICATION source is used from API level 11 on; older levels record
			// from MIC.
			if (apilevel >= Build.VERSION_CODES.HONEYCOMB) {
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
						samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
			} else {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
			}
			VnetLog.v(TAG, TAG + ": minBuffersize=" + minBufferSize
					+ " sample rate=" + recorder.getSampleRate()
					+ " status = " + recorder.getState());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			recorder.startRecording();
			VnetLog.v(TAG, TAG
					+ ": aSIP Recorder ============start recording ...");
		} catch (Exception ex) {
		}
		while (thisThread == recordThread && general.callid >= 0) {
			try {
				// keep reads at least 20 ms apart
				if (last_tx > 0) {
					long now = System.currentTimeMillis();
					long tmss = now - last_tx;
					if (tmss < 20) {
						Thread.sleep(20 - tmss);
					}
				}
				int len = recorder.read(buffer, 0, buffer.length);
				last_tx = System.currentTimeMillis();
				if (len <= 0) {
					Log.e(TAG, TAG + ": record failure len=" + len);
				}
				// downsample 44.1 kHz data in place to 160 samples
				if (samplerate == 44100) {
					float sum = 0;
					// Output sample i takes source sample (int)(5.5*i): 0, 5, 11, and so on up to
					// 874 for i=159, all within the 882 samples read. The source index is never
					// below i, so copying forward in place never overwrites a sample still to be
					// read.
					for (int i = 0; i < 160; i++) {
						int s = (int) sum;
						buffer[2 * i] = buffer[s * 2];
						buffer[2 * i + 1] = buffer[s * 2 + 1];
						sum = (float) (sum + 5.5);
					}
				}
				if (len > 0) {
					VnetLog.v(TAG, TAG + ": record size=" + len);
					// Zeroing the whole buffer sends silence of the same length while the call is
					// held or muted.
					if (general.isHold || general.isMute) {
						Arrays.fill(buffer, (byte) 0);
					}
					// At 44100 Hz only the first 320 bytes hold downsampled audio, so that fixed
					// size is sent instead of len.
					if (samplerate == 44100) {
						general.audiowritetopjsip(buffer, general.DEFAULT_FRAME_SIZE);
						if (RecordTool.isRecording) {
							RecordTool.fos_out.write(buffer, 0, general.DEFAULT_FRAME_SIZE);
						}
						addMbps(general.DEFAULT_FRAME_SIZE);
					} else {
						general.audiowritetopjsip(buffer, len);
						if (RecordTool.isRecording) {
							RecordTool.fos_out.write(buffer, 0, len);
						}
						addMbps(len);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			VnetLog.v(TAG, TAG
					+ ": aSIP Recorder ============Recorder close!!!!");
		} catch (Exception ex) {
		}
	}
}
