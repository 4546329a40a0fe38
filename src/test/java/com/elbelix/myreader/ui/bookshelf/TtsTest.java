/*
 * Exercises read-aloud end to end under Robolectric and judges it by what the speech engine
 * prints. Said copies everything written to System.out into a buffer, so tests can read back the
 * "TTS speak: " and "TTS config: " lines in the order they were printed. Most tests open a
 * generated book of numbered one-sentence paragraphs from the shelf, open the popup, press its
 * buttons, and advance fake main-looper time with pass so the engine and the app's workers move
 * together. Said is started before each test and restored last in close, after the static engine
 * is shut down. Two tests skip the UI: they drive a ReaderView2 from ReaderServiceManager directly
 * to check how text is cut into pieces and how often completion is reported.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.HuaweiTtsPlayer;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.ReaderView2;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import app.services.ReaderServiceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Read aloud: a book opened from the shelf, the reader's read-aloud popup, the bound
 * ReaderTextToSpeechService and HuaweiTtsPlayer over the ML Kit stand-in, whose log lines ("TTS
 * speak: …", "TTS config: …") tell what the engine was asked to do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TtsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own AppHost and its
     * own Said buffer.
     */
    private final AppHost host = new AppHost();
    private final Said said = new Said();

    /** What this test printed on System.out (the stand-in engine's log), besides printing it. */
    static class Said extends OutputStream {
        /**
         * Holds every byte written since start, so each call to lines rescans the whole output
         * from the beginning of the test.
         */
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        /**
         * The real System.out, captured in start; write forwards to it and stop puts it back, so
         * start must run before anything is printed.
         */
        private PrintStream out;

        void start() {
            out = System.out;
            // The true flag makes the PrintStream flush on every println, so an engine line
            // reaches the copy as soon as it is printed.
            System.setOut(new PrintStream(this, true));
        }

        void stop() {
            System.setOut(out);
        }

        /**
         * Both write overloads and lines are synchronized, so lines never reads the buffer halfway
         * through a write coming from another thread.
         */
        @Override
        public synchronized void write(int b) {
            out.write(b);
            copy.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            copy.write(b, off, len);
        }

        /** The rest of each printed line that starts with the prefix, in order. */
        synchronized List<String> lines(String prefix) {
            List<String> r = new ArrayList<>();
            for (String l : new String(copy.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                if (l.startsWith(prefix)) r.add(l.substring(prefix.length()).trim());
            }
            return r;
        }

        List<String> spoken() {
            return lines("TTS speak: ");
        }

        String lastConfig() {
            List<String> c = lines("TTS config: ");
            // Returns an empty string when no config line has been printed yet, so contains and
            // matches assertions fail with a readable message instead of throwing.
            return c.isEmpty() ? "" : c.get(c.size() - 1);
        }
    }

    @Before
    public void listen() {
        said.start();
    }

    @After
    public void close() {
        // The host is closed first and System.out is restored last, so whatever the engine prints
        // while shutting down still goes into the copy.
        host.close();
        new HuaweiTtsPlayer().shutdown(); // the engine is shared (static): none is left for the next test
        said.stop();
    }

    /** n one-sentence paragraphs: "Line 1 is read aloud." … */
    static String book(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) sb.append(line(i)).append("\n\n");
        return sb.toString();
    }

    static String line(int i) {
        return "Line " + i + " is read aloud.";
    }

    /**
     * Both ends are inclusive: lines(1, 3) has three entries, and lines(1, 0) is empty, which
     * matches a list where nothing was spoken.
     */
    static List<String> lines(int from, int to) {
        List<String> r = new ArrayList<>();
        for (int i = from; i <= to; i++) r.add(line(i));
        return r;
    }

    /** In the started app: adds the book as the shelf's importer does and taps it on the shelf. */
    static ReaderViewActivity openFromShelf(AppHost host, String name, String text) throws Exception {
        // The file goes under the external storage Download folder; mkdirs covers the first run,
        // and Files.write overwrites an earlier file with the same name.
        File f = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis()));
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        // Up to 100 tries with 0.05 s waits between them. The row is found by comparing
        // BookRecord.fileName with the absolute path and is then tapped by its position.
        for (int tries = 0; tries < 100; tries++) { // the shelf fills its list in the background
            ListView list = (ListView) host.find("bs_listview");
            for (int i = 0; i < list.getCount(); i++) {
                if (f.getAbsolutePath().equals(((BookRecord) list.getItemAtPosition(i)).fileName)) {
                    host.click("bs_listview#" + i);
                    return (ReaderViewActivity) host.top();
                }
            }
            host.waitFor(0.05);
        }
        // The message includes the current screen so a failure shows what was displayed instead of
        // the book.
        throw new AssertionError("not on the shelf: " + host.screen());
    }

    /** The book opened from the shelf, with its read-aloud popup open (menu → read-aloud button). */
    private ReaderViewActivity ttsPopup(boolean offline, int lines) throws Exception {
        host.launch();
        host.click("base_okBtn");
        // Set before the reader opens, so the popup and the engine behind it start in the chosen
        // mode.
        PreferenceStore.setOfflineTtsEnabled(host.ctx, offline);
        ReaderViewActivity rva = openFromShelf(host, "aloud.txt", book(lines));
        host.click("readerViewSurface");
        host.click("imageViewReading");
        return rva;
    }

    /** Lets time pass on the main thread (the engine's speaking time), the app's workers keeping up. */
    private void pass(double seconds) throws InterruptedException {
        // Works in 10 ms steps: pass(0.5) makes 50 steps and pass(0.01) makes one. Each step idles
        // the main looper by 10 ms of fake time, settles the host, and sleeps 2 ms of real time so
        // background threads can run.
        for (int t = 0; t < seconds * 1000; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host.settle();
            Thread.sleep(2);
        }
    }

    /**
     * Back as the device sends it here: the read-aloud popup is not focusable, so the key goes to
     * the reader's own window.
     */
    private void back(ReaderViewActivity rva) {
        // Sends a full key press, down then up with the same timestamps, to the decor view, and
        // then settles so the reaction is done before the test continues.
        long now = android.os.SystemClock.uptimeMillis();
        View decor = rva.getWindow().getDecorView();
        decor.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0));
        decor.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK, 0));
        host.settle();
    }

    @Test
    public void playReadsSentencesInOrderAcrossThePageBreak() throws Exception {
        ReaderViewActivity rva = ttsPopup(false, 80);
        assertEquals(0, rva.readerView.getCurrentPage());
        host.click("imageButtonPlayPause");
        // Waits at most 200 half-second steps, 100 s of fake time, for the reader to turn to page
        // 1 while speaking.
        for (int i = 0; i < 200 && rva.readerView.getCurrentPage() == 0; i++) pass(0.5);
        assertEquals(1, rva.readerView.getCurrentPage());
        // The count at the page turn must grow by more than two afterwards, and the whole list
        // must still be exactly 1..n, so nothing was skipped or repeated across the break.
        int atBreak = said.spoken().size();
        pass(3);
        List<String> spoken = said.spoken();
        assertTrue(spoken.size() > atBreak + 2);
        assertEquals(lines(1, spoken.size()), spoken);
    }

    @Test
    public void buttonsPauseResumeSkipAndStop() throws Exception {
        ttsPopup(false, 40);
        host.click("imageButtonPlayPause");
        // 0.2 s is enough for sentence 1 to be spoken, but not sentence 2.
        pass(0.2);
        assertEquals(lines(1, 1), said.spoken());
        host.click("imageButtonPlayPause"); // pause
        pass(5);
        assertEquals(lines(1, 1), said.spoken());
        host.click("imageButtonPlayPause"); // resume: the paused sentence ends, then the next
        pass(0.4);
        assertEquals(lines(1, 2), said.spoken());
        host.click("imageButtonForward"); // cuts sentence 2 short, goes on with 3
        pass(0.2);
        assertEquals(lines(1, 3), said.spoken());
        host.click("imageButtonBackward"); // back to 2
        pass(0.2);
        // The expected order is 1, 2, 3, then 2 again after the backward step.
        List<String> expected = new ArrayList<>(lines(1, 3));
        expected.add(line(2));
        assertEquals(expected, said.spoken());
        host.click("imageButtonStop");
        // Five seconds after stop nothing new is spoken, and the engine has printed at least one
        // shutdown line.
        pass(5);
        assertEquals(expected, said.spoken());
        assertTrue(said.lines("TTS shutdown").size() > 0);
    }

    @Test
    public void speedVolumeSpeakerAndLanguageReachTheEngineAndAreRemembered() throws Exception {
        ttsPopup(false, 10);
        // The config line before any change shows the default language and speaker.
        assertTrue(said.lastConfig(), said.lastConfig().contains("language=en-US, person=Female-en"));
        host.click("imageViewSpeedUp");
        host.click("imageViewVolumeDown");
        host.click("imageViewVolumeDown");
        host.click("checkBoxMale");
        host.click("checkBoxFrance");
        pass(0.1);
        // The values move in steps of 5 from 50: one speed-up gives 55, and two volume-downs give
        // 40.
        assertEquals("55%", TestBooks.text(host, "textViewSpeedValue"));
        assertEquals("40%", TestBooks.text(host, "textViewVolumeValue"));
        // speed 55 → 1.4 (0..100 onto 0..5, 50 = 1), volume 40 → 0.8 (onto 0..2)
        assertTrue(said.lastConfig(), said.lastConfig().matches("language=fr-FR, person=fr-FR-st-1, mode=\\w+, speed=1.4, volume=0.8"));
        // The same values are stored in preferences; the male speaker is stored as 1.
        assertEquals(55, PreferenceStore.getTtsPlaySpeed(host.ctx));
        assertEquals(40, PreferenceStore.getTtsPlayVolume(host.ctx));
        assertEquals(1, PreferenceStore.getTtsPlaySpeaker(host.ctx));
        host.click("imageButtonPlayPause");
        pass(0.2);
        assertEquals(lines(1, 1), said.spoken());
    }

    @Test
    public void offlineVoiceIsDownloadedOnceThenSpoken() throws Exception {
        host.wifi("192.168.1.20");
        ttsPopup(true, 20);
        host.click("imageButtonPlayPause");
        List<String> shown = new ArrayList<>(); // what the popup's download row showed, in turn
        long end = System.currentTimeMillis() + 30000;
        // The condition parses as i < 60 || (fewer than 2 texts && before the 30 s real-time
        // deadline). So the loop always runs 60 steps, then keeps going only while it has seen
        // fewer than two texts.
        for (int i = 0; i < 60 || shown.size() < 2 && System.currentTimeMillis() < end; i++) {
            pass(0.01);
            if (screenHas("textViewDownloadProgress")) {
                String t = TestBooks.text(host, "textViewDownloadProgress");
                // Only records a text when it differs from the last one, so repeated progress
                // values collapse into one entry.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(t)) shown.add(t);
            }
        }
        // the start, then the progress the download reports (each reaches the row through a worker)
        assertTrue(shown.toString(), shown.size() >= 2 && shown.get(0).equals("开始离线语音库下载 ...") && shown.get(1).matches("\\d+%"));
        // Exactly one model request, marked as limited to Wi-Fi, and the engine was switched to
        // offline mode.
        assertEquals(Arrays.asList("en-US-st-eagle-1 (Wi-Fi only)"), said.lines("TTS model download: "));
        assertTrue(said.lastConfig().contains("mode=offline"));
        pass(2);
        List<String> spoken = said.spoken();
        assertTrue(spoken.size() >= 3);
        assertEquals(lines(1, spoken.size()), spoken);
        // Once speaking has started, the download row is gone and no second download was
        // requested.
        assertFalse(screenHas("layoutDownloadStatus"));
        assertEquals(1, said.lines("TTS model download: ").size());
    }

    @Test
    public void offlineVoiceNotOnWifiShowsTheFailure() throws Exception {
        // Speaker 1 here leads to the eagle-2 model. host.wifi is never called, so the Wi-Fi-only
        // download is refused.
        PreferenceStore.setTtsPlaySpeaker2(host.ctx, 1); // a voice no other test downloads
        ttsPopup(true, 20);
        host.click("imageButtonPlayPause");
        long end = System.currentTimeMillis() + 30000;
        // Passes fake time a second at a time, for up to 30 s of real time, until the row shows
        // the failure text.
        do {
            pass(1);
        } while (!"下载失败，请检查网络并重试！".equals(TestBooks.text(host, "textViewDownloadProgress"))
                && System.currentTimeMillis() < end);
        assertEquals(Arrays.asList("en-US-st-eagle-2 refused, not on Wi-Fi"), said.lines("TTS model download: "));
        assertEquals("下载失败，请检查网络并重试！", TestBooks.text(host, "textViewDownloadProgress"));
        // The refusal means nothing was spoken at all.
        assertTrue(said.spoken().isEmpty());
    }

    /**
     * host.find throws IllegalArgumentException when no view has the id; that is turned into
     * false.
     */
    private boolean screenHas(String id) {
        try {
            host.find(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void leavingTheReaderStopsSpeechAndReleasesTheService() throws Exception {
        ReaderViewActivity rva = ttsPopup(false, 40);
        host.click("imageButtonPlayPause");
        pass(1);
        int n = said.spoken().size();
        assertTrue(n >= 1);
        back(rva);
        // Back leaves the reader. Five more seconds bring no new sentence, and the engine was shut
        // down exactly once.
        assertFalse(host.top() instanceof ReaderViewActivity);
        pass(5);
        assertEquals(n, said.spoken().size());
        assertEquals(1, said.lines("TTS shutdown").size());
    }

    /** Long text: online it goes in pieces of at most 400 characters cut after a mark; done is told once. */
    @Test
    public void longTextIsSplitAtPunctuationAndDoneIsToldOnce() throws Exception {
        host.launch();
        PreferenceStore.setOfflineTtsEnabled(host.ctx, false);
        List<Integer> toggles = new ArrayList<>();
        ReaderView2 player = ReaderServiceManager.getInstance().createTtsEngine(host.ctx, callback(toggles), 50, 100, 1, 2);
        // first is 70 × 5 + 4 = 354 characters ending in a period, and second is 154 characters.
        // Joined, they make 509 characters, so the cut falls after "end."; the space that starts
        // the rest is trimmed away.
        String first = repeat("word ", 70) + "end.";
        String second = repeat("more ", 30) + "stop";
        String unbroken = repeat("x", 450);
        player.speak(first + " " + second);
        pass(3);
        assertEquals(Arrays.asList(first, second.trim()), said.spoken());
        // 1001 is the toggle id that counts as done. It arrives once per speak call, not once per
        // piece.
        assertEquals(Arrays.asList(1001), done(toggles));
        player.speak(unbroken);
        pass(3);
        // The 450 characters with no mark are spoken as a 401-character piece and a 49-character
        // rest, 401 + 49 = 450.
        assertEquals(Arrays.asList(first, second.trim(), repeat("x", 401), repeat("x", 49)), said.spoken());
        assertEquals(Arrays.asList(1001, 1001), done(toggles));
        player.shutdown();
    }

    /** Offline: once the voice is there, a text is spoken piece by piece after each mark, "3.14" kept whole. */
    @Test
    public void offlineTextIsSplitAfterEachMarkButNotInsideNumbers() throws Exception {
        host.launch();
        host.wifi("192.168.1.20");
        PreferenceStore.setOfflineTtsEnabled(host.ctx, true);
        List<Integer> toggles = new ArrayList<>();
        ReaderView2 player = ReaderServiceManager.getInstance().createTtsEngine(host.ctx, callback(toggles), 50, 50, 5, 2);
        // The first offline speak asks for the voice download once and then speaks the text.
        player.speak("Hallo.");
        pass(1);
        assertEquals(Arrays.asList("de-DE-st-bee-1 (Wi-Fi only)"), said.lines("TTS model download: "));
        assertEquals(Arrays.asList("Hallo."), said.spoken());
        player.speak("Pi ist 3.14, ungefähr. Ja!! Ende");
        pass(2);
        // Each piece ends after a mark, but the dot in "3.14" is kept because a digit follows it.
        // "Ja!!" is heard as a single "Ja!", and the trailing "Ende", with no mark, becomes the
        // last piece.
        assertEquals(Arrays.asList("Hallo.", "Pi ist 3.14,", "ungefähr.", "Ja!", "Ende"), said.spoken());
        assertEquals(Arrays.asList(1001, 1001), done(toggles));
        player.shutdown();
    }

    /**
     * Only onToggle records anything; the other callbacks are ignored.
     */
    private static ReaderView2.ReaderCallback callback(List<Integer> toggles) {
        return new ReaderView2.ReaderCallback() {
            public void onText(String text) {}
            public void onError(String error) {}
            public void onToggle(int id, boolean interrupted) { toggles.add(id); }
            public void onStatus(int s, String message) {}
            public void onProgress(int progress, int total) {}
        };
    }

    private static List<Integer> done(List<Integer> toggles) {
        List<Integer> r = new ArrayList<>();
        for (int t : toggles) if (t == 1001) r.add(t);
        return r;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /** Settings changed in the popup come back when the reader is opened again, and the engine starts with them. */
    @Test
    public void ttsSettingsAreRememberedAcrossReaders() throws Exception {
        ReaderViewActivity rva = ttsPopup(false, 10);
        // From 50 in steps of 5, ten presses reach 0 and the last two stay at 0. Three volume-ups
        // take 50 to 65.
        for (int i = 0; i < 12; i++) host.click("imageViewSpeedDown");
        for (int i = 0; i < 3; i++) host.click("imageViewVolumeUp");
        host.click("checkBoxMale");
        assertEquals("0%", TestBooks.text(host, "textViewSpeedValue"));
        back(rva);
        // After Back the shelf holds just this book, so row 0 opens it again.
        host.click("bs_listview#0");
        host.click("readerViewSurface");
        host.click("imageViewReading");
        pass(0.1);
        assertEquals("0%", TestBooks.text(host, "textViewSpeedValue"));
        assertEquals("65%", TestBooks.text(host, "textViewVolumeValue"));
        assertTrue(((android.widget.CheckBox) host.find("checkBoxMale")).isChecked());
        // Speed 0 maps to 0.0, and volume 65 maps to 65 / 50 = 1.3.
        assertTrue(said.lastConfig(), said.lastConfig().matches("language=en-US, person=Male-en, mode=\\w+, speed=0.0, volume=1.3"));
    }
}
