/*
 * Reacts to a broadcast: for the boot-completed action it starts StartService and sets the static
 * boot flag, and for any other action it kills the app's own process. The "autostart" setting read
 * from the "sipsetting" preferences is only written to the log.
 */
package com.dalnodex.callcard.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalnodex.callcard.service.StartService;

public class BootReceiver extends BroadcastReceiver {

	private static SharedPreferences sharedPreferences;//系统_系统设置 保存信息

	public static boolean boot=false;//监听boot事件用于測試是否已经运行开机自启动

	@Override
	public void onReceive(Context context, Intent intent) {

		sharedPreferences=  context.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
	    int custumset=sharedPreferences.getInt("autostart", 0);

		//boot事件不是常常发生的,仅仅有当手机重启时候,才会发出该事件
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){

				Log.v("boot receiver",""+custumset);
				Intent intentx = new Intent(context,StartService.class);//启动StartService
				context.startService(intentx);
				boot=true;//标记已经运行开机自启动
		}
		else{

			// Ends the whole app process, not just this receiver, so every activity and service in
			// it stops as well.
			int nPid = android.os.Process.myPid();
		    android.os.Process.killProcess(nPid);
		}
	}
}
