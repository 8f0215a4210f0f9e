/*
 * Shows an incoming-call screen from the "bundle" extra, rings and vibrates by the saved sound
 * settings, and gives the call 30 seconds to be answered. It ends on one of four paths: the answer
 * button (or headset key), the decline button, the timer handler, or procTerminatedCall. Each path
 * ends in onStop, which stops the ringtone, restores the ringer mode, cancels the timer and
 * finishes. The static timeoutflag is false while ringing, and the timer handler acts only then.
 * Answer, decline and onStop set it true, so a late timer message does nothing.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.callcard.db.DatabaseHelper;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.util.VnetLog;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity implements View.OnClickListener {
	public static Activity curActivity;
	private LayoutInflater inflater;
	private View incoming;
	ImageView declineButton;
	ImageView answerButton;
	ImageView image;
	TextView titleText;
	TextView phoneNumberText;
	public Intent intent = null;
	private String incomingCallInfo = "";
	private String displayName = "";
	public static Chronometer mChronometer;
	private long starttime = 0;
	private long endtime = 0;
	public static Context context;
	Bitmap photo;
	int ts;
	int RingStatus, VibrationStatus, ringtone;
	public static MediaPlayer mMediaPlayer;
	Vibrator vibrator;
	/**
	 * Vibrator pattern with repeat index 0: wait 1000 ms, vibrate 1000 ms, then loop from the
	 * start until vibrator.cancel() in onStop.
	 */
	private long[] pattern = { 1000, 1000 };
	private static final String TAG = "IncomingCallActivity";
	private static final String RINGVOLUMN = "RINGVOLUMN";
	private static SharedPreferences spss;
	private AudioManager audioManager;
	private int ring;
	private int ringerMode;
	public static boolean timeoutflag = false;
	private Timer timerout;
	public static Handler mhandler = null;
	public static Handler lhandler = null;
	public static int role = 1;
	public static int rtn = 0;
	public static int IncomingCall = 1;
	private String rid = "";
	private long callid;
	private int eip;
	private int eport;
	private int iip;
	private int iport;
	private String udid;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		inflater = getLayoutInflater();

		incoming = inflater.inflate(R.layout.incoming_call, null);
		setContentView(incoming);
		incoming
				.setAnimation(AnimationUtils.loadAnimation(curActivity,
						R.anim.slide_up));
		context = this;

		phoneNumberText = (TextView) findViewById(R.id.incoming_call_phonenumber);
		answerButton = (ImageView) findViewById(R.id.answer_incoming_call);
		declineButton = (ImageView) findViewById(R.id.decline_incoming_call);

		// Reset for this launch so the timeout started below can still fire.
		timeoutflag = false;
		this.intent = getIntent();
		// The "bundle" extra must be present; every read below goes through it.
		Bundle b = intent.getBundleExtra("bundle");
		rid = b.getString("rid");
		callid = b.getLong("callid");
		eip = b.getInt("eip");
		// The port is read as a short and widened to int, which keeps the sign, so a stored value
		// above 32767 comes out negative.
		eport = b.getShort("eport");
		iip = b.getInt("iip");
		iport = b.getShort("iport");
		incomingCallInfo = b.getString("displayName");
		udid = b.getString("udid");
		// Seconds since the epoch, cut to int, stored as calltime by both database writes.
		// starttime is a monotonic clock used only for the duration in procTerminatedCall.
		ts = (int) (System.currentTimeMillis() / 1000);
		starttime = SystemClock.elapsedRealtime();
		VnetLog.d(TAG, "IncomingCallActivity: incomingCall(), rid = " + rid
				+ ", callid = " + callid);
		VnetLog.d(TAG,
				"IncomingCallActivity: incomingCall(), incomingCallInfo = "
						+ incomingCallInfo);
		showIncomingDetail(rid);
		answerButton.setOnClickListener(this);
		declineButton.setOnClickListener(this);
		isTimeOut(rid, callid);

	}

	/**
	 * Creates mhandler on the calling thread (the UI thread when reached from onCreate). The Timer
	 * fires on its own thread and only posts a message, so the Toast, database write and teardown
	 * run in handleMessage. If the flag is still false, it declines the call through the stack,
	 * records it as missed and tears down.
	 */
	public void isTimeOut(final String rid, final long callid) {
		timerout = new Timer();
		mhandler = new Handler() {
			public void handleMessage(Message msg) {

				if (timeoutflag == false) {
					// timeout!
					general.getInstance().AnswerCall((int) callid, false); // decline

					Toast.makeText(curActivity,
							"The ongoing phone call timeout!", Toast.LENGTH_LONG)
							.show();
					insertMissedCall(rid, callid, ts, iip, iport, eip, eport,
							incomingCallInfo, udid);

					onStop();
				}

				super.handleMessage(msg);
			}
		};
		// One-shot task. It fires once after 30000 ms unless timerout.cancel() runs first.
		timerout.schedule(new TimerTask() {

			public void run() {
				Message message = new Message();
				message.what = 1;
				mhandler.sendMessage(message);
			}

		}, 30000); // 30 s
	}

	/**
	 * Reads the sound preferences. When unset, ringing defaults to on (1), vibration to off (0)
	 * and the ringtone to index 0.
	 */
	private void showIncomingDetail(String rid) {

		spss = getSharedPreferences("spSoundSetting", Context.MODE_PRIVATE);
		RingStatus = spss.getInt("RINGING MODE", 1);
		VibrationStatus = spss.getInt("VIBRATION MODE", 0);
		ringtone = spss.getInt("RINGTONE", 0);

		VnetLog.d(TAG, "IncomingCallActivity ringStatus " + RingStatus
				+ " vibrationstatus " + VibrationStatus + " ringtone "
				+ ringtone);

		// 3 is written and then read back, so ring_volumn is always 3 here. The volume saved in
		// finish() is overwritten at the next incoming call.
		spss.edit().putInt(RINGVOLUMN, 3).commit();
		int ring_volumn = spss.getInt(RINGVOLUMN, 3);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		audioManager = (AudioManager) curActivity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_RING, ring_volumn, 0);
		setVolumeControlStream(AudioManager.STREAM_RING);
		// The ringer mode is switched while the call rings and given back in onStop.
		ringerMode = audioManager.getRingerMode();
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		displayName = incomingCallInfo;
		if ((displayName == null) || "".equals(displayName)) {
			displayName = "Unknown";
		}

		VnetLog.d(TAG, "IncomingCallActivity: displayName = " + displayName);
		phoneNumberText.setText(displayName + "  Calling . . .");

		// A ringtone value outside 0..4 matches no case and leaves ring at its previous value.
		if (RingStatus == 1) {
			audioManager.setSpeakerphoneOn(true);

			switch (ringtone) {
			case 0:
				ring = R.raw.ringin;
				VnetLog.d("incall", "<<<<<<<<<getring0<<<<<");
				break;
			case 1:
				ring = R.raw.ringin1;
				VnetLog.d("incall", "<<<<<<<<<getring1<<<<<");
				break;
			case 2:
				ring = R.raw.ringin2;
				VnetLog.d("incall", "<<<<<<<<<getring2<<<<<");
				break;
			case 3:
				ring = R.raw.ringin3;
				VnetLog.d("incall", "<<<<<<<<<getring3<<<<<");
				break;
			case 4:
				ring = R.raw.ringin4;
				VnetLog.d("incall", "<<<<<<<<<getring4<<<<<");
				break;
			}
			mMediaPlayer = MediaPlayer.create(this, ring);

			if (VibrationStatus == 1) {
				vibrator.vibrate(pattern, 0);

			}

		} else {
			mMediaPlayer = null;
		}
		// Vibration runs whenever VibrationStatus is 1, even when ringing is off and no player
		// exists.
		if (VibrationStatus == 1) {
			vibrator.vibrate(pattern, 0);

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		VnetLog.d(TAG, "------>onStart<------");
		// The player exists only when ringing is on. It loops until onStop stops and releases it.
		if (mMediaPlayer != null) {

			mMediaPlayer.setLooping(true);
			VnetLog.d(TAG, "IncomingCallActivityincomingCall isLooping(): "
					+ mMediaPlayer.isLooping());
			mMediaPlayer.start();
		}
	}

	@Override
	protected void onResume() {

		// Clears the flag again whenever the screen returns to the foreground.
		rtn = 0;
		timeoutflag = false;
		super.onResume();
	}

	/**
	 * Called by the framework and also directly by every ending path, so it can run more than
	 * once. Nulling mMediaPlayer stops a second release, and Timer.cancel() may be repeated.
	 * Restoring ringerMode depends on showIncomingDetail having saved it first.
	 */
	protected void onStop() {

		super.onStop();
		VnetLog.d(TAG, "------>onStop<------");

		if (mMediaPlayer != null) {

			mMediaPlayer.setLooping(false);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		audioManager.setRingerMode(ringerMode);

		rtn = 0;

		// Set before cancelling so a message the timer has already posted is ignored by the
		// handler.
		timeoutflag = true;
		if (timerout != null)
			timerout.cancel();

		curActivity = null;
		vibrator.cancel();
		finish();

		if (RegActivity.regActivity != null) {
			RegActivity.regActivity.finish();
		}
		if (Luncher.NM != null) {
			Luncher.NM.cancel(331079241);
		}
	}

	protected void onDestroy() {
		VnetLog.d(TAG, "------>onDestroy<------");
		super.onDestroy();
	}

	/**
	 * Saves the current ring-stream volume under RINGVOLUMN each time the screen finishes,
	 * including from onStop.
	 */
	public void finish() {
		spss.edit().putInt(RINGVOLUMN,
				audioManager.getStreamVolume(AudioManager.STREAM_RING))
				.commit();
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of the headset key counts; repeats are ignored. It answers the call
		// as the answer button does. The volume keys set the ring volume; every other key, Back
		// too, is consumed.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				&& event.getRepeatCount() == 0) {

			VnetLog.d(TAG, "IncomingCallActivity; eventing:================="
					+ event.toString());
			// onClick is called directly, so this does not block it. It only stops a later touch
			// on the button from answering a second time.
			answerButton.setClickable(false);
			onClick(answerButton);
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		// Consuming the key keeps Back and other keys from leaving the ringing screen.
		return true;
	}

	/**
	 * Reads rid, callid and eventmsg from the message data, shows eventmsg, logs the ringing time
	 * and tears down. The time is whole seconds by integer division: a start at 10000 ms and an
	 * end at 42500 ms gives 32. It always returns 1.
	 */
	public int procTerminatedCall(Message msg) {
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
		String eventmsg = msg.getData().getString("eventmsg");

		VnetLog.d(TAG, "IncomingCallActivity: procTerminatedCall(), rid = "
				+ rid);
		VnetLog.d(TAG, "IncomingCallActivity: procTerminatedCall(), callid = "
				+ callid);
		VnetLog.d(TAG, "IncomingCallActivity: procTerminatedCall(), eventmsg = "
				+ eventmsg);
		Toast.makeText(curActivity, eventmsg, Toast.LENGTH_LONG).show();
		endtime = SystemClock.elapsedRealtime();
		long difftime = (endtime - starttime) / 1000;

		onStop();
		VnetLog
				.d(TAG,
						"IncomingCallActivity: procTerminatedCall(), call terminated after = "
								+ difftime + " seconds");

		return 1;
	}

	/**
	 * Writes CALL_STATUS_PICKUP to the row for this call. Declined and timed-out calls write
	 * CALL_STATUS_MISSED.
	 */
	public void updateCall(String remoteid, long callid, int ts, int iip,
			int iport, int eip, int eport, String incomingCallInfo, String udid) {

		VnetLog.d(TAG, "IncomingCallActivity: updateCall(): " + remoteid);

		// A new DatabaseManager is opened for each write and closed right after it.
		DatabaseManager dbm = new DatabaseManager(context);
		ContentValues values = new ContentValues();
		values.put("callremoteid", remoteid);
		values.put("callerid", callid);
		values.put("calllocalid", Luncher.myLocalID);
		values.put("calllocalname", Luncher.myLocalName);
		values.put("callremotename", incomingCallInfo);
		values.put("calltime", Integer.toString(ts));
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_PICKUP));
		VnetLog.d(TAG, "IncomingCallActivity: updateCall() CALL_REMOTEID = "
				+ remoteid);
		VnetLog.d(TAG, "IncomingCallActivity: updateCall() CALL_CALLID = "
				+ callid);
		VnetLog.d(TAG, "IncomingCallActivity: updateCall() CALL_REMOTENAME = "
				+ incomingCallInfo);
		VnetLog.d(TAG, "IncomingCallActivity: updateCall() CALL_STATUS = "
				+ values.getAsString("callstatus"));

		// The row is chosen by callid cut to int. The ip and port arguments are not part of the
		// values written.
		dbm.updateCall((int) callid, values);

		dbm.close();
	}

	/**
	 * Writes the same columns as updateCall plus calldirection = incoming, with status missed. It
	 * goes through the same dbm.updateCall keyed by the int call id.
	 */
	public void insertMissedCall(String remoteid, long callid, int ts, int iip,
			int iport, int eip, int eport, String incomingCallInfo, String udid) {

		VnetLog.d(TAG, "IncomingCallActivity: insertMissedCall(): " + remoteid);

		DatabaseManager dbm = new DatabaseManager(context);
		ContentValues values = new ContentValues();
		values.put("callremoteid", remoteid);
		values.put("callerid", callid);
		values.put("calllocalid", Luncher.myLocalID);
		values.put("calllocalname", Luncher.myLocalName);
		values.put("callremotename", incomingCallInfo);
		values.put("calltime", Integer.toString(ts));
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_MISSED));
		values.put("calldirection", Integer.toString(DatabaseHelper.CALL_DIRECTION_INCOMING));
		VnetLog.d(TAG, "IncomingCallActivity: insertMissedCall() CALL_REMOTEID = "
				+ remoteid);
		VnetLog.d(TAG, "IncomingCallActivity: insertMissedCall() CALL_CALLID = "
				+ callid);
		VnetLog.d(TAG,
				"IncomingCallActivity: insertMissedCall() CALL_REMOTENAME = "
						+ incomingCallInfo);

		dbm.updateCall((int) callid, values);

		dbm.close();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Decline path: rejects the call in the stack, records it as missed, disarms the timeout,
		// then tears down.
		case R.id.decline_incoming_call:

			general.getInstance().AnswerCall((int) callid, false); // decline

			insertMissedCall(rid, callid, ts, iip, iport, eip, eport,
					incomingCallInfo, udid);

			timeoutflag = true;
			timerout.cancel();

			onStop();
			break;
		// Answer path: passes the call details to the call UI, records a pickup, then answers in
		// the stack and tears down.
		case R.id.answer_incoming_call:

			phoneNumberText.setText(displayName);

			Bundle bundle = new Bundle();
			bundle.putString("phoneInfo", displayName);
			bundle.putString("remoteid", rid);
			bundle.putLong("callid", callid);
			bundle.putInt("type", IncomingCall);

			// With no tab host, Luncher is started with the details under "incoming_call".
			// Otherwise the "Calls" tab is selected and the bundle goes straight to
			// DialPadActivity.startCall.
			if (Luncher.tabHost == null) {
				Intent intent = new Intent(this, Luncher.class);
				intent.putExtra("incoming_call", bundle);
				startActivity(intent);
			} else {
				Luncher.tabHost.setCurrentTabByTag("Calls");
				((DialPadActivity) DialPadActivity.dialActivity).startCall(bundle);
			}

			DialPadActivity.currentRemoteName = displayName;

			updateCall(rid, callid, ts, iip, iport, eip, eport, incomingCallInfo, udid);

			if (Luncher.radioGroup != null)
				Luncher.radioGroup.setVisibility(View.VISIBLE);

			// The stack is told to answer only after the call screen has the bundle and the pickup
			// row is written.
			general.getInstance().AnswerCall((int) callid, true); // answer

			answerButton.setClickable(false);

			timeoutflag = true;

			timerout.cancel();
			onStop();
			break;

		}
	}
}
