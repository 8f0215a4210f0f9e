/*
 * Posts an ongoing status-bar notification when the service is created, and picks where tapping it
 * leads from the recent-task list captured at creation. onCreate caches the notification and
 * activity managers and the recent tasks in static fields, clears StartService.menuContext, then
 * calls showNotification, which reads those statics. When taskid holds a value other than -1,
 * tapping reopens a recent task's base intent; otherwise it opens the Start activity.
 */
package com.dalnodex.callcard.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalnodex.callcard.R;
import com.dalnodex.callcard.Start;
import com.dalnodex.callcard.util.VnetLog;

import java.util.List;

public class CallcardService extends Service {

	public static NotificationManager mNM;// 通知栏

	public  static ActivityManager am;
	static public List<ActivityManager.RecentTaskInfo> tasks;
	static public int  taskid = -1;

    public class AsipBinder extends Binder {
        CallcardService getService() {
            return CallcardService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	/**
	 * 创建服务
	 */
	@Override
	public void onCreate() {

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Snapshot of at most 10 recent tasks, taken with no flags; showNotification reads this
        // list, so tasks started after creation are not in it.
        tasks = am .getRecentTasks(10, 0);

		StartService.menuContext=false;
		VnetLog.d("asipservice","creat");

		//显示Notification
		showNotification();

	}



	/**
	 * 
	 * 显示Notification
	 */
	private void showNotification() {

		CharSequence text = getText(R.string.notice1);
		Notification notification = new Notification(R.drawable.icon, // 图标
				text, // 标题
                System.currentTimeMillis()); // 发送时间
		// The ongoing flag keeps the notification in the ongoing section, where the user cannot
		// clear it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent();
		// The intent starts as the first recent task's base intent and is replaced by every entry
		// whose id equals taskid; with no match the first task's intent stays. Example: taskid 7
		// and task ids 3, 7 pick the second entry.
		if(taskid !=-1){
			VnetLog.d("asipservice", "" + taskid);
            intent=tasks.get(0).baseIntent;
            for(int i=0;i<tasks.size();i++){
                VnetLog.d("asipservice","+++"+tasks.get(i).id);
                VnetLog.d("asipservice","+++"+tasks.get(i).baseIntent);
                if(tasks.get(i).id==taskid){
                    intent=tasks.get(i).baseIntent;
                    VnetLog.d("asipservice","+++"+intent);
                }
			}
		}else {
			intent = new Intent(this, Start.class);    // 点击该通知后要跳转的Activity
		}
		// The fixed notification id passed to notify below means a later call replaces this
		// notification instead of adding another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
		// 最新事件的通知设置
		notification.setLatestEventInfo(this,
				getText(R.string.notice2),"aSip_callcard", contentIntent);
		// 通知发出
		mNM.notify(331079241, notification);
	}

}
