/*
 * Drives a phone dialer in a single activity, swapping between a dial pad and an in-call control
 * view. Keypad taps build a number in the entry box. The call button runs makePhoneCall, which
 * checks the number, rewrites it with the country's dialing prefixes into a SIP address, asks the
 * SIP stack singleton to call, switches to the call view through startCall and logs the call in
 * CallHistory. proSipCallConnected starts a one-second duration ticker, while procTerminatedCall
 * and the end buttons call stopCall, which resets shared state and rebuilds the pad with initDial.
 * Most call state sits in public or private static fields, so it outlives each rebuilt view, and a
 * 60-second timer ends calls that never connect.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rallanex.asip.general.general;
import com.dalnodex.callcard.db.DatabaseHelper;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.http.HttpRequest;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.FileUtil;
import com.dalnodex.callcard.util.RecordTool;
import com.dalnodex.callcard.util.VnetLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Handles its own clicks and long clicks for every key and call button, dispatching on the view id
 * in onClick and onLongClick.
 */
public class DialPadActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	private static final String TAG = "DialPadActivity";
	/**
	 * Points at the live instance from onCreate until onDestroy; dialogs, toasts and the contacts
	 * observer use it as their context.
	 */
	public static Activity dialActivity = null;	
    public AutoCompleteTextView sip_uri_box;
    private Button calltransfer, keyboard, recording;
    private Button hold, mute, speakeron;
    private ImageView endcall;
	private ImageView hideKeyboard, hide_end_call;
	private ViewFlipper viewFlipper;
	/**
	 * Holds whichever of dialpad or makeCall is on screen; onPause compares it with makeCall to
	 * decide whether to post the in-call notification.
	 */
	private static View current_view;
	public static View makeCall;
	private static View dialpad;
	public static TextView tv1, tv_call_state, call_show_all;
	
	LayoutInflater flater;
	ImageView image;
	ImageView logobar;
	Bitmap photo;
	private ContactsObserver cObserver;
	public Intent intent = null;
	private long restarttime = 0L;
	public boolean hasSDcard = false;
	private RecordTool recordTool = null;
	
    public static boolean callsEditable = false;
    public static String currentRemoteName = "";
	/**
	 * Set by onLongClick on backspace or 0. Android still delivers a click after a long press that
	 * returns false, and onClick uses this flag to skip that one click and then clears it.
	 */
	private static boolean LongClick = false;
	/**
	 * Values for viewFlipperNum: 1 is the DTMF keypad and 2 is entering a transfer target.
	 * keyboardListener and the hide_end_call button read the current mode.
	 */
	private static final int viewFlipperKeyboard = 1;
	private static final int viewFlipperCallTransfer = 2;
	
	private static int viewFlipperNum = 0;
	/**
	 * Shared by makePhoneCall and the static getCountryPrefix. onDestroy closes and nulls it, and
	 * getCountryPrefix then reopens one on the service context.
	 */
	private static DatabaseManager  calldbM = null;
	private static String HTTP_FIND_ACCOUNT_URL = "https://"
			+ Consts.Https.HTTP_SERVER + "/talksrv/ts_find_account.php";
	private static SharedPreferences preferences = null;
	
    /**
     * Name of a preferences file. Its CURRENTPHONE entry keeps the last valid phone number
     * dialled, which the call button restores when the box is empty.
     */
    private static final String historynum = "historynum";
	private static final String CURRENTNUM = "CURRENTNUM";
	private static final String CURRENTPHONE = "CURRENTPHONE";	
	
	/**
	 * Filled by the background lookup in initDial. countryInfo is the stored raw string,
	 * countryCodeNum is the digits between '+' and ')', and the two prefixes come from the
	 * database for that code; getfinalNum reads all of them.
	 */
	public static String countryInfo = "";
	public static String countryCodeNum = "";	
    public static String internationalPrefix = "";
    public static String longdistancePrefix = "";;
	
    /**
     * Press counters for the in-call toggles, where an odd value means the feature is on; stopCall
     * sets each back to 0.
     */
    private static int holdCount = 0;
    private static int muteCount = 0;
    private static int speakerCount = 0;
    private static int recordingCount = 0;
	
	
	// start outcall variables
    public static long makecallid = 0;
    public static String rid = "";
    public static String makeCallInfo = null;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Seconds from SystemClock.elapsedRealtime: starttime is set when the call connects and
     * endtime when it ends. time is the count the ticker shows, advanced by one per tick.
     */
    private static long starttime = 0L, endtime = 0L, time = 0L;
    /**
     * Values stored under "type" in the call bundle; startCall treats anything other than
     * IncomingCall as an outgoing call.
     */
    public static int IncomingCall = 1, MakeCall = 2;
    
    /**
     * When true, keypad presses also send DTMF tones through the SIP stack. The in-call keyboard
     * button sets it and initDial clears it.
     */
    private static boolean isDtmfkey = false;
    
    public static boolean isPhoneCall = true;
    private static boolean isSpeakerOn = false;   
    
    private AudioManager audioManager;			
	private SharedPreferences sharedPreferences;
	
	
	/**
	 * isInCall is set at the end of startCall and cleared in stopCall.
	 */
	public static boolean isInCall = false;
	/**
	 * Set once the call connects; it lets a later startCall show Connected and resume the duration
	 * count.
	 */
	private static boolean isEstablished = false;
	/**
	 * Accumulates the bundle given to startCall; stopCall clears it.
	 */
	private static Bundle savedBundle = new Bundle();
	
	private TextView tv_end_call, tv_hold, tv_mute, tv_speakeron, tv_recording;
	
	/**
	 * One shared pool for key clicks and call tones. hitOkSfx0 to hitOkSfx9 are the digit sounds
	 * and 10 and 11 are star and pound, each a sample id returned by load.
	 */
	public static SoundPool snd;
	public static int hitOkSfx0;
	public static int hitOkSfx1;
	public static int hitOkSfx2;
	public static int hitOkSfx3;
	public static int hitOkSfx4;
	public static int hitOkSfx5;
	public static int hitOkSfx6;
	public static int hitOkSfx7;
	public static int hitOkSfx8;
	public static int hitOkSfx9;
	public static int hitOkSfx10;
	public static int hitOkSfx11;
	public static int ringbackvoice, busycallvoice;  
	
	private ProgressDialog loadingProgressDialog = null;
	
	
	// Sip Preference 
	private SharedPreferences sipPreferences;
	
	
	/**
	 * timerout fires the 60-second no-answer check and ticktimer drives the one-second display.
	 * Their TimerTasks run off the main thread, so they only post messages to mhandler.
	 */
	private static Timer timer, timerout;
	public static TextView tickTimer;
	private static Timer ticktimer;
	/**
	 * Stays false from startCall until the call connects or ends; the timeout message only ends
	 * the call while it is still false.
	 */
	public static boolean timeoutflag;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        VnetLog.d(TAG, "------>onCreate<------");      
        VnetLog.d(TAG, " onCreate : isInCall = " + isInCall);
        
        // Set first so the observer and the dialog below have a context.
        dialActivity = this;
        
        //Start a db if necessary
		calldbM = new DatabaseManager(this);	
		
		if (cObserver == null) {
			// Watches every change under the contacts URI, descendants included; onDestroy
			// unregisters it.
			cObserver = new ContactsObserver(new Handler(), dialActivity);
			getContentResolver().registerContentObserver(
					ContactsContract.Contacts.CONTENT_URI, true, cObserver);
		}
		
		// Initialize   
		this.initDial();
		
		// A registration id of -1 means the SIP account has not registered yet, so a progress
		// dialog stays up until dismissProgress cancels it.
		if(StartService.SipRegisterID == -1){
			loadingProgressDialog = ProgressDialog.show(dialActivity, "",
					getString(R.string.Connect_Server));
		}

    }	
    
	
    // Initialize dial ui
	private void initDial() {
		VnetLog.d(TAG, "------>initDial<------");  
		
		flater = getLayoutInflater();
		// A fresh pad is inflated on every call to initDial, including from stopCall, so every
		// view lookup in keyboardListener targets the new layout.
		dialpad = flater.inflate(R.layout.dialpad, null);

		setContentView(dialpad);		

		current_view = dialpad;	
		
		// countryCodeNum is static, so this lookup runs once per process. The country string is
		// kept under "code" in REG_STORE, so the network lookup only happens while nothing is
		// stored there. It runs off the main thread, so the pad shows at once.
		if(countryCodeNum.equals("")){
			preferences = getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
			countryInfo = preferences.getString("code", "").toString();
			new Thread(new Runnable() {
				public void run() {
					if ("".equals(countryInfo)||countryInfo == null) {
						countryInfo = HttpRequest.getCountryCode(DialPadActivity.this, Consts.Https.IP_TO_COUNTRY_URL);
						preferences.edit().putString("code", countryInfo).commit();
					}
					if(!"".equals(countryInfo)&&countryInfo != null){
						// For a stored string such as "United Kingdom (+44)", begin is the '+' and
						// end is the ')', so countryCodeNum becomes "44". A string without either
						// character makes substring throw inside this thread.
						int begin = countryInfo.indexOf("+");
						int end = countryInfo.indexOf(")");
						countryCodeNum = countryInfo.substring(begin + 1, end).trim();
						VnetLog.d(TAG, "DialPadActivity: countryCodeNum = " + countryCodeNum); 
						getCountryPrefix(countryCodeNum);
					}
				}
			}).start();
		}	
		
		// makePhoneCall and onResume read regid and displayname from this file.
		sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);	
		
		// Only stopCall writes here, storing the call volume under "callin_volumn".
		sharedPreferences = getSharedPreferences("spSoundSetting", Context.MODE_PRIVATE);
		
		audioManager = (AudioManager)dialActivity.getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		// Each pad rebuild puts audio back into call mode on the earpiece and resets the speaker
		// flag to match.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);					
		isSpeakerOn = false;
		
		// Static so that stopCall can cancel the background-call notification posted by
		// showNotification.
		NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);	
		
		ImageView image_add_contact = (ImageView) findViewById(R.id.dial_add_contact);
		ImageView image_pstn = (ImageView) findViewById(R.id.dial_num_pstn);
		image_add_contact.setOnClickListener(this);
		image_pstn.setOnClickListener(this);
		
		isDtmfkey = false;
		
		keyboardListener();
		// The pool is made once and kept when stopCall rebuilds the pad, so a busy tone plays on;
		// onDestroy releases it.
		if (snd == null) {
			// Allows up to 15 simultaneous streams on the voice-call stream, so clicks follow the
			// in-call volume.
			snd = new SoundPool(15, AudioManager.STREAM_VOICE_CALL, 0);				
			hitOkSfx0 = snd.load(getBaseContext(), R.raw.click0, 0);
			hitOkSfx1 = snd.load(getBaseContext(), R.raw.click1, 0);
			hitOkSfx2 = snd.load(getBaseContext(), R.raw.click2, 0);
			hitOkSfx3 = snd.load(getBaseContext(), R.raw.click3, 0);
			hitOkSfx4 = snd.load(getBaseContext(), R.raw.click4, 0);
			hitOkSfx5 = snd.load(getBaseContext(), R.raw.click5, 0);
			hitOkSfx6 = snd.load(getBaseContext(), R.raw.click6, 0);
			hitOkSfx7 = snd.load(getBaseContext(), R.raw.click7, 0);
			hitOkSfx8 = snd.load(getBaseContext(), R.raw.click8, 0);
			hitOkSfx9 = snd.load(getBaseContext(), R.raw.click9, 0);
			hitOkSfx10 = snd.load(getBaseContext(), R.raw.clickstar, 0);
			hitOkSfx11 = snd.load(getBaseContext(), R.raw.clickpound, 0);
		
			ringbackvoice = snd.load(getBaseContext(), R.raw.ringback, 0);
			busycallvoice = snd.load(getBaseContext(), R.raw.busy_short, 0);
		}
		
	}	
	
	
	// Listen to keyboard
	private void keyboardListener(){

		sip_uri_box = (AutoCompleteTextView) findViewById(R.id.entry);
		
		// close cursor on init
		sip_uri_box.setCursorVisible(false);
		
	    ImageView image_0 = (ImageView) findViewById(R.id.dial_num_0);
		ImageView image_1 = (ImageView) findViewById(R.id.dial_num_1);
		ImageView image_2 = (ImageView) findViewById(R.id.dial_num_2);
		ImageView image_3 = (ImageView) findViewById(R.id.dial_num_3);
		ImageView image_4 = (ImageView) findViewById(R.id.dial_num_4);
		ImageView image_5 = (ImageView) findViewById(R.id.dial_num_5);
		ImageView image_6 = (ImageView) findViewById(R.id.dial_num_6);
		ImageView image_7 = (ImageView) findViewById(R.id.dial_num_7);
		ImageView image_8 = (ImageView) findViewById(R.id.dial_num_8);
		ImageView image_9 = (ImageView) findViewById(R.id.dial_num_9);
		ImageView image_star = (ImageView) findViewById(R.id.dial_num_star);
		ImageView image_pound = (ImageView) findViewById(R.id.dial_num_pound);
		ImageView image_back = (ImageView) findViewById(R.id.backspace);
		
		// Only 0 and backspace have long-press actions: 0 enters '+' into an empty box and
		// backspace clears the box.
		image_0.setOnLongClickListener(this);
		
		image_0.setOnClickListener(this);
		image_1.setOnClickListener(this);
		image_2.setOnClickListener(this);
		image_3.setOnClickListener(this);
		image_4.setOnClickListener(this);
		image_5.setOnClickListener(this);
		image_6.setOnClickListener(this);
		image_7.setOnClickListener(this);
		image_8.setOnClickListener(this);
		image_9.setOnClickListener(this);
		
		image_star.setOnClickListener(this);
		image_pound.setOnClickListener(this);
		
		image_back.setOnClickListener(this);
		image_back.setOnLongClickListener(this);
		
		// tv_end_call is null until startCall has run, so this relabelling is skipped on the bare
		// pad. In transfer mode the button reads Call and confirms the transfer; in keypad mode it
		// reads End Call.
		if(tv_end_call != null && viewFlipperNum == viewFlipperCallTransfer){
			tv_end_call.setText(getText(R.string.Call));
			hide_end_call.setBackgroundResource(R.drawable.hiden_keypad_bg);
		}
		else if(tv_end_call != null && viewFlipperNum == viewFlipperKeyboard){
			tv_end_call.setText(getText(R.string.End_Call));
			hide_end_call.setBackgroundResource(R.drawable.decline_bg);
		}
	}
	
	
    /**
     * Works only when the stored regid is not -1. For a valid number it saves the number for
     * redial, places the SIP call, opens the call view and then inserts a CallHistory row as an
     * outgoing call with duration 0. The call id is one past the current row count, so 12 rows
     * give 13.
     */
    public void makePhoneCall(String num) {
    	String phoneNum = num;
    	int regid = sipPreferences.getInt("regid", -1);
        String sipDisplayName = sipPreferences.getString("displayname", "");
        
    	VnetLog.d(TAG, "DialPadActivity: makePhoneCall regid = " + regid);
    	String destination = "";    	
        if (regid == -1) {
        	Consts.Methods.showDialog(
					dialActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_21)
							.toString());
        } else if (regid != -1) {
			if (checkPhoneNum(num)) {
				destination = getDest(num);							
				SharedPreferences gethistory = getSharedPreferences(historynum,
						Context.MODE_PRIVATE);
				if (Consts.Methods.IsPhoneNumber(phoneNum)) {
					gethistory.edit().putString(CURRENTPHONE, phoneNum)
							.commit();
				}

                // destination is the full SIP URI from getDest, while the history row and the
                // display keep the number as typed.
                general.getInstance().MakeCall(regid, destination);
				
				String phoneInfo = Contacts.getDisplayName(phoneNum);
				int contactID = Contacts.getContactID(phoneNum);
				currentRemoteName = phoneInfo != "" ? phoneInfo : phoneNum;
				
				// Unix seconds; the bundle stores them as an int.
				long ts = System.currentTimeMillis() / 1000;
				int callid = calldbM.getCallRows()+1;
				
				Bundle b = new Bundle();
				b.putString("remoteid", sipDisplayName);
				b.putInt("localid", Luncher.myLocalID);
				b.putInt("ts", (int)ts);
				b.putString("remoteName", destination);
				b.putString("phoneInfo",  phoneInfo != "" ? phoneInfo : phoneNum);
				b.putLong("callid", callid);
				b.putString("udid", StartService.UDID);
				b.putInt("type", MakeCall);
												
				isPhoneCall = true;
				
				// startCall runs before the history insert, so a failed insert is only logged and
				// the call carries on.
				startCall(b);		

				ContentValues values = new ContentValues();
				values.put("calllocalid", Luncher.myLocalID);
				values.put("calllocalname", Luncher.myLocalName);
				values.put("callremoteid", phoneNum);
				values.put("callcontactid", contactID);
				values.put("callremotename", phoneInfo != "" ? phoneInfo : phoneNum);
				values.put("carrier", "isPhoneCall");
				values.put("calltime", Long.toString(ts));
				values.put("callduration", Integer.toString(0));
				values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_PICKUP));
				values.put("calldirection", Integer.toString(DatabaseHelper.CALL_DIRECTION_OUTGOING));
				
				long rc = calldbM.insertNewCall(values);
				if (rc == -1) {
					VnetLog.d(TAG, "DialPadActivity: makeCall(), insert failed");
				} else {
					VnetLog.d(TAG, "DialPadActivity: makeCall(), rc = " + rc);
				}			
			}
		} else {
			Consts.Methods.showDialog(
					dialActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_22)
							.toString());
		}
	}
    
    /**
     * Builds a SIP URI from a dialled number. An address containing '@' yields an empty string;
     * anything else becomes "sip:", the normalised number from getfinalNum, '@' and a fixed server
     * with port.
     */
    private String getDest(String num) {
    	String domain = "sip.dialservice.example:5070";
    	String dest = "";
    	if (num.contains("@")) {
			dest = "";
		} else {
            dest = "sip:" + getfinalNum(num) + "@" + domain;
            VnetLog.d("general", dest);
		}

    	return dest;
	}       
    
    /**
	 * Checks that the network is available and the number is a valid phone number.
	 */
	public boolean checkPhoneNum(String num) {
		
		// The network is checked first, so an offline user sees only that message even when the
		// number is also bad.
		if (!Start.hasInternet(dialActivity)) {
			Consts.Methods.showDialog(
					dialActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Notification_6).toString());
			return false;
		}
		
		if (!"".equals(num) && Consts.Methods.IsPhoneNumber(num)) {
			return true;
		} else {
			Consts.Methods.showDialog(
					dialActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_24)
							.toString() + num);
			return false;
		}
	}   
	   
    
    /**
	 * This method is called to check if the user is EasyTalk user
	 */
	public static String[] isEasytalkUser(String phoneoremail) {
		
		// Returns a two-element array where index 0 is the account id and index 1 is the display
		// name. Empty input returns both as empty strings. If the request fails, response stays
		// null, the JSON parse throws and both entries end up null. A found account with an empty
		// name falls back to the input.
		String[] rst = { "", "" }; // index:0 rid; 1 name

		if ("".equals(phoneoremail)) {
			VnetLog.d(TAG, "DialPadActivity: isEasytalkUser(), empty phoneoremail");
		} else {
			
			String response = null;
			Map<String, String> params = new HashMap<String, String>();
			params.put("num", phoneoremail);

			try {
				response = HttpRequest.sendGetRequest(HTTP_FIND_ACCOUNT_URL,
						params, "utf-8");
				VnetLog.d(TAG, "DialPadActivity: Check MMS OR CALL, response = " + response);
			} catch (Exception e) {
				VnetLog.e(TAG, "DialPadActivity: Check MMS OR CALL error ="+e.getMessage());
			}
			
			String name = null, rid = null;
			try {
				JSONObject data = new JSONObject(response);

				rid = data.getString("id");
				name = data.getString("name");
				
				VnetLog.d(TAG, "DialPadActivity: isEasytalkUser(), rid = " + rid);
				VnetLog.d(TAG, "DialPadActivity: isEasytalkUser(), name = " + name);
				
				if (name == null || "".equals(name))
					name = phoneoremail;
			} catch (Exception ex) {				
				VnetLog.e(TAG, "DialPadActivity: isEasytalkUser(), JSON error = "+ex.getMessage());
			}
			rst[0] = rid;
			rst[1] = name;
			VnetLog.d(TAG, "DialPadActivity: isEasytalkUser(), rid = " + rst[0] + " : name = " + rst[1]);
		}
		
		return rst;
	}
	
	
	/**
	 * Looks up the international and long-distance dialing prefixes
	 * for the given country code.
	 */
	public static void getCountryPrefix(String countryCode) {
		
		VnetLog.d(TAG, "DialPadActivity: getCountryPrefix()");
		// onDestroy nulls calldbM, and this can run from the background thread started in
		// initDial, so a manager is reopened on the service context when needed.
		if ( calldbM == null){
			calldbM = new DatabaseManager(StartService.context);
		}
		// result[0] is the international prefix and result[1] the long-distance prefix for the
		// code; getfinalNum strips them from dialled numbers.
		String[] result = calldbM.getCountryPrefix(countryCode);
		
		internationalPrefix = result[0];        
        longdistancePrefix = result[1];
        
		VnetLog.d(TAG, "DialPadActivity: getCountryPrefix(): internationalPrefix = " + internationalPrefix);
		VnetLog.d(TAG, "DialPadActivity: getCountryPrefix(): longdistancePrefix = " + longdistancePrefix);
		
	}
	
	
	/**
	 * Refills the box from the history file: the last phone number when isPhone is true, otherwise
	 * the CURRENTNUM entry. With nothing stored the box becomes empty.
	 */
	void inithistorynum(boolean isPhone) {
		SharedPreferences gethistory = getSharedPreferences(historynum,
				Context.MODE_PRIVATE);
		String num;
		if (isPhone) {
			num = gethistory.getString(CURRENTPHONE, "");
		} else {
			num = gethistory.getString(CURRENTNUM, "");
		}
		sip_uri_box.setText(num);
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sip_uri_box.getWindowToken(), 0);
	}
	
	
	/**
	 * check if the number is valid
	 */
	public static boolean numCheck(String str) {
		// An '@' anywhere selects the e-mail check; anything else gets the phone-number check.
		if (str.indexOf("@") != -1) {
			return Consts.Methods.IsEmailAddr(str);
		} else {
			return Consts.Methods.IsPhoneNumber(str);
		}

	}
	
	
	/**
	 * Turns a dialled number into its international form without prefixes
	 */
	public static String getfinalNum(String num) {
		
		VnetLog.d(TAG, "DialPadActivity:getfinalNum num = " + num);		
        // The order of tests matters: international prefix first, then long-distance, then '+',
        // otherwise the country code is prepended. With prefixes 00 and 0 and code 44, "0033123"
        // gives "33123", "020123" gives "4420123", "+33123" gives "33123" and "555123" gives
        // "44555123". A number shorter than either prefix is returned as typed.
        String finalNum = num;
        StringBuilder sbuilder = new StringBuilder(countryCodeNum);
        
        if(num.length() >= internationalPrefix.length() && num.length() >= longdistancePrefix.length()){
			
			int length1 = internationalPrefix.length();
			String str1 = num.substring(0, length1);
			
			if (str1.equals(internationalPrefix)){
				finalNum = num.substring(length1);
				return finalNum;
			}
 
			int length2 = longdistancePrefix.length();
			String str2 = num.substring(0, length2);
			if (str2.equals(longdistancePrefix)){
				finalNum = num.substring(length2);
				finalNum = sbuilder.append(finalNum).toString();
				return finalNum;
			}
			
			if(num.indexOf("+") != -1){
				finalNum = num.substring(1);
				return finalNum;
			}
			else {
				finalNum = sbuilder.append(num).toString();
				
			}
        }		
		
		return finalNum;
	}
	
	/**
	 * to check if the string is a number
	 */
	public static boolean isNum(String str)
	{
		// An empty string returns true because no character is tested.
		boolean result=true;
		char[] c=str.toCharArray();
		for(int i=0;i<c.length;i++)
		{
			if(!Character.isDigit(c[i]))
			{
				result=false;
				break;
			}
		}
		return result;
	}
    
    
	/**
	 * add this number to contacts
	 */
	public void addContacts(String phoneoremail){
		
		// Before Eclair the legacy People URI is used, and from Eclair on the ContactsContract
		// one. The insert screen is prefilled with the value as an e-mail or phone extra depending
		// on its form. Its result comes back to onActivityResult with request code 6, where it is
		// only logged.
		Uri url = null;
		if (Consts.Ints.SDK < Build.VERSION_CODES.ECLAIR) {
			url = android.provider.Contacts.People.CONTENT_URI;
		} else {
			url = ContactsContract.Contacts.CONTENT_URI;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_INSERT);
		intent.setData(url);

		if (Consts.Methods.IsEmailAddr(phoneoremail)) {
			intent.putExtra("email", phoneoremail);
		}
		if (Consts.Methods.IsPhoneNumber(phoneoremail)) {
			intent.putExtra("phone", phoneoremail);
		}
		startActivityForResult(intent, 6);
	}
	
	
	public void dismissProgress() {
		// Cancels the connecting dialog from onCreate and nulls it, so a repeated call does
		// nothing.
		if (loadingProgressDialog != null) {
			loadingProgressDialog.cancel();
			loadingProgressDialog = null;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		VnetLog.d(TAG, "DialPadActivity: requestCode-->"+requestCode);
		VnetLog.d(TAG, "DialPadActivity: resultCode-->"+resultCode);
		VnetLog.d(TAG, "DialPadActivity: data-->"+data);
	}
	
	
	/**
	 * Switches to the in-call view. It reads remoteid, callid, phoneInfo and type from the bundle,
	 * binds the call buttons and shows Connected or Connecting from isEstablished. For a call
	 * already connected, time becomes now minus starttime, so 1090 s minus 1000 s resumes the
	 * ticker at 90. A fresh 60-second timeout is always armed before isInCall is set.
	 */
	public void startCall(Bundle b) {
		VnetLog.d(TAG, "DialPadActivity: startCall: isInCall = " + isInCall);
        if (flater == null) {
			flater = getLayoutInflater();
		}

		// A new call view is inflated each time, so the buttons below are looked up in it after
		// setContentView.
		makeCall = flater.inflate(R.layout.make_call, null);
        
        dialpad.startAnimation(AnimationUtils.loadAnimation(dialActivity, R.anim.slide_back_2_top));
        makeCall.startAnimation(AnimationUtils.loadAnimation(dialActivity, R.anim.slide_come_from_bottom));

        setContentView(makeCall);
        // Tells the host tab activity to show the call-detail title; the cast requires
        // luncherActivity to be a Luncher.
        Luncher.calls_current_page = Luncher.CALL_DETAIL;
        ((Luncher) Luncher.luncherActivity).Change_Calls_title(Luncher.calls_current_page);
        timeoutflag = false;
        isPhoneCall = true;
       
        // Every call view starts on the earpiece in call mode.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);					
		isSpeakerOn = false;

        rid = b.getString("remoteid");
        makecallid = b.getLong("callid");
        makeCallInfo = b.getString("phoneInfo");
        int type = b.getInt("type");
        
        VnetLog.d(TAG, "DialPadActivity: rid = " + rid);
        VnetLog.d(TAG, "DialPadActivity: callid = " + makecallid);
        VnetLog.d(TAG, "DialPadActivity: type = " + type);
        
        // putAll merges into the static bundle, which keeps the keys until stopCall clears it.
        savedBundle.putAll(b);
		       
        tv_call_state = (TextView) findViewById(R.id.call_state_info);
		tickTimer = (TextView) findViewById(R.id.tick_timer);
        viewFlipper = (ViewFlipper) findViewById(R.id.outdial);

        hold = (Button) findViewById(R.id.hold);
        mute = (Button) findViewById(R.id.mute);	
	    speakeron = (Button) findViewById(R.id.speakeron);
	    endcall = (ImageView) findViewById(R.id.endcall);
	    keyboard = (Button) findViewById(R.id.keyboard);
	    hide_end_call = (ImageView) findViewById(R.id.hide_end_call);
	    hideKeyboard = (ImageView) findViewById(R.id.hidekeypad);
	    recording = (Button) findViewById(R.id.recording);
	    calltransfer = (Button) findViewById(R.id.calltransfer);
	    

        hold.setOnClickListener(this);
        mute.setOnClickListener(this);
        speakeron.setOnClickListener(this);
        endcall.setOnClickListener(this);
        keyboard.setOnClickListener(this);
        hide_end_call.setOnClickListener(this);
        hideKeyboard.setOnClickListener(this);
        recording.setOnClickListener(this);
        calltransfer.setOnClickListener(this);
        
        tv_speakeron = (TextView)findViewById(R.id.tv_speakeron);
		tv_mute = (TextView)findViewById(R.id.tv_mute);
		tv_hold = (TextView)findViewById(R.id.tv_hold);
		tv_recording = (TextView)findViewById(R.id.tv_recording);
        tv_end_call = (TextView)findViewById(R.id.tv_end_call);
		
		if (type == IncomingCall) {
			if(isEstablished){
				tv_call_state.setText(getText(R.string.Call_Connected));
			}else{
				tv_call_state.setText(getText(R.string.Call_Connecting));
			}
		} else {
			// Only outgoing calls get the Unknown placeholder when the name is empty.
			if (makeCallInfo == null || "".equals(makeCallInfo)) {
				makeCallInfo = "Unknown";
			}
			if(isEstablished){
				tv_call_state.setText(getText(R.string.Call_Connected));
			}else{
				tv_call_state.setText(getText(R.string.Call_Connecting));
			}
		}
		
		if(isEstablished){
			VnetLog.d(TAG, "DialPadActivity: restart Chronometer ");
			restarttime =  SystemClock.elapsedRealtime()/1000;
			time = restarttime - starttime;
			// Start the timer
			tickTimer.setVisibility(View.VISIBLE);
			timeoutflag = true;
			if (timerout != null) {
				timerout.cancel();
			}
		}else{
			tickTimer.setVisibility(View.INVISIBLE);
		}
		
		isTimeOut(rid, makecallid);

        current_view = makeCall;
        
        isInCall = true;
	}
	
	
	
	
	public void isTimeOut(final String rid, final long callid){
		// A one-shot timer that posts message 1 to mhandler after 60 seconds.
		timerout = new Timer();			
		timerout.schedule(new TimerTask() {			
			@Override
			public void run() {
				VnetLog.d(TAG, "isTimeOut : sendMessage(message)");
				Message message = new Message();
				message.what = 1;
				mhandler.sendMessage(message);
			}
		}, 60000L);
	}
	
	
	// get information from database
	public static String getInfo(String rid) {

		// Returns the first non-empty callremotename among CallHistory rows whose callremoteid
		// matches. With no match, or only empty names, it returns rid. The cursor and helper are
		// closed on both return paths.
		VnetLog.d(TAG, "DialPadActivity: getInfo from CallHistory where rid = "
				+ rid);
		String myName = rid;
		String[] clms = { "callerid", "calllocalid", "calllocalname", "callremoteid",
				"callremotename", "callcontactid", "calltime", "callduration",
				"calldirection", "carrier", "callstatus" };

		DatabaseHelper dbH = new DatabaseHelper(Luncher.luncherActivity);
		String selection = "callremoteid = ?";
		String[] selectionArgs = { String.valueOf(rid) };
		Cursor myCur = dbH.getReadableDatabase().query(
				"CallHistory", clms, selection, selectionArgs, null,
				null, null);
		while (myCur.getCount() > 0 && myCur.moveToNext()) {
			VnetLog
					.d(TAG,
							"DialPadActivity: getCallInfo(), CallHistory myCur count = "
									+ myCur.getCount());
			myName = myCur.getString(myCur.getColumnIndex("callremotename"));
			VnetLog.d(TAG,
					"DialPadActivity: getCallInfo(), CallHistory rid = " + rid
							+ " : name = " + myName);

			if (myName == null || "".equals(myName)) {
				VnetLog.d(TAG,
						"DialPadActivity: getCallInfo() : CallHistory has no record about "
								+ rid);
				continue;
			} else {
				myCur.close();
				dbH.close();
				return myName;
			}
		}
		VnetLog.d(TAG,
				"DialPadActivity: getCallInfo() : CallHistory has no record about "
						+ rid);
		myCur.close();
		dbH.close();
		myName = rid;
		return myName;
	}

	
	// Hold call
	protected void hold_call() {
    	VnetLog.d("outcall", "hold_call");
        // Holding also mutes the microphone, and unhold gives it back the state general.isMute
        // holds, so a muted call stays muted.
        audioManager.setMicrophoneMute(true);
        general.getInstance().HoldCurrentCall();
    }
	
	
	// Unhold call
	protected void unhold_call() {
        VnetLog.d("outcall", "unhold_call");
        audioManager.setMicrophoneMute(general.isMute);
        general.getInstance().UnHoldCurrentCall();
    }
	

	// Mute call
	protected void mute_Call() {
		VnetLog.d("outcall", "mute_Call");
		audioManager.setMicrophoneMute(true);
		// general.isMute records the user's mute choice so that unhold_call can restore it.
		general.isMute = true;
	}
	

	// Unmute call
	protected void unmute_Call() {
		VnetLog.d("outcall", "unmute_Call");
		general.isMute = false;
		audioManager.setMicrophoneMute(false);
	}
	

	// Speakerphone on
	protected void speakerphoneOn() {
    	// The flag makes repeated calls do nothing, so the audio manager is only touched on a real
    	// change.
    	if(!isSpeakerOn){
    		audioManager.setSpeakerphoneOn(true);
            isSpeakerOn = true;
    	}
    }
	
	
	// Speakerphone off
	protected void unspeakerphoneOn() {
		if (isSpeakerOn) {
			audioManager.setSpeakerphoneOn(false);
			isSpeakerOn = false;
		}
	}

	
	@Override
    protected void onPause() {
        super.onPause();
        VnetLog.d(TAG, "------>onPause<------");
        // A notification is posted on leaving the screen only while the call view is showing.
        if(current_view == makeCall) {
        	showNotification();
        }
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
		VnetLog.d(TAG, "------>onResume<------");		
		// Read before the pending number below, so a number handed over in Start.phone is only
		// dialled once a regid is stored; otherwise it waits for a later resume.
		int regid = sipPreferences.getInt("regid", -1);
	
		// Refreshes the account balance off the main thread each time the screen returns.
		new Thread(new Runnable() {
			public void run() {
				Luncher.getSipAccountOverage();
			}
		}).start();
		
		if (sip_uri_box != null) {
			sip_uri_box.setText(null);
		}
		
		if (Start.phone != null && regid != -1) {
			VnetLog.d(TAG, "makePhoneCall(num)");
			String numPhone = Start.phone;
			// Cleared before dialling, so a further resume cannot call the same number again.
			Start.phone = null;			
			makePhoneCall(numPhone);
		}	
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		VnetLog.d(TAG, "DialPadActivity: onKeyDown KeyEvent is :" + KeyEvent.KEYCODE_BACK);
		// A first back press switches the host tabs to Recents instead of closing the activity.
		// Key repeats and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			VnetLog.d(TAG, "DialPadActivity: go to Recents");
			Luncher.tabHost.setCurrentTabByTag("Recents");
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cObserver != null) {
			getContentResolver().unregisterContentObserver(cObserver);
		}
		// Writing -1 makes makePhoneCall refuse calls until registration stores a new id.
		sipPreferences.edit().putInt("regid", -1).commit();
		if (calldbM != null) {
			calldbM.close();
			calldbM = null;
		}
		if (snd != null) {
			snd.release();
			snd = null;
		}
		
		dialActivity = null;
	}
	
	
	// Notification about a call running in the background
    private void showNotification() {
    	// Tapping the notification brings back the host activity without a new history entry.
    	// FLAG_UPDATE_CURRENT refreshes any earlier pending intent for request 0.
    	Intent intent = new Intent(dialActivity, Luncher.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent to launch our activity if the user selects this notification
    	String text = "Call running in the background";
        PendingIntent makecallIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set the icon, scrolling text and timestamp
        Notification noti = new Notification(R.drawable.in_call, text, System.currentTimeMillis());
		noti.setLatestEventInfo(this, "EasyTalk", text, makecallIntent);		
                
        // FLAG_NO_CLEAR keeps the notification from being swiped away; stopCall cancels it with
        // the same id.
        noti.flags = Notification.FLAG_NO_CLEAR;	

		// Send the notification.
        NM.notify(331079241, noti);
    }
    
    public static NotificationManager NM;
    
    
    /**
     * Tears down the current call in a fixed order: timers, recording, microphone and toggle
     * counters, SIP hang-up for phone calls, shared flags, notification and saved volume, and
     * finally the pad rebuild.
     */
    public void stopCall() {
    	VnetLog.d(TAG, "------>stopCall<------");
    	starttime = 0L;
        endtime = 0L;
        if (timer != null) {
			timer.cancel();
		}		
		if (ticktimer != null) {
			ticktimer.cancel();
		}
		// Setting the flag before cancelling means a timeout message already queued does nothing.
		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}
		if(recordTool !=null && RecordTool.isRecording){
			recordTool.stopRecording();
		}
		// The microphone is given back and the hold, mute, speaker and recording buttons start
		// the next call screen from off.
		unmute_Call();
		holdCount = 0;
		muteCount = 0;
		speakerCount = 0;
		recordingCount = 0;
		// isPhoneCall guards the hang-up and is then cleared, so a second stopCall does not hang
		// up again.
		if (isPhoneCall) {
			general.getInstance().HangUp();
			new Thread(new Runnable() {
				public void run() {
					Luncher.getSipAccountOverage();
				}
			}).start();
			isPhoneCall = false;
		}
		
        currentRemoteName = "";		
		
		Luncher.calls_current_page = Luncher.CALL_MAIN;
		((Luncher) Luncher.luncherActivity)
				.Change_Calls_title(Luncher.calls_current_page);
		makeCall = null;
		
		isInCall = false;
		
		if(savedBundle != null){
			savedBundle.clear();
		}
		time = 0;
		isEstablished = false;
 		// Same id as in showNotification.
 		NM.cancel(331079241);
		
		SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		// The current voice-call volume is stored under callin_volumn in the sound settings file.
		SipSettingEditor.putInt("callin_volumn", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		SipSettingEditor.commit();
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);
		// Rebuilds the dial pad view, after the call state above has been reset. The click sounds
		// stay loaded.
		initDial();

	}    
    
	// process terminated call: incoming call or outgoing call
	public int procTerminatedCall(Message msg) {
		// Reads rid, callid and eventmsg from the message data. A rejected or busy peer, matched
		// by exact text, shows Busy and plays the busy tone, which keeps playing after stopCall
		// because the pool survives the rebuild. The duration is computed before stopCall zeroes
		// starttime and is only logged. Returns 1 on every path that completes.
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
		String eventmsg = msg.getData().getString("eventmsg");

		VnetLog.d(TAG,
				"DialPadActivity: procTerminatedCall(), rid = "
						+ rid);
		VnetLog.d(TAG, "DialPadActivity: procTerminatedCall(), callid = "
				+ callid);
		VnetLog.d(TAG,
				"DialPadActivity: procTerminatedCall(), eventmsg = "
						+ eventmsg);

		Toast.makeText(dialActivity, eventmsg, Toast.LENGTH_SHORT).show();
		if(eventmsg.equals("Remote Peer rejects the call.") || 
							eventmsg.equals("Remote Peer is busy.")) {
			tv_call_state.setText(getText(R.string.Call_Busy));
			snd.play(busycallvoice, 1, 1, 0, 0, 1);
		}		

		endtime = SystemClock.elapsedRealtime()/1000;

		// For a call that never connected, starttime is 0, so difftime is the whole uptime in
		// seconds.
		long difftime = endtime - starttime;
		stopCall();

		VnetLog.d(TAG, "DialPadActivity: procTerminatedCall(), call terminated after = " + difftime + " seconds");
		return 1;
	}
	
	private String formatTime(long calltime) {
		// Splits seconds into hours, minutes and seconds of two digits each. 3725 gives 01:02:05,
		// while 125 gives 00:02:05, which the zero-hour trim below turns into 02:05.
		int hour, min, sec;
		hour = (int) calltime / 3600;
		if (hour != 0) {
			int i = (int) calltime % 3600;
			min = i / 60;
			sec = i % 60;
		} else {
			min = (int) calltime / 60;
			sec = (int) calltime % 60;
		}
		String hourStr = formatStr(String.valueOf(hour));
		String minStr = formatStr(String.valueOf(min));
		String secStr = formatStr(String.valueOf(sec));
		String timeStr = hourStr + ":" + minStr + ":" + secStr;		
		// drop the hour part when it is zero
		if (timeStr.startsWith("00")) {
			int index = timeStr.indexOf(":");
			timeStr = timeStr.substring(index+1);
		}
		return timeStr;
	}
	
	private String formatStr(String str) {
		// Pads a single digit with a leading zero; longer strings pass through unchanged, so 100
		// hours stays three digits.
		String result = str;
		if (str.length() == 1) {
			result = "0" + str;
		}		
		return result;
	}

	public int proSipCallConnected(Message msg) {
		// Runs when the SIP call connects. It stores the callid, cancels the no-answer timeout,
		// records starttime and starts a ticker that posts message 2 every second from now. time
		// is not reset here, so the display continues from its current value, which stopCall
		// leaves at 0.
		makecallid = msg.getData().getLong("callid");

		tv_call_state.setText(getText(R.string.Call_Connected));
		
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}

		starttime = SystemClock.elapsedRealtime()/1000;
		// Start the timer
		if (timer != null) {
			timer.cancel();
		}					
		ticktimer = new Timer();
		ticktimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				mhandler.sendMessage(message);
			}
		}, 0, 1000);
		tickTimer.setVisibility(View.VISIBLE);
		
		tv_call_state.setText(getText(R.string.Call_Connected));
		
		isEstablished = true;
        VnetLog.d(TAG, "DialPadActivity: procEstablishedCall(), call starttime = "+ starttime);
		return 1;
	}
	
	// Handles call timeout (1) and call timer ticks (2)
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			    // Message 1 ends the call only if it has not connected or ended in the meantime.
			    if (!timeoutflag) {
					Toast.makeText(dialActivity, "The ongoing phone call timeout!", Toast.LENGTH_LONG).show();
					stopCall();
				}
				break;
			case 2:
				// Shows time before incrementing it, so the first tick reads 00:00 when time
				// starts at 0.
				tickTimer.setText(formatTime(time));
				time++;
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.backspace:
			LongClick = true;
			// A long press on backspace clears the whole box and plays the 0 click.
			if (sip_uri_box.getText().toString().length() > 0) {
				sip_uri_box.setText("");
				snd.play(DialPadActivity.hitOkSfx0, 1, 1, 0, 0, 1);
				sip_uri_box.clearFocus();
			}			
			break;
		case R.id.dial_num_0:
			LongClick = true;
			snd.play(DialPadActivity.hitOkSfx0, 1, 1, 0, 0, 1);
			// An empty box gets '+'; otherwise '0' is added like a normal digit. With the in-call
			// keypad the same character also goes out as DTMF.
			if (!(sip_uri_box.getText().toString() == null || sip_uri_box.getText().toString().equals(""))){
				sip_uri_box.append("0");
				if (isDtmfkey) {
					general.getInstance().SendDtmf("0");
	            }
			}else{
				sip_uri_box.append("+");
				if (isDtmfkey) {
					general.getInstance().SendDtmf("+");
	            }
			}
			break;

		}
		// Returning false lets Android deliver the click too; LongClick makes onClick skip it.
		return false;
	}
	
	
	@Override
	public void onClick(View v) {		
		
		switch (v.getId()) {			
		case R.id.backspace://Backspace
			// Removes the last character unless this click follows a long press.
			if(!LongClick){
				if (sip_uri_box.getText().toString().length() > 0) {
					sip_uri_box.setText(sip_uri_box.getText().toString()
							.substring(0, sip_uri_box.getText().toString().length()-1));
					snd.play(DialPadActivity.hitOkSfx0, 1, 1, 0, 0, 1);
					sip_uri_box.clearFocus();
				}
			}
			LongClick = false;
			break;
		case R.id.dial_num_1:
			// Each digit key appends to the box, plays its own click and, on the in-call keypad,
			// sends the same tone.
			sip_uri_box.append("1");
			snd.play(DialPadActivity.hitOkSfx1, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
				general.getInstance().SendDtmf("1");
            }
			break;
		case R.id.dial_num_2:
			sip_uri_box.append("2");
			snd.play(DialPadActivity.hitOkSfx2, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("2");
            }
			break;
		case R.id.dial_num_3:
			sip_uri_box.append("3");
			snd.play(DialPadActivity.hitOkSfx3, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("3");
            }
			break;
		case R.id.dial_num_4:
			sip_uri_box.append("4");
			snd.play(DialPadActivity.hitOkSfx4, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("4");
            }
			break;
		case R.id.dial_num_5:
			sip_uri_box.append("5");
			snd.play(DialPadActivity.hitOkSfx5, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("5");
            }
			break;
		case R.id.dial_num_6:
			sip_uri_box.append("6");
			snd.play(DialPadActivity.hitOkSfx6, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("6");
            }
			break;
		case R.id.dial_num_7:
			sip_uri_box.append("7");
			snd.play(DialPadActivity.hitOkSfx7, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("7");
            }
			break;
		case R.id.dial_num_8:
			sip_uri_box.append("8");
			snd.play(DialPadActivity.hitOkSfx8, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("8");
            }
			break;
		case R.id.dial_num_9:
			sip_uri_box.append("9");
			snd.play(DialPadActivity.hitOkSfx9, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("9");
            }
			break;
		case R.id.dial_num_star:
			sip_uri_box.append("*");
			snd.play(DialPadActivity.hitOkSfx10, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("*");
            }
			break;
		case R.id.dial_num_0:
			if(!LongClick){
				sip_uri_box.append("0");
				snd.play(DialPadActivity.hitOkSfx0, 1, 1, 0, 0, 1);
				if (isDtmfkey) {
                    general.getInstance().SendDtmf("0");
                }
			}	
			LongClick = false;
			break;
		case R.id.dial_num_pound:
			sip_uri_box.append("#");
			snd.play(DialPadActivity.hitOkSfx11, 1, 1, 0, 0, 1);
			if (isDtmfkey) {
                general.getInstance().SendDtmf("#");
            }
			break;
		
		case R.id.dial_add_contact:
			snd.play(DialPadActivity.hitOkSfx1, 1, 1, 0, 0, 1);
			// Needs a non-empty box; the AsyncTask only defers addContacts to onPostExecute.
			if (sip_uri_box.getText().toString() != null && !"".equals(sip_uri_box.getText().toString())) {						
										
				VnetLog.d(TAG, "DialPadActivity: Check Sip_uri_box = "+ sip_uri_box.getText().toString());

				new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(
							Object... params) {
						return true;

					}

					// The box is read and the contacts editor started on the main thread.
					@Override
					protected void onPostExecute(Object result) {
						addContacts(sip_uri_box.getText().toString());
					}

				}.execute();	
				
			} else {
				Consts.Methods.showDialog(
						dialActivity,
						getText(R.string.Attention).toString(),
						getText(R.string.Attention_1)
								.toString());
			}
			break;
		

		case R.id.dial_num_pstn:
			snd.play(DialPadActivity.hitOkSfx1, 1, 1, 0, 0, 1);
			// A non-empty box is dialled. An empty one is refilled with the last dialled phone
			// number, so a second tap redials it.
			if (sip_uri_box.getText().toString() != null && !sip_uri_box.getText().toString().equals("")) {
				makePhoneCall(sip_uri_box.getText().toString());				
			} else {
				inithistorynum(true);
				VnetLog.d(TAG, "DialPadActivity: Check Sip_uri_box = "
					+ sip_uri_box.getText().toString());
			}
			break;
		
			
		case R.id.speakeron:// Speakeron 
			// An odd count means the speaker is on. Each press flips the parity. stopCall sets the
			// counters back to 0 for the next call screen.
			if(speakerCount % 2 != 0){	
				speakeron.setBackgroundResource(R.drawable.speakeron_icon_normal);
				unspeakerphoneOn();
				tv_speakeron.setTextColor(Color.WHITE);								
				speakerCount++;
			}else
			{
				speakeron.setBackgroundResource(R.drawable.speakeron_icon_down);
				speakerphoneOn();
				tv_speakeron.setTextColor(Color.BLACK);	
				speakerCount++;
			}
			break;
		case R.id.mute:// Mute 
			// An odd muteCount means muted. An odd holdCount means on hold.
			if(muteCount % 2 != 0){					
				mute.setBackgroundResource(R.drawable.mute_icon_normal);
				tv_mute.setTextColor(Color.WHITE);
				muteCount++;
				unmute_Call();
			}else
			{					
				mute.setBackgroundResource(R.drawable.mute_icon_down);
				tv_mute.setTextColor(Color.BLACK);
				muteCount++;
				mute_Call();
			}
			break;
		case R.id.calltransfer:	
			
			// Shows the keypad panel in transfer mode. isDtmfkey keeps its value, so digits are
			// sent as tones only if the keyboard button was pressed earlier in this call.
			viewFlipperNum = viewFlipperCallTransfer;
			keyboardListener();
			viewFlipper.setDisplayedChild(1);
			

			break;
		case R.id.hold:// Hold 
			if(holdCount % 2 != 0){					
				hold.setBackgroundResource(R.drawable.hold_icon_normal);
				tv_hold.setTextColor(Color.WHITE);
				holdCount++;
				unhold_call();
			}else{			
				hold.setBackgroundResource(R.drawable.hold_icon_down);
				tv_hold.setTextColor(Color.BLACK);
				holdCount++;
				hold_call();
			}
			break;
		case R.id.keyboard:
			isDtmfkey = true;
			viewFlipperNum = viewFlipperKeyboard;
			keyboardListener();
			viewFlipper.setDisplayedChild(1);
			break;
			
			
		case R.id.recording:// Recording 
			// Storage is checked on each press. Recording starts only when FileUtil reports
			// storage; otherwise a toast shows and the counter stays even.
			hasSDcard = FileUtil.getStorageState();		
			if(recordingCount % 2 != 0){	
				recording.setBackgroundResource(R.drawable.recording_icon_normal);
				tv_recording.setTextColor(Color.WHITE);
				recordingCount++;
				if(recordTool !=null && RecordTool.isRecording){
					recordTool.stopRecording();
				}
			}else{
				if(hasSDcard){
					recordTool = RecordTool.getInstance();
					// The recording is prepared with the remote name that makePhoneCall stored.
					recordTool.prepareRecording(currentRemoteName);
					recording.setBackgroundResource(R.drawable.recording_icon_down);
					tv_recording.setTextColor(Color.BLACK);
					recordingCount++;
				}else{
					Toast.makeText(dialActivity, R.string.SD_not_exist, Toast.LENGTH_SHORT).show();
				}								

			}
			break;	
			
		case R.id.endcall:// End Call
			if (timer != null) {
				timer.cancel();
				timer = null;
			}			
			// Ends the call locally; stopCall hangs up phone calls and rebuilds the pad.
			stopCall();
			timeoutflag = true;
			if (timerout != null) {
				timerout.cancel();
			}

			break;
			
		case R.id.hide_end_call:
			
			// In transfer mode this button sends the typed target to the SIP stack and returns to
			// the controls. Otherwise it ends the call like the end-call button.
			if(viewFlipperNum == viewFlipperCallTransfer){
				
				viewFlipper.setDisplayedChild(0);
				
				// start call transfer
				general.getInstance().TransferCall(sip_uri_box.getText().toString());
				VnetLog.d(TAG, "DialPadActivity+TransferCall : " + sip_uri_box.getText().toString());
				
			}
			else{
				if (timer != null) {
					timer.cancel();
					timer = null;
				}			
				stopCall();
				timeoutflag = true;
				if (timerout != null) {
					timerout.cancel();
				}
			}
			
			break;
			
		case R.id.hidekeypad:	
			// Only flips back to the controls; isDtmfkey stays set, so later keypad presses still
			// send tones until stopCall rebuilds the pad.
			viewFlipper.setDisplayedChild(0);			
			break;		
		}
	}

}
