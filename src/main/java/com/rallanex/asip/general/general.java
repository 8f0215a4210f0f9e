/*
 * Connects the app to a native SIP stack. Public synchronized methods pass one request at a time
 * to handleAction, which makes the native call on its own thread, and private static callbacks
 * turn SIP events into Messages for Luncher.cbHandler. Call state lives in static fields that
 * other classes read: callid gates the PlayRun and RecordRun loops, and isHold and isMute make
 * those loops use silence. getInstance must run first, since it picks the sample rate and creates
 * the object whose monitor the request handshake uses.
 */
package com.rallanex.asip.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.dalnodex.callcard.IncomingCallActivity;
import com.dalnodex.callcard.Luncher;
import com.dalnodex.callcard.Start;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.VnetLog;

/**
 * Bridge to the native SIP stack. The public synchronized methods wait until no other caller's
 * request is in hand, store their arguments in static fields, set action, and block until
 * handleAction has made the native call on its own thread and reset action.
 */
public class general {
	/**
	 * Request codes stored in action; PHONE_ACTION_NONE means no request is pending, which is what
	 * handleAction waits on and awaitDone waits for.
	 */
	private static final int PHONE_ACTION_NONE = 0;
	public static final int PHONE_SIP_ACTION_ERROR = 117;
	private static final int PHONE_ACTION_REGISTER = 1;
	private static final int PHONE_ACTION_UNREGISTER = 2;
	private static final int PHONE_ACTION_CALL = 3;
	private static final int PHONE_ACTION_ANSWER = 4;
	private static final int PHONE_ACTION_HANGUP = 5;
	private static final int PHONE_ACTION_HOLD = 6;
	private static final int PHONE_ACTION_UNHOLD = 7;
	private static final int PHONE_ACTION_TRANSFER = 8;
	private static final int PHONE_ACTION_STUN = 9;
	private static final int PHONE_ACTION_DTMF = 10;
	private static final int PHONE_ACTION_CODEC = 11;
	private static final int PHONE_ACTION_RESTART_SIP = 12;
	private static final int PHONE_ACTION_LOGSET = 13;
	private static final int PHONE_ACTION_CODECS = 14;
	public final static int PHONE_ACTION_CALL_REGISTER = 19;
	public final static int PHONE_ACTION_RESEND_STARTPKT = 18;
	public final static int PHONE_ACTION_START_ERROR = 17;
	public final static int PHONE_ACTION_SESSION = 16;
	//////////////////////////////////////gloable variable/////////////////
	private static int regid = -1; // register user id
	/**
	 * A value of -1 means no call. The value is set by makecall, answering and the incoming or
	 * connected callbacks, and reset to -1 on hangup or when the call ends, which also ends the
	 * audio loops that run while it is at least 0.
	 */
	public static int callid = -1; // callid,will be set when make call or
									// incoming call
	public static int num = 0;
	public static boolean isMute = false;
	public static boolean isHold = false;
	public static boolean CallType = false; // true: outgoing , false:incoming
	public static String device_token = "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234";
	public static String session = "00000000000000000000000000000000";// 32d
	private static String TAG = "general";
	/**
	 * Capture rate for new RecordRun objects: getInstance sets 44100 for the model strings it
	 * matches and 8000 otherwise.
	 */
	public static int samplerate = general.DEFAULT_SAMPLE_RATE;
	/**
	 * StartAudioDevice leaves the audio mode unchanged for any value other than 0, 1 or 2.
	 */
	public static int callmode = 0;// 0:auto;1:incall;2:normal modle
	private static boolean samsung = false;
	private static boolean motorola = false;
	private static boolean sony = false;
	public static boolean noincallmode = false;
	private static int isPushCall = general.PUSH_CALL_NO;
	private static final int PUSH_CALL_YES = 1;
	private static final int PUSH_CALL_NO = 0;
	/**
	 * Set to CALL_OUTGOING by MakeCall and CALL_INCOMING by onIncomingCall, then sent with
	 * TYPE_CALL_TERMINATED.
	 */
	public static int callDirection = -1;
	public static final int CALL_OUTGOING = 0;
	public static final int CALL_INCOMING = 1;
	
