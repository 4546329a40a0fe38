/*
 * Runs the shared CloudTest jobs against a provider whose storage folder is named by the system
 * property "myreader.drive.dir". startCloud points that property at the test's cloud folder before
 * the jobs run, and stopCloud clears it afterwards. inCloud finds the stored file for a display
 * name by reading the side-car properties files in that folder.
 */
package com.elbelix.myreader.cloud;

import app.cloud.drive.CloudProvider;
import app.services.ReaderServiceManager;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The same sync jobs with the Huawei Drive provider, against the Drive stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DriveTest extends CloudTest {
    @Override
    protected int serverType() {
        return 0;
    }

    @Override
    protected CloudProvider provider() {
        return ReaderServiceManager.getInstance().getCloudStorage();
    }

    @Override
    protected void startCloud() {
        System.setProperty("myreader.drive.dir", cloud.getPath());
    }

    @Override
    protected void stopCloud() {
        System.clearProperty("myreader.drive.dir");
    }

    /** The Drive folder holds "<id>" and "<id>.properties" (fileName=…) for each file. */
    @Override
    protected File inCloud(String name) {
        // Only the .properties side-cars are read. One that can't be loaded is skipped rather than
        // failing the whole lookup.
        for (File f : cloud.listFiles((d, n) -> n.endsWith(".properties"))) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                continue;
            }
            if (name.equals(p.getProperty("fileName"))) {
                // Removing the suffix gives the content file next to it, so "abc.properties"
                // becomes "abc".
                return new File(f.getPath().replace(".properties", ""));
            }
        }
        // When no side-car names the file, a file with an "absent-" prefix is returned instead of
        // null, so callers can test it with exists or isFile without a null check.
        return new File(cloud, "absent-" + name);
    }

    /** The HUAWEI ID screen (the stand-in the manifest declares) answers the app's sign-in request at once. */
    @Override
    protected void answerSignIn() throws Exception {
        // Nothing is clicked here; the host only waits 0.3 s so the sign-in answer can arrive.
        host.waitFor(0.3);
    }
}
