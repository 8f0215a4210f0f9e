/*
 * Starts the app's SIP stack when the service is created and keeps shared state that other classes
 * read through static fields. onCreate loads the native library, creates a device UDID if none is
 * held, and takes the server URL list from a download or, when that yields nothing, from the saved
 * copy. It then opens the SIP preferences and starts a background task. That task initialises the
 * call system, registers with the SIP server using the saved credentials, and on a nonzero init
 * result marks the stack ready, listens for connectivity changes and calls the stack's action
 * handler. During boot it also binds CallcardService.
 */
package com.dalnodex.callcard.service;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import com.rallanex.asip.general.general;
import com.dalnodex.callcard.Contacts;
import com.dalnodex.callcard.Start;
import com.dalnodex.callcard.broadcast.BootReceiver;
import com.dalnodex.callcard.broadcast.ConnectionChangeReceiver;
import com.dalnodex.callcard.http.HttpRequest;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.FileUtil;
import com.dalnodex.callcard.util.VnetLog;

import java.io.File;
import java.util.Random;

public class StartService extends Service {
    private static String TAG = "StartService";
    /**
     * A single receiver instance shared by startListening, stopListening and onDestroy; mListening
     * records whether it is currently registered, so startListening does not register it twice.
     */
    public static ConnectionChangeReceiver Receiver = new ConnectionChangeReceiver();
    private static boolean mListening;
    public static CallcardService callcardService; //服务对象


    private static SharedPreferences macPreferences;
    public static SoundPool snd;
    public static String UDID = "";

    /**
     * 客户端与本地服务端交互
     */
    public static boolean mIsBound = false;

    public static int [] Position = new int[8];

    public static String displayname = "";
    public static String stunserver = "";
    public static int accountedit = -1;
    public static int SDK;
    public String id;
    public int id2;
    public String password;
    public String username;
    String value = "unReg";
    private static int status = 0;
    /**
     * Base context saved in onCreate; the background task, stopListening and onDestroy use it, so
     * they rely on onCreate having run.
     */
    public static Context context;
    public static boolean menuContext = false;
    static int bluetooth = 0;
    public static boolean stackinit = false;
    public static boolean ConnectionChange = false;

    private static String proxyserver = "";
    /**
     * Registrar passed to CallRegister together with proxyserver, the 300 timeout and nat 0.
     */
    private static String domain = "sip.provider.example:5070";
    private static int nat = 0;
    private static int timeout = 300;

    /**
     * Stays -1 until a registration result arrives; connSipServer and setRegisterResult store the
     * id here and under "regid" in sipPreferences.
     */
    public static int SipRegisterID = -1;
    public static SharedPreferences sipPreferences;

