/*
 * Runs the settings tab of the calling app by swapping the activity's whole content among views
 * that are inflated once (main list, general sound options, recharge, the two payment pages, help,
 * about and account info). Static fields and static helpers such as Resume let the hosting Luncher
 * navigate these pages and track the current one. checkInternet starts a 3-second timer that posts
 * NETWORK_STATE to the shared mHandler, which redraws connection and SIP account status and may
 * start SIP registration. Sound, ringtone and sample-rate choices are stored in SharedPreferences,
 * and rates are applied through general.setSampleRate. Recharge runs through the PayPal library,
 * which is set up on a worker thread that reports back via mHandler, or through VnetAlipay.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.rallanex.asip.general.general;
import com.dalnodex.callcard.adapter.AudioRecordsAdapter;
import com.dalnodex.callcard.alipay.BaseHelper;
import com.dalnodex.callcard.alipay.ResultChecker;
import com.dalnodex.callcard.alipay.VnetAlipay;
import com.dalnodex.callcard.bean.FacebookAccount;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.http.HttpRequest;
import com.dalnodex.callcard.paypal.ResultDelegate;
import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.FileUtil;
import com.dalnodex.callcard.util.VnetLog;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is static so that the static navigation helpers and other classes can reach the one
 * live instance through settingsActivity. The class handles clicks itself only for the two buttons
 * of the audio-records popup.
 */
public class Settings extends Activity implements Serializable, OnClickListener {
    private static String TAG = "Settings";

    private TextView resetAccount;

    /**
     * Set in onCreate and cleared in onDestroy. Resume, backToGeneralSetting, backToAccountInfo
     * and the PayPal setup all dereference it, so they may only run while the activity exists.
     */
    public static Activity settingsActivity;
    public static final String build = "10.12.09.8053";

    private static TextView sound, help, status, invite, about;
    private Button btn_exit;
    private CheckBox ringingCheckBox, messagesCheckBox, vibrationCheckBox;
    private Spinner ringtone;
    private Spinner sampleRates;
    public static final String SP_SOUND_SETTING = "spSoundSetting";
    public static final String SP_SR_SETTING = "spSampleRateSetting";
    private static SharedPreferences spSoundSetting;
    private static SharedPreferences spSampleRateSetting;
    /**
     * The three mode values hold 1 for on and 0 for off, as written by the checkbox listeners. The
     * two positions are spinner indexes.
     */
    private static int ringingMode, messagesMode, vibrationMode, ringtonePosition, sampleRatePosition;

    /**
     * Each page is inflated once in onCreate, and navigation only calls setContentView. Widget
     * state such as checkbox and spinner selections therefore survives moving between pages.
     */
    public static View setting_view, sound_view, help_view, about_view, recharge_view, recharge_ap_view, recharge_pp_view,
            accountInfo_view, facebook_view;

    private static SharedPreferences spAccountInfo;

    // Dialog
    private Button button_sip_login; // Button for click
    private static EditText sip_num_1; // SIP Account ID
    private static TextView sip_pwd_tv, sip_pwd_confirm_tv;
    private static EditText sip_pwd_2; // SIP Account Password
    private static EditText sip_pwd_confirm; // SIP Account Password Confirm
    private String displayname, username;
    private String password;

    private LayoutInflater flater;
    private LayoutInflater inflater;

    private static TextView help_title;
    private static TextView sip_display_number, sip_balance;
    public LinearLayout sip_account_detail, recharge, setting_sip_account, sip_register_login, sip_display_linear;
    private static TextView setting_sip_account_area, setting_sip_account_status;

    public static TextView account_countrycode;
    public static EditText account_phoneoremail, account_email;
    public static EditText account_firstname, account_lastname;
    private static ListView listView;
    private static TextView general_accountInfo;
    public static View layout, countryCodeFromView = null;
    private static SimpleCursorAdapter listadapter;
    private static ArrayAdapter<String> rtArrayAdapter;// ringtone array adapter
    private static ArrayAdapter<String> srArrayAdapter;// samplerates array adapter
    /**
     * Status polling timer owned by checkInternet. It is cancelled in onPause, and by the handler
     * once the SIP account is registered.
     */
    public static Timer timer;

    private static Cursor cursor;
    private static EditText editText;
    private CursorAdapter adapter;
    private static DatabaseManager manager;

    public static FacebookAccount fbAccount_log = new FacebookAccount();

    /**
     * These message codes, NETWORK_STATE (0) and the value 1 used for payment results all share
     * mHandler's switch, so each must stay distinct.
     */
    protected static final int INITIALIZE_SUCCESS = 10;
    protected static final int INITIALIZE_FAILURE = 11;
    public static final int PROCESSDIALOG_STATE = 12;

    /**
     * Created in onCreate. Timer threads and the PayPal init thread post to it so their UI work
     * runs on the main thread; posting before onCreate would fail on null.
     */
    public static Handler mHandler = null;

    private static TextView setting_recharge_overage;
    private static TextView recharge_tv;
    private static TextView help_faq, help_twitter;

    public static String audioRecordsPath = null;
    private Button quit_win;
    public LinearLayout linear_change_pwd;
    private static TextView sip_change_pwd;
    public static final int NETWORK_STATE = 0;
    LinearLayout setting_alipay_10_layout, setting_alipay_30_layout, setting_alipay_50_layout;
    LinearLayout setting_alipay_100_layout, setting_alipay_150_layout;
    LinearLayout setting_paypal_2_layout, setting_paypal_5_layout, setting_paypal_10_layout;
    LinearLayout setting_paypal_15_layout, setting_paypal_20_layout;

    CheckoutButton recharge_2_payment, recharge_5_payment, recharge_10_payment,
            recharge_15_payment, recharge_20_payment;

    public LinearLayout setting_recharge_ap, setting_recharge_pp;
    private Button button_ap_back, button_recharge_back, button_pp_back;


    /* reset */
    public static LinearLayout linearLayout = null;
    public static boolean isFirstVisitAccountFromReset = true;
    /**
     * True while the audio-records popup is open. Both the back key and showAudioRecords use it to
     * decide whether to close that popup.
     */
    private static boolean menu_display = false;
    /**
     * Shared by the PayPal init flow, the 30-second timeout and onStop, each of which may dismiss
     * it.
     */
    public static ProgressDialog progressDialog = null;
    public static Handler resetHandler = null;

    /**
     * Read once when the class loads. It is the rate applied when the sample-rate spinner is at
     * position 0 or at an unknown position.
     */
    private static int defaultSampleRate = general.samplerate;
    public static boolean hasInternet = false;

    private static TextView audio_records;

    private static PopupWindow menuWindow, audioRecordsWindow;
    private Window setting_win;
    private WindowManager setting_winmanager;

    public static String resultInfo, resultTitle, resultExtra;
    /**
     * 1 after setupButtons has added the checkout buttons, and 0 after an init failure. The PayPal
     * page only initializes the library while this is not 1, so the buttons are not added twice.
     */
    public static int hasInitiatePaypal = 0;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores every result that
     * carries another code.
     */
    private static final int request = 1; //pay_pal request code
    private static final int server = 1; //pay_pal environment code

    private static final String appID = "PAYPAL_APP_ID";
    /**
     * True between onResume and onPause. On the main page, the back key uses it to switch to the
     * Recents tab instead of leaving the activity.
     */
    public static boolean Setting_Show = false;
    public static int SyncFinish = -1;

    /**
     * The page currently shown. Resume and backToGeneralSetting animate it out, so it must be set
     * before they run.
     */
    private static View currentview;

