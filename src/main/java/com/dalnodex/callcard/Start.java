/*
 * Splash screen that starts StartService and records this task's id in CallcardService. It also
 * reads the dial intent: CALL_PRIVILEGED or CALL_BUTTON without "tel:" data finishes the activity;
 * otherwise the data, minus its first four characters, goes into the static phone. onResume posts
 * START_EASYTALK to mHandler after 200 ms; startEasytalk checks connectivity and then either shows
 * a dialog or posts START_LUNCHER after 1000 ms. startLuncher opens Luncher and finishes. The
 * static helpers check connectivity and load contacts in the background.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.VnetLog;

import java.util.Timer;
import java.util.TimerTask;

public class Start extends Activity{
	
	private static String TAG = "Start";

	/**
	 * Set in onCreate; getAppContext returns null until then.
	 */
	private static Context appContext;

	public static Context getAppContext() {
		return Start.appContext;
	}
	
	private final int SPLASH_DISPLAY_LENGHT = 1500;

	private Uri mUri;

	public final static int START_EASYTALK = 0;
	public final static int START_LUNCHER = 1;
	
	// Easytalk varibales
	private String IMEI;
		
	/**
	 * The dialed number without its scheme, so "tel:12345" becomes "12345". It stays null when the
	 * intent has no data.
	 */
	public static String phone = null;

	/**
	 * Built on the main thread, so messages sent from Timer threads are handled there, where
	 * dialogs and activity starts can run.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_EASYTALK:{
				startEasytalk();
				break;
			}
			case START_LUNCHER:
				startLuncher();
				break;
			default:
				break;
			}
		}
	};

	String value = "unReg";
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		appContext = this.getApplicationContext();

		this.startService(new Intent(this,                                         
				StartService.class));
		
		// Lets CallcardService know which task the app runs in.
		CallcardService.taskid = this.getTaskId(); 
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		VnetLog.d(TAG, TAG + ": start windows" + dm.widthPixels+"x"+dm.heightPixels);

		Intent intent = getIntent();
		if(intent != null){
			String action = intent.getAction();
			VnetLog.d(TAG, "action = " + action);
			
			phone = intent.getDataString();
			VnetLog.d(TAG, "phone = " + phone);
			
			if ((action != null)&&(action.equals("android.intent.action.CALL_PRIVILEGED") || action.equals("android.intent.action.CALL_BUTTON"))
					&& ((phone == null) ||(!phone.startsWith("tel:")))) {
		    	finish();
		    } else {
				if(phone != null)
			    	phone = phone.substring(4);
				VnetLog.d(TAG, "phone = " + phone);
		    }
		}		
	}

	boolean initdone = false;	

	@Override
	protected void onResume() {
		super.onResume();
		VnetLog.d(TAG, "onResume()");
		// Each onResume schedules a new Timer, ended after its one task. START_EASYTALK is posted
		// after 200 ms.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = START_EASYTALK;
				mHandler.sendMessage(msg);
				timer.cancel();
			}
		}, 200);
	}	

	/**
	 * Starts StartService again before the connectivity check. When offline, the dialog's only
	 * button still goes on to Luncher. When online, Luncher opens after a 1000 ms delay.
	 */
	private void startEasytalk() {

		this.startService(new Intent(this,                                         
				StartService.class));
		
		if( !hasInternet(this)){
			VnetLog.d(TAG, TAG + ": Internet is unavailable");					
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.Attention))
					.setMessage(R.string.check_current_network)
					.setNeutralButton(R.string.Ensure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								startLuncher();
							}
						}).show();
		}else{
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = START_LUNCHER;
					mHandler.sendMessage(msg);
					timer.cancel();
				}
			}, 1000);										
		}
	}	

	/**
	 * SINGLE_TOP with REORDER_TO_FRONT brings an existing Luncher forward rather than stacking
	 * another one. finish removes the splash from the back stack.
	 */
	private void startLuncher(){
		Intent mIntent = new Intent().setClass(this, Luncher.class)
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mIntent);				
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		VnetLog.d(TAG, "onPause()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		VnetLog.d(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		VnetLog.d(TAG, "onStop()");
	}

	/**
	 * Returns whether there is a connected network
	 * 
	 * @return
	 */
	public static boolean hasInternet(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if ((info != null) && info.isConnected()) {
			// we are connected to a network
			return true;
		}

		return false;
	}	
	
	/**
	 * Start time of the latest contact load. It is static, so overlapping loads overwrite each
	 * other's value.
	 */
	static long starTime = 0;
	/**
	 * isLoadingContacts is set on the main thread before the background load and cleared after it.
	 * The dialog is dismissed and the list rebuilt only while the Contacts tab is current.
	 */
	public static void loadContactsIntoArrayList(final Context context) {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
				Contacts.isLoadingContacts = true;
				starTime = System.currentTimeMillis();
			}

			/**
			 * Defines work to perform on the background thread.
			 */
			@Override
			protected Object doInBackground(Object... params) {
				// Runs off the main thread. The returned value is ignored by onPostExecute.
				Contacts.getAllContacts(context);
				return true;
			}

			/**
			 * Defines work to perform when the background thread completes.
			 */
			@Override
			protected void onPostExecute(Object result) {
				// Integer division logs whole seconds, so 2500 ms shows as 2.
				VnetLog.d(TAG, TAG + ": LoadingContacts is Completed. During Time = " + ((System.currentTimeMillis() - starTime)/1000));
				Contacts.loadTime = 1;
				Contacts.isLoadingContacts = false;
				if (Luncher.tabHost != null
						&& Luncher.tabHost.getCurrentTab() == Luncher.TAB_CONTACTS) {
					if (Contacts.loadContacts_progressDialog != null)
						Contacts.loadContacts_progressDialog.dismiss();
					// The list is rebuilt from Contacts.contactslist only when the Contacts tab is
					// showing.
					Contacts.initContacts(Contacts.contactslist);
				}
			}
		};
		task.execute();
	}
}
