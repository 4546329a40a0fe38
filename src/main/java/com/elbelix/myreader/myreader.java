/*
 * Application subclass that exposes itself through a static instance and holds process-wide sync
 * timestamps; onCreate and attachBaseContext wrap their superclass calls in performance
 * instrumentation hooks.
 */
package com.elbelix.myreader;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.LogUtil;

@Instrumented
public class myreader extends Application {
    /**
     * Set in onCreate, so it stays null until the application has been created.
     */
    public static Application instance = null;

    /**
     * Both times start at 0; resetBookShelfSyncTime puts the bookshelf time back to 0 and logs it
     * under the cloud sync module.
     */
    public static long lastBookShelfSyncTime = 0;
    public static long cloudSyncTime = 0;
    public static void resetBookShelfSyncTime(){
        lastBookShelfSyncTime = 0;
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "lastBookShelfSyncTime : " + lastBookShelfSyncTime);
    }

	@Override
	public void onCreate() {
		AppInstrumentation.applicationCreateBegin(this.getApplicationContext());
		super.onCreate();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bundle bundle = applicationInfo.metaData;
		// instance is set only after the package metadata lookup.
		instance = this;
		AppInstrumentation.applicationCreateEnd();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		AppInstrumentation.attachBaseContextBegin(base);
		super.attachBaseContext(base);
		AppInstrumentation.attachBaseContextEnd();
	}
}
