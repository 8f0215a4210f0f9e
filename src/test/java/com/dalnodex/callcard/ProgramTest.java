package com.dalnodex.callcard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalnodex.callcard.broadcast.BootReceiver;
import com.dalnodex.callcard.service.CallcardService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ActivityManagerHost;
import host.Servers;

/**
 * Base of the tests: each starts as a new process would, with the host following the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
	protected Application app;

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		Servers.start();
		ActivityManagerHost.boot();
		// statics a new process starts with
		BootReceiver.boot = false;
		CallcardService.taskid = -1;
		Luncher.flag = Luncher.LOG_FLAG_FAIL;
		Luncher.handlerToWhere = 0;
	}

	protected Activity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Start.class);
		return ActivityManagerHost.launch(launch, 2500);
	}

	protected void saveAccount() {
		app.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE).edit()
				.putString("LOG_FLAG", "1").putString("accountid", "1001").commit();
	}
}