    public class StartBinder extends Binder {
        StartService getService() {
            return StartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getBaseContext();
        VnetLog.d(TAG, TAG + ": start service ======> creat");
        loadNativeLibrary();

        // Besides its name, this file also holds SERVER_URLS, the last non-empty server list, used
        // when a download returns nothing.
        macPreferences = getBaseContext().getSharedPreferences("macaddress", MODE_PRIVATE);
        VnetLog.d(TAG, "StartService UDID=" + UDID);

        // UDID is static, so it is generated at most once per process and reused when the service
        // is created again.
        if (UDID == null || "".equals(UDID))
            productUDID();

        /**
         * 这段代码的意思是：
         * 1.如果网络中可以获取到 Server 域名 的话，则使用这个域名;
           2.如果网络中获取不到域名（说明网络不通），则使用之前本地保存的 Server 地址.
          */

        // Download : download server url.
        String serverUrls = HttpRequest.getServerUrl();
        VnetLog.d(TAG, TAG + ": Download : serverUrls = " + serverUrls);
        // A null or empty download falls back to the saved copy, which is null if none was ever
        // stored; a non-empty download overwrites the saved copy first.
        if (serverUrls == null || "".equals(serverUrls)) {
            // Reload : reload server url from sharedpreference
            serverUrls = macPreferences.getString("SERVER_URLS", null);
            VnetLog.d(TAG, TAG + "serverUrls = " + serverUrls);
        } else {
            macPreferences.edit().putString("SERVER_URLS", serverUrls).commit();
        }
        Consts.Methods.getBestServerUrl(serverUrls);

        // Must be set before initSipEnviroment, because connSipServer reads the credentials from
        // it on the background thread.
        sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME", MODE_PRIVATE);
        initSipEnviroment();
        // Binding with BIND_AUTO_CREATE creates CallcardService if it is not running, which posts
        // its notification; mIsBound is set at once, before onServiceConnected runs.
        if (BootReceiver.boot) {
            VnetLog.d(TAG, TAG + ": boot");
            //绑定以前已经启动了的service
            getApplicationContext().bindService(new Intent(this, CallcardService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }

    }

    private void initSipEnviroment(){
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                // Runs on the calling thread before the background work, and loads contacts only
                // when the list is empty, so a second service creation does not load them again.
                if (Contacts.contactslist.size() == 0)
                    Start.loadContactsIntoArrayList(context);
            }

            @Override
            protected Object doInBackground(Object... params) {

                // connect to easytalk server
                general.callid = -1;
                status = 0;
                String logfile = "";
                // A log path under the CallingCard folder is built only when storage is available;
                // otherwise an empty path goes to callsysteminit.
                if (FileUtil.getStorageState() == true) {
                    final String dir = Environment.getExternalStorageDirectory() + File.separator + "CallingCard";
                    File folder = new File(dir);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    logfile = folder + File.separator + "callcard_log.txt";
                }
                String wav = "ring.wav";
                String stun = "stun.voip.example";
                String proxy = "";
                String outproxy = "";
                String local = "5070";
                String rtp = "5000";
                int ec = 0;
                bluetooth = 0;
                stunserver = stun;

                general.getInstance().SetLog(0);
                // The init result is kept in status; registration below runs whatever it is, but
                // only a nonzero status sets stackinit, starts the connectivity receiver and calls
                // handleAction.
                status = general.callsysteminit(logfile, wav, stun, proxy, outproxy, local, rtp, ec);
                VnetLog.d(TAG, TAG + ": general.callsysteminit status = " + status);

                // This blocks the background thread for as long as CallRegister keeps returning
                // -1, so the steps below wait for a successful registration.
                connSipServer();

                if (status != 0) {
                    stackinit = true;

                    startListening(context);//注册网络状态监听广播

                    general.getInstance().handleAction();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute();
    }

    /**
     * 绑定CallcardService的连接
     */
    public static ServiceConnection mConnection = new ServiceConnection() {
        // Keeps the connected CallcardService in the static callcardService so other classes can
        // reach it; onServiceDisconnected clears it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 随着绑定服务，获取服务里面的Binder，获得Service
            callcardService = ((CallcardService.AsipBinder) service)
                    .getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            callcardService = null;
        }
    };


    /**
     * Registers the shared receiver for connectivity changes on the given context only while not
     * already listening.
     */
    public synchronized void startListening(Context context) {
        if (!mListening) {
            IntentFilter inFilter = new IntentFilter();
            inFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(Receiver, inFilter);
            mListening = true;
        }
    }

    /**
     * Unregisters through the static context saved in onCreate and clears the flag, so a later
     * startListening can register again.
     */
    public static synchronized void stopListening() {
        VnetLog.d(TAG, TAG + ": ============> stopListening");
        if (Receiver != null) {
            mListening = false;
            context.unregisterReceiver(Receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VnetLog.d(TAG, TAG + ": ============> onDestroy");
        // Unregisters only while listening, so if stack init failed and the receiver was never
        // registered, nothing is unregistered.
        if (Receiver != null && mListening) {
            mListening = false;
            context.unregisterReceiver(Receiver);
            VnetLog.d(TAG, TAG + ": ============> stopListening");
        }
    }

    /**
     * 加载libasip.so
     */
    static void loadNativeLibrary() {

        VnetLog.d(TAG, TAG + ": loadNativeLibrary.... ");

        // A load failure is only logged, and service creation carries on.
        try {
            System.loadLibrary("asip");
        } catch (Exception | UnsatisfiedLinkError ex) {
            VnetLog.e(TAG, TAG + ": failed to copy native library: " + ex);
        }

    }

    /**
     * Turns STUN off in the saved SIP settings; sipPreferences must already be set by onCreate.
     */
    public static void disablestun() {
        SharedPreferences.Editor SipSettingEditor = sipPreferences.edit();
        SipSettingEditor.putInt("sip_stun", 0);
        SipSettingEditor.commit();
    }

    /**
     * Registers only when a non-empty username is saved. A result of -1 sleeps one second and
     * tries again in the loop, until CallRegister returns something else. The class lock is held
     * throughout, so stopListening and the other static synchronized methods wait until then.
     */
    public static synchronized void connSipServer() {
        VnetLog.d(TAG, ";" + " connSipServersip "
                + "username = " + sipPreferences.getString("username", ""));
        // The username is read again on each pass, so clearing it in the preferences ends the
        // retries.
        while(sipPreferences.getString("username", null)!=null&&!"".equals(sipPreferences.getString("username", ""))) {
            int regid = general.getInstance().CallRegister(domain, sipPreferences.getString("username", ""), sipPreferences.getString("displayname", ""),
                    sipPreferences.getString("authuser", ""), sipPreferences.getString("password", ""), "*", proxyserver, timeout, nat);
            VnetLog.d(TAG, TAG + "---------------StartEasytalkNetwork--------------- regid = " + regid);
            if (regid != -1) {
                SipRegisterID = regid;
                sipPreferences.edit().putInt("regid", regid).commit();
                break;
            } else {
                try {
                    Thread.sleep(1000L); //休眠1秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false when there is no active network or it is not connected, and true otherwise.
     */
    public static boolean hasInternet(Activity activity) {
        boolean flag = true;
        ConnectivityManager connectivitymanager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isConnected()) {
            // 网络不可用
            flag = false;
            return flag;
        }
        return flag;
    }

    public void productUDID() {
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String macAddress = getLocalMacAddress();
        String randomMac = getRandomMac();
        VnetLog.d(TAG, "StartService androidId=" + androidId);
        VnetLog.d(TAG, "StartService macAddress=" + macAddress);
        VnetLog.d(TAG, "StartService randomMac=" + randomMac);
        // The current time and a random 12-character string go into the hash input, so each
        // generation gives a different UDID.
        UDID = Consts.Methods.getMD5Str(androidId + macAddress + System.currentTimeMillis() + randomMac);
        StringBuilder builder = new StringBuilder(UDID);
        // UDID does not change inside the loop, so 40 minus its length zeros are appended; a
        // 32-character hash gets 8, and one of 40 or more gets none.
        for (int i = 0; i < 40 - UDID.length(); i++) {
            builder.append("0");
        }
        UDID = builder.toString();
        VnetLog.d(TAG, "StartService MD5(UDID) = " + UDID);
    }

    public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public String getWLANMAC(){
        String m_szWLANMAC="";
        // Removes dots or, failing that, colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; an
        // address with neither gives an empty string.
        if (getLocalMacAddress().indexOf(".") != -1) {
            m_szWLANMAC = getLocalMacAddress().replace(".", "");
        } else if (getLocalMacAddress().indexOf(":") != -1) {
            m_szWLANMAC =  getLocalMacAddress().replaceAll(":", "");
        }
        VnetLog.d("start service","m_szWLANMAC="+m_szWLANMAC);
        return m_szWLANMAC;
    }

    /**
     * Builds 12 characters, each picked uniformly from the 16 hex digits, the length of a MAC
     * address without separators.
     */
    public static String getRandomMac() {
        StringBuilder sb = new StringBuilder();
        String[] chars = {"a", "b", "c", "d", "e", "f", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        Random rand = new Random();
        for (int i = 0; i < 12; i++) {
            int rInt = rand.nextInt(chars.length);
            sb.append(chars[rInt]);
        }
        return sb.toString();
    }

    /**
     * Stores the id both in the static field and under "regid", and the result text under
     * "resultstr", using two separate commits.
     */
    public static void setRegisterResult(int regid, String result) {
        SipRegisterID = regid;
        sipPreferences.edit().putInt("regid", regid).commit();
        sipPreferences.edit().putString("resultstr", result).commit();
    }
}