	/**
	 * Values put under the "type" key of each Message sent to Luncher.cbHandler.
	 */
	public final static int TYPE_CALL_TERMINATED = 22;
	public final static int TYPE_SIP_ONRIGESTER = 25;
	public final static int TYPE_CONNECTED_SIP_CALL = 24;
	public final static int TYPE_GET_SIP_BALANCE = 23;
	public final static int TYPE_INCOMING_CALL = 21;
	public final static int DEFAULT_SAMPLE_RATE = 8000;
	public final static int DEFAULT_FRAME_SIZE = 320;
	public final static int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Its monitor is the lock for the whole request handshake between callers and handleAction.
	 */
	private static general instance = null;

	protected general() {

	}

	/**
	 * Reads the device model only on the first call; later calls return the same object. Example:
	 * a model containing "GT-" gets noincallmode but stays at 8000 Hz, while one containing "SGH-"
	 * gets both noincallmode and 44100 Hz.
	 */
	public static general getInstance() {
		if (instance == null) {
			noincallmode = Build.MODEL.contains("SAMSUNG")
					|| Build.MODEL.contains("SPH-")
					|| Build.MODEL.contains("SGH-")
					|| Build.MODEL.contains("GT-") || Build.MODEL.contains("MB");
			samsung = Build.MODEL.contains("SAMSUNG")
					|| Build.MODEL.contains("SPH-")
					|| Build.MODEL.contains("SGH-");
			motorola = Build.MODEL.contains("Droid")
					|| Build.MODEL.contains("A955");
			sony = Build.MODEL.contains("E10i");
			if(samsung || motorola || sony){
				samplerate = 44100;
			}else{
				samplerate = DEFAULT_SAMPLE_RATE;
			}
			instance = new general();
		}
		return instance;
	}

	/**
	 * instance.wait() needs the caller to hold instance's monitor, as the synchronized methods do
	 * when called on getInstance(). Waiting releases that monitor, which lets handleAction and
	 * other callers in. Every exception, including interrupts, is swallowed, so each caller
	 * rechecks its condition in a loop.
	 */
	public void staticWait() {
		try {
			instance.wait();
		} catch (Exception ex) {
		}
	}

	/**
	 * The same monitor rule applies, but here an IllegalMonitorStateException is not caught. All
	 * waiters wake: the action thread and the callers each check what they wait for.
	 */
	public void staticNotify() {
		instance.notifyAll();
	}

	/** True from a caller's entry until its action is done. */
	private static boolean busy = false;

	/** A caller's first step: waits while another caller's request is in hand, then takes it. */
	private void enter() {
		while (busy) {
			staticWait();
		}
		busy = true;
	}

	/** Waits until handleAction has done this caller's action, then lets the next caller in. */
	private void awaitDone() {
		// Only handleAction resets action, after the native call, so on exit callid, regid or
		// actionret hold this request's outcome; clearing busy and notifying then wakes callers
		// blocked in enter.
		while (action != PHONE_ACTION_NONE) {
			staticWait();
		}
		busy = false;
		staticNotify();
	}

	/**
	 * Returns the previous rate; RecordRun reads the rate at construction, so only recorders
	 * created afterwards use the new one.
	 */
	public static int setSampleRate(int ssample) {
		int old = samplerate;
		samplerate = ssample;
		return old;
	}

	public static int getSampleRate() {
		return samplerate;
	}

