package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.elbelix.myreader.AppHost;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void probe() throws Exception {
        host.launch();
        host.click("base_okBtn");
        File f = new File(Environment.getExternalStorageDirectory(), "Download/a.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "Chapter 1\nHello world. This is a test.\n".getBytes(StandardCharsets.UTF_8));
        boolean ok = new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis());
        System.out.println("[probe] added " + ok);
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        System.out.println("[probe] " + host.screen());
        host.click("bs_listview#0");
        System.out.println("[probe] " + host.top() + "\n" + host.screen());
    }
}
