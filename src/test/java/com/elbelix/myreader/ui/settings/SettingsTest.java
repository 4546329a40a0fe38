/*
 * Drives the Settings tab through an AppHost as a user would: it launches the app, taps rows found
 * by their title string, picks popup entries and presses Back. It then checks three places: what
 * the views show, what a freshly built SettingsManager reads back, and what an opened
 * ReaderViewActivity's readerView reports or paints. Finding a row scrolls the ListView to each
 * position and lays it out, so the row's child views exist before they are read. Values are
 * checked again after the tab is left and reopened, so rows rebuilt from storage are covered too.
 * Purchase and signature checks sign their data with a key pair made fresh on each run.
 */
package com.elbelix.myreader.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import app.services.ReaderServiceManager;
import app.store.PublicKeyHolder;
import app.store.SignatureVerifier;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.BaseTabLayout;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.SplashActivity;
import com.elbelix.myreader.ui.bookshelf.BookshelfViewModel;
import com.elbelix.myreader.ui.bookshelf.ReaderViewActivity;
import com.elbelix.myreader.ui.bookshelf.SettingsManager;
import com.elbelix.myreader.ui.bookshelf.SettingsProperties;
import com.huawei.hms.iap.IapClient;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Settings tab: rows, switches, popups, help, update, purchase and ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * JUnit builds a new SettingsTest for every test method, so each test gets its own AppHost;
     * close() is the only place it is shut down.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        // Puts the owned purchase back to null, null after every test, undoing the signed purchase
        // that upgradeEndsUnpaidAndForgedPurchaseIsRefused installs; this runs before the host is
        // closed.
        IapClient.setOwnedPurchaseForTest(null, null);
        host.close();
    }

    // ---- going where a user goes ----

    /** Starts the app, accepts the agreement and opens the Settings tab. */
    private void openSettings() {
        // The steps run in this order: launch, OK on the agreement, then the settings tab. The
        // cast needs host.top() to be a FragmentActivity holding nav_host_fragment, and the
        // assertion makes sure the primary fragment really is SettingsFragment, so later failures
        // aren't blamed on the wrong screen.
        host.launch();
        host.click("base_okBtn");
        host.click("navigation_settings");
        NavHostFragment nav = (NavHostFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        assertTrue(nav.getChildFragmentManager().getPrimaryNavigationFragment() instanceof SettingsFragment);
    }

    /** Leaves the tab and comes back, so the rows are built again from what is stored. */
    private void reopenSettings() {
        // The Settings fragment is shown anew after the round trip through the library tab, which
        // lets the tests tell stored values from values the old views still held.
        host.click("navigation_library");
        host.click("navigation_settings");
    }

    /**
     * Titles and expected texts are compared as strings resolved through the host's context, so
     * the tests follow whatever resources the current configuration picks.
     */
    private String s(int id) {
        return host.ctx.getString(id);
    }

    /** Position of the row with this title (the list scrolls there, as a user's finger does). */
    private int position(int titleId) {
        // Visits every adapter position and scrolls each one into view with row(list, i),
        // returning the first row whose title equals the resolved string. Rows without a title
        // view (null) are skipped. A missing title throws AssertionError instead of returning -1,
        // which is why tests can call position() alone to assert that a row is present.
        ListView list = (ListView) host.find("listViewAppSettings");
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = row(list, i).findViewById(R.id.textViewSettingFragmentItemTitle);
            if (title != null && s(titleId).equals(title.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + s(titleId));
    }

    private static View row(ListView list, int i) {
        // setSelection brings position i into the visible window, and measure and layout at the
        // list's current size make the ListView build its children now; without them getChildAt
        // would see stale children or none. The child index is the position minus the first
        // visible one, e.g. position 15 with first visible 12 gives child 3.
        list.setSelection(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private View row(int titleId) {
        // The position search scrolls through the whole list, so the list is scrolled back to the
        // found row before it is returned.
        int i = position(titleId);
        return row((ListView) host.find("listViewAppSettings"), i);
    }

    private CompoundButton switchOf(int titleId) {
        // Looked up inside the row, so a row without switchModeEnable gives null and the caller
        // fails on it.
        return row(titleId).findViewById(R.id.switchModeEnable);
    }

    private void tapRow(int titleId) {
        // Addresses a list item as id#position, the same form used for bs_listview and
        // listViewBookOptionsList.
        host.click("listViewAppSettings#" + position(titleId));
    }

    private String detailOf(int titleId) {
        // The detail shows the value as picked, e.g. "42" for the font size, not the doubled
        // number that is stored.
        return ((TextView) row(titleId).findViewById(R.id.textViewSettingDetail)).getText().toString();
    }

    /** Taps an entry of the open option popup (font, size, margin, spacing). */
    private void pick(String value) {
        // Entries are matched with value.equals(item), so only an adapter item that is an equal
        // String matches ("42", not 42); the first match is tapped.
        ListView list = (ListView) host.find("listViewBookOptionsList");
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(list.getAdapter().getItem(i))) {
                host.click("listViewBookOptionsList#" + i);
                return;
            }
        }
        throw new AssertionError("no option " + value);
    }

    /** What the Settings tab stored for the reader (read as a reader reads it). */
    private SettingsProperties stored() {
        // A new SettingsManager is built on every call, so each call reads storage as it is at
        // that moment; tests call it again after each change instead of reusing an old result.
        return new SettingsManager(null, host.top()).getSettings();
    }

    /** Puts a text book on the shelf (as the shelf's import does) and opens it from there. */
    private ReaderViewActivity openBook() throws Exception {
        // The file is written under Download on external storage. A heading plus 120 lines of
        // about 60 characters give a book of several pages, which the page-count comparison in
        // fontPopupsSaveOnBackAndReachTheReader needs.
        File f = new File(Environment.getExternalStorageDirectory(), "Download/settings-book.txt");
        f.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder("Chapter 1\n");
        for (int i = 0; i < 120; i++) {
            text.append("Line ").append(i).append(" of a book that is long enough to fill several pages.\n");
        }
        Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // The book is added directly through BookshelfViewModel with the current time, and the
        // shelf is then opened through the tabs; bs_listview#0 expects the new book in the first
        // shelf row.
        new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis());
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        host.click("bs_listview#0");
        host.waitFor(0.3);
        // The message is the top activity, so a failure names what opened instead of the reader.
        assertTrue(String.valueOf(host.top()), host.top() instanceof ReaderViewActivity);
        ReaderViewActivity reader = (ReaderViewActivity) host.top();
        assertNotNull(reader.readerView);
        return reader;
    }

    /** The colour the reader paints at the page's corner. */
    private static int cornerPixel(ReaderViewActivity reader) {
        // The size check comes before createBitmap, which throws for a zero width or height. The
        // class's NATIVE graphics mode is what makes draw() give real pixels. The ARGB result
        // includes alpha, so a stored 0x171717 background is read back as 0xFF171717.
        View page = reader.readerView.getSurface();
        assertTrue(page.getWidth() > 0 && page.getHeight() > 0);
        Bitmap b = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(b));
        return b.getPixel(1, 1);
    }

    // ---- one test per job ----

    /** The rows onCreate builds, with the upgrade row and the ads switch for a non-member. */
    @Test
    public void listShowsItsRows() {
        // The array is the expected top-to-bottom order: each title must sit below the one before,
        // and the count check rules out extra rows, so the list holds exactly these 22 rows. The
        // upgrade and ads rows are expected because a fresh run is not a pro member.
        openSettings();
        int[] titles = {R.string.setting_upgrade_pro, R.string.setting_update, R.string.setting_contact_info,
                R.string.setting_help_manual, R.string.ad_personalize_enable, R.string.background_color,
                R.string.rolling_lock, R.string.embedded_css_enable, R.string.embedded_background_enable,
                R.string.embedded_legacy_rending_mode_enable, R.string.setting_enable_checklink,
                R.string.setting_enable_checkimage, R.string.scroll_mode, R.string.trans_sel,
                R.string.tts_offline_model_enable, R.string.setting_view_config, R.string.embedded_fonts_enable,
                R.string.fonts_kerning_enable, R.string.default_font_type, R.string.default_font_size,
                R.string.default_page_margin, R.string.default_interline_margin};
        int last = -1;
        for (int t : titles) {
            int at = position(t);
            assertTrue(s(t), at > last);
            last = at;
        }
        assertEquals(titles.length, ((ListView) host.find("listViewAppSettings")).getCount());
        // The stored crengine.font.size is twice the size shown here, as the 42-to-84 case in
        // fontPopupsSaveOnBackAndReachTheReader shows.
        assertEquals("24", detailOf(R.string.default_font_size));
    }

    /** Each switch writes its key, shows it again after reopening, and the reader gets it. */
    @Test
    public void switchesAreStoredShownAgainAndReachTheReader() throws Exception {
        openSettings();
        // Each entry is {title, stored key, default}. The switch must start at its default, and
        // one click must store the opposite. getBoolean gets the default as its fallback, so a key
        // that was never written reads as the default and fails the check.
        Object[][] rows = {
            {R.string.rolling_lock, "app.trackball.disabled", false},
            {R.string.embedded_css_enable, "crengine.doc.embedded.styles.enabled", true},
            {R.string.embedded_background_enable, "crengine.background.color.enable", true},
            {R.string.embedded_legacy_rending_mode_enable, "crengine.legacy.rending.mode.enable", false},
            {R.string.setting_enable_checklink, "crengine.doc.ckecklink.enabled", false},
            {R.string.setting_enable_checkimage, "crengine.doc.ckeckimage.enabled", false},
            {R.string.embedded_fonts_enable, "crengine.doc.embedded.fonts.enabled", true},
            {R.string.fonts_kerning_enable, "font.kerning.enabled", false},
        };
        for (Object[] r : rows) {
            CompoundButton sw = switchOf((Integer) r[0]);
            assertEquals(s((Integer) r[0]), r[2], sw.isChecked());
            sw.performClick();
            host.settle();
            assertEquals(r[1].toString(), !(Boolean) r[2], stored().getBoolean((String) r[1], (Boolean) r[2]));
        }
        CompoundButton scroll = switchOf(R.string.scroll_mode);
        assertFalse(scroll.isChecked());
        scroll.performClick();
        // Scroll mode is stored as an int: checking it writes crengine.page.view.mode 0, and the
        // fallback 1 keeps a missing key from passing.
        assertEquals(0, stored().getInt("crengine.page.view.mode", 1));
        CompoundButton tts = switchOf(R.string.tts_offline_model_enable);
        // Offline TTS lives in PreferenceStore, not the reader settings, and its starting value
        // isn't fixed, so only the flip is checked.
        boolean ttsWas = tts.isChecked();
        tts.performClick();
        assertEquals(!ttsWas, PreferenceStore.isOfflineTtsEnabled(host.ctx));

        reopenSettings();
        for (Object[] r : rows) {
            assertEquals(s((Integer) r[0]), !(Boolean) r[2], switchOf((Integer) r[0]).isChecked());
        }
        assertTrue(switchOf(R.string.scroll_mode).isChecked());
        assertEquals(!ttsWas, switchOf(R.string.tts_offline_model_enable).isChecked());

        // The snapshot is taken before openBook and compared as strings with what the reader
        // reports, including view mode "0" from the scroll switch.
        SettingsProperties p = stored();
        ReaderViewActivity reader = openBook();
        for (Object[] r : rows) {
            assertEquals(r[1].toString(), p.getProperty((String) r[1]), reader.readerView.getStringProperty((String) r[1]));
        }
        assertEquals("0", reader.readerView.getStringProperty("crengine.page.view.mode"));
    }

    /** A swatch writes the background and font colours, and the reader paints with them. */
    @Test
    public void backgroundSwatchReachesTheReader() throws Exception {
        openSettings();
        // Scrolls the background row into view so its swatch buttons exist for host.click.
        row(R.string.background_color);
        host.click("imageButtonBackgroundBlack");
        // The black swatch stores background 0x171717 and white font, and the reader opened
        // afterwards must paint that background at the page corner.
        assertEquals(0x171717, stored().getInt("background.color.default", 0));
        assertEquals(0xFFFFFF, stored().getInt("font.color.default", 0));
        assertEquals(0xFF171717, cornerPixel(openBook()));
        host.back();
        host.click("navigation_settings");
        row(R.string.background_color);
        host.click("imageButtonBackgroundYellow");
        assertEquals(0xFAF4E9, stored().getInt("background.color.default", 0));
        // The yellow swatch stores black font, 0; the fallback -1 keeps a missing key from passing
        // as 0.
        assertEquals(0x000000, stored().getInt("font.color.default", -1));
    }

    /** Font face, size, margin and spacing are saved on Back and used by the reader. */
    @Test
    public void fontPopupsSaveOnBackAndReachTheReader() throws Exception {
        openSettings();
        // A reader opened with default settings gives the page count that the larger font is
        // measured against at the end.
        ReaderViewActivity before = openBook();
        int pagesBefore = before.readerView.getPageCount();
        host.back();
        host.click("navigation_settings");

        tapRow(R.string.default_font_size);
        pick("42");
        host.click("imageViewBookOptionsBack");
        // Picking 42 stores 84, while the row's detail below still shows 42.
        assertEquals(84, stored().getInt("crengine.font.size", 0));
        tapRow(R.string.default_page_margin);
        pick("30");
        host.click("imageViewBookOptionsBack");
        tapRow(R.string.default_interline_margin);
        pick("150");
        host.click("imageViewBookOptionsBack");
        tapRow(R.string.default_font_type);
        pick("Noto Serif");
        host.click("imageViewBookOptionsBack");
        assertEquals("42", detailOf(R.string.default_font_size));
        assertEquals("30", detailOf(R.string.default_page_margin));
        assertEquals("150", detailOf(R.string.default_interline_margin));
        assertEquals("Noto Serif", detailOf(R.string.default_font_type));

        ReaderViewActivity reader = openBook();
        assertEquals("84", reader.readerView.getStringProperty("crengine.font.size"));
        assertEquals("Noto Serif", reader.readerView.getStringProperty("font.face.default"));
        assertEquals("150", reader.readerView.getStringProperty("crengine.interline.space"));
        // Only the bottom margin is read from the reader;
        // backWithoutChoiceKeepsValuesAndMarginGoesToFourKeys checks all four sides.
        assertEquals("30", reader.readerView.getStringProperty("crengine.page.margin.bottom"));
        // Twice the font size on the same book must take more pages; the message shows both
        // counts.
        assertTrue(pagesBefore + " -> " + reader.readerView.getPageCount(), reader.readerView.getPageCount() > pagesBefore);
    }

    /** The radio buttons write the translator type; custom account, id and password on Back. */
    @Test
    public void translatorChoicesAreSaved() {
        openSettings();
        assertEquals(s(R.string.baidu_online_translator), detailOf(R.string.trans_sel));
        tapRow(R.string.trans_sel);
        // The custom switch, app id and password are written only on Back, so stored() is read
        // after imageViewBookOptionsBack.
        host.click("switchEnableCustomerSetting");
        host.type("editTextAppId", "my-id");
        host.type("editTextAppPasswd", "my-key");
        host.click("imageViewBookOptionsBack");
        SettingsProperties p = stored();
        assertTrue(p.getBoolean("myreader.customer.translator.enabled", false));
        assertEquals("my-id", p.getProperty("myreader.customer.translator.appid"));
        assertEquals("my-key", p.getProperty("myreader.customer.translator.passwd"));

        tapRow(R.string.trans_sel);
        host.click("radioButtonTranslatorHuawei");
        // A radio button writes the type at once, before Back: radioButtonTranslatorHuawei stores
        // 2 and radioButtonTranslatorBaidu stores 1. The fallback 0 makes a missing key fail.
        assertEquals(2, stored().getInt("myreader.customer.translator.type", 0));
        host.click("imageViewBookOptionsBack");
        assertEquals(s(R.string.huawei_offline_translator), detailOf(R.string.trans_sel));
        tapRow(R.string.trans_sel);
        host.click("radioButtonTranslatorBaidu");
        assertEquals(1, stored().getInt("myreader.customer.translator.type", 0));
        // The reopened popup shows the stored custom id again.
        assertEquals("my-id", ((TextView) host.find("editTextAppId")).getText().toString());
    }

    /** The help popup's four tabs; agreement and policy load the app's own pages. */
    @Test
    public void helpTabsLoadTheirPages() {
        openSettings();
        tapRow(R.string.setting_help_manual);
        // The first tab loads page103 as soon as the popup opens. The loop walks from tab 3 down
        // to 0, so every select() leaves the tab that is open and tab 0 is checked again last.
        // Tabs 1 and 2 must be the packaged pages under android_asset/privacy.
        BaseTabLayout tabs = (BaseTabLayout) host.find("tabLayoutHelpManual");
        WebView web = (WebView) host.find("webViewUserManual");
        assertEquals(4, tabs.getTabCount());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("page103"));
        String[] pages = {"page103", "file:///android_asset/privacy/page104.html",
                "file:///android_asset/privacy/page108.html", "page107"};
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            host.settle();
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(pages[i]));
        }
        host.click("imageViewBookOptionsBack");
        // Back closes the help popup, leaving one window.
        assertEquals(1, host.windows().size());
    }

    /** The contact row shows the contact text. */
    @Test
    public void contactShowsTheContactText() {
        openSettings();
        tapRow(R.string.setting_contact_info);
        assertTrue(host.screen().contains(s(R.string.contact_info)));
    }

    /** The store answers "no update", and the code says the version is current. */
    @Test
    public void updateCheckSaysCurrent() {
        openSettings();
        tapRow(R.string.setting_update);
        // The screen text is the message, so a failure shows what appeared instead; the positive
        // button must close the notice.
        assertTrue(host.screen(), host.screen().contains(s(R.string.ftpclient_version_current)));
        host.dialog("positive");
        assertFalse(host.screen().contains(s(R.string.ftpclient_version_current)));
    }

    /** Upgrading ends unpaid; an owned purchase whose signature fails leaves a non-member. */
    @Test
    public void upgradeEndsUnpaidAndForgedPurchaseIsRefused() throws Exception {
        openSettings();
        // With no owned purchase the tap leaves a non-member, and position(), which throws when a
        // row is absent, shows the upgrade row is still listed.
        tapRow(R.string.setting_upgrade_pro);
        assertFalse(PreferenceStore.isProVersion(host.ctx));
        position(R.string.setting_upgrade_pro);

        // The purchase is signed with a freshly made key pair, not the app's key, so it must be
        // refused: the app stays on MainActivity, the user stays a non-member, and the upgrade and
        // ads rows remain, also after the tab is rebuilt.
        String data = "{\"productId\":\"member_pro_001\",\"purchaseToken\":\"t-1\",\"purchaseState\":0}";
        IapClient.setOwnedPurchaseForTest(data, sign(data, newKeyPair()));
        tapRow(R.string.setting_upgrade_pro);
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(PreferenceStore.isProVersion(host.ctx));
        position(R.string.setting_upgrade_pro);
        position(R.string.ad_personalize_enable);
        reopenSettings();
        position(R.string.setting_upgrade_pro);
    }

    /** The personalised-ads switch stores the choice the ad requests then carry. */
    @Test
    public void personalisedAdsSwitch() {
        openSettings();
        // Personalised ads start enabled; one click must clear both the stored flag and set
        // personalizedAd to "0" in ReaderServiceManager's config.
        CompoundButton sw = switchOf(R.string.ad_personalize_enable);
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(PreferenceStore.isPersonalizedAdEnabled(host.ctx));
        assertTrue(ReaderServiceManager.getPersonalizeConfig().contains("\"personalizedAd\":\"0\""));
        reopenSettings();
        assertFalse(switchOf(R.string.ad_personalize_enable).isChecked());
    }

    /** Banners get no ad and the screens stay whole; the splash gets none and closes. */
    @Test
    public void adsServeNothingAndSplashCloses() {
        openSettings();
        // The banner container on Settings, bookshelf and library must hold no child, and the
        // screen's own views must remain. Starting SplashActivity must end with the same
        // MainActivity on top again.
        host.settle();
        ViewGroup banner = (ViewGroup) host.find("banner_view_container");
        assertEquals(0, banner.getChildCount());
        assertNotNull(host.find("listViewAppSettings"));
        host.click("navigation_bookshelf");
        assertEquals(0, ((ViewGroup) host.find("banner_view_container")).getChildCount());
        host.click("navigation_library");
        assertEquals(0, ((ViewGroup) host.find("banner_view_container")).getChildCount());

        Activity main = host.top();
        host.start(host.activityIntent(SplashActivity.class.getName()));
        assertEquals(main, host.top());
    }

    // ---- rules ----

    /** Back with nothing chosen keeps each stored value; size is stored doubled, margin on four keys. */
    @Test
    public void backWithoutChoiceKeepsValuesAndMarginGoesToFourKeys() {
        openSettings();
        // Opening each popup and pressing Back without picking anything must leave the stored
        // values unchanged; before and after are separate reads of storage.
        SettingsProperties before = stored();
        int[] rows = {R.string.default_font_type, R.string.default_font_size, R.string.default_page_margin,
                R.string.default_interline_margin};
        for (int r : rows) {
            tapRow(r);
            host.click("imageViewBookOptionsBack");
        }
        SettingsProperties after = stored();
        for (String key : new String[]{"font.face.default", "crengine.font.size", "crengine.page.margin.left",
                "crengine.page.margin.top", "crengine.interline.space"}) {
            assertEquals(key, before.getProperty(key), after.getProperty(key));
        }
        tapRow(R.string.default_font_size);
        // Picking 13 stores 26, and margin 5 is written to left, right, top and bottom alike.
        pick("13");
        host.click("imageViewBookOptionsBack");
        tapRow(R.string.default_page_margin);
        pick("5");
        host.click("imageViewBookOptionsBack");
        SettingsProperties p = stored();
        assertEquals(26, p.getInt("crengine.font.size", 0));
        for (String side : new String[]{"left", "right", "top", "bottom"}) {
            assertEquals(side, 5, p.getInt("crengine.page.margin." + side, 0));
        }
    }

    /** SHA256withRSA: only the matching key and untouched data verify; bad input is refused. */
    @Test
    public void signatureCheck() throws Exception {
        // The matching key and untouched data verify. Changed data (t-2 to t-3), the app's own
        // public key, a text that is not a signature, a key string that is not this key, a null
        // signature and empty data must each give false rather than throw.
        KeyPair keys = newKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"member_pro_001\",\"purchaseToken\":\"t-2\"}";
        String sig = sign(data, keys);
        assertTrue(SignatureVerifier.verify(data, sig, key));
        assertFalse(SignatureVerifier.verify(data.replace("t-2", "t-3"), sig, key));
        assertFalse(SignatureVerifier.verify(data, sig, PublicKeyHolder.getPublicKey()));
        assertFalse(SignatureVerifier.verify(data, "not a signature", key));
        assertFalse(SignatureVerifier.verify(data, sig, "bm90IGEga2V5"));
        assertFalse(SignatureVerifier.verify(data, null, key));
        assertFalse(SignatureVerifier.verify("", sig, key));
    }

    private static KeyPair newKeyPair() throws Exception {
        // A fresh 2048-bit RSA pair per call, so no key is shared between tests or with the app.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private static String sign(String data, KeyPair keys) throws Exception {
        // Signs the UTF-8 bytes and encodes with NO_WRAP, so the signature is one unbroken line,
        // the same form as the public key string in signatureCheck.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }
}
