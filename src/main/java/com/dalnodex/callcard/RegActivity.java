/*
 * Runs the account registration flow in one activity. The user enters a phone number or email,
 * names and a country on a form. The values are checked, saved to the REG_STORE preferences and
 * written as an account row in the local database. A background request then asks the server for
 * an account id, and the reply reaches the static mhandler, which saves the id, updates that row
 * and sends a verification request. On success the window switches to an access-code layout, and
 * an accepted code returns to Luncher. The form, the code input and a country picker built in code
 * are swapped with setContentView, and much of the state is static so that other classes and
 * background threads can reach it.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.http.HttpRequest;
import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.VnetLog;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RegActivity extends Activity {
	/**
	 * Set first thing in onCreate and cleared in onDestroy. Background tasks use it as the dialog
	 * context, and the resend countdown stops once it is null.
	 */
	public static Activity regActivity = null;
	/**
	 * Kept so the back buttons can return to the form with setContentView without rebuilding it,
	 * which keeps what was typed.
	 */
	public static View register = null;
	public static View codeInput = null;
	public static View tips = null;
	private TableLayout profile_details;
	/**
	 * REG_STORE keys used here: code, phone_email, fname, lname, email, displayname, accountid,
	 * localid, REG_FLAG, REG_TIME, LOG_FLAG and LoadTime.
	 */
	public static SharedPreferences preferences = null;
	/**
	 * SIP settings written by sipRegister and blanked by the re-register dialog.
	 */
	public static SharedPreferences sipPreferences = null;

	public static final String PREFERENCE_NAME = "REG_STORE";
	public static final String ACCODESEND_FLAG = "ACCODESEND_FLAG";
	public static final String SIP_PREFERENCE_NAME = "SIP_PREFERENCE_NAME";
	/**
	 * Values for Message.arg1 that processHandler's handler switches on.
	 */
	public static final int ADD_ACCOUNT_RESPONSE = 0;
	public static final int ADD_ACCOUNT_FAILURE = 1;
	/**
	 * Result codes carried in Message.what and copied into ADD_RESPONSE. Of these, only
	 * ADD_OK_ASKCODE_ALLOWSKIP leaves the skip button visible on the code screen.
	 */
	public static final int ADD_SUCCESS = 0;
	public static final int ADD_OK_ASKCODE = 1;
	public static final int ADD_OK_ASKCODE_ALLOWSKIP = 2;
	public static final int ADD_OK_UPGRADE = 3;
	public static final int ADD_ERROR = -1;
	public static final int ADD_ERR_MULTI = -2;
	public static final int ADD_ERR_CODE = -3;
	/**
	 * Results of compareAccountInfoBaseSP, from no change at all to a changed phone or email.
	 */
	public static final int SAME_ALL_ACCOUNTINFO = 0;
	public static final int SAME_ONLY_ACCOUNTINFO = 1;
	public static final int DIFF_ACCOUNTINFO = 2;
	public static final int UPGRADE_CODE = 6742;
	private static final String TAG = "RegActivity";

	/**
	 * Row id returned by the last insertAccountItems call. It is sent to mhandler as lid, saved as
	 * the "localid" preference and used to look up the account when a code is requested again.
	 */
	private static int localid = 0;
	private CursorAdapter adapter;
	private Button register_done;
	private Button button_ok;
	private Button backsettings;
	private ImageView profile_iv;
	private Button button;
	private Button button_getCode;
	private TextView profile_add;
	private TextView country_code_tv;
	private TextView email_tv;
	private EditText phone_email_tv;
	private EditText fname_tv;
	private EditText lname_tv;
	private EditText editText;
	private EditText codeText;
	private TextView text_view_accesscode;	
	public static ProgressDialog register_progressDialog = null;
	private static ProgressDialog enter_progressDialog = null;
	private static ProgressDialog getcodeagain_progressDialog = null;

	/**
	 * Starts at 0 in each process. It holds the last CallRegister result, and -1 makes sipRegister
	 * wait and retry.
	 */
	private static int regid;
	/**
	 * Each of these flags is set on a background thread when a reply contains "ok" or "OK", then
	 * read in the matching onPostExecute.
	 */
	private static Boolean verifyAccountidFlag = false;
	private static Boolean verifyAccessCodeFlag = false;
	private static Boolean resendAccessCodeFlag = false;
	/**
	 * Set to 1 after a verification request succeeds, and back to 0 when a new account response
	 * arrives, when a code is accepted or when the user skips.
	 */
	private static int accode_send_flag = 0;
	/**
	 * Worked out at the start of registerDone. accountInfoStorage reads it to decide whether a new
	 * account row is inserted.
	 */
	private static int compareStatus = DIFF_ACCOUNTINFO;
	/**
	 * Copy of the REG_TIME preference. Every write pre-increments it and stores it back.
	 */
	private static int register_time = 0;
	public static android.os.Handler mhandler = null;
	/**
	 * Starts as ADD_ERR_CODE, so the skip button is hidden until a handler message sets another
	 * value.
	 */
	public static int ADD_RESPONSE = ADD_ERR_CODE;
	/**
	 * Seconds left before the code can be requested again. getCodeTimer sets it to 120, and
	 * get_again_button does nothing while it is above 0.
	 */
	private static int time = 0;
	/**
	 * While true, a successful verification always opens the code input, even when
	 * Luncher.handlerToWhere is 3. It is cleared after each success.
	 */
	public static boolean isReset = false;

	private TextView country_text;
	private ListView listView;
	private Cursor c;
	private LinearLayout linearLayout;
	private FrameLayout titleLayout;
	LayoutInflater flater;
	private DatabaseManager manager = null;

	private static final String COUNTRY_CODE = "country_code";
	private static final String COUNTRY_NAME = "country_name";
	/**
	 * Holds a full label such as "(+1)United States", from the "code" preference or from the IP
	 * lookup, not just the digits.
	 */
	private String countrycode = "";
	/**
	 * Set once the user picks from the list, so a lookup that finishes later cannot overwrite the
	 * choice.
	 */
	private boolean countryPicked = false;
	/**
	 * Server account id from the last ADD_ACCOUNT_RESPONSE. It is sent as accid when the code is
	 * checked.
	 */
	private String accountid = "";
	/**
	 * Trimmed copies of the form taken by accountInfoStorage. AddAccountProcedure and the
	 * verification request read these fields, not the widgets.
	 */
	private String phone_email = "";
	private String fname = "";
	private String lname = "";
	private String displayName = "Unknown";
	private String email = "";
	private String phonenum = "";
	private String ringfile = "";
	private String sipPwd = "";

	private InputMethodManager imm = null;
	/**
	 * Its parity picks which state profileChange switches to.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VnetLog.d(TAG, "onCreate()");
		// Must be set before register() runs, because the lookup task and the validation dialogs
		// use it as their context.
		regActivity = this;
		Start.phone = null;
		flater = getLayoutInflater();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 保存手机用户的注册信息
		preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Both stores are static, so static methods such as sipRegister can use them while the
		// activity exists.
		sipPreferences = getSharedPreferences(SIP_PREFERENCE_NAME, MODE_PRIVATE);

		// 初始化国家代码数据库
		if (manager == null) {
			manager = new DatabaseManager(this);
		}

		// 重置用户名的提示
		Intent intent = this.getIntent();
		VnetLog.d(TAG, "intent = " + intent);
		// The reset_user_name extra only adds a notice dialog; the form is built the same way as
		// on any other launch.
		if (intent != null
				&& intent.getBooleanExtra("reset_user_name", false)) {
			VnetLog.d(TAG, "reset_user_name");
			// regActivity was just set above, so this branch is the one taken and the dialog is
			// posted to the UI thread.
			if (regActivity != null) {
				regActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Consts.Methods
								.showDialog(
										regActivity,
										RegActivity.this
												.getText(R.string.Attention)
												.toString(),
										RegActivity.this
												.getText(R.string.Attention_33)
												.toString());
					}
				});
			} else {
				Toast.makeText(regActivity,
						getText(R.string.Attention_33).toString(), Toast.LENGTH_LONG);
			}
		}

		// Builds the form and installs mhandler, which AddAccountSync needs before it can report a
		// result.
		register();

	}

	/* 显示软键盘 */
	private void showSoftKeypad(View view) {
		// The view must hold focus before the toggle, or the keyboard does not type into it.
		view.requestFocus();
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/* 关闭软键盘 */
	private void hideSoftKeypad(View view) {
		// Uses the token of whichever view is passed; RegisterListener passes the clicked view
		// before handling any click.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		VnetLog.d(TAG, "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		VnetLog.d(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		VnetLog.d(TAG, "onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Keeps the progress dialog from outliving the visible window. The field is not cleared
		// here.
		if (register_progressDialog != null) {
			register_progressDialog.dismiss();
		}
		VnetLog.d(TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// processHandler rebuilds the manager from StartService.context if a late message arrives
		// after this.
		if (manager != null) {
			manager.close();
			manager = null;
		}
		// The resend countdown checks this on its next tick and cancels itself.
		regActivity = null;
		VnetLog.d(TAG, "onDestroy()");
	}

	/**
	 * Inflates the form, wires listeners, fills fields from saved values and installs mhandler.
	 * The country picker runs it again through onCreate, so each call replaces every form view and
	 * listener.
	 */
	public void register() {
		VnetLog.d(TAG, "register()");
		register = flater.inflate(R.layout.register, null);
		setContentView(register);

		register_done = (Button) findViewById(R.id.register_done);
		button_ok = (Button) findViewById(R.id.button_ok);
		country_code_tv = (TextView) findViewById(R.id.country_code_text);
		profile_details = (TableLayout) findViewById(R.id.profile_details);
		profile_add = (TextView) findViewById(R.id.profile_add);
		TextView profile_tv = (TextView) findViewById(R.id.profile_configuration);
		profile_iv = (ImageView) findViewById(R.id.profile_icon);
		phone_email_tv = (EditText) findViewById(R.id.phone_or_email_text);
		fname_tv = (EditText) findViewById(R.id.first_name_text);
		fname_tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		lname_tv = (EditText) findViewById(R.id.last_name_text);
		lname_tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		email_tv = (TextView) findViewById(R.id.email_text);

		// 导入国家代码和名称，只导入一次
		String flag = preferences.getString("REG_FLAG", "");
		VnetLog.d(TAG, "flag = " + flag);
		if (flag == null || "".equals(flag)) {
			manager.insertCountryItems(null);
			preferences.edit().putString("REG_FLAG", "true").commit();
		}

		// One listener class tells the buttons apart by view id, so each view can have its own
		// instance.
		register_done.setOnClickListener(new RegisterListener());
		button_ok.setOnClickListener(new RegisterListener());
		country_code_tv.setOnClickListener(new RegisterListener());
		countrycode = preferences.getString("code", "");
		VnetLog.d(TAG, "countrycode = " + countrycode);
		// With no saved code, the US label is shown until the lookup returns. A non-empty result
		// replaces it unless a country was picked, and must use the same "(+code)name" form that
		// accountInfoStorage parses.
		if (countrycode == null || "".equals(countrycode)) {
			// The lookup runs off the UI thread, while onPreExecute and onPostExecute run on it.
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected void onPreExecute() {
					country_code_tv.setText("(+1)" + "United States");
				}

				@Override
				protected Object doInBackground(Object... params) {
					String urlStr = Consts.Https.IP_TO_COUNTRY_URL;
					VnetLog.d(TAG, TAG + "; urlStr = " + urlStr);
					// The background thread writes the shared field, and onPostExecute reads it
					// only after doInBackground has returned.
					countrycode = HttpRequest.getCountryCode(regActivity,
							urlStr);
					VnetLog.d(TAG, TAG + "; countrycode = " + countrycode);
					return true;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (countrycode != null && !"".equals(countrycode)
							&& country_code_tv != null && !countryPicked) {
						country_code_tv.setText(countrycode);
					}
				}

			}.execute();
		} else {
			// 获得用户的国家
			country_code_tv.setText(countrycode);
		}

		profile_add.setOnClickListener(new RegisterListener());
		profile_tv.setOnClickListener(new RegisterListener());

		// 注册帐号信息存储在preferences中
		phone_email_tv.setText(preferences.getString("phone_email", ""));
		fname_tv.setText(preferences.getString("fname", ""));
		lname_tv.setText(preferences.getString("lname", ""));
		email_tv.setText(preferences.getString("email", ""));

		phone_email_tv.setTextSize(15);
		email_tv.setTextSize(15);

		// Typing in the phone field can rewrite the email field; see EditTextListener.
		phone_email_tv.addTextChangedListener(new EditTextListener(
				R.id.phone_or_email_text));
		email_tv.addTextChangedListener(new EditTextListener(R.id.email_text));

		// The Handler is created on the UI thread here, so its messages are handled on the UI
		// thread even when they are sent from a background thread.
		processHandler();

	}

	/**
	 * 完成按钮监听 完成注册
	 */
	private void registerDone() {
		// This must run before accountInfoStorage, which saves the current fields to preferences.
		// Run afterwards, the comparison would always return SAME_ALL_ACCOUNTINFO.
		compareStatus = compareAccountInfoBaseSP();
		// False means a validation dialog was already shown and nothing else happens.
		if (accountInfoStorage()) { // 当所有的注册信息都正确时才可以转向下面的
			register_time = preferences.getInt("REG_TIME", 0);
			VnetLog.d(TAG, "register_time : " + register_time);
			// A REG_TIME of 0 means no registration has been stored yet. accountInfoStorage has
			// already run once above: each call generates a new sipPwd and, unless compareStatus
			// is SAME_ALL_ACCOUNTINFO, inserts another account row.
			if (register_time == 0) {
				AddAccountProcedure();

			} else {
				// For example, changing only the first name gives SAME_ONLY_ACCOUNTINFO and
				// re-adds the account without asking. Changing the phone or email gives
				// DIFF_ACCOUNTINFO and asks for confirmation first.
				VnetLog.d(TAG, " compareStatus: " + compareStatus);
				if (compareStatus == SAME_ALL_ACCOUNTINFO) {
					String log_flag = preferences.getString("LOG_FLAG", "-1");
					VnetLog.d(TAG, "LOG_FLAG: " + log_flag);
					// LOG_FLAG is stored as a string, and its default "-1" parses as -1. A match
					// with Luncher.LOG_FLAG_SKIP reopens the code screen without a new request;
					// any other value closes the activity.
					if (Integer.parseInt(log_flag) == Luncher.LOG_FLAG_SKIP) {
						// Resetting ADD_RESPONSE hides the skip button on the reopened code
						// screen.
						ADD_RESPONSE = ADD_ERR_CODE;
						layoutCodeInput();
					} else {
						finish();
					}
				} else {
					if (compareStatus == SAME_ONLY_ACCOUNTINFO) {
						registerDoneToSendRequest(ADD_OK_ASKCODE_ALLOWSKIP, false);
					} else if (compareStatus == DIFF_ACCOUNTINFO) {
						registerDoneToSendRequest(ADD_OK_ASKCODE, true);
					}
				}
			}
		}
	}

	/**
	 * Compares the raw widget text with the saved preferences. Only the phone or email field
	 * decides DIFF_ACCOUNTINFO, and the other four fields decide between the two SAME results.
	 */
	public int compareAccountInfoBaseSP() {
		int returnmark;
		String phoneOrEmail = "";
		String fname = "";
		String lname = "";
		String email = "";
		String countryCode = "";
		// With no preferences every saved value is empty, so any non-empty phone or email gives
		// DIFF_ACCOUNTINFO.
		if (preferences != null) {
			phoneOrEmail = preferences.getString("phone_email", "").toString();
			fname = preferences.getString("fname", "").toString();
			lname = preferences.getString("lname", "").toString();
			email = preferences.getString("email", "").toString();
			countryCode = preferences.getString("code", "").toString();
		}
		VnetLog.d(TAG, "phoneOrEmail :" + phoneOrEmail);
		VnetLog.d(TAG, "fname :" + fname);
		VnetLog.d(TAG, "lname :" + lname);
		VnetLog.d(TAG, "email :" + email);
		VnetLog.d(TAG, "countryCode :" + countryCode);
		// Widget text is not trimmed here, but the saved values are. A typed "5551234 " against a
		// saved "5551234" therefore counts as a change.
		if (!phone_email_tv.getText().toString().equals(phoneOrEmail)) {
			returnmark = DIFF_ACCOUNTINFO;
		} else {
			if (country_code_tv.getText().toString().equals(countryCode)
					&& fname_tv.getText().toString().equals(fname)
					&& lname_tv.getText().toString().equals(lname)
					&& email_tv.getText().toString().equals(email)) {
				returnmark = SAME_ALL_ACCOUNTINFO;
			} else {
				returnmark = SAME_ONLY_ACCOUNTINFO;
			}
		}
		return returnmark;
	}

	private void registerDoneToSendRequest(final int type,
			boolean isDisplayAlertDialog) {
		// Luncher.handlerToWhere becomes 1 here and 3 on the other branch. With 3, a later
		// verification success shows a dialog on Luncher instead of opening the code screen.
		if (type == ADD_OK_ASKCODE) {
			Luncher.handlerToWhere = 1;
			if (isDisplayAlertDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						regActivity);
				builder.setMessage(getString(R.string.Re_register))
						.setPositiveButton(getString(R.string.YES),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Validation runs again with compareStatus still
										// DIFF_ACCOUNTINFO, so another account row is inserted and
										// a new sipPwd is generated.
										accountInfoStorage();
										preferences
												.edit()
												.putString(
														"LOG_FLAG",
														Integer.toString(Luncher.LOG_FLAG_FAIL))
												.putInt("REG_TIME",
														++register_time)
												.putInt("LoadTime", 0).commit();
										AddAccountProcedure();
										Luncher.sipaccountOverage = "";
										// Blanks every SIP setting and stores regid -1 and needreg
										// 0.
										sipPreferences
												.edit()
												.putString("domain", "")
												.putString("username", "")
												.putString("password", "")
												.putString("authuser", "")
												.putString("displayname", "")
												.putString("proxyserver", "")
												.putInt("timeout", 300)
												.putString("voicemail", "")
												.putString("phonenumber", "")
												.putInt("nat", 1)
												.putString("prefixtext", "")
												.putInt("regid", -1)
												.putInt("needreg", 0)
												.putInt("priority", 0)
												.putInt("prefix", 0)
												.putInt("ringtone", 0).commit();
									}
								})
						.setNegativeButton(getString(R.string.No),
								new DialogInterface.OnClickListener() {
									// Choosing No changes nothing and stays on the form.
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog ad = builder.create();
				ad.show();
			} else {
				preferences
						.edit()
						.putString("LOG_FLAG", Integer.toString(Luncher.LOG_FLAG_FAIL))
						.putInt("REG_TIME", ++register_time).commit();
				AddAccountProcedure();
			}
		} else {
			Luncher.handlerToWhere = 3;
			// The ALLOWSKIP path leaves LOG_FLAG and REG_TIME as they were.
			if (type == ADD_OK_ASKCODE_ALLOWSKIP) {
				AddAccountProcedure();
			} else {
				preferences
						.edit()
						.putString("LOG_FLAG", Integer.toString(Luncher.LOG_FLAG_FAIL))
						.putInt("REG_TIME", ++register_time).commit();
				AddAccountProcedure();
			}
		}
	}

	/**
	 * Shows the progress dialog, then runs AddAccountSync on a background thread. The dialog is
	 * dismissed later by the verification task or by the failure message.
	 */
	public void AddAccountProcedure() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				register_progressDialog = ProgressDialog.show(regActivity,
						null, RegActivity.this.getText(R.string.Notification_2)
								.toString());
			}

			@Override
			protected Object doInBackground(Object... params) {
				// With an empty phone_email no request is made and no handler message is sent.
				if (phone_email != null && !"".equals(phone_email)) {
					AddAccountSync(phone_email, fname, lname, displayName,
							email); // 返回账号存于数据库中
				}
				// Set whether or not a request was made or succeeded.
				Luncher.accountIsValid = true;
				return true;
			}

			@Override
			protected void onPostExecute(Object result) {
			}
		}.execute();
	}

	/**
	 * 判断register界面的帐号信息 并将信息存储在preferences中
	 */
	public boolean accountInfoStorage() {
		boolean accountIsValid = false;
		// 获得用户当前所注册的国家代码
		String codeInfo = country_code_tv.getText().toString();
		VnetLog.d(TAG, "RegActivity: register_button codeInfo: " + codeInfo);
		int begin = codeInfo.indexOf("+");
		int end = codeInfo.indexOf(")");
		// For "(+86)China", indexOf("+") is 1 and indexOf(")") is 4, so substring(2, 4) gives
		// "86". A label without ")" makes substring throw.
		String country_code = codeInfo.substring(begin + 1, end).trim();

		// 关联拨号界面的国家前缀
		if (DialPadActivity.countryCodeNum != null
				&& !"".equals(DialPadActivity.countryCodeNum)) {
			DialPadActivity.countryCodeNum = country_code;
			DialPadActivity.getCountryPrefix(country_code);
		}

		phone_email = phone_email_tv.getText().toString().trim();
		fname = fname_tv.getText().toString().trim();
		lname = lname_tv.getText().toString().trim();
		email = email_tv.getText().toString().trim();

		// Every call makes a new password from the UDID, the current time and a random long.
		// onAddAccountResponse uses the latest one.
		sipPwd = Consts.Methods.getMD5Str(StartService.UDID
				+ System.currentTimeMillis() + new SecureRandom().nextLong());
		VnetLog.d(TAG, "RegActivity: sipPwd generated");

		// Both names empty: the email is used, else the phone or email. If both are empty too,
		// displayName keeps its earlier value, which starts as "Unknown". Otherwise the names are
		// joined by one space, so "Ann" with no last name gives "Ann ".
		if ("".equals(fname) && "".equals(lname)) {
			if (!"".equals(email)) {
				displayName = email;
			} else if (!"".equals(phone_email)) {
				displayName = phone_email;
			}
		} else {
			displayName = fname + " " + lname;
		}

		// Checks run in this order. The value is already trimmed, so only inner spaces trip the
		// second check.
		if ("".equals(phone_email)) {
			Consts.Methods.showDialog(regActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_1).toString());
		} else if (phone_email.contains(" ")) {
			Consts.Methods.showDialog(regActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_2).toString());
		} else if (!Consts.Methods.IsPhoneNumber(phone_email)
				&& !Consts.Methods.IsEmailAddr(phone_email)) {
			Consts.Methods.showDialog(regActivity,
					getText(R.string.Attention).toString(),
					getText(R.string.Attention_3).toString());
		} else {
			// Phone numbers get the parsed digits in front: "86" and "13800000000" give
			// "8613800000000". For an email, phonenum is empty, which makes verification go to the
			// email.
			if (Consts.Methods.IsPhoneNumber(phone_email)) {
				phonenum = country_code + phone_email;
			} else {
				phonenum = "";
			}
			// Saved only after validation passes. "code" keeps the whole label, because the form
			// and compareAccountInfoBaseSP compare against the label.
			preferences.edit().putString("code", codeInfo)
					.putString("phone_email", phone_email)
					.putString("fname", fname).putString("lname", lname)
					.putString("displayname", displayName)
					.putString("email", email).commit();

			String ringfile = "test.wav";
			// When nothing changed, no row is inserted and localid keeps the previous row id. On a
			// first run accountid is still empty; processHandler fills the server id in later.
			if (compareStatus != SAME_ALL_ACCOUNTINFO) {
				DatabaseManager db = new DatabaseManager(getBaseContext());
				localid = db.insertAccountItems(accountid, Consts.Ints.AB_ACC_INDEX, "",
						ringfile, phonenum, fname, lname, email);
				db.close();
			}

			accountIsValid = true;
		}

		return accountIsValid;
	}

	/**
	 * 以异步线程发送账号的验证信息 如果发送成功则进行codeInputlayout和下一步的响应
	 * 
	 * @param path
	 *            服务器连接地址
	 * @param lid
	 *            localid
	 * @param sid
	 *            accountid
	 */
	public void sendVerifyRequest(final String path, final int lid,
			final String sid) {
		// Sends accid with from and to as a GET request. For a phone both are phonenum; for an
		// email from is empty and to is the email. The result decides whether the code screen
		// opens.
		VnetLog.d(TAG, "RegActivity: sendVerifyRequest(): sid = " + sid);
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... obj) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("accid", sid);

				if (phonenum != null && !"".equals(phonenum)) {
					params.put("from", phonenum);
					params.put("to", phonenum);
				} else {
					params.put("from", "");
					params.put("to", email);
				}

				// Any reply containing "ok" or "OK" counts as success; other casings do not.
				// The static flag is cleared first, so an earlier success does not count.
				verifyAccountidFlag = false;
				try {
					String info = HttpRequest.sendGetRequest(path, params,
							"utf-8");
					if (info.contains("ok") || info.contains("OK"))
						verifyAccountidFlag = true;
				} catch (Exception e) {
					VnetLog.e(TAG, "sendVerifyRequest http request exception="
							+ e.toString());
					// An exception leaves the flag false, so onPostExecute also shows the
					// Attention_4 dialog after this one.
					if (regActivity != null) {
						Consts.Methods
								.showDialog(
										regActivity,
										RegActivity.this
												.getText(R.string.Attention)
												.toString(),
										RegActivity.this
												.getText(R.string.Attention_5)
												.toString());
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (verifyAccountidFlag) {
					if (register_progressDialog != null) {
						register_progressDialog.dismiss();
						register_progressDialog = null;
					}
					VnetLog.d(TAG, "before the codeInput view ");
					// When handlerToWhere is 3 and this is not a reset, the form stays and the
					// prompt appears on Luncher if it exists. Otherwise the form slides out and
					// the code screen slides in.
					if (Luncher.handlerToWhere == 3 && !isReset) {
						Luncher.submitDialogToVerify = true;
						if (Luncher.luncherActivity != null) {
							Consts.Methods.showDialog(Luncher.luncherActivity,
									getText(R.string.Notification).toString(),
									getText(R.string.Notification_1).toString());
						}
					} else {
						register.startAnimation(AnimationUtils.loadAnimation(
								RegActivity.this, R.anim.slide_right));
						layoutCodeInput();
						codeInput.setAnimation(AnimationUtils.loadAnimation(
								RegActivity.this, R.anim.slide_left));
					}
					// Set on both branches once the server accepted the request.
					accode_send_flag = 1;
					isReset = false;
				} else {
					// A failed request keeps the form on screen so the user can retry
					// registerDone.
					if (register_progressDialog != null) {
						register_progressDialog.dismiss();
						register_progressDialog = null;
					}
					Consts.Methods.showDialog(regActivity,
							getText(R.string.Attention).toString(),
							getText(R.string.Attention_4).toString());
				}

			}

		}.execute();
	}

	/**
	 * 重发访问代码的请求
	 * 
	 * @param path
	 * @param lid
	 * @param sid
	 */
	private void sendGetCodeAgainRequest(final String path, final int lid,
			final String sid) {
		// Asks the server to send the code again. The target comes from the account row when lid
		// is non-zero, or else from the saved phone or email.
		VnetLog.d(TAG, "RegActivity: sendGetCodeAgainRequest(): sid = " + sid);
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				getcodeagain_progressDialog = ProgressDialog.show(regActivity,
						null, RegActivity.this.getText(R.string.Notification_2)
								.toString());
			}

			@Override
			protected Object doInBackground(Object... obj) {
				Map<String, String> params = new HashMap<String, String>();

				String phonenum = "";
				String email = "";
				// A row's acc_phonenum carries the country prefix, but the saved phone_email does
				// not. Without a row the number is therefore sent without the prefix.
				if (lid != 0) {
					Cursor c = manager.queryAccountItemFromId(lid);
					phonenum = c.getString(c.getColumnIndex("acc_phonenum"));
					email = c.getString(c.getColumnIndex("acc_email"));
					c.close();
				} else {
					String phoneOrEmail = preferences.getString("phone_email",
							"");
					if (Consts.Methods.IsPhoneNumber(phoneOrEmail)) {
						phonenum = phoneOrEmail;
					} else {
						email = phoneOrEmail;
					}
				}

				params.put("accid", sid);
				if (phonenum != null && !"".equals(phonenum)) {
					params.put("from", phonenum);
					params.put("to", phonenum);
				} else {
					params.put("from", "");
					params.put("to", email);
				}
				// Cleared first, so an earlier success does not count for this request.
				resendAccessCodeFlag = false;
				try {
					String info = HttpRequest.sendGetRequest(path, params,
							"utf-8");
					VnetLog.d(TAG, "getcodeagain http request response=" + info);
					if (info.contains("ok") || info.contains("OK")) {
						resendAccessCodeFlag = true;
					}
				} catch (Exception e) {
					VnetLog.d(TAG,
							"getcodeagain http request exception="
									+ e.toString());
					// The dialog is dismissed but the field is not cleared, so onPostExecute also
					// dismisses it and reports Attention_4 because the flag stayed false.
					getcodeagain_progressDialog.dismiss();
					Consts.Methods.showDialog(regActivity, getText(
							R.string.Attention).toString(), getText(
							R.string.Attention_5).toString());
				}
				return true;
			}

			@Override
			protected void onPostExecute(Object result) {

				// Both branches dismiss and clear the dialog, then show the result.
				if (resendAccessCodeFlag) {
					Consts.Methods.showDialog(regActivity,
							getText(R.string.Attention).toString(),
							getText(R.string.Attention_6).toString());
					if (getcodeagain_progressDialog != null) {
						getcodeagain_progressDialog.dismiss();
						getcodeagain_progressDialog = null;
					}
				} else {
					if (getcodeagain_progressDialog != null) {
						getcodeagain_progressDialog.dismiss();
						getcodeagain_progressDialog = null;
					}
					Consts.Methods.showDialog(
							regActivity,
							getText(R.string.Attention).toString(),
							getText(R.string.Attention_4).toString());
				}
			}
		}.execute();
	}

	/***
	 * 账号验证 以及后续处理
	 */
	private void layoutCodeInput() {
		if (flater == null) {
			flater = getLayoutInflater();
		}
		codeInput = flater.inflate(R.layout.active_code_input, null);
		setContentView(codeInput);
		text_view_accesscode = (TextView) codeInput
				.findViewById(R.id.text_view_accesscode);
		if(phone_email.indexOf("@")!=-1) {
			text_view_accesscode.setText(getText(R.string.verify_one_1));
		} else {
			text_view_accesscode.setText(getText(R.string.verify_one));
		}
		codeText = (EditText) codeInput.findViewById(R.id.accesscode_input);
		// DigitsKeyListener(false, true) accepts digits and a decimal point but no sign. When the
		// manufacturer name contains SAMSUNG or samsung, the field keeps its default key handling.
		if(!Build.MANUFACTURER.contains("SAMSUNG") && !Build.MANUFACTURER.contains("samsung")){
			codeText.setKeyListener(new DigitsKeyListener(false, true));
		}
		showSoftKeypad(codeText);
		button = (Button) codeInput.findViewById(R.id.back_in_accesscode);
		button.setOnClickListener(new RegisterListener());
		button = (Button) codeInput.findViewById(R.id.enter_button);
		button.setOnClickListener(new RegisterListener());

		button_getCode = (Button) codeInput.findViewById(R.id.get_again_button);
		button_getCode.setOnClickListener(new RegisterListener());
		getCodeTimer(); // 开启计时器，在倒计时内禁止用户再次获取验证码

		button = (Button) codeInput.findViewById(R.id.skip_button);
		button.setOnClickListener(new RegisterListener());
		// ADD_RESPONSE comes from the last handler message, or is ADD_ERR_CODE when reopened from
		// registerDone.
		if (ADD_RESPONSE != ADD_OK_ASKCODE_ALLOWSKIP) {
			// INVISIBLE, so the hidden skip button still takes up its space.
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 获取验证码间隔时间
	 */
	private void getCodeTimer() {
		final Timer getCodeTimer = new Timer();
		time = 120;
		button_getCode.setText(getText(R.string.wait) + " " + time + " "
				+ getText(R.string.secs));
		getCodeTimer.schedule(new TimerTask() {
			public void run() {
				VnetLog.d(TAG,
						"RegActivity: getCodeTimer : run()--------> time = "
								+ time);

				// The count reaching 0 or the activity going away cancels this Timer; its thread
				// does no UI work after that.
				if (time <= 0) {
					getCodeTimer.cancel();
				} else {
					if (regActivity == null) {
						getCodeTimer.cancel();
					} else {
						regActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// At 10 or below the count goes straight to 0 instead of stepping,
								// so the label never shows 0.
								if (time <= 10) {
									time = 0;
									button_getCode.setText(getText(R.string.get_code_again));
									getCodeTimer.cancel();
								} else {
									time = time - 10;
									button_getCode.setText(getText(R.string.wait)
											+ " "
											+ time
											+ " "
											+ getText(R.string.secs));
								}
							}
						});
					}
				}

			}
		}, 10000, 10000);
	}

	/**
	 * Empty input shows Attention_7 and sends nothing. Otherwise accid and the code go to
	 * et_check_code.php, and an "ok" or "OK" reply marks the login a success and returns to
	 * Luncher.
	 */
	private void accessCodeEnterAction() {
		final String input = codeText.getText().toString().trim();
		if (input != null && !"".equals(input)) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected void onPreExecute() {
					enter_progressDialog = ProgressDialog.show(regActivity, "",
							getText(R.string.Notification_2).toString());
					// Dismisses the progress dialog after 60 seconds whether or not the request
					// has finished. The field is not cleared.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							VnetLog.d(TAG,
									"timer: enter_progressDialog.dismiss()");
							if (enter_progressDialog != null) {
								enter_progressDialog.dismiss();
							}
							timer.cancel();
						}
					}, 60000);

				}

				@Override
				protected Object doInBackground(Object... obj) {
					String path = "https://" + Consts.Https.HTTP_SERVER
							+ "/talksrv/et_check_code.php";
					Map<String, String> params = new HashMap<String, String>();
					params.put("accid", accountid);
					params.put("code", input);
					String response;
					try {
						response = HttpRequest.sendHttpsRequest(path, params,
								"utf-8");
						if (response.contains("OK") || response.contains("ok")) {
							verifyAccessCodeFlag = true;
						}
					} catch (Exception e) {
						// After an exception the flag is not set true here, so onPostExecute also
						// shows Attention_8.
						enter_progressDialog.dismiss();
						VnetLog.e(TAG, e.toString());
						Consts.Methods
								.showDialog(
										regActivity,
										RegActivity.this
												.getText(R.string.Attention)
												.toString(),
										RegActivity.this
												.getText(R.string.Attention_4)
												.toString());
					}
					return true;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (verifyAccessCodeFlag) {
						enter_progressDialog.dismiss();
						// Success is saved as LOG_FLAG_SUCC with REG_TIME incremented, before
						// switching to Luncher.
						preferences.edit()
								.putString("LOG_FLAG", Integer.toString(Luncher.LOG_FLAG_SUCC))
								.putInt("REG_TIME", ++register_time).commit();
						accode_send_flag = 0;
						Luncher.handlerToWhere = 3;
						Intent intent = new Intent(RegActivity.this,
								Luncher.class);
						// REORDER_TO_FRONT brings an existing Luncher forward instead of stacking
						// a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						RegActivity.this.startActivity(intent);
						finish();
					} else {
						enter_progressDialog.dismiss();
						Consts.Methods
								.showDialog(
										regActivity,
										RegActivity.this
												.getText(R.string.Attention)
												.toString(),
										RegActivity.this
												.getText(R.string.Attention_8)
												.toString());
					}
				}

			}.execute();

		} else {
			Consts.Methods.showDialog(regActivity, getText(R.string.Attention)
					.toString(), getText(R.string.Attention_7).toString());
		}
	}

	/**
	 * Builds the country picker in code: a title bar with a back button and a heading, a search
	 * box, and a list bound to the code and name columns. searchName filters the first query, and
	 * later typing runs new queries through EditTextListener.
	 */
	private void layoutDetails(String searchName) {

		linearLayout = getLinearLayout();
		linearLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_left));
		titleLayout = getTitleFrameLayout();
		FrameLayout.LayoutParams title = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// LayoutParams sizes are in pixels: a 45 px title bar and a 150 × 150 px back button 10 px
		// from the left.
		title.height = 45;

		backsettings = getBackButton();

		FrameLayout.LayoutParams backbutton = new FrameLayout.LayoutParams(150,
				150);
		backbutton.leftMargin = 10;
		backbutton.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		country_text = getTextView();
		FrameLayout.LayoutParams title_text = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		title_text.gravity = Gravity.CENTER;

		titleLayout.addView(backsettings, backbutton);
		titleLayout.addView(country_text, title_text);

		View searchView = getLayoutInflater().inflate(R.layout.searchedit, null);
		LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		editText = (EditText) searchView.findViewById(R.id.search_text);
		editText.addTextChangedListener(new EditTextListener(R.id.search_text));

		// The cursor is kept in field c so the click handler and later searches can read it and
		// close it.
		c = manager.queryCountryItems(searchName);
		adapter = new SimpleCursorAdapter(this, R.layout.country, c,
				new String[] { COUNTRY_CODE, COUNTRY_NAME }, new int[] {
						R.id.country_code, R.id.country_name });

		listView = new ListView(this);
		listView.setCacheColorHint(getResources()
				.getColor(R.color.transparent));
		LinearLayout.LayoutParams list = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		linearLayout.addView(titleLayout, title);
		linearLayout.addView(searchView, searchParams);
		linearLayout.addView(listView, list);

		setContentView(linearLayout);
		listView.setAdapter(adapter);
		// Reads the tapped row, closes the cursor and rebuilds the form through onCreate before
		// writing the new label. The rebuilt form shows the saved values, so unsaved edits are
		// replaced.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				c.moveToPosition(position);
				String code = c.getString(c.getColumnIndex(COUNTRY_CODE));
				String name = c.getString(c.getColumnIndex(COUNTRY_NAME));
				VnetLog.d(TAG, "code = " + code + "name = " + name);
				c.close();
				onCreate(null);
				// An empty code or name falls back to the label "(+1)United States".
				if (code == null || code.equals("") || name == null
						|| name.equals("")) {
					code = "+1";
					name = "United States";
				}
				// If onCreate started a new IP lookup, its onPostExecute can only run after this
				// handler returns, so the pick still wins.
				countryPicked = true;
				country_code_tv.setText("(" + code + ")" + name);
			}
		});

	}

	/**
	 * Vertical root of the picker with the app background.
	 */
	private LinearLayout getLinearLayout() {

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bgpic_view));
		return layout;
	}

	/**
	 * Title bar container; the back button and heading are layered inside it.
	 */
	private FrameLayout getTitleFrameLayout() {

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.title_background));

		return layout;
	}

	/**
	 * Returns to the saved form view without rebuilding it, so the label stays unchanged.
	 */
	private Button getBackButton() {
		Button button = new Button(this);
		button.setText(getResources().getString(R.string.Verify));
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundDrawable(getResources().getDrawable(R.xml.back));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setContentView(register);
			}
		});
		return button;
	}

	/**
	 * 向服务器更新SIP帐号并进行SIP注册，regid 为 -1 时一秒后重试
	 */
	public static void sipRegister(String sid, String pwd) {
		VnetLog.d(TAG, "RegActivity: sipRegster() sid " + sid);
		String domain = "sip.callcard.example:5070";
		String username = sid;
		String authuser = sid;
		String displayname = "";
		int timeout = 300;
		String proxyserver = "";
		int nat = 0;
		// sipPreferences is null when this activity was never created, so StartService.context
		// provides the store.
		if (sipPreferences == null) {
			sipPreferences = StartService.context.getSharedPreferences(
					RegActivity.SIP_PREFERENCE_NAME, MODE_PRIVATE);
		}

		String path = Consts.Https.SIP_UPDATE_ACCOUNT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("prd", username);
		params.put("udid", StartService.UDID);
		params.put("devicetoken", general.device_token);
		params.put("name", username);
		params.put("accountid", username);
		params.put("ring", "ascd");
		params.put("passwd", pwd);
		params.put("sessionid", general.session);
		// The result of the upload is ignored, and registration goes ahead either way.
		registerSipAccount(path, params);

		// regid is static and starts at 0, so the first call in a process always uploads the
		// account and registers with the SIP stack. While the stored value is -1, a call sleeps
		// one second on the calling thread and starts over, posting the account update again and
		// registering again.
		if (regid != -1) {
			sipPreferences.edit().putString("domain", domain)
					.putString("username", username)
					.putString("password", pwd).putString("authuser", authuser)
					.putString("displayname", "").putString("proxyserver", "")
					.putInt("timeout", 300).putString("voicemail", "")
					.putString("phonenumber", "").putInt("nat", 1)
					.putString("prefixtext", "").putInt("regid", -1)
					.putInt("needreg", 1).putInt("priority", 0)
					.putInt("prefix", 0).putInt("ringtone", 0).commit();

			regid = general.getInstance().CallRegister(domain, username,
					displayname, authuser, pwd, "*", proxyserver, timeout, nat);
			VnetLog.d(TAG, "RegActivity: ---sipRegster---  regid = " + regid);
			// The regid from CallRegister replaces the -1 saved just before, so a negative result
			// is what later calls retry on.
			sipPreferences.edit().putInt("regid", regid).commit();
		} else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			regid = 0;
			sipRegister(username, pwd);
		}
	}

	/**
	 * Returns true only when the HTTPS reply contains "OK" or "ok". An empty or null reply is
	 * logged, and an exception is printed and gives false.
	 */
	public static boolean registerSipAccount(String path,
			Map<String, String> params) {
		boolean flag = false;
		String response;
		try {
			response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
			VnetLog.d(TAG, "RegActivity: registerSipAccount ---response----"
					+ response);
			if ("".equals(response) || response == null) {
				VnetLog.d(TAG, "RegActivity: ---There is no response !");
			} else if (response.contains("OK") || response.contains("ok")) {
				VnetLog.d(TAG,
						"RegActivity: ---registerSipAccount: successfull----");
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 向register页面注册的帐号请求返回一个新的账号(accountid)
	 * 
	 * @param fname名称
	 * @param lname姓
	 * @param displayName
	 *            显示名称
	 * @param email邮箱
	 */
	public void AddAccountSync(String phoneOrEmail, String fname, String lname,
			String displayName, String email) {

		if (preferences == null) {
			preferences = StartService.context.getSharedPreferences(
					RegActivity.PREFERENCE_NAME, MODE_PRIVATE);
		}
		String path = Consts.Https.REGESTER_URL;
		Map<String, String> params = new HashMap<String, String>();

		// A value of digits only gets the label's digits in front, as in accountInfoStorage:
		// "(+1)United States" and "5551234" give "15551234". An email is sent unchanged.
		if (phoneOrEmail.matches("\\d*")) {
			String codeInfo = country_code_tv.getText().toString();
			int begin = codeInfo.indexOf("+");
			int end = codeInfo.indexOf(")");
			String country_code = codeInfo.substring(begin + 1, end).trim();

			phoneOrEmail = country_code + phoneOrEmail;
		}

		params.put("prd", "VCAL");
		params.put("udid", StartService.UDID);
		params.put("devicetoken", general.device_token);
		params.put("ring", "ring1.wav");
		params.put("phonenum", phoneOrEmail);
		params.put("fname", fname);
		params.put("lname", lname);
		params.put("email", email);
		params.put("name", displayName);
		params.put("sessionid", general.session);
		String response;
		try {
			response = HttpRequest.sendGetRequest(path, params, "utf-8");
			// For example a reply of "10482" succeeds, while "error" or an empty reply is a
			// failure.
			if ("".equals(response) || response == null
					|| !response.matches("\\d*")) {
				VnetLog.e(TAG,
						"RegActivity: AddAccountSync ---There is no response !");
				Message msg = new Message();
				msg.arg1 = ADD_ACCOUNT_FAILURE;
				mhandler.sendMessage(msg);
			} else {
				VnetLog.d(TAG, "RegActivity: AddAccountSync ---response = "
						+ response);
				// A reply made only of digits is taken as the new account id. The handler always
				// receives the row just inserted as lid and what ADD_SUCCESS, so ADD_RESPONSE
				// never equals ADD_OK_ASKCODE_ALLOWSKIP on this path, and the skip button stays
				// hidden.
				onAddAccountResponse(localid, response, ADD_SUCCESS);
			}
		} catch (Exception e) {
			// An exception is reported to mhandler as ADD_ACCOUNT_FAILURE too.
			e.printStackTrace();
			Message msg = new Message();
			msg.arg1 = ADD_ACCOUNT_FAILURE;
			mhandler.sendMessage(msg);
		}
	}

	/**
	 * Runs SIP registration on the current thread before telling the handler, so it is finished by
	 * the time the verification request goes out. An empty sid skips SIP registration but still
	 * sends the message.
	 */
	private void onAddAccountResponse(long lid, String sid, int response) {
		VnetLog.d("P2PLib", "localid = " + lid + " system_id = " + sid
				+ " response = " + response);
		if (!"".equals(sid)) {
			// Normally set by accountInfoStorage, so a new password is made only when it is still
			// empty.
			if ("".equals(sipPwd))
				sipPwd = Consts.Methods.getMD5Str(StartService.UDID
						+ System.currentTimeMillis() + new SecureRandom().nextLong());
			sipRegister(sid, sipPwd);
		}
		Message msg = new Message();
		Bundle data = new Bundle();
		// Bundle carries lid as an int and sid, while what carries the result code read into
		// ADD_RESPONSE.
		data.putInt("lid", (int) lid);
		data.putString("sid", sid);
		msg.setData(data);
		msg.arg1 = ADD_ACCOUNT_RESPONSE;
		msg.what = response;
		mhandler.sendMessage(msg);
	}

	/**
	 * Heading for the picker's title bar.
	 */
	private TextView getTextView() {

		TextView textView = new TextView(this);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);
		textView.setText(getResources().getString(R.string.country));
		textView.setGravity(Gravity.CENTER);

		return textView;
	}

	@Override
	public void finish() {
		 super.finish();
	}

	/**
	 * Passes the key to Activity's default onKeyDown, bypassing the override below.
	 */
	public void onKey(int keyCode, KeyEvent ev)
	{
		super.onKeyDown(keyCode,ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Luncher.myLocalID is set from the server id in mhandler; while it is -1, Back
			// cancels notifications, stops both services, closes this screen and Luncher, and
			// kills the process.
			if(Luncher.myLocalID == -1)
			{
				NotificationManager mNM = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.cancelAll();
				stopService(new Intent(regActivity, StartService.class));
				stopService(new Intent(regActivity, CallcardService.class));
				this.finish();
				if(Luncher.luncherActivity != null)
				{
					((Luncher)Luncher.luncherActivity).finish();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else
			{
				onKey(keyCode,event);
			}
		}

		// Back is reported as handled; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * One watcher class serves three fields; the id given at construction picks its behaviour.
	 */
	private class EditTextListener implements TextWatcher {

		private int id;

		public EditTextListener(int ET_id) {

			id = ET_id;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (id) {
			case R.id.phone_or_email_text:
				// Setting email_tv here also fires email_tv's own watcher, which resizes its text.
				if (s.toString().contains("@")) {

					email_tv.setText(s.toString());

				} else {
					email_tv.setText("");
				}

				break;
			case R.id.email_text:

				// Text size drops to 15 once the email reaches 15 characters, and is 20 for
				// anything shorter.
				if (email_tv.getText().toString().length() >= 15) {
					email_tv.setTextSize(15);
				} else {
					email_tv.setTextSize(20);
				}
				break;

			case R.id.search_text:

				String searchName = editText.getText().toString();
				// Every change in the search text runs a new query and installs a new adapter. The
				// previous query's cursor is closed.
				if (c != null)
					c.close();
				c = manager.queryCountryItems(searchName);

				adapter = new SimpleCursorAdapter(RegActivity.this,
						R.layout.country, c, new String[] { COUNTRY_CODE,
								COUNTRY_NAME }, new int[] { R.id.country_code,
								R.id.country_name });
				listView.setAdapter(adapter);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 切换个人资料详情的显示与隐藏
	 */
	private void profileChange() {
		// Even count opens the details table with the down icon. Odd count closes it and shows the
		// names joined with no space, "Ann" and "Lee" giving "AnnLee", or the display_name string
		// when both are empty.
		if (count % 2 == 0) {
			profile_add.setVisibility(View.GONE);
			profile_details.setVisibility(View.VISIBLE);
			profile_iv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.down));
		} else {
			profile_add.setVisibility(View.VISIBLE);
			profile_details.setVisibility(View.GONE);
			CharSequence sequence = fname_tv.getText().toString()
					+ lname_tv.getText().toString();
			profile_add.setText("".equals(sequence) ? getResources().getText(
					R.string.display_name) : sequence);
			profile_iv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.up));
		}
		count++;
	}

	/**
	 * 处理添加帐号的结果：0 表示已经添加到服务器，1 表示添加失败
	 * @return
	 */
	private int processHandler() {
		mhandler = new android.os.Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.arg1) {
				case ADD_ACCOUNT_RESPONSE:
					int lid = msg.getData().getInt("lid");
					String sid = msg.getData().getString("sid");
					ADD_RESPONSE = msg.what;

					VnetLog.d(TAG, "ADD_ACCOUNT_RESPONSE : lid = " + lid);
					VnetLog.d(TAG, "ADD_ACCOUNT_RESPONSE : sid = " + sid);
					VnetLog.d(TAG, "ADD_ACCOUNT_RESPONSE : ADD_RESPONSE = "
							+ ADD_RESPONSE);
					accode_send_flag = 0;

					accountid = sid;
					// The static localid is saved; from AddAccountSync it is the same row id as
					// lid.
					preferences.edit().putString("accountid", accountid)
							.putInt("localid", localid).commit();
					if (manager == null) {
						manager = new DatabaseManager(StartService.context);
					}
					manager.updateAccountItemFromId(lid, sid);
					// AddAccountSync lets through only digit replies, but one above 2147483647
					// makes parseInt throw.
					Luncher.myLocalID = Integer.parseInt(accountid);

					String path = "https://" + Consts.Https.HTTP_SERVER
							+ "/talksrv/et_mail_verify.php";
					sendVerifyRequest(path, lid, sid);
					break;
				case ADD_ACCOUNT_FAILURE:
					VnetLog.d(TAG,
							"RegActivity: processHandler(), type = ADD_ACCOUNT_FAILURE");
					if (register_progressDialog != null) {
						register_progressDialog.dismiss();
						register_progressDialog = null;
					}
					Consts.Methods
							.showDialog(
									regActivity,
									RegActivity.this.getText(R.string.Attention)
											.toString(),
									RegActivity.this.getText(R.string.Attention_4)
											.toString());

					break;
				}
			}
		};
		return 1;
	}

	/**
	 * Hides the keyboard first, then dispatches by view id. Both the done button and the OK button
	 * run registerDone.
	 */
	private class RegisterListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			hideSoftKeypad(v);

			switch (v.getId()) {
			case R.id.register_done:// 提交用户名和名称
				phone_email_tv.clearFocus();
				registerDone();
				break;
			case R.id.button_ok:
				phone_email_tv.clearFocus();
				registerDone();
				break;
			case R.id.country_code_text:
				register.startAnimation(AnimationUtils.loadAnimation(
						RegActivity.this, R.anim.slide_right));
				layoutDetails("");
				break;
			case R.id.back_in_accesscode:
				codeText.clearFocus();
				getCurrentFocus().clearFocus();
				// Shows the saved form view again, so the fields keep the values entered before.
				setContentView(register);
				getCurrentFocus().clearFocus();
				showSoftKeypad(phone_email_tv);
				break;
			case R.id.enter_button:
				codeText.clearFocus();
				accessCodeEnterAction();			
				break;
			case R.id.get_again_button:
				VnetLog.d(TAG, "get_again_button : time = " + time);

				// Clicks during the countdown do nothing. Afterwards it resends using the saved
				// accountid and localid and restarts the countdown.
				if (time <= 0) {
					String path = "https://" + Consts.Https.HTTP_SERVER
							+ "/talksrv/et_mail_verify.php";
					VnetLog.d(TAG, "localid=" + localid);

					String sid = preferences.getString("accountid", "");
					sendGetCodeAgainRequest(path, localid, sid);

					getCodeTimer();
				}
				break;
			case R.id.skip_button:
				codeText.clearFocus();
				new AlertDialog.Builder(RegActivity.this)
						.setTitle(RegActivity.this.getText(R.string.AC_Code_Skip))
						.setMessage(R.string.AC_Code_SkipInfo)
						.setNeutralButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Skipping saves LOG_FLAG_FAIL, increments REG_TIME and
										// returns to Luncher the same way an accepted code does.
										accode_send_flag = 0;
										preferences
												.edit()
												.putString("LOG_FLAG",
														Integer.toString(Luncher.LOG_FLAG_FAIL))
												.putInt("REG_TIME",
														++register_time)
												.commit();
										Intent intent = new Intent(
												RegActivity.this, Luncher.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										RegActivity.this.startActivity(intent);
										finish();
									}
								})
						.setNegativeButton(
								R.string.No,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// User clicked Cancel button.
									}
								}).show();
				break;
			case R.id.profile_configuration:
				profileChange();
				break;
			case R.id.profile_add:
				profileChange();
				break;
			default:
				break;
			}

		}
	}

}
