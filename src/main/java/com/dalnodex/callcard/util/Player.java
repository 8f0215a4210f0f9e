/*
 * Plays two audio files at the same time, one MediaPlayer each, while a cancellable progress
 * dialog is shown. The constructor shows the dialog and prepares both players, and run starts
 * them, so run must come after construction. Playback ends when either player completes or the
 * dialog is cancelled; stopPlay then dismisses the dialog and stops and releases both players.
 */
package com.dalnodex.callcard.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.dalnodex.callcard.R;

import java.io.IOException;

public class Player implements Runnable {
	
	private static final String TAG = "Player";

	private MediaPlayer mediaPlayer1 = null;
	private MediaPlayer mediaPlayer2 = null;
	
	private Context context = null;
	private String[] files = null;
	
	/**
	 * Static, so only the dialog of the most recently built Player is held here; stopPlay sets it
	 * back to null.
	 */
	public static ProgressDialog playDialog = null;
	
	public Player(Context context, String[] files) {
		this.context = context;
		this.files = files;
		
		playDialog = ProgressDialog.show(context, null, context.getText(R.string.is_playing));
		playDialog.setCancelable(true);
		playDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stopPlay();
			}
		});
		initPlayer(this.context, this.files);
	}
	
	private void initPlayer(Context context, String[] files) {
		mediaPlayer1 = new MediaPlayer();
		mediaPlayer2 = new MediaPlayer();
		mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		// With null files both players exist but have no data source.
		if (files == null) {
			Toast.makeText(context, "No file found!", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// At least two paths are needed: the first goes to mediaPlayer1, the second to
			// mediaPlayer2. Any error is only printed, which leaves the players unprepared.
			mediaPlayer1.setDataSource(files[0]);
			mediaPlayer2.setDataSource(files[1]);
			mediaPlayer1.prepare();
			mediaPlayer2.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void startPlay() {
		Log.d(TAG, "Start to play");
		mediaPlayer1.start();
		mediaPlayer2.start();
	}
	
	private void stopPlay() {
		// The null checks let stopPlay run more than once, for example when one player completes
		// and then the other, or on cancel after completion.
		if (playDialog != null) {
			playDialog.dismiss();
			playDialog = null;
		}
		if (mediaPlayer1 != null) {

			mediaPlayer1.stop();
			mediaPlayer1.release();
			mediaPlayer1 = null;
		}
		if (mediaPlayer2 != null) {
			mediaPlayer2.stop();
			mediaPlayer2.release();
			mediaPlayer2 = null;
		}
	}

	@Override
	public void run() {
		startPlay();
		
	}
}
