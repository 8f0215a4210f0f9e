/*
 * Plays received call audio. On its own thread, run builds a mono 16-bit voice-call AudioTrack,
 * polls general.audioreadfrompjsip every 50 ms until data arrives, and then streams frames to the
 * track. Streaming stops once stopPlay clears playThread or general.callid drops below zero. While
 * RecordTool.isRecording is set, the same bytes also go to RecordTool.fos_in, and their count goes
 * to RecordRun.addMbps.
 */
package com.rallanex.asip.general;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalnodex.callcard.util.RecordTool;
import com.dalnodex.callcard.util.VnetLog;

import java.io.IOException;
import java.util.Arrays;

public class PlayRun implements Runnable {

	private AudioTrack player;
	/**
	 * Volatile so that a stopPlay call from another thread is seen by run's loops, which compare
	 * this field with their own thread.
	 */
	private volatile Thread playThread;
	int len;
	byte[] buffer;
	private static final String TAG = "PlayRun";

	/**
	 * Only signals: run's own thread stops and releases the track once it sees the change.
	 */
	public void stopPlay() {
		playThread = null;
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		buffer = new byte[640];
		playThread = thisThread;

		try {
			player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					general.DEFAULT_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					general.DEFAULT_BUFFER_SIZE, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// wait for the first audio data before starting playback
		while (true) {
			try {
				Thread.sleep(50);
				len = general.audioreadfrompjsip(buffer, general.DEFAULT_FRAME_SIZE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			VnetLog.d(TAG, "received size=" + len);
			// A positive length ends this wait, and so do stopPlay and the end of the call; then
			// the loop below is skipped and the track released.
			if (len>0 || thisThread != playThread || general.callid < 0){
				break;
			}
		}
		player.play();
		VnetLog.d("general", "start play...");
		while (thisThread == playThread && general.callid >= 0) {
			// Each pass writes the frame read on the previous pass, with the first one coming from
			// the wait loop, and then reads the next; while general.isHold is set the frame is
			// played as silence.
			if (len > 0) {
				if (general.isHold) {
					Arrays.fill(buffer, (byte) 0);
				}
				player.write(buffer, 0, len);
			}
			len = general.audioreadfrompjsip(buffer, general.DEFAULT_FRAME_SIZE);
			if (RecordTool.isRecording) {
				try {
					RecordTool.fos_in.write(buffer, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RecordRun.addMbps(len);
		}
		player.stop();
		player.release();
	}
}