	/**
	 * The result goes to StartService; the posted message carries only its type.
	 */
	private static void onRegister(int regid, int r, int code, String errreason) {
		VnetLog.d(TAG, TAG + ": onregister, regid = " + regid + ", result = "
				+ r + ", errcode =" + code + ", status=" + errreason);
		StartService.setRegisterResult(regid, errreason);
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_SIP_ONRIGESTER);
		message.setData(bundle);
		if(Luncher.cbHandler != null)
			Luncher.cbHandler.sendMessage(message);
	}

	private static void onIncomingCall(String displayName, String phonenum,
			int callno, int accid) {
		// callid is taken before the checks, so it holds callno even when the call is ignored for
		// an invalid account or as a push call.
		callid = callno;
		VnetLog.d(TAG, TAG + ": onincomingcall, display=" + displayName
				+ " phone=" + phonenum + " call no=" + callno + " accid="
				+ accid);
		if (Luncher.accountIsValid == false) {
			VnetLog.d(TAG, TAG
					+ ": onIncomingCall(), account is invalid");
			return;
		} else if (isPushCall == PUSH_CALL_YES) {
			VnetLog.d(TAG, TAG
					+ ": onIncomingCall(), PUSH CALL not supported yet");
			return;
		} else {
			callDirection = CALL_INCOMING;
			VnetLog.d(TAG, TAG + ": onIncomingCall(), callState is CallIncomingRinging");
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("type", TYPE_INCOMING_CALL);
			bundle.putString("disp", displayName);
			bundle.putString("phone", phonenum);
			bundle.putLong("callNo", callno);
			bundle.putString("accid", Integer.toString(accid));
			// The bundle stores the number under both "phone" and "rid", and callno under both
			// "callNo" and "callid".
			bundle.putString("rid", phonenum);
			bundle.putLong("callid", callno);
			bundle.putString("displayName", displayName);
			message.setData(bundle);
			// With no handler registered, the incoming-call activity is started from
			// StartService.context with the bundle as its "bundle" extra; FLAG_ACTIVITY_NEW_TASK
			// is required to start an activity from a non-activity context.
			if(Luncher.cbHandler != null){
				Luncher.cbHandler.sendMessage(message);
			}else{
				VnetLog.d(TAG,"onIncomingCall : Luncher.cbHandler = " + Luncher.cbHandler);				
				
				Context context = StartService.context;
				Intent intent = new Intent(
						Luncher.ACTION_CALL_INCOMING)
						.setClass(context,
								IncomingCallActivity.class)
						.setFlags(
								Intent.FLAG_ACTIVITY_NO_HISTORY
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bundle", bundle);
				context.startActivity(intent);
			}
		}
	}

	private static void onConnectedCall(String phonenum, int regid, int callid) {
		VnetLog.d(TAG, TAG + ": onConnectedCall: phonenum = " + phonenum
				+ "; regid = " + regid + " callNo = " + callid);

		general.callid = callid;

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_CONNECTED_SIP_CALL); 
		bundle.putLong("callid", callid);
		message.setData(bundle);
		if (Luncher.cbHandler != null)
			Luncher.cbHandler.sendMessage(message);
	}

	/**
	 * Stops both audio threads and resets the audio mode before posting TYPE_CALL_TERMINATED with
	 * the reason and callDirection; it leaves general.callid alone, and each caller resets it
	 * afterwards.
	 */
	static private void stopOngoingCallWithReason(String message, long callid) {
		VnetLog.d(TAG, TAG + ": stopOngoingCallWithReason");
		int now = (int) (System.currentTimeMillis() / 1000);
		StopAudioDevice();

		Message message_type = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_CALL_TERMINATED);
		bundle.putLong("callid", callid);
		bundle.putString("eventmsg", message);
		bundle.putInt("callDirection", callDirection);
		message_type.setData(bundle);
		if (Luncher.cbHandler != null)
			Luncher.cbHandler.sendMessage(message_type);
		else
			VnetLog.d(TAG, "stopOngoingCallWithReason : Luncher.cbHandler == null ");

	}

	private static void onBusyCall(int callid) {
		VnetLog.d("general", "busycall: callNo=" + callid);
		stopOngoingCallWithReason("Remote Peer is busy.", callid);
		general.callid = -1;
	}

	private static void onInvalidNumberCall(int callid) {
		VnetLog.d(TAG, TAG + ": onInvalidNumber, callid=" + callid);
		stopOngoingCallWithReason("Remote Peer is not available.",
				callid);
		general.callid = -1;
	}

	
	private static void onVMNotification(int regid, String voicemail,
			int new_msgs, String urlpara) {
		VnetLog.d(TAG, TAG + ": regid=" + regid + " uri=" + voicemail
				+ " num=" + new_msgs + " username=" + urlpara);
	}

  	public static native int initcallback();
  	
	public static native int callsysteminit(String logfile, String wav,
			String stun, String proxy, String outproxy, String local,
			String rtp, int ec);

	private static native int callregister(String host, String user,
			String disp, String authuser, String passwd, String proxy,
			String realm, int tport, int secure_Switch);

	private static native int callunregister(int regid);

	private static native int makecall(int regid, String url);

	private static native void answercall(int callid, boolean accept);

	private static native void hangupcall();

	private static void onHangupCall(int callid) {
		VnetLog.d("general", "onhangupcall, callid=" + general.callid
				+ " callNo =" + callid);
		stopOngoingCallWithReason("Remote hangup the call.", callid);
		general.callid = -1;
	}

	private static native void holdcall();

	private static native void unholdcall();

	private static native void transfercall();

	public static native void audiowritetopjsip(byte audiodata[], int size);

	public static native int audioreadfrompjsip(byte audiodata[], int size);

	private static native int senddtmf(int callid, String digit);

	private static native int setstunserver(String serverip);

	private static native void setcodec(int codec);

	private static native void setcodecs(int codecs[], int size);

	private static native void transfercall(String url, int callid);

	private static native int callsystemrestart();

	private static native void enablelog(int logstate);

	private static void onDisableStunServer() {
		StartService.disablestun();
		VnetLog.d("general", "on disable stun server");
	}

	/**
	 * StartRecord signals any previous instance to stop before replacing it, and StopRecord
	 * signals and clears it; neither waits for the thread, so an old loop may still finish a pass.
	 */
	private static RecordRun record = null;

	private static void StartRecord() {
		VnetLog.d("general", "StartRecord");
		if (record != null) {
			record.stopRecord();
		}
		record = new RecordRun();
		Thread thread = new Thread(record);
		thread.start();
	}

	private static void StopRecord() {
		VnetLog.d("general", "StopRecord");
		if (record != null) {
			record.stopRecord();
		}
		record = null;
	}

	/**
	 * Handled the same way as record, through stopPlay.
	 */
	private static PlayRun play = null;

	private static void StartPlay() {
		VnetLog.d("general", "StartPlay");
		if (play != null) {
			play.stopPlay();
		}
		play = new PlayRun();
		Thread thread = new Thread(play);
		thread.start();

	}

	private static void StopPlay() {
		VnetLog.d("general", "StopPlay");
		if (play != null) {
			play.stopPlay();
		}
		play = null;
	}

	/**
	 * With callmode 0, noincallmode devices end in MODE_NORMAL and others in MODE_IN_CALL.
	 * Playback is started before capture.
	 */
	private static void StartAudioDevice() {
		AudioManager audiomanager = (AudioManager) Start.getAppContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (callmode == 0) {
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
			if (noincallmode) {
				audiomanager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		if (callmode == 1) {
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
		}
		if (callmode == 2) {
			audiomanager.setMode(AudioManager.MODE_NORMAL);
		}
		StartPlay();
		StartRecord();
	}

	/**
	 * Signals both threads to stop, then leaves the audio mode at MODE_NORMAL after passing
	 * through MODE_IN_CALL.
	 */
	private static void StopAudioDevice() {
		StopPlay();
		StopRecord();
		AudioManager audiomanager = (AudioManager) Start.getAppContext()
				.getSystemService(Context.AUDIO_SERVICE);
		audiomanager.setMode(AudioManager.MODE_IN_CALL);
		audiomanager.setMode(AudioManager.MODE_NORMAL);
	}

	// actions
	private static int action = PHONE_ACTION_NONE;
	/**
	 * Result of PHONE_ACTION_RESTART_SIP, returned by RestartSipStack. The pending request code,
	 * action, is written by a caller between enter and awaitDone and cleared only by handleAction.
	 */
	private static int actionret = 0;
	/**
	 * These fields carry a request's arguments to handleAction: they are written before
	 * staticNotify, read there, and keep their values afterwards.
	 */
	private static String aphonenum;
	private static String l_host;
	private static String l_user;
	private static String l_display;
	private static String l_auth;
	private static String l_pass;
	private static String l_proxy;
	private static String l_realm;
	private static int l_timeout;
	private static int l_allow_contact_rewrite;
	private static String l_stun;
	private static String dtmfkey;
	private static int l_codec;
	private static int l_size;
	private static int[] l_codecs;
	private static int l_logstate;
	private static AudioManager audioManager;
	private static SharedPreferences sharedPreferences;
	public static String status;
	
	
	/**
	 * Returns the callid that handleAction got from makecall; when that is -1, no audio is
	 * started. callDirection and CallType are set even if the call fails.
	 */
	public synchronized int MakeCall(int regid, String phonenumber) {
		enter();
		callDirection = CALL_OUTGOING;
		CallType = true;
		action = PHONE_ACTION_CALL;
		aphonenum = phonenumber;
		general.regid = regid;
		staticNotify();
		awaitDone();
		return callid;
	}

	/**
	 * Accepting stores callid for answercall and starts audio; declining sends the hangup request
	 * instead, which stops audio and sets callid to -1 without using the callid argument.
	 */
	public synchronized void AnswerCall(int callid, boolean accept) {
		enter();
		if (accept) {
			general.callid = callid;
			action = PHONE_ACTION_ANSWER;
			staticNotify();
			awaitDone();
		} else {
			action = PHONE_ACTION_HANGUP;
			staticNotify();
			awaitDone();
		}

	}

	public synchronized void HoldCurrentCall() {
		enter();
		// isHold is set before the native hold, so both audio threads switch to silence at once;
		// UnHoldCurrentCall clears it first in the same way.
		isHold = true;
		action = PHONE_ACTION_HOLD;
		staticNotify();
		awaitDone();
	}

	public synchronized void UnHoldCurrentCall() {
		enter();
		isHold = false;
		action = PHONE_ACTION_UNHOLD;
		staticNotify();
		awaitDone();
	}

	public synchronized void HangUp() {
		enter();
		if (CallType == true) {
			VnetLog.d(TAG, TAG + ": call_id" + callid);
		}
		action = PHONE_ACTION_HANGUP;
		staticNotify();
		awaitDone();
	}

	public synchronized void SendDtmf(String dtmf) {
		enter();
		action = PHONE_ACTION_DTMF;
		dtmfkey = dtmf;
		staticNotify();
		awaitDone();
	}

	public synchronized void TransferCall(String phonenumber) {
		enter();
		aphonenum = phonenumber;
		action = PHONE_ACTION_TRANSFER;
		staticNotify();
		awaitDone();
	}

	public synchronized void SetStunServer(String stunserver) {
		enter();
		l_stun = stunserver;
		action = PHONE_ACTION_STUN;
		staticNotify();
		awaitDone();
	}

	public synchronized void CallUnregister(int regid) {
		enter();
		action = PHONE_ACTION_UNREGISTER;
		general.regid = regid;
		staticNotify();
		awaitDone();
	}
	/**
	 * Not synchronized; it makes the native call on the calling thread, and handleAction also uses
	 * it for PHONE_ACTION_REGISTER. A null or empty auth falls back to user. The sixth and seventh
	 * arguments go to callregister's proxy and realm slots, and handleAction supplies l_proxy and
	 * then l_realm.
	 */
	public int CallRegister(String host, String user, String display,
			String auth, String passwd, String realm, String proxy,
			int timeout, int allow_contact_rewrite) {
		VnetLog.d(TAG, TAG + ": host=" + host);
		VnetLog.d(TAG, TAG + ": authuser = "+(auth==null||auth.length()==0?user:auth));
		return callregister(host, user, display, (auth==null||auth.length()==0?user:auth), passwd, realm, proxy, timeout, allow_contact_rewrite);		
	}
	public synchronized int RestartSipStack() {
		enter();
		// Cleared first, so the value returned is callsystemrestart's result for this request.
		actionret = 0;
		action = PHONE_ACTION_RESTART_SIP;
		staticNotify();
		awaitDone();
		return actionret;
	}

	public synchronized void SetCodecs(int cds[], int size) {
		enter();
		// Reads the flags cds[0] through cds[4], and each flag equal to 1 adds codec number
		// index+1, in index order. Example: {1,0,1,0,0} gives l_codecs {1,3} with l_size 2, and no
		// flags set gives {1,2,3}. cds needs at least five entries, and size must be at least the
		// number of flags.
		int sum = 0;
		int i = 0;
		int j = 0;
		for (i = 0; i < 5; i++) {
			if (cds[i] == 1) {
				sum++;
			}
		}
		if (sum != 0) {
			int mcodecs[] = new int[size];
			for (i = 0, j = 0; i < 5; i++) {
				if (cds[i] == 1) {
					mcodecs[j] = i + 1;
					j++;
				}
			}
			l_codecs = new int[sum];
			l_size = sum;
			for (i = 0; i < sum; i++) {
				l_codecs[i] = (mcodecs[i] > 0 && mcodecs[i] <= 5) ? mcodecs[i]
						: 1;
				VnetLog.d("general", "codec[" + i + "]=" + l_codecs[i]);
			}
		} else {
			l_codecs = new int[3];
			l_codecs[0] = 1;
			l_codecs[1] = 2;
			l_codecs[2] = 3;
			l_size = 3;
		}
		action = PHONE_ACTION_CODECS;
		staticNotify();
		awaitDone();
	}

	public synchronized int CallRegisterSync(String host, String user, String display,
			String authuser,String passwd,String proxy,String realm,int timeout,int allow_contact_rewrite){
		enter();
		// Cleared first, so the returned id is the one CallRegister produced for this request.
		regid = -1;
		l_host = host;
		l_user = user;
		l_display = display;
		l_auth = authuser;
		l_pass = passwd;
		l_proxy = proxy;
		l_realm = realm;
		l_timeout = timeout;
		l_allow_contact_rewrite = allow_contact_rewrite;
		action = PHONE_ACTION_REGISTER;
		staticNotify();
		awaitDone();
		return regid;
	}

	public synchronized void SetLogSync(int state) {
		enter();
		action = PHONE_ACTION_LOGSET;
		l_logstate = state;
		staticNotify();
		awaitDone();
	}

	/**
	 * Calls the native setter directly on the calling thread, without the handshake.
	 */
	public void SetLog(int state) {
		enablelog(state);
	}
	/**
	 * This never returns, so it needs a dedicated thread. It must be called on getInstance() so it
	 * locks the same monitor the callers wait on. It waits while action is PHONE_ACTION_NONE, so
	 * a wake-up that brings no action notifies no one; unknown values fall through the switch.
	 */
	public synchronized void handleAction() {
		// The monitor is held except inside wait, so callers can set action only while this thread
		// waits; during a native call they block on entry to their synchronized methods.
		while (true) {
			while (action == PHONE_ACTION_NONE) {
				staticWait();
			}
			VnetLog.d(TAG, TAG + ": action in handleAction=" + action);
			switch (action) {
			case PHONE_ACTION_REGISTER:
				regid = CallRegister(l_host, l_user, l_display, l_auth,
						l_pass, l_proxy, l_realm, l_timeout,
						l_allow_contact_rewrite);
				break;
			case PHONE_ACTION_UNREGISTER:
				callunregister(regid);
				break;
			case PHONE_ACTION_CALL:
				callid = makecall(regid, aphonenum);
				// Audio starts only for a placed call.
				if (callid != -1) {
					StartAudioDevice();
				}
				VnetLog.d(TAG, TAG + ": Make call return callid=" + callid);
				break;
			case PHONE_ACTION_ANSWER:
				answercall(callid, true);
				StartAudioDevice();
				break;
			case PHONE_ACTION_HANGUP:
				// Audio threads are signalled before the native hangup, and callid -1 also ends
				// their loops.
				StopAudioDevice();
				hangupcall();
				VnetLog.d("general", " hangup  callid=" + callid);
				callid = -1;
				break;
			case PHONE_ACTION_HOLD:
				holdcall();
				break;
			case PHONE_ACTION_UNHOLD:
				unholdcall();
				break;
			case PHONE_ACTION_TRANSFER:
				transfercall(aphonenum, callid);
				break;
			case PHONE_ACTION_STUN:
				setstunserver(l_stun);
				break;
			case PHONE_ACTION_DTMF:
				senddtmf(callid, dtmfkey);
				break;
			case PHONE_ACTION_CODEC:
				setcodec(l_codec);
				break;
			case PHONE_ACTION_CODECS:
				setcodecs(l_codecs, l_size);
				break;
			case PHONE_ACTION_RESTART_SIP:
				actionret = callsystemrestart();
				break;
			case PHONE_ACTION_LOGSET:
				enablelog(l_logstate);
				break;
			}
			// Clearing action and notifying all waiters wakes the caller in awaitDone; callers in
			// enter stay blocked until awaitDone clears busy.
			action = PHONE_ACTION_NONE;
			staticNotify();
		}
	}
	
}
