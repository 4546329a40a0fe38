/*
 * Tests the first start of the app: the consent screen and its two policy links, accepting or
 * cancelling, how often the splash appears, and switching between the bottom tabs. Each test gets
 * its own AppHost, which is closed after it. Tests that build a second AppHost rely on what the
 * first one left behind, such as the remembered acceptance. The static helpers shownTab and
 * accepted are shared, and shownTab finds the visible tab through the navigation host's child
 * fragment manager.
 */
package com.elbelix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.elbelix.myreader.common.PrivacyPolicyActivity;
import com.elbelix.myreader.common.ProtocolActivity;
import com.elbelix.myreader.common.SplashActivity;
import com.elbelix.myreader.ui.bookshelf.BookShelfFragment;
import com.elbelix.myreader.ui.networks.NetworksFragment;
import com.elbelix.myreader.ui.settings.SettingsFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start: consent on first start, then the three tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh host.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        // Runs even when an assertion fails, so the next test does not start with this one's
        // activities still open.
        host.close();
    }

    static Fragment shownTab(FragmentActivity a) {
        NavHostFragment nav = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The navigation host's primary navigation fragment is the destination it is showing now,
        // which makes it the open tab.
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Starts the app and accepts the agreement, as a user does on first start. */
    static AppHost accepted(AppHost host) {
        host.launch();
        host.click("base_okBtn");
        return host;
    }

    @Test
    public void firstStartAsksForConsent() {
        host.launch();
        // With no stored consent, the launcher opens ProtocolActivity and not MainActivity.
        assertTrue(host.top() instanceof ProtocolActivity);
        String text = ((TextView) host.find("center_content")).getText().toString();
        assertTrue(text.contains(host.ctx.getString(R.string.privacy_hint)));
        assertTrue(text.contains(host.ctx.getString(R.string.agreement_hint)));
        assertTrue(host.screen().contains(host.ctx.getString(R.string.protocol_title)));
    }

    @Test
    public void acceptOpensTheShelfAndIsRemembered() {
        accepted(host);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(shownTab((FragmentActivity) host.top()) instanceof BookShelfFragment);
        // The first host is closed before the second one launches, so the second start can only
        // reach MainActivity directly if the acceptance was stored.
        host.close();
        AppHost again = new AppHost().launch();
        assertTrue(again.top() instanceof MainActivity);
        again.close();
    }

    /** The splash over the running app, and a return from the background, show it once each; turning the phone shows none. */
    @Test
    public void returnFromTheBackgroundShowsTheSplashOnce() {
        accepted(host);
        // A one-element array lets the lambda increment a count, which it could not do with a
        // local int.
        int[] splashes = {0};
        ActivityLifecycleCallback count = (a, stage) -> {
            if (a instanceof SplashActivity && stage == Stage.CREATED) splashes[0]++;
        };
        // The local variable count keeps the callback reachable until it is removed at the end of
        // the test.
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(count); // held weakly
        // Starting the splash on top of the running app should create it once and then hand
        // control back to MainActivity.
        host.start(host.activityIntent("common.SplashActivity"));
        assertEquals(1, splashes[0]);
        assertTrue(host.top() instanceof MainActivity);
        // Rotation recreates the current activity, and the count must stay at 1.
        host.rotate();
        assertEquals(1, splashes[0]);
        assertTrue(host.top() instanceof MainActivity);
        host.close();
        // A new launch after close counts as a return from the background, bringing the count to
        // 2.
        AppHost again = new AppHost().launch();
        assertEquals(2, splashes[0]);
        assertTrue(again.top() instanceof MainActivity);
        again.close();
        // The registry is shared, so the callback is removed to keep it from counting in later
        // tests.
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(count);
    }

    @Test
    public void cancelClosesTheApp() {
        host.launch();
        host.click("base_cancelBtn");
        assertTrue(host.closed());
    }

    @Test
    public void linksOpenTheirPolicyPages() {
        host.launch();
        TextView content = (TextView) host.find("center_content");
        Spanned text = (Spanned) content.getText();
        String s = text.toString();
        // Each pair holds the link text as shown on screen and the page name the opened WebView
        // must end with.
        String[][] links = {
            {host.ctx.getString(R.string.privacy_hint), "page108.html"},
            {host.ctx.getString(R.string.agreement_hint), "page104.html"}};
        for (String[] link : links) {
            int at = s.indexOf(link[0]);
            // The span covering the first character of the link text is clicked directly, the same
            // way a tap on that text would be handled.
            ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
            spans[0].onClick(content);
            // Lets the activity that the click started come up before top() is checked.
            host.settle();
            assertTrue(host.top() instanceof PrivacyPolicyActivity);
            WebView web = (WebView) host.find("webViewContent");
            // The loaded URL is also the failure message, so a wrong page shows up in the test
            // report.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(link[1]));
            // Going back to ProtocolActivity means the next link starts from the same screen.
            host.back();
            assertTrue(host.top() instanceof ProtocolActivity);
        }
    }

    @Test
    public void eachTabOpensItsScreen() {
        accepted(host);
        FragmentActivity main = (FragmentActivity) host.top();
        host.click("navigation_library");
        assertTrue(shownTab(main) instanceof NetworksFragment);
        host.click("navigation_settings");
        assertTrue(shownTab(main) instanceof SettingsFragment);
        host.click("navigation_bookshelf");
        assertTrue(shownTab(main) instanceof BookShelfFragment);
        assertNotNull(main.findViewById(R.id.nav_view));
        // Switching tabs only changes fragments inside the one MainActivity and never starts
        // another activity.
        assertEquals(main, host.top());
    }
}