    private String FAQ = "http://www.app.example/Faq.html";
    private String FACEBOOK = "http://www.facebook.com/exampleapp";
    private String TWITTER = "http://www.twitter.com/exampleapp";
    private String ILIKEEASYTALK = "http://www.app.example/like.html";

    /**
     * Selects the help page: -1 means none, 1 to 4 pick a page in showHelp, and any other value
     * falls back to the FAQ. The menu key only opens help while this is not -1.
     */
    private int help_number = -1;
    private WebView help_webview;
    private String help_url;
    private WebViewClient help_WebClient;
    /**
     * True while the help popup is shown. The menu key and the back key both close that popup when
     * this is set.
     */
    private boolean web_display = false;
    private String HELPTITLE;

    private String strEmailReciver[];
    private String strEmailSubject;
    private String strEmailBody;

    private TimerTask task_login, task_logout;
    private Timer timer_login, timer_logout;

    private boolean change = false;

    private Button button_sip_register;
    private static final String COUNTRY_CODE = "country_code";
    private static final String COUNTRY_NAME = "country_name";

    private String[] strRingtone = null;

    private String searchName = "";

    private ListView Recordslist = null;
    private AudioRecordsAdapter audioRecordsAdapter = null;
    private ArrayList<String> audioRecordsList = new ArrayList<String>();

    private String[] strSampleRates = null;
    /**
     * Counts ringtone spinner callbacks. The first one, fired for the selection restored in
     * onCreate, is skipped, so opening the page neither plays a sound nor rewrites the preference.
     */
    private int ringtoneSelections = 0;
    private String countryCodeNum = "";

    private SharedPreferences preferences;
    private SharedPreferences sipPreferences;

    /**
     * 1 selects the create path and 2 the login path in getSipAccountInfo; any other value makes
     * that method return three empty strings.
     */
    private int sipBtnAction = 0;
    private String proxyserver = "";
    private String domain = "sip.voip.example:5070";
    /**
     * Field initializers run in order and username has not been assigned at this point, so
     * authuser starts as null.
     */
    private String authuser = username;

    /**
     * regid of -1 means the SIP account is not registered; a needreg of 0 sends the poll down the
     * getSipRegister path. Both are reread from sipPreferences on every status poll.
     */
    private int regid;
    private int nat = 0;
    private int timeout = 300;
    private int needreg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
        sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
        // The stored code is expected to look like "Name (+44)". getCountryCode keeps the text
        // between "+" and ")", giving "44" here. An empty value skips the parse.
        String countryInfo = preferences.getString("code", "").toString();
        if (countryInfo != null && !"".equals(countryInfo)) {
            countryCodeNum = getCountryCode(countryInfo);
        }
        // Every page is inflated up front because the click handlers below look up child views
        // inside these trees before the pages are ever shown.
        flater = getLayoutInflater();
        setting_view = flater.inflate(R.layout.settings, null);
        sound_view = flater.inflate(R.layout.setting_sound, null);
        recharge_view = flater.inflate(R.layout.setting_recharge, null);
        recharge_pp_view = flater.inflate(R.layout.setting_recharge_pp, null);
        recharge_ap_view = flater.inflate(R.layout.setting_recharge_ap, null);
        accountInfo_view = flater.inflate(R.layout.register, null);
        help_view = flater.inflate(R.layout.setting_help, null);
        about_view = flater.inflate(R.layout.setting_about, null);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(setting_view);

        setting_winmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setting_win = getWindow();
        // Assigned before any listener is wired, because several listeners and dialogs use
        // settingsActivity as their Context.
        settingsActivity = this;
        VnetLog.d(TAG, TAG + " : " + getTitle());

        sound = (TextView) findViewById(R.id.setting_sound);
        help = (TextView) findViewById(R.id.setting_help);
        status = (TextView) findViewById(R.id.setting_status);
        invite = (TextView) findViewById(R.id.setting_invite);
        about = (TextView) findViewById(R.id.setting_about);
        // Runs on the main thread. Each case matches a code posted by checkInternet's timer, the
        // PayPal init thread, its 30-second timeout or the payment result code 1.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case NETWORK_STATE:
                        // about connect
                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        // A device without mobile data has no mobile network; it counts as
                        // disconnected.
                        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED
                                : mobileInfo.getState();
                        // Unlike the mobile lookup, the Wi-Fi lookup is dereferenced directly, so
                        // it assumes the device reports a Wi-Fi network.
                        NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                                .getState();

                        VnetLog.d(TAG, TAG + ": P2PLib.session = " + general.session);

                        String netState = null;
                        // Shows "connected" only when either network is CONNECTED and
                        // general.session is a 32-character string. For example, Wi-Fi CONNECTED
                        // with a null session still falls into this branch. It then shows
                        // "connecting" if either network is CONNECTING and "disconnected"
                        // otherwise.
                        if ((!mobile.toString().equals("CONNECTED") && !wifi.toString().equals("CONNECTED"))
                                || general.session == null || general.session.length() != 32) {
                            if (mobile.toString().equals("CONNECTING")
                                    || wifi.toString().equals("CONNECTING")) {
                                netState = "<span>" + getText(R.string.net_status_connecting) + "<span>";
                            } else {
                                netState = "<span>" + getText(R.string.net_status_disconnected) + "<span>";
                            }
                        } else {
                            netState = "<span><font color = '#00FF00'>" + getText(R.string.net_status_connected)
                                    + "</font><span>";
                        }

                        status.setText(Html.fromHtml(netState));

                        // Reread on every poll because other components update these preferences
                        // while this page is open.
                        regid = sipPreferences.getInt("regid", -1);
                        needreg = sipPreferences.getInt("needreg", 0);

                        VnetLog.d(TAG, "status.getText() = " + status.getText());
                        VnetLog.d(TAG, "regid = " + regid);
                        VnetLog.d(TAG, "needreg = " + needreg);

                        // Once the account is registered and registration is required, polling
                        // stops. Status is no longer refreshed until onResume calls checkInternet
                        // again.
                        if (regid != -1 && needreg != 0) {
                            if (Settings.timer != null) {
                                Settings.timer.cancel();
                            }
                        }

                        // Three outcomes. A required and registered account shows the network
                        // status. A required but unregistered account shows a red "UnConnected"
                        // and asks StartService to connect, once per 3-second poll while that
                        // state lasts. When registration is not required, the status line is
                        // hidden and getSipRegister runs.
                        if (needreg != 0) {
                            VnetLog.d(TAG, "needreg != 0");
                            setting_sip_account_status.setVisibility(View.VISIBLE);
                            setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
                            if (regid != -1) {
                                VnetLog.d(TAG, "regid !=-1");
                                setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
                                setting_sip_account_status.setText(Html.fromHtml(netState));
                            } else {
                                setting_sip_account_status.setText(getText(R.string.UnConnected));
                                setting_sip_account_status.setTextColor(Color.RED);
                                StartService.connSipServer();
                            }
                        } else {
                            setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
                            setting_sip_account_status.setVisibility(View.GONE);
                            getSipRegister();
                        }
                        // The balance label is only updated once the launcher has fetched a
                        // non-empty overage.
                        if (sip_balance != null && !"".equals(Luncher.sipaccountOverage)) {
                            sip_balance.setText(": $" + Luncher.sipaccountOverage);
                        }
                        break;
                    case INITIALIZE_SUCCESS:
                        // setupButtons adds views, so it has to run here on the main thread rather
                        // than on the library init thread.
                        setupButtons();
                        break;
                    case INITIALIZE_FAILURE:
                        showFailure();
                        break;
                    case PROCESSDIALOG_STATE:
                        // Posted by the 30-second timer in initPaypalRecharge. It closes the
                        // spinner dialog even if library init has not reported back by then.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;

