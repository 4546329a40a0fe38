/*
 * Plays a scripted session against the app from the command line. The first action may replace the
 * normal launch with an explicit activity or view intent. Every later action goes to the matching
 * AppHost method, and the host's screen is printed after each one. A RuntimeException from one
 * action is printed and the run goes on. Screenshots go to the app.shots folder, and the host is
 * closed once the list is done.
 */
package com.elbelix.myreader;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher (not a test: surefire's default includes don't match it). Starts the app as Android's
 * launcher does, plays the actions given, and after each prints what every window shows.
 *   mvn -q test -Dtest=RunApp -Dapp.actions='shot,click:base_okBtn,shot' [-Dapp.shots=DIR]
 * Actions (comma-separated; start:Activity or view:uri first replaces the launcher, later ones are
 * another app's intent):
 *   start:<ActivityClass>  view:<uri>  click:<id>[#n[/<inner id>]]  longclick:<id>[#n]  tab:<id>#n  tap:<id>[@fx/fy]  text:<id>=<value>  menu:<id>
 *   dialog:positive|negative|neutral  back  key:<KEYCODE_NAME>  push:<local file>=<path in external storage>
 *   wait:<seconds>  shot[:<name>]  wifi:<ip> (the device joins Wi-Fi with this address)
 *   download:<url> (the page's WebView hands this link to its download listener)
 *   permission:allow|deny (answers the permission request)  allfiles:on|off (the all-files access switch)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // With no property the default "" splits to a one-element array [""], so neither branch
        // below matches, the app is launched normally, and the loop then skips that empty entry.
        String[] actions = System.getProperty("app.actions", "").split(",");
        File shots = new File(System.getProperty("app.shots", "target/shots"));
        int first = 0;
        // Only the first entry decides how the app starts, and it is not trimmed here, so "
        // start:X" with a leading space launches the app normally and is then handled inside the
        // loop as a later start.
        if (actions.length > 0 && actions[0].startsWith("start:")) {
            // substring(6) drops the six characters of "start:", leaving just the activity name
            // for activityIntent.
            host.start(host.activityIntent(actions[0].substring(6)));
            // Starting the loop at 1 keeps the first action from being replayed as a second start.
            first = 1;
        } else if (actions.length > 0 && actions[0].startsWith("view:")) {
            host.start(AppHost.viewIntent(actions[0].substring(5)));
            first = 1;
        } else {
            host.launch();
        }
        System.out.println("[app] started:\n" + host.screen());
        int shot = 0;
        for (int i = first; i < actions.length; i++) {
            String a = actions[i].trim();
            if (a.isEmpty()) continue;
            String arg = a.contains(":") ? a.substring(a.indexOf(':') + 1) : "";
            try {
                // text: and push: split arg at its first '='; when there is no '=', indexOf
                // returns -1 and substring throws, which the catch below reports as a failed
                // action. The "shot" test is a plain prefix match, so it is checked last.
                if (a.startsWith("start:")) host.start(host.activityIntent(arg));
                else if (a.startsWith("view:")) host.start(AppHost.viewIntent(arg));
                else if (a.startsWith("click:")) host.click(arg);
                else if (a.startsWith("longclick:")) host.longClick(arg);
                else if (a.startsWith("text:")) host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                else if (a.startsWith("menu:")) host.menu(arg);
                else if (a.startsWith("dialog:")) host.dialog(arg);
                else if (a.equals("back")) host.back();
                else if (a.equals("rotate")) host.rotate();
                else if (a.startsWith("key:")) host.key(arg);
                else if (a.startsWith("push:")) System.out.println("[app] pushed " + AppHost.push(
                        new File(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1)));
                else if (a.startsWith("wait:")) host.waitFor(Double.parseDouble(arg));
                else if (a.startsWith("tab:")) host.tab(arg);
                else if (a.startsWith("tap:")) host.tap(arg);
                else if (a.startsWith("wifi:")) host.wifi(arg);
                else if (a.startsWith("download:")) host.download(arg);
                else if (a.startsWith("permission:")) host.permission(arg);
                else if (a.startsWith("allfiles:")) host.allFiles(arg);
                else if (a.startsWith("shot")) {
                    // The counter advances on every shot, named or not, so "shot,shot:a,shot"
                    // writes shot-0.png, a.png and shot-2.png.
                    File f = new File(shots, (arg.isEmpty() ? "shot-" + shot : arg) + ".png");
                    shot++;
                    System.out.println("[app] screenshot " + host.shot(f).getAbsolutePath());
                } else throw new IllegalArgumentException("unknown action " + a);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught here, so later actions still run after one of
                // them fails; a checked exception leaves run() and skips the close below.
                System.out.println("[app] " + a + ": " + e);
            }
            // The screen is printed even after a failed action, and the app-closed marker shows
            // when an action such as back or cancel has finished the last activity.
            System.out.println("[app] after " + a + (host.closed() ? " (app closed)" : "") + ":\n" + host.screen());
        }
        host.close();
    }
}
