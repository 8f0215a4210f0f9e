/*
 * Runs the app's main four-tab screen (Recents, Contacts, Calls, Settings) and acts as the hub for
 * call and SIP events. onCreate first installs cbHandler. It then reads the login flag from the
 * "REG_STORE" preferences and either sends the user to RegActivity or builds the tabs, wiring the
 * bottom radio buttons and the custom window title so they follow the current tab. Much of the
 * state is static, so other activities and static helpers reach the live instance through
 * luncherActivity, cbHandler and tabHost, which onDestroy clears. cbHandler dispatches each
 * message by the "type" int in its bundle to helpers that log calls, open IncomingCallActivity,
 * redraw the balance title or reset registration.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.callcard.db.DatabaseHelper;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.http.HttpRequest;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.ImageThreadLoader;
import com.dalnodex.callcard.util.VnetLog;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class Luncher extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	  
	/**
	 * Fetched in onCreate and used statically to post the ongoing notification with id 331079241
	 * and to cancel it again in onResume and callTerminated.
	 */
	public static NotificationManager NM;
	public static Context context;
	public static TextView TextView;
	public static int loadTime;
	
	private static final String TAG = "Luncher";
	/**
	 * Login state parsed from the "LOG_FLAG" preference string. It starts at LOG_FLAG_FAIL, so a
	 * missing or empty preference sends the user to registration.
	 */
	public static int 			flag = Luncher.LOG_FLAG_FAIL;
	public static final int 	LOG_FLAG_SUCC = 1;
	public static final int 	LOG_FLAG_FAIL = -1;
	public static final int 	LOG_FLAG_SKIP = 0;
	   
	public static final String	MESSAGES_MODE = "MESSAGES MODE";
	public static final String	RINGTONE = "RINGTONE";
	public static final String	VIBRATION_MODE = "VIBRATION MODE";
	public static final String 	SAMPLERATE = "SAMPLERATE";
	public static final String	OTHERSAMPLERATE = "OTHERSAMPLERATE";
	public static final String	RINGING_MODE = "RINGING MODE";
	/**
	 * DIFF_ACCOUNTINFO shares the value 2 with RESET, and both are assigned to
	 * isAccountFromResetOrReregister, so that field holds the same number after either assignment.
	 */
	public static final int		DIFF_ACCOUNTINFO = 2;  
	public static final int		SAME_ONLY_ACCOUNTINFO = 1;
	public static final int		SAME_ALL_ACCOUNTINFO = 0;
	public static final int 	REREGISTER = 1;
	public static final int 	RESET = 2;
	public static final int		SUBMITOFREREGISTER = 3;
	public static final int 	RESETVERIFYSKIP = 4;
	public static String otherSampleRate;
	/**
	 * Last page shown per tab. The tab listener passes contacts, calls and settings pages to the
	 * title methods, while the Recents branch always uses RECENTS_RECEIVED.
	 */
	public static int contacts_current_page = 1;
	public static int recents_current_page = 0;
	public static int calls_current_page = 0;

	/**
	 * Id of the platform's internal title container, looked up by reflection. Every title change
	 * removes this container's children before installing a new custom title layout; it stays 0 if
	 * the lookup fails.
	 */
	public static int titleContainerId = 0;
	public static int settings_current_page = 0;
	public static boolean facebookAccountisLogged = false;
	private static SharedPreferences preferences = null;
	/**
	 * Balance text parsed from the HTTPS reply. An empty string means no balance is known, and
	 * dialTitle treats "" and "0.00" specially.
	 */
	public static String sipaccountOverage = "";
	/**
	 * Last SIP error text, set only by displaySipError. dialTitle shows it in place of the balance
	 * only when the balance is "0.00" or empty and the text equals "Not enough credit".
	 */
	public static String sipError = "";
	/*IDs for different Call-pads*/
	public static final int 	CALL_MAIN = 0;
	public static final int 	CALL_CONTENT = 1;
	public static final int 	CALL_DETAIL = 2;
	public static final int 	CALL_HISTORY = 3;
	
	public static final int TITLE_CONTACTS = 0;
	public static final int TITLE_FAVORITES = 1;
	public static final int TITLE_CONTACTS_DETAIL1 = 2;
	public static final int TITLE_FAVORITES_DETAIL = 3;
	public static final int TITLE_CONTACTS_SEARCH = 4;
	
	public static final int RECENTS_RECEIVED 	= 0;
	public static final int RECENTS_MISSED 		= 1;
	public static final int RECENTS_TRASH 		= 2;
	public static final int RECENTS_CONTENT 	= 3;
	public static final int RECENTS_SEARCH 	    = 4;
	
	public static final int CALL_INCOMING = 1;
	public static final int CALL_OUTGOING = 0;
	
	public static final int SETTING_MAIN = 0;
	public static final int SETTING_FACEBOOK = 1;
	public static final int SETTING_SOUND = 2;
	public static final int SETTING_CARD = 3;
	public static final int SETTING_HELP = 4;
	public static final int SETTING_ABOUT = 5;
	public static final int SETTING_CARD_DETAIL = 6;
	public static final int SETTING_CARD_EDIT = 7;
	public static final int SETTING_CARD_ADD = 8;
	public static final int SETTING_GENERAL_ACCOUNTINFO = 9;
	public static final int SETTING_FACEBOOK_VERIFY = 10;
	public static final int SETTING_ACCOUNTINFO_COUNTRY = 11;
	public static final int SETTING_RECHARGE = 12;
	public static final int SETTING_SIPACCOUNT = 13;
	public static final int SETTING_SIPPWDCHANGE = 14;
	
	/**
	 * Live instance, set first in onCreate and cleared in onDestroy. Static helpers and handler
	 * callbacks cast it back to Luncher to reach instance methods.
	 */
	public static Activity luncherActivity;
	private Intent intent;
	
	/**
	 * These indices match the order in which init calls addTab. The tab listener and the back key
	 * compare getCurrentTab() against them, so adding or reordering tabs must keep both in step.
	 */
	public static final int TAB_RECENTS  = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_CALLS = 2;
	public static final int TAB_SETTINGS  = 3;
	/**
	 * Cleared in onDestroy together with cbHandler. getSipAccountOverage uses it as the test for
	 * whether a live Luncher can receive messages.
	 */
	public static TabHost tabHost;
	private TabWidget tabwidget;
	public static RadioGroup radioGroup;
	private TabHost.TabSpec Recents_Tab, Contacts_Tab, Calls_Tab, Settings_Tab;
	public static Window mWin;
	
	public static EditText codeInputText;
	
	private Button call_search, call_received, call_missed, trash, call_back, call_reply;
	private TextView call_content_title, contact_content_title;
	private static Button backToAccountInfo, backFromCountry;
	public RadioButton rbRecents, rbContacts, rbCalls, rbSettings;
	public static View luncherLayout;
	private static Button settings_back;
	/**
	 * View that the back buttons on the verification and country titles restore into the Settings
	 * activity.
	 */
	public static View settingCurrentView;
	
	/* Local user account */
	public static int myLocalID;
	public static String myLocalName;
	
	private static DatabaseManager dbM = null;
	/**
	 * Created by handleCallBack as the first step of onCreate, so it exists before any other setup
	 * runs. Other code posts typed messages to it, and onDestroy sets it back to null.
	 */
	public static Handler cbHandler = null;
	public static int handlerToWhere = 0;
	/**
	 * Starts as REREGISTER and is switched to RESET by displayEasytalkStartError, or to
	 * DIFF_ACCOUNTINFO by the verification back button.
	 */
	public static int isAccountFromResetOrReregister = REREGISTER;
	private static boolean isVerifyFromReset = false;
	public static boolean submitDialogToVerify = false;
	public static boolean accountIsValid = true;
	public static int isRegSuccSubmit = SUBMITOFREREGISTER;
	public static final int REGISTER = 0;
	public static final int TYPE_REREGISTER = 1;
	public static final int TYPE_SUBMITSUCC = 2;
	public static final int TYPE_SUBMITUNSUCC = 3;
	private boolean customTitleSupported;
	public static EditText search_edit;
	
    /**
     * Set by checkEmulator on every onCreate.
     */
    public static boolean runAppOnEmulator = false;
	/**
	 * Action set on the intent that incomingCall uses to open IncomingCallActivity.
	 */
	public static String ACTION_CALL_INCOMING = "dalnodex.action.call.incoming";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // luncherActivity and cbHandler are set before anything else so that static callers and
        // posted messages can find this instance as early as possible.
        super.onCreate(savedInstanceState);
        Luncher.luncherActivity = this;
       
        handleCallBack();
        
        NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        checkEmulator();
        VnetLog.d(TAG, "Luncher: onCreate(), runAppOnEmulator = " + runAppOnEmulator);
        
        if (Luncher.dbM == null) {
        	Luncher.dbM = new DatabaseManager(Luncher.this);
        }

        preferences = getSharedPreferences("REG_STORE", MODE_PRIVATE);
        sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", MODE_PRIVATE);
		VnetLog.d(TAG, "Luncher: regid = " + sipPreferences.getInt("regid", -1));
		// A non-numeric stored value makes parseInt throw here; an empty or null value keeps the
		// default flag.
		String log_flag = preferences.getString("LOG_FLAG", "");
		if (log_flag != null && !"".equals(log_flag)) {
			flag = Integer.parseInt(log_flag);
		}
		VnetLog.i(TAG, ":LOG_FLAG: " + flag);
		// finish() does not return, so the rest of onCreate still runs after RegActivity is
		// started.
		if (flag == LOG_FLAG_FAIL){
			VnetLog.d(TAG, "Luncher:LOG_FLAG_FAIL:  go to RegActivity");
			startActivity(new Intent(Luncher.this, RegActivity.class));
			finish();
		} else if (flag == LOG_FLAG_SKIP) {
			init();
			initRadios();
		} else if(flag == LOG_FLAG_SUCC) {
			init();
			initRadios();
		}

		fetchLocalID();
		VnetLog.d(TAG,"Luncher:\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u00c2\u00e4\u2020\u00cb\u03a9\u03a9Luncher\u00c8\u00b0\u00b5\u00c8\u00f9\u00a2\u00c2\u00c6\u00e5\u00ca\u00e0\u00ea\u00d4\u00ba\u00c5\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee\u201a\u00c4\u00ee");
		// The screen size is only logged.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width  = display.getWidth();
		int height = display.getHeight();
		VnetLog.d(TAG, "Luncher The Screen resolution is : " + height + " * "+ width);
		
		// A launch that carries an "incoming_call" bundle selects the Calls tab first, so
		// DialPadActivity is the shown tab when startCall receives the bundle.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getBundleExtra("incoming_call");
			if (b != null) {
				tabHost.setCurrentTabByTag("Calls");
				((DialPadActivity)DialPadActivity.dialActivity).startCall(b);

			}
		}
    }
    
    /**
     * Static, so it can run when no Luncher exists. The preferences fall back to
     * StartService.context when onCreate has not loaded them. It does nothing without a session,
     * sends accountid and sessionid over HTTPS, stores the parsed balance and posts
     * TYPE_GET_SIP_BALANCE so the Calls title redraws.
     */
    public static void getSipAccountOverage() {
    	VnetLog.d(TAG, "getSipAccountOverage()");
    	//read sipaccountOverage with HttpsRequest
		if (Luncher.sipPreferences == null) {
			Luncher.sipPreferences = StartService.context.getSharedPreferences("SIP_PREFERENCE_NAME", MODE_PRIVATE);
		} 
		// regid is read only for the log line.
		int regid = Luncher.sipPreferences.getInt("regid", -1);
		VnetLog.d(TAG, "getSipAccountOverage(): regid = " + regid);
		if (general.session != null) {
			//URL;
			String path = Consts.Https.SIP_GET_ACCOUNT_CREDIT;

			//Params;
			Map<String, String> params = new HashMap<String, String>();
			// myLocalID is still 0 when fetchLocalID has not run, so the account id is read
			// straight from the preferences, with "-1" as the default.
			if (myLocalID == 0) {
				if (Luncher.preferences == null) {
					Luncher.preferences = StartService.context.getSharedPreferences("REG_STORE", MODE_PRIVATE);
				} 
				params.put("accountid", Luncher.preferences.getString("accountid", "-1"));
			} else {
				params.put("accountid", Integer.toString(myLocalID));
			}
			params.put("sessionid", general.session);

			// Any exception from the request or the parsing is printed and leaves
			// sipaccountOverage unchanged.
			try{
				String response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
				if(!"".equals(response) && response != null){
					VnetLog.d(TAG, "Luncher:-getSipAccountOverage---response----"+response);
					if (response.contains("=")) {
						// The reply loses its last two characters, and the text after the first
						// "=" is kept. The index of "=" is taken on the untrimmed reply, which
						// gives the same position. Example: "a=3.20\r\n" (8 chars) trims to
						// "a=3.20", "=" is at index 1, so the result is "3.20".
						sipaccountOverage = response.substring(0, response.length()-2).substring(response.indexOf("=")+1);
                        // tabHost and cbHandler are cleared together in onDestroy. Posting only
                        // while tabHost is set keeps TYPE_GET_SIP_BALANCE away from a destroyed Luncher.
                        if (Luncher.tabHost != null) {
                        	// The message carries only the type; setSipBalance reads the new value
                        	// from the static field.
                        	Message msg = new Message();
							Bundle data = new Bundle();
							data.putInt("type", general.TYPE_GET_SIP_BALANCE);
							msg.setData(data);
							cbHandler.sendMessage(msg);
						}
					}
				}else{
					VnetLog.d(TAG, "Luncher:-getSipAccountOverage- There is no response !");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			VnetLog.d(TAG, "Luncher:-getSipAccountOverage-- P2PLib.session = " + general.session);
		}
    }
    
    private void init() {
    	// Android requires window features to be requested before setContentView, so this must
    	// stay first.
    	customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	 if ( !customTitleSupported )
         {
             VnetLog.d(TAG, "Luncher: init(), custom title not supported");
         }
    
    	setContentView(R.layout.luncher);
    	// A second, detached copy of the same layout is inflated and kept in luncherLayout. It is
    	// not the view shown on screen.
    	luncherLayout = this.getLayoutInflater().inflate(R.layout.luncher, null);
    	context = getApplicationContext();
        radioGroup = (RadioGroup)findViewById(R.id.main_radio);

        // getTabHost finds the TabHost in the layout set just above, so it must come after
        // setContentView.
        tabHost = getTabHost(); 
        tabwidget = tabHost.getTabWidget();

        mWin = getWindow();
        
        // The tab strip under the indicators is turned off only when the SDK level is at least
        // FROYO, where setStripEnabled exists.
        if(Consts.Ints.SDK >= Build.VERSION_CODES.FROYO){
        	tabwidget.setStripEnabled(false);
        }
        
        // The single intent field is reused for each tab, and each tab hosts its own child
        // activity. Tab order here defines the TAB_* indices.
        intent = new Intent(this, Recents.class);
    	
        //Here is Recents  
        Recents_Tab = tabHost.newTabSpec("Recents")
                        .setIndicator("")
                        .setContent(intent);                
        tabHost.addTab(Recents_Tab);
        
    	intent = new Intent(this, Contacts.class);
    	//Here is Contacts
 
    	Contacts_Tab = tabHost.newTabSpec("Contacts")
            .setIndicator("")
                        .setContent(intent);
        tabHost.addTab(Contacts_Tab);
        
    	intent = new Intent(this, DialPadActivity.class);
    	//Here is calls
    
    	
    	Calls_Tab = tabHost.newTabSpec("Calls")
    	    .setIndicator("")
                    .setContent(intent);
        tabHost.addTab(Calls_Tab);
    	
        
        intent = new Intent(this, Settings.class);
        
    	Settings_Tab = tabHost.newTabSpec("Settings")
        .setIndicator("")
        
                                .setContent(intent);
        tabHost.addTab(Settings_Tab);
        
		// look up the id of the internal title bar container
		final String className = "com.android.internal.R$id";

		try {
			final Class cls = Class.forName(className);
			final Field field = cls.getField("title_container");
			titleContainerId = (Integer) field.get(null);
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		} catch (SecurityException e) {
			
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		}
        
        // The first title is drawn by hand because the tab switch on the next line happens before
        // the change listener is registered and so does not fire it.
        dialTitle(CALL_MAIN);
        tabHost.setCurrentTabByTag("Calls");

        // On each tab change the listener looks up the title container again and clears it. It
        // then checks the matching radio button and draws that tab's title. Checking the button
        // calls onCheckedChanged, which asks for the tab that is already current.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            public void onTabChanged(String tabId) {
            	// Reset to 0 before the lookup, so a failed lookup leaves 0 rather than an earlier
            	// id.
            	titleContainerId = 0;
            	final String className = "com.android.internal.R$id";

        		try {
        			final Class cls = Class.forName(className);
        			final Field field = cls.getField("title_container");
        			titleContainerId = (Integer) field.get(null);
        		} catch (IllegalArgumentException e) {
        			
        			e.printStackTrace();
        		} catch (SecurityException e) {
        			
        			e.printStackTrace();
        		} catch (IllegalAccessException e) {
        			
        			e.printStackTrace();
        		} catch (NoSuchFieldException e) {
        			
        			e.printStackTrace();
        		} catch (ClassNotFoundException e) {
        			
        			e.printStackTrace();
        		}
        		
				((ViewGroup) getWindow().findViewById(titleContainerId))
					.removeAllViews();
		    	int i = tabHost.getCurrentTab();
                switch(i){
                case TAB_RECENTS:
                	rbRecents.setChecked(true);
                	Change_Recents_title(RECENTS_RECEIVED);
                	break;
                case TAB_CONTACTS:
                	rbContacts.setChecked(true);
                	Change_Contacts_title(contacts_current_page);
                	break;
                case TAB_CALLS:
                    rbCalls.setChecked(true);
                    Change_Calls_title(calls_current_page);
                    break;
                case TAB_SETTINGS:
                	rbSettings.setChecked(true);
                	Change_Settings_title(settings_current_page);
                    break;
                default:
                	break;
                }
            }
         });
    }
    
    /**
     * Must run after init because the buttons come from the layout set there. It is reached only
     * on the SKIP and SUCC paths, since the FAIL path builds no layout.
     */
    private void initRadios() {
    	rbRecents = (RadioButton) findViewById(R.id.rb_recnets);
    	rbContacts = (RadioButton) findViewById(R.id.rb_contacts);
    	rbCalls = (RadioButton) findViewById(R.id.rb_calls);
    	rbSettings = (RadioButton) findViewById(R.id.rb_settings);
    	rbRecents.setOnCheckedChangeListener(this);
    	rbContacts.setOnCheckedChangeListener(this);
    	rbCalls.setOnCheckedChangeListener(this);
    	rbSettings.setOnCheckedChangeListener(this);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Within a radio group the button being unchecked also reports a change; only the newly
		// checked one switches tabs.
		if(isChecked){   
			switch(buttonView.getId()){
			case R.id.rb_recnets:
				tabHost.setCurrentTabByTag("Recents");
				break;
			case R.id.rb_contacts:
				tabHost.setCurrentTabByTag("Contacts");
				break;
			case R.id.rb_calls:
				tabHost.setCurrentTabByTag("Calls");
				break;
			case R.id.rb_settings:
				tabHost.setCurrentTabByTag("Settings");
				break;
			default:
				break;
			}
		}	        
	}
    
    @Override
	protected void onResume() {
		System.out.println("Luncher -> onResume()");
		VnetLog.d(TAG, "Luncher -> onResume");
		super.onResume();
		// Removes the ongoing notification that onStop posts with the same id.
		Luncher.NM.cancel(331079241);
	}

	@Override
    protected void onPause() {
    	VnetLog.d(TAG," Luncher--->onPause()");
        super.onPause();
    }
    
    @Override
    protected void onStop() {
    	VnetLog.d(TAG," Luncher--->onStop()");
        super.onStop();
        // The ongoing notification is skipped while IncomingCallActivity or RegActivity holds its
        // static reference, that is, when one of those screens is the reason this one stopped.
        if (IncomingCallActivity.curActivity == null && RegActivity.regActivity == null) {
	        showNotification();
        }
    }
    
    @Override
    protected void onDestroy() {
        VnetLog.d(TAG," Luncher--->onDestroy()");
        // The shared DatabaseManager is closed and the static references are cleared.
        // getSipAccountOverage tests tabHost, so it stops posting to a handler that is gone.
        super.onDestroy();
        if (Luncher.dbM != null) {
        	Luncher.dbM.close();
        	Luncher.dbM = null;
        }
        luncherActivity = null;
        cbHandler = null;
        tabHost = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	VnetLog.d(TAG, "Luncher: onKeyDown KeyEvent is :" + KeyEvent.KEYCODE_BACK);
        boolean consumed = false;
        switch (keyCode) {
        // Back never leaves the activity: it moves to Recents from any other tab, does nothing on
        // Recents, and is always reported as consumed.
        case KeyEvent.KEYCODE_BACK:
            if ( tabHost.getCurrentTab() != TAB_RECENTS )
            {
                tabHost.setCurrentTabByTag("Recents");
            }            
            consumed = true;
            break;
        default:
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

	/**
	 * Shared by every loadPhoto call; each call replaces both.
	 */
	private static ImageThreadLoader imageLoader;
	private static Bitmap cachedImage;
	
	/**
	 * Shows either the bitmap that loadImage returns at once or, when that is null, the app icon.
	 * The listener sets the bitmap on the same view when the loader delivers one. A malformed URL
	 * is ignored and leads to the icon. Settings.SyncFinish is reset to 0 on every call.
	 */
	public static void loadPhoto(Context context, String imgUrl, ImageView iv) {
		cachedImage = null;
		imageLoader = new ImageThreadLoader(context);
		try {
			cachedImage = imageLoader.loadImage(imgUrl,
					new ImageThreadLoader.ImageLoadedListener() {
						public void imageLoaded(Bitmap imageBitmap) {
							iv.setImageBitmap(imageBitmap);
							
						}
					});
		} catch (MalformedURLException e) {
		}
		// If bitmap cached, set it
		if (cachedImage != null) {
			iv.setImageBitmap(cachedImage);
		} else {
			// Set default photo image
			cachedImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon);
			iv.setImageBitmap(cachedImage);
		}
		Settings.SyncFinish = 0;
	}
	
	/**
	 * Installs the custom title for a Settings page. Verification and country/card-edit pages wire
	 * their own back buttons and return early. SETTING_GENERAL_ACCOUNTINFO only clears the
	 * container. All other pages fall through to wiring the common back button. Cases not listed,
	 * such as SETTING_CARD or SETTING_SIPPWDCHANGE, get the main settings title.
	 */
	public void Change_Settings_title(int i){	
		((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
	    switch(i) {
	    case SETTING_MAIN:
		    mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
	    	break;
	    case SETTING_ABOUT:
	    	mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_about);
	    	break;
	    case SETTING_SOUND:
		    mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_sound);
	    	break;
	    case SETTING_FACEBOOK_VERIFY:
	    	mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_codeinput);
	    	backToAccountInfo = (Button)luncherActivity.findViewById(R.id.button_back_accountInfo);
	    	backToAccountInfo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// When isVerifyFromReset is set, leaving verification marks the account state
					// as DIFF_ACCOUNTINFO before returning to account info.
					if (isVerifyFromReset) {
						Luncher.isAccountFromResetOrReregister = Luncher.DIFF_ACCOUNTINFO;
					}
					Change_Settings_title(Luncher.SETTING_GENERAL_ACCOUNTINFO);
					Settings.settingsActivity.setContentView(Luncher.settingCurrentView);
				}
	    	});
	    	// Returning here skips the common back button wiring below, which this title layout
	    	// uses in place of its own back button.
	    	return;
		case SETTING_HELP:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_help);
			break;
		case SETTING_ACCOUNTINFO_COUNTRY:
		// Card editing shares the country title layout and its back button, which also returns to
		// the account info page.
		case SETTING_CARD_EDIT:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_country);
	    	backFromCountry = (Button)luncherActivity.findViewById(R.id.button_backfrom_country);
	    	backFromCountry.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Change_Settings_title(Luncher.SETTING_GENERAL_ACCOUNTINFO);
					Settings.settingsActivity.setContentView(Luncher.settingCurrentView);
				}
	    	});
			return;
		case SETTING_GENERAL_ACCOUNTINFO:
			// Leaves the title container empty and binds no back button.
			return;
		case SETTING_SIPACCOUNT:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_sipaccount);
			break;
		case SETTING_RECHARGE:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_recharge);
			break;
	    default:
	    	mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);	    	
	        break;
	    }
		// The common back button restores the main settings title and lets Settings redraw itself.
		// It also hides any keyboard opened by the card input fields.
		settings_back = (Button)luncherActivity.findViewById(R.id.button_back_setting);
		settings_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				Luncher.handleCallCardbackInputHide();
			}});

	}
	public static TextView make_call_title;
	public static LinearLayout main_call_title;
	public static TextView sipaccount_overage;
	public static TextView call_title_statue;
	/**
	 * Loaded in onCreate or, when still null, by getSipAccountOverage from StartService.context.
	 */
	private static SharedPreferences sipPreferences;
	
	/**
	 * Mode CALL_MAIN shows the SIP balance line, CALL_DETAIL shows the remote party's name, and any
	 * other mode only loads the layout.
	 */
	private void dialTitle(int mode) {
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_dials);
		make_call_title = (TextView)findViewById(R.id.make_call_title);
		main_call_title = (LinearLayout)findViewById(R.id.main_call_title);
		sipaccount_overage = (TextView)findViewById(R.id.sipaccount_overage);
		call_title_statue = (TextView)findViewById(R.id.call_title_statue);
		String remoteName = DialPadActivity.currentRemoteName;
		VnetLog.d(TAG, "Luncher: makeCallTitle(), remoteName = " + remoteName);
		switch(mode){
		case CALL_MAIN:
			make_call_title.setVisibility(View.GONE);
			// A regid of -1 means no SIP registration is stored. Balance and status are hidden,
			// and main_call_title keeps whatever visibility it already had.
			int regid = Luncher.sipPreferences.getInt("regid", -1);
			if (regid == -1) {
				sipaccount_overage.setVisibility(View.GONE);
				call_title_statue.setVisibility(View.GONE);
				break;
			}
			main_call_title.setVisibility(View.VISIBLE);
			// Examples: balance "0.00" with sipError "Not enough credit" shows the error. Balance
			// "" with any other error hides both lines. Balance "0.00" with any other error falls
			// through and shows "0.00" with the status line.
			if ("0.00".equals(sipaccountOverage) || "".equals(sipaccountOverage)) {
				if (sipError.equals("Not enough credit")) {
					call_title_statue.setVisibility(View.GONE);
					sipaccount_overage.setText(
							Html.fromHtml("<span><font color = '#FFFFFF'>" 
									+sipError+"</font><span>"));
					break;
				}
				if (sipaccountOverage.equals("")) {
					call_title_statue.setVisibility(View.GONE);
					sipaccount_overage.setVisibility(View.GONE);
					break;
				}
			}
			call_title_statue.setVisibility(View.VISIBLE);
			sipaccount_overage.setText(
					Html.fromHtml("<span><font color = '#FFFFFF'>" 
							+sipaccountOverage+"</font><span>"));
			break;
		case CALL_DETAIL:
			// The detail title hides the balance row and shows only the remote name taken from
			// DialPadActivity.
			main_call_title.setVisibility(View.GONE);
			make_call_title.setText(remoteName);
			make_call_title.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every value other than CALL_DETAIL draws the balance title.
	 */
	public void Change_Calls_title(int i){
		((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
		
		switch(i){
		
		case CALL_MAIN:
			dialTitle(CALL_MAIN);
			break;
			
		case CALL_DETAIL:
			dialTitle(CALL_DETAIL);
			break;
		default: 

			dialTitle(CALL_MAIN);
			break;
		}
		
	}
	
	/**
	 * Installs the calls title, binds its buttons and opens the Received list. Every value of the
	 * argument takes the same path.
	 */
	public void recentsTitle(int i) {
		((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_calls);
		call_search = (Button)findViewById(R.id.button_search_calls);
		call_received = (Button)findViewById(R.id.calls_received);
		call_missed = (Button)findViewById(R.id.calls_missed);
		trash = (Button)findViewById(R.id.button_trash_calls);
		
		switch(i){
		case RECENTS_RECEIVED:
			call_received.setSelected(true);
		    ((Recents) Recents.recentsActivity).recentsNavigation("Received");
	    	break;
		default: 
			call_received.setSelected(true);
		    ((Recents) Recents.recentsActivity).recentsNavigation("Received");
			break;
		}
		
		call_search.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Change_Recents_title(RECENTS_SEARCH);
			}
		});
		
		call_received.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only the Received click updates the selected state of the three buttons; the
				// Trash click just switches the list.
				call_received.setSelected(true);
				call_missed.setSelected(false);
				trash.setSelected(false);
				((Recents) Recents.recentsActivity).recentsNavigation("Received");
			}
		});
		
		trash.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((Recents) Recents.recentsActivity).recentsNavigation("Trash");
			}
		});
	}
	
	/**
	 * RECENTS_RECEIVED goes through recentsTitle, which clears the container a second time.
	 * RECENTS_MISSED and RECENTS_TRASH, like any unlisted value, only clear the title.
	 */
	public void Change_Recents_title(int i){
		((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
		
		switch(i){
		
		case RECENTS_RECEIVED:
			recentsTitle(i);
	    	break;
		case RECENTS_CONTENT:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_calls_content);
			call_back = (Button)luncherActivity.findViewById(R.id.button_back_calls);
			
			call_reply = (Button)luncherActivity.findViewById(R.id.button_call_reply);
			call_reply.setVisibility(View.GONE);
			call_content_title = (TextView)luncherActivity.findViewById(R.id.call_content_title);
			
			String remoteName = Recents.currentRemoteName;
			// A null or empty remote name shows "Unknown".
			if(remoteName != null && !"".equals(remoteName))		
				call_content_title.setText(remoteName);
			else
				call_content_title.setText("Unknown");
			
			call_back.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The remote name is cleared before returning, so a later content title does
					// not show a stale name.
					Recents.currentRemoteName = "";
					((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
					Change_Recents_title(RECENTS_RECEIVED);
					Recents.recentsResume();
				}
			});
			break;
		case RECENTS_SEARCH:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_calls_search);
			Button search_cancel = (Button)findViewById(R.id.search_cancel_button);
			search_edit = (EditText)findViewById(R.id.search_edit_content);
			
			search_cancel.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					hideSoftInput(search_edit);
					Change_Recents_title(RECENTS_RECEIVED);
				}
			});
			
			// Each edit runs searchHistoryFromName with the field's full current text, not only
			// the changed characters.
			search_edit.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String searchName = search_edit.getText().toString();
					((Recents)Recents.recentsActivity).searchHistoryFromName(searchName);
				}			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {				
				}			
				@Override
				public void afterTextChanged(Editable s) {
				} 
			});
		    break;
		default: break;
		
		}
		
	}
	
	/**
	 * The argument is ignored. The page is reset to TITLE_CONTACTS.
	 */
	private void procContacts(int i){
		VnetLog.d(TAG,"Luncher: procContacts()");
		contacts_current_page = TITLE_CONTACTS;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_contacts);
	}
	
	/**
	 * Both known pages route to procContacts, which always installs the contacts title and resets
	 * the page to TITLE_CONTACTS. Any other value only clears the title.
	 */
	public void Change_Contacts_title(int i){
		VnetLog.d(TAG, "Luncher: Change_Contacts_title(), i = " + i);
		((ViewGroup) mWin.findViewById(titleContainerId)).removeAllViews();
		switch(i){
		case TITLE_CONTACTS:
			procContacts(TITLE_FAVORITES);
			break;
		case TITLE_FAVORITES:
			procContacts( TITLE_CONTACTS);
			break;
		default: break;
		
		}
		
	}
	
	/**
	 * Does nothing while contact_content_title is null.
	 */
	public void setContactContentText(String s) {
		if(contact_content_title != null) {
			contact_content_title.setText(s);
		}
	}
	
	public int initiateCall(ContentValues values) {
		return 1;
	}
	
	/**
	 * Looks up the first CallHistory row whose callremoteid equals the argument and returns its id
	 * and name. With no row, the result comes from DialPadActivity.isEasytalkUser. Both paths
	 * close the cursor and the helper. A null argument becomes the string "null" through
	 * String.valueOf, so it matches only a stored "null".
	 */
	public String[] checkCallNum(String phoneoremail) {
		VnetLog.d(TAG, "Luncher: checkCallNum() " + phoneoremail);
		String[] result = {"", ""};
		String[] clms = {"callerid","calllocalid", "calllocalname",
				"callremoteid", "callremotename", "callcontactid", "calltime",
				"callduration", "calldirection", "carrier","callstatus"};
		DatabaseHelper dbH  = new DatabaseHelper(Luncher.luncherActivity);
		String selection = "callremoteid = ?";
		String[] selectionArgs = {String.valueOf(phoneoremail)};
		Cursor myCur = dbH.getReadableDatabase().query("CallHistory", clms, selection, selectionArgs, null, null, null);
		if (myCur != null && myCur.getCount() > 0) {
			VnetLog.d(TAG, "Luncher: checkCallNum(), myCur count = " + myCur.getCount());
			myCur.moveToFirst();
			String rid = myCur.getString(myCur.getColumnIndex("callremoteid"));
			String rname = myCur.getString(myCur.getColumnIndex("callremotename"));
			result[0] = rid;
			result[1] = rname;
			VnetLog.d(TAG, "Luncher: checkCallNum(), rid = " + result[0]  + " : name = " + result[1]);
			myCur.close();
			dbH.close();
		} else {
			VnetLog.d(TAG, "Luncher: checkCallNum() : CallHistory has no record about " + phoneoremail);
			result = DialPadActivity.isEasytalkUser(phoneoremail);
			if (myCur != null) {
				myCur.close();
			}
			dbH.close();
		}
		return result;
	}

	/**
	 * Static, so it falls back to StartService.context when onCreate has not loaded the
	 * preferences. A missing "accountid" gives -1, and a non-numeric one makes parseInt throw. The
	 * phone/email value is read only for logging.
	 */
	public static void fetchLocalID() {
		if (Luncher.preferences == null) {
			Luncher.preferences = StartService.context.getSharedPreferences("REG_STORE", MODE_PRIVATE);
		} 
		myLocalID = Integer.parseInt(preferences.getString("accountid", "-1"));
		myLocalName = preferences.getString("displayname", "");
		String phoneNumber = preferences.getString("phone_email", "");
		VnetLog.d(TAG, "Luncher: fetchLocalID(), myLocalID = " + myLocalID);
		VnetLog.d(TAG, "Luncher: fetchLocalID(), displayName = " + myLocalName);
		VnetLog.d(TAG, "Luncher: fetchLocalID(), phoneNumber = " + phoneNumber);
		
	}
	
	/**
	 * Writes a CallHistory row for the incoming call and then opens IncomingCallActivity with the
	 * original message bundle under "bundle". The row uses the current time in whole seconds (for
	 * example 5999 ms gives 5), a fixed duration of 60, incoming direction and pickup status. The
	 * contact id comes from Contacts.getContactID.
	 */
	public int incomingCall(Message msg) {
		long callNo = msg.getData().getLong("callNo");
		String rid = msg.getData().getString("phone");
		String accid = msg.getData().getString("accid");
		String dispName = msg.getData().getString("disp");
		int contactID = Contacts.getContactID(rid);
		VnetLog.d(TAG, "Luncher: incomingCall(), callNo = " + callNo);
		VnetLog.d(TAG, "Luncher: incomingCall(), phone = " + rid);
		VnetLog.d(TAG, "Luncher: incomingCall(), accid = " + accid);
		VnetLog.d(TAG, "Luncher: imcomingCall(), displayName = " + dispName);
        
		long ts = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("callerid", Long.toString(callNo));
		values.put("calllocalid", Integer.toString(myLocalID));
		values.put("calllocalname", myLocalName);
		values.put("callremoteid", rid);
		values.put("callremotename", dispName);
		values.put("callcontactid", contactID);
		values.put("calltime", Long.toString(ts));
		values.put("callduration", Integer.toString(60));
		values.put("calldirection", Integer.toString(DatabaseHelper.CALL_DIRECTION_INCOMING));
		values.put("carrier", accid);
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_PICKUP));
		
		insertCall(values);
		Bundle b = msg.getData();
		Context c = StartService.context;
		// FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the service context
		// rather than an activity. NO_HISTORY keeps the incoming screen off the back stack once it
		// is left.
		Intent intent = new Intent(ACTION_CALL_INCOMING).setClass(c, IncomingCallActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("bundle", b);
		c.startActivity(intent);
		return 1;
	}
	
	/**
	 * Posts the ongoing notification that reopens Luncher when tapped.
	 */
	public void showNotification() {
		Intent intent = new Intent(Luncher.luncherActivity, Luncher.class);
		// reuse the running Luncher if it is already on top when relaunched from the notification
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
		// creating a second one.
		PendingIntent pdIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   
		Notification notification = new Notification(R.drawable.icon, getText(R.string.notice1), System.currentTimeMillis());
        notification.setLatestEventInfo(this, getText(R.string.app_name), getText(R.string.notice2), pdIntent);
        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action;
        // it is removed only by the cancel calls for the same id.
        notification.flags = Notification.FLAG_NO_CLEAR;
        Luncher.NM.notify(331079241, notification);
	}
	
	public void insertCall(ContentValues values) {
	
		VnetLog.d(TAG,"Luncher: insertCall");
		// Uses its own DatabaseManager, separate from the static dbM, and closes it after the
		// single insert. A return of -1 is logged as a failed insert.
		DatabaseManager dbm = new DatabaseManager(Luncher.luncherActivity);
		long ic = dbm.insertNewCall(values);
		if (ic == -1) {
			VnetLog.d(TAG, "Luncher: insertCall(), insert failed");
		} else {
			VnetLog.d(TAG, "Luncher: insertCall(), rc = " + ic);
		}
		dbm.close();
	}
	
	/**
	 * Routes the end of a call to whichever screen owns it. For incoming calls that is
	 * IncomingCallActivity when shown, otherwise DialPadActivity while makeCall is set; with
	 * neither, the ongoing notification is cancelled. Outgoing calls go only to DialPadActivity.
	 * This message reads "rid" and "callid", unlike incomingCall's "phone" and "callNo".
	 */
	private int callTerminated(Message msg) {
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
        String eventmsg = msg.getData().getString("eventmsg");
        int callDirection = msg.getData().getInt("callDirection");
        VnetLog.d(TAG, "Luncher: callTerminated(), rid = " + rid);
        VnetLog.d(TAG, "Luncher: callTerminated(), callid = " + callid);
        VnetLog.d(TAG, "Luncher: callTerminated(), eventmsg = " + eventmsg);
        VnetLog.d(TAG, "Luncher: callTerminated(), callDirection = " + callDirection);
        
        if (callDirection == CALL_INCOMING) {
        	if (IncomingCallActivity.curActivity != null) {
		        ((IncomingCallActivity) IncomingCallActivity.curActivity).procTerminatedCall(msg);
        	} else if (DialPadActivity.makeCall!= null) {
        		((DialPadActivity) DialPadActivity.dialActivity).procTerminatedCall(msg);
        	} else if (IncomingCallActivity.curActivity == null && DialPadActivity.makeCall == null) {
        		VnetLog.d(TAG, "Luncher: IncomingCallActivity.curActivity = null  And DialPadActivity.makeCall = null");
        		Luncher.NM.cancel(331079241);
        	}
        } else {
        	if (DialPadActivity.makeCall != null) {
	        	((DialPadActivity) DialPadActivity.dialActivity).procTerminatedCall(msg);
        	}
        }
        
		return 1;
	}
	
	/**
	 * Forwarded to DialPadActivity only while makeCall is set; otherwise the message is dropped.
	 */
	private int sipCallConnected(Message msg) {
		if (DialPadActivity.makeCall != null)
			((DialPadActivity) DialPadActivity.dialActivity).proSipCallConnected(msg);
		return 1;
	}

	/**
	 * The balance title is redrawn only on the Calls tab and outside a call, so an in-call title
	 * is not replaced by the balance.
	 */
	private int setSipBalance(Message msg) {
		VnetLog.d(TAG, "Luncher: setSipBalance + sipaccountOverage = " + sipaccountOverage);
		if ((tabHost.getCurrentTab() == TAB_CALLS) && !DialPadActivity.isInCall) {
			 ((Luncher) Luncher.luncherActivity).Change_Calls_title(CALL_MAIN);
		}
		return 1;
	}
	/**
	 * Acts only when the Calls tab is current: it stores the error, redraws the balance title and
	 * shows a toast. During a phone call the error text also replaces the remote name. On any
	 * other tab the error is not stored.
	 */
	private int displaySipError(Message msg) {
		VnetLog.d(TAG, "Luncher: displaySipError + errtext = " + msg.getData().getString("errtext"));
		String errorText = msg.getData().getString("errtext");
		VnetLog.d(TAG, "Luncher: displaySipError : errorText = " + errorText);
		if (tabHost.getCurrentTab() == TAB_CALLS) {
			if (DialPadActivity.isInCall && DialPadActivity.isPhoneCall) {
				DialPadActivity.currentRemoteName = errorText;
				sipError = errorText;
				((Luncher) Luncher.luncherActivity).Change_Calls_title(CALL_MAIN);
			} else {
				sipError = errorText;
				((Luncher) Luncher.luncherActivity).Change_Calls_title(CALL_MAIN);
			}
			Toast.makeText(luncherActivity, errorText, Toast.LENGTH_LONG).show();
		}
		return 1;
	}
	/**
	 * Resets the login state after a start failure. It cancels every notification of this app and
	 * stores LOG_FLAG "-1" with REG_TIME 0, so the next onCreate goes to registration. It then
	 * opens RegActivity asking it to reset the user name; this activity itself is not finished.
	 */
	private int displayEasytalkStartError(Message msg) {
		VnetLog.d(TAG, "Luncher: displayEasytalkStartError ");
		handlerToWhere = 2;
		accountIsValid = false;
		isAccountFromResetOrReregister = RESET;
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		myLocalID = -1;
		preferences.edit().putString("LOG_FLAG", "-1")
				.putInt("REG_TIME", 0).commit();
		Intent intent =  new Intent(this, RegActivity.class);
		intent.putExtra("reset_user_name", true);
		startActivity(intent);
		return 1;
	}
	/**
	 * Card input views whose keyboard handleCallCardbackInputHide hides; null entries are skipped
	 * by hideSoftInputFromWindow.
	 */
	public static TextView hideCardName;
	public static TextView hideCardAcess;
	public static TextView hideCardPause1;
	public static TextView hideCardPrev1;
	public static void handleCallCardbackInputHide() {
		hideSoftInputFromWindow(hideCardName);
		hideSoftInputFromWindow(hideCardAcess);
		hideSoftInputFromWindow(hideCardPause1);
		hideSoftInputFromWindow(hideCardPrev1);
	}
	/**
	 * Drops the card input views so the static fields no longer point at a closed screen's views.
	 */
	public static void setHideCardTextviewNull() {
		hideCardPrev1 = null;
		hideCardPause1 = null;
		hideCardName = null;
		hideCardAcess = null;
	}
	/**
	 * Hides the keyboard through the window token of the given field; a null field or missing
	 * service does nothing.
	 */
	public void hideSoftInput(EditText editText) {
		if (editText != null) {
			InputMethodManager inputManager = (InputMethodManager) luncherActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}
	public static void hideSoftInputFromWindow(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) luncherActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	/**
	 * The view argument is not used. toggleSoftInput flips the keyboard, so it hides the keyboard
	 * when it is already showing.
	 */
	public static void showSoftInput(View view) {
		InputMethodManager inputManager = (InputMethodManager) luncherActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Treats the device as an emulator only when the build fingerprint starts with "generic" and
	 * the telephony service reports no software version. A missing telephony service counts as a
	 * real device.
	 */
	private void checkEmulator() {
		VnetLog.d(TAG, "Luncher: runOnEmulator()");
		String fingerPrint = Build.FINGERPRINT;
		VnetLog.d(TAG, "Luncher: checkEmulator(), fingerPrint = " + fingerPrint);
		if (fingerPrint.startsWith("generic"))
		{
			TelephonyManager tMan = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMan == null) {
				runAppOnEmulator = false;
				return;
			}
			String devID = tMan.getDeviceSoftwareVersion();
			if (devID == null) {
				VnetLog.d(TAG, "Luncher: checkEmulator(), devID is null, runs on emulator");
				runAppOnEmulator = true;
			} else {
				VnetLog.d(TAG, "Luncher: checkEmulator(), devID = " + devID);
				runAppOnEmulator = false;
			}
		} else {
		     runAppOnEmulator = false;
		}
	}

	/**
	 * The Handler is built without a Looper argument, so it binds to the thread running onCreate,
	 * the main thread. Messages posted from other threads are therefore handled on the UI thread.
	 * Dispatch uses the "type" int in the message bundle, unknown types are only logged, and the
	 * helpers' return values are unused.
	 */
	private int handleCallBack() {
		cbHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int type = msg.getData().getInt("type");
				VnetLog.d(TAG, "Luncher: handleCallBack(), type = " + type);
				switch (type) {
				case general.TYPE_CALL_TERMINATED:
					VnetLog.d(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_TERMINATED");
					callTerminated(msg);
					break;
				case general.TYPE_INCOMING_CALL:
					VnetLog.d(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_INCOMING_CALL");
					incomingCall(msg);
					break;
				case general.TYPE_CONNECTED_SIP_CALL:
					sipCallConnected(msg);
					break;
				case general.TYPE_GET_SIP_BALANCE:
					setSipBalance(msg);
					break;
				case general.PHONE_SIP_ACTION_ERROR:
					displaySipError(msg);
					break;
				case general.PHONE_ACTION_START_ERROR:
					displayEasytalkStartError(msg);
					break;
				// The SIP registration callback only dismisses the dial pad's progress dialog.
				case general.TYPE_SIP_ONRIGESTER:
					((DialPadActivity) DialPadActivity.dialActivity).dismissProgress();
					break;
				default:
					VnetLog.d(TAG, "Luncher: handleCallBack(), unknow type = " + type);
				}
				super.handleMessage(msg);
			}
		};
		return 1;
	}

}