                    // Payment result string. The memo is the text between "memo=" and ";result=":
                    // for "a;memo=done;result=x" the start is 2+5=7, the end is 11 and memo is
                    // "done". If ";result=" is missing, substring throws and the catch shows the
                    // raw string instead.
                    case 1: {

                        String strRet = (String) msg.obj;
                        VnetAlipay.closeProgress();

                        BaseHelper.log(TAG, strRet);
                        VnetLog.e(TAG, TAG + ":strRet = " + strRet);
                        try {

                            String memo = "memo=";
                            int imemoStart = strRet.indexOf("memo=");
                            imemoStart += memo.length();
                            int imemoEnd = strRet.indexOf(";result=");
                            memo = strRet.substring(imemoStart, imemoEnd);

                            ResultChecker resultChecker = new ResultChecker(strRet);
                            // Any code other than 1 or 2 falls through to showing the extracted
                            // memo.
                            int retVal = resultChecker.checkSign();
                            // 1: sign check failed, 2: sign check succeeded
                            if (retVal == 1) {
                                BaseHelper.showDialog(Settings.this, "\u00ca\u00e8\u00ea\u00c1\u00a7\u222b",
                                        getResources().getString(R.string.check_sign_failed),
                                        android.R.drawable.ic_dialog_alert);
                            } else if (retVal == 2) {
                                BaseHelper.showDialog(
                                        Settings.this,
                                        "\u00ca\u00e8\u00ea\u00c1\u00a7\u222b",
                                        getResources().getString(R.string.check_sign_succ),
                                        R.drawable.infoicon);
                            } else {
                                BaseHelper.showDialog(Settings.this, "\u00ca\u00e8\u00ea\u00c1\u00a7\u222b", memo, R.drawable.infoicon);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseHelper.showDialog(Settings.this, "\u00ca\u00e8\u00ea\u00c1\u00a7\u222b", strRet,
                                    R.drawable.infoicon);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        setting_sip_account = (LinearLayout) setting_view.findViewById(R.id.setting_sip_account);
        setting_sip_account_area = (TextView) setting_view.findViewById(R.id.setting_sip_account_area);
        setting_sip_account_status = (TextView) setting_view.findViewById(R.id.setting_sip_account_status);

        needreg = sipPreferences.getInt("needreg", 0);
        // Both branches set the same label; only the status line's visibility depends on needreg.
        if (needreg != 0) {
            setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
        } else {
            setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
            setting_sip_account_status.setVisibility(View.GONE);
        }

        // Opens the recharge page. initRecharge runs on every visit and rebinds that page's
        // listeners and balance text.
        setting_sip_account.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same pattern for every page: the old view slides right, the new content is set
                // and slides in from the left. The launcher title and current-page markers are
                // updated so the back key can return to the main list.
                setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this,
                        R.anim.slide_right));
                setContentView(recharge_view);
                recharge_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
                Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
                currentview = recharge_view;
                Luncher.settingCurrentView = recharge_view;

                initRecharge();
            }
        });

        help_faq = (TextView) help_view.findViewById(R.id.help_faq);
        help_twitter = (TextView) help_view.findViewById(R.id.help_twitter);

        // set general options
        general_accountInfo = (TextView) sound_view.findViewById(R.id.account_info);
        audio_records = (TextView) sound_view.findViewById(R.id.audio_records);

        ringingCheckBox = (CheckBox) sound_view.findViewById(R.id.ringing_checkbox);
        messagesCheckBox = (CheckBox) sound_view.findViewById(R.id.messages_checkbox);
        vibrationCheckBox = (CheckBox) sound_view.findViewById(R.id.vibration_checkbox);

        ringtone = (Spinner) sound_view.findViewById(R.id.ringtone_spinner);
        strRingtone = getResources().getStringArray(R.array.ringtone_list);
        rtArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strRingtone);
        ringtone.setAdapter(rtArrayAdapter);
        spSoundSetting = getSharedPreferences(SP_SOUND_SETTING, Activity.MODE_PRIVATE);

        sampleRates = (Spinner) sound_view.findViewById(R.id.sample_rate_spinner);
        strSampleRates = getResources().getStringArray(R.array.samplerates_list);
        srArrayAdapter = new ArrayAdapter<String>(settingsActivity, android.R.layout.simple_spinner_item,
                strSampleRates);
        sampleRates.setAdapter(srArrayAdapter);
        spSampleRateSetting = getSharedPreferences(SP_SR_SETTING, Activity.MODE_PRIVATE);

        resetAccount = (TextView) setting_view.findViewById(R.id.setting_reset);
        btn_exit = (Button) setting_view.findViewById(R.id.btn_exit);
        sound.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this,
                        R.anim.slide_right));
                setContentView(sound_view);
                sound_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_SOUND);
                Luncher.settings_current_page = Luncher.SETTING_SOUND;
                currentview = sound_view;
                Luncher.settingCurrentView = sound_view;
            }
        });

        // The help page updates settings_current_page and currentview but not
        // Luncher.settingCurrentView, unlike the sound and recharge pages.
        help.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this,
                        R.anim.slide_right));
                setContentView(help_view);
                help_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_HELP);
                Luncher.settings_current_page = Luncher.SETTING_HELP;
                currentview = help_view;
            }
        });

        // Builds a plain-text share intent with the invite subject and body, and lets the user
        // pick the sending app through a chooser.
        invite.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                strEmailSubject = getString(R.string.Subject);
                final Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
                strEmailBody = getString(R.string.Invite);
                VnetLog.d(TAG, strEmailBody);
                mEmailIntent.setType("text/plain");
                mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
                mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strEmailSubject);
                mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strEmailBody);

                startActivity(Intent.createChooser(mEmailIntent, getResources().getString(R.string.Str_message)));
            }

        });

        about.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this,
                        R.anim.slide_right));
                setContentView(about_view);
                about_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_ABOUT);
                Luncher.settings_current_page = Luncher.SETTING_ABOUT;
                currentview = about_view;
            }
        });

        general_accountInfo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Account details are edited in a separate RegActivity rather than in the inflated
                // accountInfo_view page.
                Intent localIntent = new Intent(settingsActivity, RegActivity.class);
                startActivity(localIntent);
            }
        });

        audio_records.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAudioRecords();
            }
        });

        // Sets the page and then feeds a synthetic menu key to onKeyDown. Because web_display is
        // false at this point, that call opens the help popup. The menu branch never reads the
        // event, so passing null is accepted.
        help_faq.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                help_number = 1;
                onKeyDown(KeyEvent.KEYCODE_MENU, null);
            }

        });

        help_twitter.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                help_number = 3;
                onKeyDown(KeyEvent.KEYCODE_MENU, null);
            }

        });

        // Ringing and message sounds default to on (1) and vibration defaults to off (0). Each box
        // is restored with setChecked before its listener is attached, so restoring does not write
        // the preference back.
        ringingMode = spSoundSetting.getInt("RINGING MODE", 1);
        if (ringingMode == 1) {
            ringingCheckBox.setChecked(true);
            ringingCheckBox.setText(R.string.ON);
        } else {
            ringingCheckBox.setChecked(false);
            ringingCheckBox.setText(R.string.OFF);
        }
        ringingCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            // Writes the new mode right away with commit, so other readers of spSoundSetting see
            // it without this activity saving again.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ringingCheckBox.setText(R.string.ON);
                    spSoundSetting.edit().putInt("RINGING MODE", 1).commit();
                    VnetLog.d(TAG, TAG + " : " + "RINGING MODE" + " is ON");
                } else {
                    ringingCheckBox.setText(R.string.OFF);
                    VnetLog.d(TAG, TAG + " : " + "RINGING MODE" + " is OFF");
                    spSoundSetting.edit().putInt("RINGING MODE", 0).commit();

                }
            }

        });

        messagesMode = spSoundSetting.getInt("MESSAGES MODE", 1);

        if (messagesMode == 1) {
            messagesCheckBox.setChecked(true);
            messagesCheckBox.setText(R.string.ON);
        } else {
            messagesCheckBox.setChecked(false);
            messagesCheckBox.setText(R.string.OFF);
        }

        messagesCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    messagesCheckBox.setText(R.string.ON);
                    VnetLog.d(TAG, TAG + " : " + "MESSAGES MODE" + " is ON");
                    spSoundSetting.edit().putInt("MESSAGES MODE", 1).commit();

                } else {
                    messagesCheckBox.setText(R.string.OFF);
                    VnetLog.d(TAG, TAG + " : " + "MESSAGES MODE" + " is OFF");

                    spSoundSetting.edit().putInt("MESSAGES MODE", 0).commit();
                }
            }
        });

        vibrationMode = spSoundSetting.getInt("VIBRATION MODE", 0);

        if (vibrationMode == 1) {
            vibrationCheckBox.setChecked(true);
            vibrationCheckBox.setText(R.string.ON);
        } else {
            vibrationCheckBox.setChecked(false);
            vibrationCheckBox.setText(R.string.OFF);
        }

        vibrationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vibrationCheckBox.setText(R.string.ON);

                    spSoundSetting.edit().putInt("VIBRATION MODE", 1).commit();
                    VnetLog.d(TAG, TAG + " : " + "VIBRATION MODE" + " is ON");

                } else {
                    vibrationCheckBox.setText(R.string.OFF);
                    spSoundSetting.edit().putInt("VIBRATION MODE", 0).commit();
                    VnetLog.d(TAG, TAG + " : " + "VIBRATION MODE" + " is OFF");
                }
            }
        });

        // set ringtone option
        ringtonePosition = spSoundSetting.getInt("RINGTONE", 0);
        switch (ringtonePosition) {
            case 0:
                ringtone.setSelection(0);
                break;

            case 1:
                ringtone.setSelection(1);
                break;

            case 2:
                ringtone.setSelection(2);
                break;

            case 3:
                ringtone.setSelection(3);
                break;

            case 4:
                ringtone.setSelection(4);
                break;
            default:
                ringtone.setSelection(0);
        }

        ringtone.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // After the first skipped callback, each real choice is saved and previewed
                // through playRingtone.
                if (ringtoneSelections != 0) {
                    VnetLog.d(TAG, TAG + " : " + "RINGTONE" + " is "
                            + parent.getItemAtPosition(position).toString());
                    spSoundSetting.edit().putInt("RINGTONE", position).commit();
                    playRingtone(position);
                }
                ringtoneSelections++;
            }

            // Falls back to entry 0 and stores it when the spinner reports no selection.
            public void onNothingSelected(AdapterView<?> parent) {
                VnetLog.d(TAG, TAG + " : " + "RINGTONE" + " is "
                        + parent.getItemAtPosition(0).toString());
                spSoundSetting.edit().putInt("RINGTONE", 0).commit();

            }
        });

        // The saved custom rate, "0000" if none, is written into slot 6 before the spinner draws.
        // ArrayAdapter wraps the array as a list, so the custom entry shows that value.
        sampleRatePosition = spSampleRateSetting.getInt("SAMPLERATE", 0);
        Luncher.otherSampleRate = spSampleRateSetting.getString("OTHERSAMPLERATE", "0000");
        strSampleRates[6] = Luncher.otherSampleRate;
        // Only 0 to 6 are valid stored positions. Position 7 opens the custom dialog and is never
        // stored. For example, a stored 9 is shown as 0.
        if (sampleRatePosition < 0 || sampleRatePosition > 6) {
            sampleRatePosition = 0;
        }
        sampleRates.setSelection(sampleRatePosition);

        sampleRates.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // This listener has no first-call skip, so the initial layout applies the stored
                // rate to the engine when the page loads.
                VnetLog.d(TAG, TAG + ": sample rate = "
                        + parent.getItemAtPosition(position).toString());
                //don't set sample rate if CUSTOM is selected
                if (position != 7) {
                    // Remembered so that the custom dialog can move the spinner back here when the
                    // user cancels or types an invalid value.
                    sampleRatePosition = position;
                    spSampleRateSetting.edit().putInt("SAMPLERATE", position).commit();

                    // real set the sample rate
                    int oldRate = 0;
                    int newRate = 0;
                    VnetLog.d("Settings", "defaultSampleRate = " + defaultSampleRate);
                    // Maps the position to Hz; for example, position 3 sends 16000. Position 6
                    // parses the custom text, so the default "0000" becomes 0.
                    switch (position) {
                        case 0:
                            newRate = defaultSampleRate;
                            break;
                        case 1:
                            newRate = 44100;
                            break;
                        case 2:
                            newRate = 22050;
                            break;
                        case 3:
                            newRate = 16000;
                            break;
                        case 4:
                            newRate = 11025;
                            break;
                        case 5:
                            newRate = 8000;
                            break;
                        case 6:
                            newRate = Integer.parseInt(strSampleRates[6]);
                            break;
                        default:
                            newRate = defaultSampleRate;
                            break;
                    }
                    // setSampleRate returns the rate that was active before, which is only logged.
                    oldRate = general.setSampleRate(newRate);
                    VnetLog.d(TAG, TAG + ": old sample rate = " + oldRate + ", new sample rate = " + newRate);

                } else {
                    // initial the editor dialog and input the sample rate
                    AlertDialog dialog = createSampleRateDialog();
                    dialog.show();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                VnetLog.d(TAG, TAG + ": sample rate = "
                        + parent.getItemAtPosition(0).toString());
                spSampleRateSetting.edit().putInt("SAMPLERATE", 0).commit();
            }

        });

        resetAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reset only happens after the user confirms; cancelling leaves every stored
                // value untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                builder.setMessage(getString(R.string.reset_account_info)).setPositiveButton(getString(R.string.Reset),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Marks the launcher and registration screen as resetting, so the
                                // restarted flow asks for a new account.
                                Luncher.handlerToWhere = 2;
                                Luncher.accountIsValid = false;
                                Luncher.isAccountFromResetOrReregister = Luncher.RESET;
                                RegActivity.isReset = true;

                                NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                mNM.cancelAll();

                                Luncher.myLocalID = -1;
                                RegActivity.ADD_RESPONSE = RegActivity.ADD_ERR_CODE;
                                VnetLog.d(TAG, "reset all account");
                                // Clears the profile fields and marks the account id and LOG_FLAG
                                // as -1.
                                preferences.edit().putString("phone_email", "").putString("fname", "")
                                        .putString("lname", "").putString("email", "").putString("code", "")
                                        .putString("displayname", "").putString("accountid", "-1")
                                        .putString("LOG_FLAG", "-1").putInt("REG_TIME", 0).commit();
                                Luncher.sipaccountOverage = "";
                                // reset the sip_account_db
                                sipPreferences.edit().putString("domain", "").putString("username", "")
                                        .putString("password", "").putString("authuser", "")
                                        .putString("displayname", "").putString("proxyserver", "")
                                        .putInt("timeout", 300).putString("voicemail", "")
                                        .putString("phonenumber", "").putInt("nat", 1)
                                        .putString("prefixtext", "").putInt("regid", -1)
                                        .putInt("needreg", 0).putInt("priority", 0).putInt("prefix", 0)
                                        .putInt("ringtone", 0).commit();

                                // Listening stops before the services are stopped and the app
                                // restarts, so no SIP session continues with the cleared
                                // credentials.
                                StartService.stopListening();

                                // resetAccountCheck reads the account from the local database
                                // rather than from preferences, so it still finds the id after the
                                // wipe above.
                                resetAccountCheck();
                                String log_flag = preferences.getString("LOG_FLAG", "");
                                VnetLog.d(TAG, "log_flag = " + log_flag);
                                stopService(new Intent(settingsActivity, StartService.class));
                                stopService(new Intent(settingsActivity, CallcardService.class));
                                // Finishes the launcher and opens Start, so the user comes back
                                // through the entry screen.
                                Intent intent = new Intent(settingsActivity, Start.class);
                                Luncher.luncherActivity.finish();
                                startActivity(intent);
                            }
                        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();
            }
        });

        btn_exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(Settings.this)
                        .setMessage(R.string.Leave)
                        .setNegativeButton(R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setPositiveButton(R.string.YES,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Cancels notifications and stops both services, then ends
                                        // the whole process. The service intents use
                                        // Recents.recentsActivity as their Context, so that
                                        // activity must exist.
                                        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        mNM.cancelAll();
                                        stopService(new Intent(Recents.recentsActivity,
                                                StartService.class));
                                        stopService(new Intent(Recents.recentsActivity, CallcardService.class));
                                        android.os.Process.killProcess(android.os.Process.myPid());


                                        System.gc();
                                    }
                                }).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulled after dismissing so that later null checks in the handler and setupButtons see
        // that no dialog is open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static helpers called after this point would dereference null.
        settingsActivity = null;
    }

    @SuppressWarnings("deprecation")
    private void resetAccountCheck() {
        VnetLog.d(TAG, "resetAccountCheck()");
        // Finds the stored account by its local id. If a row is found, its acc_id is sent to the
        // account lookup service and the reply is only logged.
        DatabaseManager manager = new DatabaseManager(this);
        Integer localid = manager.getAccountLidInt(Consts.Ints.AB_ACC_INDEX);
        Cursor c = manager.queryAccountItemFromId(localid);

        if (c != null && c.getCount() >= 1) {
            String sid = c.getString(c.getColumnIndex("acc_id"));
            String path = "https://proxy.voip.example/talksrv/ts_find_account.php";
            Map<String, String> params = new HashMap<String, String>();
            params.put("num", sid);
            // The cursor and database are closed before the blocking HTTPS call; both branches
            // close them.
            c.close();
            manager.close();
            String response = null;
            try {
                response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
                VnetLog.d("httpRequest", "resetAccountCheckResponse = " + response);
                VnetLog.d(TAG, "resetAccountCheckResponse = " + response);
            } catch (Exception e) {
                VnetLog.d("httprequest", "resetAccountCheckException");
                VnetLog.d(TAG, "resetAccountCheckException");
                e.printStackTrace();
            }
        } else {
            if (c != null)
                c.close();
            manager.close();
        }
    }

    private void initPaypalRecharge() {
        // Finds the five rows that will each hold a checkout button; setupButtons fills them once
        // the library is ready.
        setting_paypal_2_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_10_layout);
        setting_paypal_5_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_20_layout);
        setting_paypal_10_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_50_layout);
        setting_paypal_15_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_100_layout);
        setting_paypal_20_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_200_layout);
        button_pp_back = (Button) recharge_pp_view.findViewById(R.id.button_pp_back);
        // Restores the settings title and returns to the main page, like the other recharge back
        // buttons.
        button_pp_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();
                Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
                Resume();

                Luncher.handleCallCardbackInputHide();
            }
        });

        // Library setup runs off the main thread. Its outcome is posted to mHandler as
        // INITIALIZE_SUCCESS or INITIALIZE_FAILURE.
        Thread libraryInitializationThread = new Thread() {
            public void run() {
                PayPal pp = PayPal.getInstance();
                // If the library is already initialized, then we don't need to initialize it again.
                if (pp == null && hasInitiatePaypal != 1) {
                    pp = PayPal.initWithAppID(settingsActivity, appID, server);

                    // Builds the library language code from the device locale; for example,
                    // English in the US gives "en_US".
                    String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

                    pp.setLanguage(lang); // Sets the language for the library.
                    VnetLog.d(TAG, TAG + "; pp.setLanguage(lang) : " + lang);

                    pp.setFeesPayer(0);

                    pp.setShippingEnabled(false);

                    pp.setDynamicAmountCalculationEnabled(false);
                    pp.setReturnUrl("www.voip.example");
                    pp.setPINCreated(false);
                }

                // Checked even when init was skipped, so a library that was already initialized
                // still leads to setupButtons.
                if (PayPal.getInstance().isLibraryInitialized()) {
                    mHandler.sendEmptyMessage(INITIALIZE_SUCCESS);
                } else { mHandler.sendEmptyMessage(INITIALIZE_FAILURE); }
            }
        };
        libraryInitializationThread.start();
        // Shown while the thread works. It is closed by setupButtons, by showFailure or by the
        // 30-second timer below, whichever runs first.
        progressDialog = ProgressDialog.show(this, null, "Initializing Library...");
        final Timer tip = new Timer();
        tip.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = PROCESSDIALOG_STATE;
                mHandler.sendMessage(msg);
            }
        }, 30000);
    }

    /**
     * Runs on every visit to this page and creates a new VnetAlipay each time. Each row passes its
     * localized label and an amount string to initAlipay.
     */
    private void initAlipayRecharge() {

        setting_alipay_10_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_10_layout);
        setting_alipay_30_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_30_layout);
        setting_alipay_50_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_50_layout);
        setting_alipay_100_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_100_layout);
        setting_alipay_150_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_150_layout);
        button_ap_back = (Button) recharge_ap_view.findViewById(R.id.button_ap_back);

        final VnetAlipay vp = new VnetAlipay(settingsActivity);

        setting_alipay_10_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_10).toString(), "0.01");

            }
        });

        setting_alipay_30_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_30).toString(), "0.01");

            }
        });

        setting_alipay_50_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_50).toString(), "0.01");
            }
        });

        setting_alipay_100_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_100).toString(), "99.99");
            }
        });

        setting_alipay_150_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_150).toString(), "149.99");
            }
        });
        // Clears the custom title container and installs the settings title again before returning
        // to the main page.
        button_ap_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();
                Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
                Resume();

                Luncher.handleCallCardbackInputHide();
            }
        });
    }

    /**
     * Must run on the main thread after library init. Each of the five buttons is inserted at
     * index 1 of its row, and each click builds a payment and starts checkout with the shared
     * request code.
     */
    public void setupButtons() {
        PayPal pp = PayPal.getInstance();

        recharge_2_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_2_payment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PayPalPayment payment = getPayment("1.99", "2 hours");
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
                startActivityForResult(checkoutIntent, request);
            }
        });
        setting_paypal_2_layout.addView(recharge_2_payment, 1);

        recharge_5_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_5_payment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PayPalPayment payment = getPayment("4.99", "5 hours");
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
                startActivityForResult(checkoutIntent, request);
            }
        });
        setting_paypal_5_layout.addView(recharge_5_payment, 1);

        recharge_10_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_10_payment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PayPalPayment payment = getPayment("9.99", "10 hours");
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
                startActivityForResult(checkoutIntent, request);
            }
        });
        setting_paypal_10_layout.addView(recharge_10_payment, 1);

        recharge_15_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_15_payment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PayPalPayment payment = getPayment("14.99", "15 hours");
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
                startActivityForResult(checkoutIntent, request);
            }
        });
        setting_paypal_15_layout.addView(recharge_15_payment, 1);

        recharge_20_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_20_payment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PayPalPayment payment = getPayment("19.99", "20 hours");
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
                startActivityForResult(checkoutIntent, request);
            }
        });
        setting_paypal_20_layout.addView(recharge_20_payment, 1);
        // The progress dialog is closed here because success is reported through the handler
        // rather than from the init thread.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Set last, so the PayPal page does not rerun initialization or add a second set of
        // buttons.
        hasInitiatePaypal = 1;
    }

    public void showFailure() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Resets the flag so the next visit to the PayPal page tries initialization again.
        Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(), "Could not initialize the PayPal library.");
        hasInitiatePaypal = 0;
    }

    /**
     * The amount string is parsed as a BigDecimal, so a value like "4.99" stays exact. For
     * example, getPayment("1.99", "2 hours") gives the description "Recharge:$1.99" and a memo
     * about credit for up to 2 hours. desc appears only in the memo.
     */
    private PayPalPayment getPayment(String amount, String desc) {
        PayPalPayment payment = new PayPalPayment();
        payment.setCurrencyType("USD");
        payment.setRecipient("paypal@voip.example");
        payment.setSubtotal(new BigDecimal(amount));
        payment.setPaymentType(1);
        payment.setMerchantName("EasyTalk");
        payment.setDescription("Recharge:$" + amount);
        payment.setCustomID(Integer.toString(Luncher.myLocalID));	//let paypal know whose phone callcard is being used.
        payment.setIpnUrl("http://www.voip.example/");
        payment.setMemo("Phone call credit $" + amount + " up to " + desc +" talking credit, check out http://www.voip.example for actual rates.");
        return payment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checkout only starts from the five buttons, so setupButtons has run and the updateButton
        // calls below have buttons to refresh.
        if (requestCode == request) {
            switch (resultCode) {
                // The payment succeeded
                case Activity.RESULT_OK:
                    resultTitle = "SUCCESS";
                    resultInfo = "You have successfully completed your phone recharge!";
                    // The pay key returned by the library is shown to the user as the transaction
                    // reference.
                    resultExtra = data.getStringExtra("com.paypal.android.PAY_KEY");
                    Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Successed).toString(),
                            getText(R.string.Recharge_Suc_Description).toString() + getText(R.string.Recharge_Suc_Transaction).toString()
                                    + resultExtra);
                    VnetLog.d(TAG, TAG + "; Recharge SUCCESS \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
                    break;
                // The payment was canceled
                case Activity.RESULT_CANCELED:
                    resultTitle = "CANCELED";
                    resultInfo = "The transaction has been cancelled.";
                    resultExtra = "";
                    Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Canceled).toString(),
                            getText(R.string.Recharge_Can_Description).toString());
                    VnetLog.d(TAG, TAG + "; Recharge CANCELED \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
                    break;
                // The payment is invalid. Get details from data.
                case 2:
                    resultTitle = "FAILURE";
                    resultInfo = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                    resultExtra = data.getStringExtra("com.paypal.android.ERROR_ID");
                    Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Failed).toString(),
                            resultInfo + "\n" + getText(R.string.Recharge_Fai_Error).toString() + resultExtra);
                    VnetLog.d(TAG, TAG + "; Recharge FAILURE \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
                    break;
                default:
                    break;
            }
            // Every button is refreshed after any result for this request code, including the
            // unhandled codes that fall to the default case.
            recharge_2_payment.updateButton();
            recharge_5_payment.updateButton();
            recharge_10_payment.updateButton();
            recharge_15_payment.updateButton();
            recharge_20_payment.updateButton();
        }
    }

    /**
     * Runs on every visit to the recharge page: it rebinds the views and listeners and shows the
     * current balance with a "$" prefix.
     */
    private void initRecharge() {
        setting_recharge_pp = (LinearLayout) recharge_view.findViewById(R.id.setting_recharge_pp);
        setting_recharge_ap = (LinearLayout) recharge_view.findViewById(R.id.setting_recharge_ap);
        button_recharge_back = (Button) recharge_view.findViewById(R.id.button_recharge_back);
        setting_recharge_overage = (TextView) recharge_view.findViewById(R.id.setting_recharge_overage);
        setting_recharge_overage.setText("$" + Luncher.sipaccountOverage);

        button_recharge_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();
                Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
                Resume();

                Luncher.handleCallCardbackInputHide();
            }
        });

        setting_recharge_pp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                recharge_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_right));

                setContentView(recharge_pp_view);

                recharge_pp_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
                Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
                currentview = recharge_pp_view;
                Luncher.settingCurrentView = recharge_pp_view;

                // The PayPal page only starts library setup while no setup has succeeded yet.
                if (hasInitiatePaypal != 1) {
                    initPaypalRecharge();
                }

            }
        });

        setting_recharge_ap.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                recharge_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_right));

                setContentView(recharge_ap_view);

                recharge_ap_view.startAnimation(AnimationUtils.loadAnimation(
                        Settings.this, R.anim.slide_left));

                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
                Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
                currentview = recharge_ap_view;
                Luncher.settingCurrentView = recharge_ap_view;

                // The Alipay page rewires its rows on every visit.
                initAlipayRecharge();

            }
        });
    }

    /**
     * Returns [username, password, confirmation]. Create uses the local id as the username and
     * both password fields. Login uses the typed number and copies the password into the
     * confirmation, so a match check always passes. Any other action returns three empty strings.
     */
    private String[] getSipAccountInfo() {
        String[] result = {"", "", ""};
        String username = "";
        String pwd = "";
        String pwdconfirm = "";
        switch (sipBtnAction) {
            //create
            case 1:
                username = String.valueOf(Luncher.myLocalID);
                pwd = sip_pwd_2.getText().toString();
                pwdconfirm = sip_pwd_confirm.getText().toString();
                break;
            //login
            case 2:

                username = sip_num_1.getText().toString();
                pwd = sip_pwd_2.getText().toString();
                pwdconfirm = pwd;
                break;
            default:
                break;

        }

        result[0] = username;
        result[1] = pwd;
        result[2] = pwdconfirm;
        return result;
    }

    /**
     * Takes the digits between "+" and ")", trimmed; for example, "Name (+44)" gives "44". The
     * input must contain ")" after the "+", or substring throws.
     */
    private String getCountryCode(String codeNum) {
        int begin = codeNum.indexOf("+");
        int end = codeNum.indexOf(")");
        return codeNum.substring(begin + 1, end).trim();
    }

    private void playRingtone(int index) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Previews the tone on the speaker. RINGVOLUMN, default 1, is used for both channels of
        // setVolume, whose range is 0.0 to 1.0.
        audioManager.setSpeakerphoneOn(true);
        int ring_volumn = spSoundSetting.getInt("RINGVOLUMN", 1);
        int ring = 0;
        // Indexes 0 to 4 each map to a raw tone; any other index leaves ring at 0.
        switch (index) {
            case 0:
                ring = R.raw.ringin;
                VnetLog.d(TAG, "playRingtone : Classic");
                break;
            case 1:
                ring = R.raw.ringin1;
                VnetLog.d(TAG, "playRingtone : Wolf Howling");
                break;
            case 2:
                ring = R.raw.ringin2;
                VnetLog.d(TAG, "playRingtone : Light");
                break;
            case 3:
                ring = R.raw.ringin3;
                VnetLog.d(TAG, "playRingtone : Trick Or Treat");
                break;
            case 4:
                ring = R.raw.ringin4;
                VnetLog.d(TAG, "playRingtone : Happy");
                break;
        }
        final MediaPlayer mMediaPlayer = MediaPlayer.create(this, ring);
        mMediaPlayer.setVolume(ring_volumn, ring_volumn);
        mMediaPlayer.start();

        // Each preview creates its own player and releases it when playback ends.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        });
    }

    /**
     * Only one poller runs at a time: any previous timer is cancelled first. The new timer fires
     * at once and then every 3000 ms. It only posts NETWORK_STATE, so the status work runs on the
     * main thread through mHandler, which onCreate must already have created.
     */
    public static void checkInternet() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = NETWORK_STATE;
                mHandler.sendMessage(msg);
            }
        }, 0, 3000);
    }

    /*
    * create the sample rate input dialog
    * */
    public AlertDialog createSampleRateDialog() {
        // The input is prefilled with the current custom rate, "0000" if none has been saved.
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.setting_sample_rate_dia, null);
        final EditText inputSR = (EditText) view.findViewById(R.id.sample_rate_edit);
        inputSR.setText(Luncher.otherSampleRate);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("input sample rate");
        // set the yes or no
        builder.setNeutralButton("yes",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that is not a number is not saved; the spinner moves back as on
                        // "no".
                        try {
                            Integer.parseInt(inputSR.getText().toString());
                        } catch (NumberFormatException e) {
                            sampleRates.setSelection(sampleRatePosition);
                            return;
                        }
                        // Only text that parses as an int gets here. For example, "32000" is
                        // stored as the custom rate, written into slot 6 and selected, and then
                        // passed to setSampleRate.
                        spSampleRateSetting.edit().putInt("SAMPLERATE", 6).commit();
                        Luncher.otherSampleRate = inputSR.getText().toString();
                        spSampleRateSetting.edit().putString("OTHERSAMPLERATE", Luncher.otherSampleRate)
                                .commit();
                        strSampleRates[6] = Luncher.otherSampleRate;
                        // Needed because slot 6 was changed in the backing array; the spinner only
                        // redraws the new label after this notice.
                        srArrayAdapter.notifyDataSetChanged();
                        sampleRates.setSelection(6);
                        // The entered text was checked above to parse as an int.
                        int oldRate = general.setSampleRate(Integer
                                .parseInt(strSampleRates[6]));
                        VnetLog.d(TAG, TAG + ": old sample rate = " + oldRate
                                        + ", new sample rate = "
                                        + strSampleRates[6]
                        );
                    }
                });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Cancel returns the spinner to the last position that was actually applied.
                sampleRates.setSelection(sampleRatePosition);
            }
        });

        return builder.create();
    }

    /**
     * Toggles the records popup: it opens if hidden and closes if shown.
     */
    public void showAudioRecords() {
        if (!menu_display) {
            showRecordsMenu();
        } else {
            audioRecordsWindow.dismiss();
            menu_display = false;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The menu key toggles the help popup only when a help page was chosen, and it always
        // reports the key as unhandled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (help_number == -1) {
                result = false;

            } else {
                if (!web_display) {
                    showHelp();
                } else {
                    // Closing the popup also resets help_number, so a later menu key does nothing
                    // until a help link is tapped again.
                    menuWindow.dismiss();
                    help_number = -1;
                    web_display = false;
                }
                result = false;
            }

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menu_display) {
                showAudioRecords();
                result = true;
            } else if (web_display) {
                VnetLog.d(TAG, TAG + " : " + "menu is " + web_display);
                menuWindow.dismiss();
                web_display = false;
                help_number = -1;
                result = true;
            } else {
                VnetLog.d(TAG, TAG + " : " + "settings_current_page is " + Luncher.settings_current_page);
                if (Luncher.settings_current_page != Luncher.SETTING_MAIN) {
                    Resume();
                    ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_MAIN);
                    result = true;
                } else if (Setting_Show == true) {
                    Luncher.tabHost.setCurrentTabByTag("Recents");
                    result = true;

                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        }

        return result;
    }

    /**
     * Copies the current page to the launcher so it can restore the same page.
     */
    public static void changeSettingCurrentViewOfLuncher() {
        Luncher.settingCurrentView = currentview;
    }

    public static void changeCurrentView(View view) {
        currentview = view;
    }

    @Override
    protected void onResume() {
        /*
        * to judge the network
        * */
        super.onResume();
        // Polling runs only while this page is visible; onPause stops it.
        Setting_Show = true;
        checkInternet();
        if (sip_balance != null && !"".equals(Luncher.sipaccountOverage)) {
            sip_balance.setText(": $" + Luncher.sipaccountOverage);
        }
        VnetLog.d(TAG, TAG + " : " + "on Resume ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Setting_Show = false;
        // onResume always creates the timer first, so it is non-null here.
        timer.cancel();
        VnetLog.d(TAG, TAG + " : " + "on onPause ");
    }

    /**
     * Returns to the main page from any sub-page and marks the launcher page as SETTING_MAIN.
     * currentview and settingsActivity must both be set.
     */
    public static void Resume() {
        currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_back));
        settingsActivity.setContentView(setting_view);
        currentview = setting_view;
        Luncher.settings_current_page = Luncher.SETTING_MAIN;
        setting_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_come));
    }

    /**
     * Returns to the general sound page from a page opened within it.
     */
    public static void backToGeneralSetting() {
        currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_back));
        settingsActivity.setContentView(sound_view);
        currentview = sound_view;
        Luncher.settings_current_page = Luncher.SETTING_SOUND;
        sound_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_come));
    }

    /**
     * Unlike the other helpers, this leaves currentview unchanged, so a later Resume animates the
     * view that was current before.
     */
    public static void backToAccountInfo() {
        currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_back));
        settingsActivity.setContentView(accountInfo_view);
        Luncher.settings_current_page = Luncher.SETTING_GENERAL_ACCOUNTINFO;
        accountInfo_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity,
                R.anim.slide_come));
    }

    /**
     * Shows a full-screen popup anchored to the launcher's tab host. Its trash and done buttons
     * are routed to this class's onClick. The "no records" label appears only when the freshly
     * built list is empty.
     */
    private void showRecordsMenu() {
        View layout = inflater.inflate(R.layout.menu_audio_records, null);

        audioRecordsWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        audioRecordsWindow.setAnimationStyle(R.style.PopupAnimation);
        audioRecordsWindow.showAtLocation((View) Luncher.luncherActivity.findViewById(android.R.id.tabhost),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        TextView tv_no_records = (TextView) layout.findViewById(R.id.tv_no_records);
        Button btn_audio_records_trash = (Button) layout.findViewById(R.id.btn_audio_records_trash);
        Button btn_audio_records_done = (Button) layout.findViewById(R.id.btn_audio_records_done);
        btn_audio_records_trash.setOnClickListener(this);
        btn_audio_records_done.setOnClickListener(this);
        Recordslist = (ListView) layout.findViewById(R.id.list_audio_records);
        addAdapterToRecordList();
        if (audioRecordsList.size() < 1) {
            tv_no_records.setVisibility(View.VISIBLE);
        }
        menu_display = true;
    }

    @SuppressWarnings("deprecation")
    private void addAdapterToRecordList() {
        // The list is rebuilt on every open. If external storage is unavailable, it stays empty
        // and the adapter shows nothing.
        audioRecordsList.clear();
        if (FileUtil.getStorageState()) {
            audioRecordsPath = Environment.getExternalStorageDirectory()
                    + File.separator + "CallingCard" + File.separator
                    + "Recodings";
            File file = new File(audioRecordsPath);
            if (!file.exists()) {
                file.mkdir();
            }
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File temp : files) {
                    String str = temp.getName();
                    // Only names containing "o.wav" are listed, with that text removed; for
                    // example, "12345o.wav" is shown as "12345".
                    if (str.contains("o.wav")) {
                        audioRecordsList.add(str.replace("o.wav", ""));
                    }
                }
            }
            Recordslist.setEnabled(true);
        }
        VnetLog.d(TAG, TAG + "; addAdapterToRecordList List.size() = " + audioRecordsList.size());
        // The adapter is created once around the same list object, so clearing and refilling that
        // list is enough to change what it shows.
        if (audioRecordsAdapter == null) {
            audioRecordsAdapter = new AudioRecordsAdapter(settingsActivity, audioRecordsList);
        }
        Recordslist.setAdapter(audioRecordsAdapter);
    }

    @SuppressWarnings("deprecation")
    private void deleteAllAudioRecords() {
        // Does nothing when no recordings are listed. After confirmation, every file in the
        // recordings folder is deleted, not only the ones listed.
        if (audioRecordsList.size() >= 1) {
            new AlertDialog.Builder(settingsActivity).setTitle(getText(R.string.Del_All_Records) + "?")
                    .setNeutralButton(R.string.YES, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioRecordsPath = Environment.getExternalStorageDirectory()
                                    + File.separator + "CallingCard" + File.separator
                                    + "Recodings";
                            File file = new File(audioRecordsPath);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            File[] files = file.listFiles();
                            for (File temp : files) {
                                if (temp != null) {
                                    temp.delete();
                                }
                            }
                            // Clearing the shared list and notifying the adapter empties the
                            // visible list without reopening the popup.
                            audioRecordsList.clear();
                            audioRecordsAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();

        }
    }

    private void showHelp() {
        // Picks the page and title from help_number; unknown values show the FAQ page.
        switch (help_number) {
            case 1:
                layout = inflater.inflate(R.layout.easytalk_faq, null);
                help_url = FAQ;
                HELPTITLE = "EasyTalk FAQ";
                break;
            case 2:
                layout = inflater.inflate(R.layout.easytalk_faq, null);
                help_url = FACEBOOK;
                HELPTITLE = "EasyTalk|Facebook";
                break;
            case 3:
                layout = inflater.inflate(R.layout.easytalk_faq, null);
                help_url = TWITTER;
                HELPTITLE = "EasyTalk|Twitter";
                break;
            case 4:
                layout = inflater.inflate(R.layout.easytalk_faq, null);
                help_url = ILIKEEASYTALK;
                HELPTITLE = "Like EasyTalk";
                break;
            default:
                layout = inflater.inflate(R.layout.easytalk_faq, null);
                help_url = FAQ;
                HELPTITLE = "EasyTalk FAQ";
                break;
        }

        menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        menuWindow.setAnimationStyle(R.style.PopupAnimation);
        menuWindow.showAtLocation((View) Luncher.luncherActivity.findViewById(android.R.id.tabhost),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Set as soon as the popup is shown, so the next menu or back key closes it.
        web_display = true;

        quit_win = (Button) layout.findViewById(R.id.quit_web);
        help_title = (TextView) layout.findViewById(R.id.help_title);
        help_title.setText(HELPTITLE);
        help_webview = (WebView) layout.findViewById(R.id.help_web);
        // Keeps link navigation inside the popup's WebView instead of handing it to another app.
        help_WebClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                VnetLog.d(TAG, TAG + " : " + url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Pages with certificate errors are not loaded.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        };
        help_webview.getSettings().setJavaScriptEnabled(true);
        help_webview.setWebViewClient(help_WebClient);
        help_webview.loadUrl(help_url);
        help_webview.requestFocus();

        quit_win.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The synthetic menu key closes the popup because web_display is true; the WebView
                // is destroyed afterwards.
                onKeyDown(KeyEvent.KEYCODE_MENU, null);

                help_webview.destroy();
            }

        });
    }

    /**
     * Builds a vertical layout with the settings background. It uses settingsActivity as its
     * Context.
     */
    private static LinearLayout getLinearLayout() {
        LinearLayout layout = new LinearLayout(settingsActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(settingsActivity.getResources().getDrawable(
                R.drawable.bgpic_view));
        return layout;
    }

    /* register the new account at the server */
    public static boolean registerSipAccount(String username, String pwd) {

        // Sends the account name as prd, name and accountid, plus the password and device ids. The
        // session id is added only when one exists.
        boolean result = false;
        String path = Consts.Https.SIP_UPDATE_ACCOUNT;
        Map<String, String> params = new HashMap<String, String>();
        VnetLog.d(TAG, TAG + ": ------------------->username = " + username);
        params.put("prd", username);
        params.put("udid", StartService.UDID);
        params.put("devicetoken", general.device_token);
        params.put("name", username);
        params.put("accountid", username);
        params.put("ring", "ascd");
        params.put("passwd", pwd);

        if (general.session != null) {
            params.put("sessionid", general.session);
        }

        try {
            String response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
            // Any response containing "OK" or "ok" counts as success; for example, "status=ok"
            // returns true. An empty response or an exception returns false.
            if (!"".equals(response) && response != null) {
                VnetLog.d(TAG, TAG + "-registerSipAccount-response----" + response);
                if (response.contains("OK") || response.contains("ok")) {
                    result = true;
                }
            } else {
                VnetLog.d(TAG, TAG + "-registerSipAccount-There is no response !");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called from the status poll. When needreg is 0, every poll registers the stored account id
     * with a newly generated password. Otherwise it asks StartService to connect only while regid
     * is -1.
     */
    public void getSipRegister() {
        VnetLog.d(TAG, "getSipRegister()");
        // Falls back to the service's Context if the preferences were not loaded here yet.
        if (sipPreferences == null) {
            sipPreferences = StartService.context.getSharedPreferences("SIP_PREFERENCE_NAME",
                    Context.MODE_PRIVATE);
        }
        int needreg = sipPreferences.getInt("needreg", 0);
        int regid = sipPreferences.getInt("regid", -1);
        VnetLog.d(TAG, ":needreg = " + needreg);
        VnetLog.d(TAG, ":regid = " + regid);
        if (needreg == 0) {
            if (preferences == null) {
                preferences = StartService.context.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
            }
            RegActivity.sipRegister(preferences.getString("accountid", ""), newSipPassword());
        } else {
            if (regid == -1) {
                //Start register sip account.
                StartService.connSipServer();
            }
        }
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters and returns the MD5 form of that
     * string from Consts, so each call yields a new password.
     */
    private static String newSipPassword() {
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        StringBuilder sb = new StringBuilder();
        for (byte b : seed) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return Consts.Methods.getMD5Str(sb.toString());
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons of the audio-records popup are routed here.
        switch (v.getId()) {
            case R.id.btn_audio_records_trash:
                deleteAllAudioRecords();
                break;
            case R.id.btn_audio_records_done:
                audioRecordsWindow.dismiss();
                menu_display = false;
                break;
            default:
                break;
        }
    }
}
