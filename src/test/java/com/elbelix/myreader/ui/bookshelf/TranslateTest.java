/*
 * Runs the reader's selection-translate flow against two loopback HTTP servers whose addresses are
 * handed to the app through system properties before launch. Each test picks a translator in
 * Settings or writes the stored setting, opens a book from the shelf through
 * TtsTest.openFromShelf, long-presses the reader surface and taps Translate, then reads
 * textViewTranslated. The servers answer with the target language in brackets before the text, so
 * "[zh] " plus the sentence is the expected result. TtsTest.Said captures spoken or logged lines,
 * which lets a test check the language pair that was used.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.TranslatorBaidu;
import com.elbelix.myreader.ui.settings.AppSettingType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.servers.BaiduTranslateServer;
import stubs.servers.MicrosoftTranslateServer;

/**
 * Translating a selection: a book opened from the shelf, a long press on its first
 * sentence, Translate in the selection popup; the translator chosen in Settings, against the
 * loopback stand-ins of the Baidu and Microsoft services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranslateTest {
    /**
     * Three paragraphs; the long press selects the first sentence, FIRST, which is what comes back
     * translated.
     */
    private static final String BOOK = "The river runs down to the sea.\n\nBoats wait at the shore.\n\nGulls fly over the harbour.\n";
    private static final String FIRST = "The river runs down to the sea.";

    private final AppHost host = new AppHost();
    private final TtsTest.Said said = new TtsTest.Said();
    /**
     * The server accepts only this app id and key pair, the same one typed as the user's own
     * account, so any other key is refused.
     */
    private final BaiduTranslateServer baidu = new BaiduTranslateServer("2024000111", "k3yOfMyOwn");
    private final MicrosoftTranslateServer microsoft = new MicrosoftTranslateServer();

    @Before
    public void servers() throws Exception {
        said.start();
        // Port 0 lets the system pick a free port; start returns it for the property URL.
        System.setProperty("myreader.translate.baidu.host", "http://127.0.0.1:" + baidu.start(0));
        System.setProperty("myreader.translate.bing.host", "http://127.0.0.1:" + microsoft.start(0));
        host.launch();
        host.click("base_okBtn");
    }

    @After
    public void close() {
        host.close();
        baidu.stop();
        microsoft.stop();
        // The properties are cleared so later tests in the JVM see the default hosts.
        System.clearProperty("myreader.translate.baidu.host");
        System.clearProperty("myreader.translate.bing.host");
        said.stop();
    }

    /** Settings → Translator: Huawei or Baidu, with the user's own account or the built-in one. */
    private void chooseTranslator(boolean huawei, String appId, String key) {
        host.click("navigation_settings");
        ListView list = (ListView) host.find("listViewAppSettings");
        for (int i = 0; i < list.getCount(); i++) {
            // The translator row is found by item identity rather than by a fixed position.
            if (list.getItemAtPosition(i) == AppSettingType.APP_SETTING_TYPE_TRANSLATOR) host.click("listViewAppSettings#" + i);
        }
        host.click(huawei ? "radioButtonTranslatorHuawei" : "radioButtonTranslatorBaidu");
        // A null app id keeps the built-in account; otherwise the custom-account switch is turned
        // on and both fields filled.
        if (appId != null) {
            host.click("switchEnableCustomerSetting");
            host.type("editTextAppId", appId);
            host.type("editTextAppPasswd", key);
        }
        host.click("imageViewBookOptionsBack");
        host.click("navigation_bookshelf");
    }

    /** Opens the book from the shelf, long-presses its first sentence and taps Translate. */
    private ReaderViewActivity translateFirstSentence(String name, String text) throws Exception {
        ReaderViewActivity rva = TtsTest.openFromShelf(host, name, text);
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionTranslate");
        return rva;
    }

    private String shown() throws InterruptedException {
        // Waits up to 30 s for the translated view; on failure the message carries the screen
        // dump.
        assertTrue(host.screen(), host.waitForText("textViewTranslated=", 30));
        return ((TextView) host.find("textViewTranslated")).getText().toString();
    }

    @Test
    public void baiduWithTheUsersOwnAccount() throws Exception {
        chooseTranslator(false, "2024000111", "k3yOfMyOwn");
        translateFirstSentence("river.txt", BOOK);
        assertEquals("[zh] " + FIRST, shown());
    }

    @Test
    public void baiduWithTheBuiltInAccountIsRefusedAndTheReaderGoesOn() throws Exception {
        chooseTranslator(false, null, null);
        ReaderViewActivity rva = translateFirstSentence("river.txt", BOOK);
        String failed = host.ctx.getString(R.string.translator_failed);
        assertTrue(host.screen(), host.waitForText(failed, 30));
        // The server refuses the built-in account, so the failure message appears and no
        // translated view is shown.
        assertFalse(host.screen().contains("textViewTranslated="));
        host.back(); // closes the message
        host.back(); // and the selection popup
        // After both backs the same reader is still on top and a new long press offers Translate
        // again.
        assertEquals(rva, host.top());
        host.longClick("readerViewSurface");
        assertTrue(host.screen().contains("imageButtonSelectionTranslate"));
    }

    @Test
    public void huaweiDetectsTheSourceLanguage() throws Exception {
        chooseTranslator(true, null, null);
        // An FB2 book whose language is left empty: the reader gets "" and detects it from the text.
        String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
                + "<description><title-info><book-title>Река</book-title><lang></lang></title-info></description>"
                + "<body><section><p>Река течёт к морю. Лодки ждут у берега.</p></section></body></FictionBook>";
        ReaderViewActivity rva = translateFirstSentence("reka.fb2", fb2);
        String result = shown();
        assertTrue(result, result.startsWith("[zh] "));
        // The empty lang tag leaves the language to be detected from the text, giving "ru".
        assertEquals("ru", rva.bookLanguage);
        assertEquals(1, said.lines("Translate: ru->zh: ").size());
        // substring(5) removes the five characters of "[zh] " so the rest can be compared with the
        // single captured line.
        assertEquals(result.substring(5), said.lines("Translate: ru->zh: ").get(0));
    }

    @Test
    public void bingFromTheStoredSetting() throws Exception {
        // Type 0 is offered by no screen: it is only read from the stored settings.
        SettingsManager settings = new SettingsManager(null, host.top());
        SettingsProperties props = settings.getSettings();
        props.setInt("myreader.customer.translator.type", 0);
        settings.applySettings(props, -1, false);
        translateFirstSentence("river.txt", BOOK);
        assertEquals("[zh-Hans] " + FIRST, shown());
    }

    /** The Baidu client itself: the service's refusal and an unreachable host both come back as failures. */
    @Test
    public void baiduFailuresAreReportedNotReturned() throws Exception {
        // The client is called directly: a good key returns the bracketed text, a wrong key raises
        // IOException carrying the service's error text.
        assertEquals("[zh] Hello.", new TranslatorBaidu("2024000111", "k3yOfMyOwn", "zh").translate("Hello."));
        try {
            new TranslatorBaidu("2024000111", "wrong", "zh").translate("Hello.");
            throw new AssertionError("a wrong key was accepted");
        } catch (java.io.IOException e) {
            assertEquals("Invalid Sign", e.getMessage());
        }
        // With the server stopped the host cannot be reached, and the client raises an IOException
        // with its fixed message instead of returning a result.
        baidu.stop();
        try {
            new TranslatorBaidu("2024000111", "k3yOfMyOwn", "zh").translate("Hello.");
            throw new AssertionError("no server, yet a result");
        } catch (java.io.IOException e) {
            assertEquals("服务暂时不可用", e.getMessage());
        }
    }
}
