package com.elbelix.myreader.ui.bookshelf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import com.elbelix.myreader.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class D2ScratchTest {
    @Test
    public void probe() {
        AppHost host = new AppHost();
        try { System.out.println("D2 before " + Environment.isExternalStorageManager()); } catch (Throwable t) { System.out.println("D2 before " + t); }
        host.allFiles("on");
        try { System.out.println("D2 after " + Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppOpsManager ops = (AppOpsManager) host.ctx.getSystemService(Context.APP_OPS_SERVICE);
        System.out.println("D2 mode " + ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), host.ctx.getPackageName()) + " uid " + host.ctx.getApplicationInfo().uid + " my " + android.os.Process.myUid());
    }
}
