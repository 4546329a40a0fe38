/*
 * Runs the full-screen book reading screen: onCreate reads the book's identity from the launching
 * intent and prepares per-book settings, onStart opens the book through runInReader (from a
 * content URI, a BookRecord or a path), and onStop and onDestroy save progress, add reading time,
 * sync to the cloud and release resources. Taps and reader events arrive through the
 * ReaderController and ReaderView2.ReaderCallback methods, which open top and bottom menu popups,
 * a search bar, a text-selection popup and a read-aloud panel. The read-aloud panel binds a speech
 * service, registers a broadcast receiver for its events and walks the book sentence by sentence,
 * speaking each new selection while ttsSpeaking is set. Layout changes are written as property
 * sets through SettingsManager, and a nested class holds a wake lock that keeps the screen bright,
 * dims it near the timeout and releases it after.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.AppVersionUtil;
import com.elbelix.myreader.common.DeviceSettings;
import com.elbelix.myreader.common.DisplayUtil;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.ProgressPopup;
import com.elbelix.myreader.common.ReaderController;
import com.elbelix.myreader.common.ReaderTextToSpeechService;
import com.elbelix.myreader.common.ReaderTtsBinder;
import com.elbelix.myreader.common.ReaderView2;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SyslogLevel;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.cloud.drive.CloudProvider;
import app.services.ReaderServiceManager;

/**
 * Several overridden accessors below read or write a settings key; the key each one uses, not the
 * method name, tells what it touches.
 */
@Instrumented
public class ReaderViewActivity extends AppCompatActivity implements ReaderController, ReaderView2.ReaderCallback {
	/**
	 * Baseline density for getDensityFactor; 160 dpi is the platform's medium density.
	 */
	private static final int DEFAULT_DPI = 160;

	/**
	 * Static, so shared by all instances; onCreate sets it from DisplayMetrics.densityDpi and
	 * leaves 160 if reading it fails.
	 */
	private static int densityDpi = DEFAULT_DPI;

	/**
	 * Uptime of the last user activity, static; written by updateUserActivityTime and
	 * ScreenBacklightControl.onUserActivity and read by the backlight timer to decide when to dim
	 * and when to release.
	 */
	private static long lastUserActivityTime;

	/**
	 * Speech settings shared by all instances; speed and volume are percentages kept in 0..100 in
	 * steps of 5 by the panel buttons, reloaded from PreferenceStore whenever the panel is built
	 * and sent to the service on connect and on every change.
	 */
	private static int ttsSpeed = 50;
	private static int ttsVolume = 50;
	/**
	 * Language codes follow the check box mapping: 1 English, 2 Chinese, 3 French, 4 Spanish, 5
	 * German, 6 Italian; speaker 1 is the male box and 2 the female box.
	 */
	private static int ttsLanguage = 2;
	private static int ttsSpeaker = 2;

	private SettingsProperties settings;

	private BookHistory bookDatabase;

	private View rootView;

	/**
	 * Binder set in onServiceConnected and cleared on disconnect and in releaseTts; the speech
	 * calls check it for null before use.
	 */
	private ReaderTtsBinder ttsService;

	/**
	 * Sentence most recently selected through selectSentence; resumeSelectionSpeech and retryTts
	 * speak it again.
	 */
	private Selection mSelection;

	private String dataDir;

	/**
	 * True while read-aloud should go on: onNewSelection speaks a new sentence only when it is
	 * set, which is what chains one finished sentence to the next.
	 */
	private boolean ttsSpeaking;

	View selectionView;

	View bottomView;

	TranslateAnimation selectionAnimation;

	/**
	 * Container last passed to setContentView by showContainer; previousContainer keeps the one
	 * before it.
	 */
	private ViewGroup currentContainer;

	TranslateAnimation bottomAnimation;

	private ViewGroup previousContainer;

	SeekBar pageSeekBar;

	TextView pageCountView;

	/**
	 * Set to this in onCreate; many handlers check it for null before building toasts or dialogs.
	 */
	Activity hostActivity;

	View topView;

	private String bookName;

	private String bookPassword;

	TranslateAnimation topShowAnimation;

	private String bookAuthor;

	TranslateAnimation topHideAnimation;

	String bookLanguage;

	View searchPanelView;

	private String bookTitle;

	View ttsView;

	private String bookUri;

	private boolean bookFormat;

	/**
	 * Record built in onCreate from the intent; its summary holds the password and its version the
	 * book id, and onStart and reloadBook open it when there is no URI.
	 */
	private BookRecord bookInfo;

	TranslateAnimation searchAnimation;

	public ReaderView readerView;

	public ReaderViewLayout readerViewLayout;

	public BookMangler bookMangler;

	private SettingsManager settingsManager;

	TranslateAnimation ttsAnimation;

	String searchQuery;

	public ProgressPopup contentMenu;

	String translatorAppId;

	String translatorPassword;

	private ImageButton playPauseButton;
	private ImageView speedDownButton;
	private TextView speedValueView;
	private ImageView speedUpButton;
	private ImageView volumeDownButton;
	private TextView volumeValueView;
	private ImageView volumeUpButton;
	private CheckBox maleCheckBox;
	private CheckBox femaleCheckBox;
	private CheckBox chineseCheckBox;
	private CheckBox englishCheckBox;
	private CheckBox frenchCheckBox;
	private CheckBox spanishCheckBox;
	private CheckBox germanCheckBox;
	private CheckBox italianCheckBox;

	/**
	 * -1 means unknown; onCreate then tries to find the id by path in the book history.
	 */
	private int bookId = -1;

	/**
	 * Recomputed in onCreate as densityDpi / 8, so 480 dpi gives 60.
	 */
	public int marginSize = 60;

	boolean translatorEnabled = false;

	/**
	 * True while the top and bottom menus are shown; showReaderMenu toggles on it, and the paths
	 * that close the menus clear it so the next tap shows them again.
	 */
	private boolean readerMenuShown = false;

	private boolean started = true;

	private Runnable backlightTimerTask = null;

	/**
	 * True when the next onUserActivity call may take the wake lock; onUserActivity clears it and
	 * releaseBacklight sets it again, so activity between those two calls does nothing.
	 */
	private boolean backlightPending = true;

	/**
	 * Backlight timeout in milliseconds (300000 is five minutes); zero or less turns the wake-lock
	 * logic off through isScreenTimeoutEnabled.
	 */
	private int screenTimeout = 300000;

	int translatorType = 1;

	private boolean resumed = false;

	private boolean paused = false;

	/**
	 * Wall-clock seconds taken in onStart and onStop; their difference is added to the book's
	 * reading time in onStop.
	 */
	private long readingStartTime = 0L;

	private long readingStopTime = 0L;

	ScreenBacklightControl backlightControl = null;

	PowerManager powerManager = null;

	private int requestedCode = -1;

	private boolean stopRequested = false;

	private boolean autoStart = true;

	private int readingMode = 1;

	private AlertDialog errorDialog = null;

	/**
	 * Consecutive speech errors; onError retries while it is below 3, and event 1001 resets it.
	 */
	private int ttsErrorCount = 0;

	PowerManager.WakeLock wakeLock = null;

	/**
	 * Last value passed to setRequestedOrientation by setScreenOrientation, in ActivityInfo
	 * orientation codes; 2 is the user's orientation.
	 */
	int screenOrientation = 2;

	private int lastAction = 0;

	// array of available font sizes
	int[] fontSizes = new int[] {9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,42,44,48,52,56,60,64,68,72,78,84,90,110,130,150,170,200,230,260,300,340};
	// extended list of line spacing in percents
	int[] lineSpacings = new int[]{80, 85, 90, 95, 100, 105, 110, 115, 120, 130, 140, 150, 160, 180, 200};

	// list of page margins to select
	int[] pageMargins = new int[] {0, 5, 10, 20, 25, 30, 40, 50, 60, 80, 100, 130, 150, 200, 300};

	/**
	 * The popups are built lazily by their show methods and cleared when dismissed, so a non-null
	 * field reuses the existing window and a null one makes the next show rebuild it with fresh
	 * listeners and state.
	 */
	PopupWindow bottomPopup = null;
	PopupWindow topPopup = null;
	PopupWindow searchPopup = null;
	PopupWindow ttsPopup = null;
	PopupWindow extraPopup = null;
	TextView statusTextView = null;
	SearchView searchView = null;

	/**
	 * True until the first search in the current search bar; that first search calls beginSearch
	 * before findText. It is set again whenever the bar is rebuilt.
	 */
	boolean searchFirst = true;

	/**
	 * The six language check boxes of the read-aloud panel, filled when the panel is built and
	 * cleared in onDestroy; showTtsDialog gives each one a click listener.
	 */
	private List<CheckBox> languageCheckBoxes = new ArrayList<CheckBox>();

	/**
	 * Guards the receiver registration so a second onServiceConnected does not register twice and
	 * releaseTts unregisters only what was registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Turns the speech service's broadcasts into the callback methods: error events go to onError,
	 * int events with an id and flag to onToggle, string events to onStatus; null or unknown
	 * actions are ignored.
	 */
	private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			switch(action) {
				case "com.elbelix.myreader.tts.tts_erro_event": {
					String msg = intent.getStringExtra("TTS_EVENT_STRING_EVENT");
					ReaderViewActivity.this.onError(msg);
					break;
				}
				case "com.elbelix.myreader.tts.tts_int_event": {
					int id = intent.getIntExtra("TTS_EVENT_ID", -1);
					boolean flag = intent.getBooleanExtra("TTS_EVENT_INT_EVENT", false);
					ReaderViewActivity.this.onToggle(id, flag);
					break;
				}
				case "com.elbelix.myreader.tts.tts_string_event": {
					int id = intent.getIntExtra("TTS_EVENT_ID", -1);
					String msg = intent.getStringExtra("TTS_EVENT_STRING_EVENT");
					ReaderViewActivity.this.onStatus(id, msg);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Result of the last bindService call; bindTtsService and unbindTts check it so the service is
	 * bound at most once and unbound only when bound.
	 */
	private Boolean ttsBoundFlag = Boolean.FALSE;

	/**
	 * On connect, stores the binder, pushes the current speaker, speed, volume and language, then
	 * registers ttsReceiver for the three event actions as not exported outside the app.
	 */
	private ServiceConnection ttsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			synchronized(ReaderViewActivity.this) {
				ttsService = (ReaderTtsBinder) paramIBinder;
				if (ttsService != null) {
					ttsService.setSpeechRange(ttsSpeaker, ttsSpeed, ttsVolume, ttsLanguage);
				}
				AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "connected to TTSControlService");
			}
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("com.elbelix.myreader.tts.tts_int_event");
			localIntentFilter.addAction("com.elbelix.myreader.tts.tts_string_event");
			localIntentFilter.addAction("com.elbelix.myreader.tts.tts_erro_event");
			if(hostActivity != null && !receiverRegistered) {
				hostActivity.registerReceiver(ttsReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				receiverRegistered = true;
			}
		}

		// Clearing the binder makes speakSelection and the pause, resume and stop helpers skip the
		// service until it connects again.
		@Override
		public void onServiceDisconnected(ComponentName paramComponentName) {
			synchronized(ReaderViewActivity.this) {
				ttsService = null;
			}
			AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "disconnected from TTSControlService");
		}
	};

	private boolean pendingFlag = false;

	private Intent ttsIntent = null;

	/**
	 * Set when showTtsDialog switched a paged book to scroll view, so restorePageMode switches it
	 * back to pages.
	 */
	private boolean pageModeChanged = false;

	/**
	 * Set when the play/pause button paused speech; the next play resumes that utterance instead
	 * of starting the selection anew.
	 */
	private boolean ttsPaused = false;

	/**
	 * Set when forward or back moved the selection while paused; the next play then stops the
	 * paused utterance and speaks the new sentence instead of resuming.
	 */
	private boolean ttsSkipPending = false;

	private int pendingAction = 0;

	PopupWindow selectionPopupWindow = null;

	private CloudProvider cloudProvider = null;

	private CloudSyncClient cloudSyncClient = null;

	/**
	 * Writes the download text into the read-aloud panel; does nothing while the panel is not
	 * built.
	 */
	final void showDownloadProgress(String text) {
		if(this.ttsPopup != null && this.ttsView != null) {
			TextView textview = (TextView)this.ttsView.findViewById(R.id.textViewDownloadProgress);
			if(textview != null)
				textview.setText(text);
		}
	}

	/**
	 * Refreshes the bottom menu's page counter and seek bar after a layout change. Example:
	 * current index 4 of 10 pages shows 5 of 10 and sets the bar to 5 * 100 / 10 = 50; with 0
	 * pages the counter is hidden.
	 */
	private void updatePageCount() {
		// pageCountView is looked up in bottomView; before the bottom menu was first shown there
		// is no counter to update.
		if(null == pageCountView && null == bottomView) {
			return;
		}
		if(null == pageCountView) {
			pageCountView = (TextView)bottomView.findViewById(R.id.textViewPageCount);
		}
		if(readerView == null) {
			return;
		}
		int currentPage = readerView.getCurrentPage();
		int pageCount = readerView.getPageCount();
		int displayPage = toDisplayPage(currentPage, pageCount);
		if (pageCount > 0 && displayPage >= 0) {
			pageCountView.setVisibility(View.VISIBLE);
			pageCountView.setText(getString(R.string.page_count_status, displayPage, pageCount));
			int barProgress = displayPage * 100 / pageCount;
			if(null != pageSeekBar) {
				pageSeekBar.setProgress(barProgress);
			}
		} else {
			pageCountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the bottom menu once (seek bar, page counter, book title) and shows it sliding up
	 * from the bottom; while the popup exists it is only shown again, and the counter is then kept
	 * current by updatePageCount.
	 */
	private void showBottomMenu() {
		if(bottomPopup == null) {
			bottomView = View.inflate(this, R.layout.readerview_bottomdialog, null);
			bottomPopup = new PopupWindow(bottomView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			// Keeps the window behind the popup undimmed.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0f;
			getWindow().setAttributes(lp);
			bottomPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Closed by Back or a touch outside as well: the next middle tap shows the menu,
					// rebuilt with the current page.
					readerMenuShown = false;
					bottomPopup = null;
					if(topPopup != null) {
						topPopup.dismiss();
						topPopup = null;
					}
				}
			});

			bottomPopup.setBackgroundDrawable(new BitmapDrawable());
			bottomPopup.setOutsideTouchable(false);
			// Slides from one parent height below its place up to its place in 200 ms.
			bottomAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			bottomAnimation.setInterpolator(new AccelerateInterpolator());
			bottomAnimation.setDuration(200);
			pageSeekBar = (SeekBar)bottomView.findViewById(R.id.seekBarCurrentPage);
			if(null != pageSeekBar) {
				pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only previews the page number while the user drags; the page itself changes
					// in onStopTrackingTouch.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser){
							if(readerView != null){
								int totalPages = readerView.getPageCount();
								// Maps a percentage back to a page, the inverse of the bar's
								// displayPage * 100 / count (rounded up, so a page's own place
								// gives that page): 50% of 7 pages gives index 3, shown as 4;
								// 50% of 6 pages gives index 2, shown as 3. 100% gives 7.
								int startPage = Math.max(0, (seekBar.getProgress() * totalPages + 99) / 100 - 1);
								int currentPage = toDisplayPage(startPage, totalPages);
								if(null == pageCountView) {
									pageCountView = (TextView)bottomView.findViewById(R.id.textViewPageCount);
								}
								pageCountView.setText(getString(R.string.page_count_status, currentPage, totalPages));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Recomputes the page from the final percentage with the same formula as the
					// preview and passes the displayed number cPage to goToPage.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						if(readerView == null) {
							return;
						}

						int pageCount = readerView.getPageCount();
						int startPage = Math.max(0, (seekBar.getProgress() * pageCount + 99) / 100 - 1);
						if(pageCountView == null) {
							pageCountView = (TextView)bottomView.findViewById(R.id.textViewPageCount);
						}
						int cPage = toDisplayPage(startPage, pageCount);
						pageCountView.setText(getString(R.string.page_count_status, cPage, pageCount));
						readerView.goToPage(cPage);
					}
				});
			}
			pageCountView = (TextView)bottomView.findViewById(R.id.textViewPageCount);

			// Without a reader view the method returns here before showing anything; the built
			// popup is kept, and the next call shows it.
			if(readerView == null) {
				return;
			}
			int currentPage = readerView.getCurrentPage();
			int totalPages = readerView.getPageCount();
			int startPage = toDisplayPage(currentPage, totalPages);

			if (totalPages > 0 && startPage >= 0) {
				pageCountView.setVisibility(View.VISIBLE);
				pageCountView.setText(getString(R.string.page_count_status, startPage, totalPages));
				int progress = startPage * 100 / totalPages;
				if(null != pageSeekBar) {
					pageSeekBar.setProgress(progress);
				}
			} else {
				pageCountView.setVisibility(View.GONE);
			}

			TextView bookTitleView = (TextView) bottomView.findViewById(R.id.textViewBookTitle);
			if(null != bookTitleView){
				// bookTitle is never null here, because onCreate replaces a missing title with an
				// empty string, which hides the title row.
				if(bookTitle.length() > 0){
					bookTitleView.setVisibility(View.VISIBLE);
					bookTitleView.setText(bookTitle);
				}else{
					bookTitleView.setVisibility(View.GONE);
				}
			}
		}

		bottomPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		bottomView.startAnimation(bottomAnimation);
	}

	/**
	 * Shows or hides the three settings rows of the read-aloud panel; the play/pause button shows
	 * them while paused and hides them while speaking. Rows missing from the layout are skipped.
	 */
	private void setSpeechControlsVisible(final boolean visible) {
		if(ttsView == null) {
			return;
		}
		LinearLayout layoutSpeedVolume = (LinearLayout)ttsView.findViewById(R.id.layoutSpeedVolume);
		LinearLayout layoutSpeakerLanguage = (LinearLayout)ttsView.findViewById(R.id.layoutSpeakerLanguage);
		LinearLayout layoutBookLanguage = (LinearLayout)ttsView.findViewById(R.id.layoutBookLanguage);
		if(visible) {
			if (null != layoutSpeedVolume) {
				layoutSpeedVolume.setVisibility(View.VISIBLE);
			}
			if(null != layoutSpeakerLanguage) {
				layoutSpeakerLanguage.setVisibility(View.VISIBLE);
			}
			if(null != layoutBookLanguage) {
				layoutBookLanguage.setVisibility(View.VISIBLE);
			}
		} else {
			if (null != layoutSpeedVolume) {
				layoutSpeedVolume.setVisibility(View.GONE);
			}
			if(null != layoutSpeakerLanguage) {
				layoutSpeakerLanguage.setVisibility(View.GONE);
			}
			if(null != layoutBookLanguage) {
				layoutBookLanguage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the search bar when none exists and shows it at the top; dismissing it clears
	 * highlights and drops the popup, so the next search starts again with searchFirst set.
	 */
	private void showSearchPopup(){
		if(searchPopup == null){
			searchFirst = true;
			searchPanelView = View.inflate(this, R.layout.readerview_searchcontent, null);
			searchPopup = new PopupWindow(searchPanelView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0f;
			getWindow().setAttributes(lp);

			searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(readerView != null){
						readerView.clearHighlights();
					}
					if(null != searchPopup) {
						searchPopup.dismiss();
						searchPopup = null;
					}
				}
			});

			searchPopup.setBackgroundDrawable(new BitmapDrawable());
			searchPopup.setOutsideTouchable(true);

			searchAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			searchAnimation.setInterpolator(new AccelerateInterpolator());
			searchAnimation.setDuration(200);

			searchView = (SearchView)searchPanelView.findViewById(R.id.textViewSearchContentText);
			if(searchView != null){
				// Expands the field at once so it takes input without a tap on the search icon.
				searchView.setIconifiedByDefault(true);
				searchView.setSubmitButtonEnabled(true);
				searchView.onActionViewExpanded();

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					// Only records the query; searching waits for a submit or an arrow press. An
					// empty query returns true, marking the change handled.
					@Override
					public boolean onQueryTextChange(String query) {
						searchQuery = query;
						if(searchView != null) {
							if(query == null || query.length() == 0) {
								return true;
							}
						}
						return false;
					}

					// Hides the keyboard, then searches forward for the submitted query; the first
					// search of this bar starts a search session with beginSearch. An empty query
					// shows a toast instead.
					@Override
					public boolean onQueryTextSubmit(String query) {
						if(searchView != null) {
							InputMethodManager im = (InputMethodManager) hostActivity.getSystemService(INPUT_METHOD_SERVICE);
							if(im != null){
								im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
								searchView.clearFocus();
							}

							searchQuery = query;
							if(query != null && query.length() > 0) {
								if(searchFirst) {
									searchFirst = false;
									if(readerView != null){
										readerView.beginSearch();
									}
								}
								if(readerView != null){
									readerView.findText(searchQuery, false, true);
								}
							} else {
								if(hostActivity != null) {
									Toast.makeText(hostActivity, getResources().getString(R.string.text_to_search_not_input), Toast.LENGTH_SHORT).show();
								}
							}
							return true;
						}

						return false;
					}
				});
			}

			// The previous arrow works like the next arrow but passes true as the second findText
			// argument; both need a query typed or submitted first.
			searchPanelView.findViewById(R.id.imageViewSearchContentPrev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(searchQuery != null && searchQuery.length() > 0) {
						if(searchFirst) {
							searchFirst = false;
							if(readerView != null){
								readerView.beginSearch();
							}
						}
						if(readerView != null) {
							readerView.findText(searchQuery, true, true);
						}
					} else {
						if(hostActivity != null) {
							Toast.makeText(hostActivity, getResources().getString(R.string.text_to_search_not_input), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			searchPanelView.findViewById(R.id.imageViewSearchContentNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(searchQuery != null && searchQuery.length() > 0) {
						if(searchFirst) {
							searchFirst = false;
							if(readerView != null){
								readerView.beginSearch();
							}
						}
						if(readerView != null) {
							readerView.findText(searchQuery, false, true);
						}
					} else {
						if(hostActivity != null) {
							Toast.makeText(hostActivity, getResources().getString(R.string.text_to_search_not_input), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		// Focusable with input-method support so the search field can raise the keyboard; the
		// window pans instead of resizing.
		if(searchPopup != null) {
			searchPopup.setFocusable(true);
			searchPopup.setOutsideTouchable(true);
			searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			searchPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			searchPopup.showAtLocation(rootView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			// Uses topShowAnimation, which showTopMenu creates; the search bar is opened from the
			// top menu, so that animation exists by then.
			searchPanelView.startAnimation(topShowAnimation);
		}
	}

	/**
	 * Builds the top menu once with its back, contents, read-aloud, export, search, settings and
	 * bookmark buttons, then shows it sliding down from the top. On later calls only the bookmark
	 * icon is refreshed, since the current page may have changed.
	 */
	private void showTopMenu() {
		if(topPopup == null) {
			topView = View.inflate(this, R.layout.readerview_topdialog, null);
			topPopup = new PopupWindow(topView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0f;
			getWindow().setAttributes(lp);
			// Closing either menu closes the other: this dismisses the bottom one, whose listener
			// then clears readerMenuShown and the top popup.
			topPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(bottomPopup != null) {
						bottomPopup.dismiss();
						bottomPopup = null;
					}
				}
			});
			topPopup.setBackgroundDrawable(new BitmapDrawable());
			topPopup.setOutsideTouchable(true);

			topShowAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1.f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			topShowAnimation.setInterpolator(new AccelerateInterpolator());
			topShowAnimation.setDuration(200);

			topHideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1.f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			topHideAnimation.setInterpolator(new AccelerateInterpolator());
			topHideAnimation.setDuration(200);

			// Turns off keep-screen-on from the read-aloud panel, closes both menus, then leaves
			// through the back case of seekTo.
			topView.findViewById(R.id.imageButtonBack).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(ttsView != null) {
						AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"setKeepScreenOn false");
						ttsView.setKeepScreenOn(false);
					}
					if(topPopup != null){
						topPopup.dismiss();
						topPopup = null;
					}
					if(bottomPopup != null){
						bottomPopup.dismiss();
						bottomPopup = null;
					}
					ReaderViewActivity.this.seekTo(R.id.imageButtonBack, "Back Button Pressed!", 0, true);
				}
			});

			topView.findViewById(R.id.imageButtonContent).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReaderViewActivity.this.seekTo(R.id.imageButtonContent, "Content Button Pressed!", 0, false);
				}
			});

			ImageView readSpeakMenu = (ImageView)topView.findViewById(R.id.imageViewReading);
			if(readSpeakMenu != null) {
				// The read-aloud button is offered only when the service manager reports the
				// service available; otherwise it is hidden.
				if(ReaderServiceManager.getInstance().isAvailable()) {
					readSpeakMenu.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (topPopup != null) {
								topPopup.dismiss();
								topPopup = null;
							}
							if (bottomPopup != null) {
								bottomPopup.dismiss();
								bottomPopup = null;
							}
							readerMenuShown = false;
							showTtsDialog();
						}
					});
				} else {
					readSpeakMenu.setVisibility(View.GONE);
				}
			}

			ImageView exportBook = (ImageView)topView.findViewById(R.id.imageViewExport);
			if(exportBook != null){
				exportBook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(bookDatabase != null && hostActivity != null) {
							if(readerView != null){
								readerView.saveProgress();
							}
							String fileName = StoragePaths.getTempDir(hostActivity) + "/" + BookFileUtils.toFileName(bookName) + ".md";
							boolean exportBookSuc = bookDatabase.copyBookFile(bookName, hostActivity, fileName, bookTitle, bookAuthor);
							if(exportBookSuc){
								FileUtils2.shareFile(hostActivity, fileName);
							}else{
								new MessageDialog(hostActivity).showAlertMessage(hostActivity.getResources().getString(R.string.export_bookmarks_fail));
							}
						}
					}
				});
			}

			// Closes both menus before opening the search bar in their place.
			topView.findViewById(R.id.imageViewSearchNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(topPopup != null) {
						topPopup.dismiss();
						topPopup = null;
					}
					if(bottomPopup != null) {
						bottomPopup.dismiss();
						bottomPopup = null;
					}
					showSearchPopup();
				}
			});
			topView.findViewById(R.id.imageButtonFontSize).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ReaderSettingsDialog().show(getFragmentManager(), "ReaderViewSettingDialog");
				}
			});
			// Shows the filled bookmark icon when the current page already has a bookmark; the
			// bookmark case of seekTo flips the icon when it toggles.
			ImageButton bookMarkButton = (ImageButton)topView.findViewById(R.id.imageButtonAddBookMark);
			if(bookMarkButton != null){
				if(readerView != null && readerView.getCurrentBookmark() != null) {
					bookMarkButton.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_added_96));
				}else{
					bookMarkButton.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_96));
				}
			}
			topView.findViewById(R.id.imageButtonAddBookMark).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReaderViewActivity.this.seekTo(R.id.imageButtonAddBookMark, "Bookmark this page!", 0, false);
				}
			});
		} else {
			ImageButton button = (ImageButton) topView.findViewById(R.id.imageButtonAddBookMark);
			if(button != null) {
				if(readerView != null && readerView.getCurrentBookmark() != null) {
					button.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_added_96));
				} else {
					button.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_96));
				}
			}
		}

		if(topPopup != null) {
			topPopup.showAtLocation(rootView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			topView.startAnimation(topShowAnimation);
		}
	}

	/**
	 * Shows the download row of the read-aloud panel; together with hideDownloadStatus and
	 * showDownloadProgress it does nothing while the panel does not exist.
	 */
	final void showDownloadStatus() {
		if(this.ttsPopup != null && this.ttsView != null){
			LinearLayout layoutDownloadStatus = (LinearLayout)this.ttsView.findViewById(R.id.layoutDownloadStatus);
			if(layoutDownloadStatus != null){
				layoutDownloadStatus.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the read-aloud panel once, then on each showing switches a paged book to scroll view,
	 * selects the first sentence without speaking it and binds the speech service if needed;
	 * speech starts only when play is pressed.
	 */
	private void showTtsDialog() {
		if(ttsPopup == null) {
			ttsView = View.inflate(this, R.layout.readerview_tts_dialog, null);
			AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"setKeepScreenOn true");
			// Keeps the screen on while the panel is up; the dismiss listener, the top menu's back
			// button and shutdownTts turn it off again.
			ttsView.setKeepScreenOn(true);
			ttsPopup = new PopupWindow(ttsView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0f;
			getWindow().setAttributes(lp);

			// Clears the sentence highlight and drops the panel so the next showing rebuilds it
			// with freshly loaded settings.
			ttsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(readerView != null){
						readerView.clearHighlights();
					}
					if(ttsPopup != null) {
						if(ttsView != null) {
							AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"setKeepScreenOn false");
							ttsView.setKeepScreenOn(false);
						}
						ttsPopup.dismiss();
						ttsPopup = null;
					}
				}
			});
			ttsPopup.setBackgroundDrawable(new BitmapDrawable());
			ttsPopup.setOutsideTouchable(false);
			ttsAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			ttsAnimation.setInterpolator(new AccelerateInterpolator());
			ttsAnimation.setDuration(200);

			// Hidden until showDownloadStatus reveals it.
			LinearLayout layoutDownloadStatus = (LinearLayout)ttsView.findViewById(R.id.layoutDownloadStatus);
			if(layoutDownloadStatus != null){
				layoutDownloadStatus.setVisibility(View.GONE);
			}

			playPauseButton = (ImageButton)ttsView.findViewById(R.id.imageButtonPlayPause);
			if(playPauseButton != null){
				// Pause: shows the play icon, marks ttsPaused, pauses the service and shows the
				// settings rows. Play: binds the service if needed, then resumes a paused
				// utterance, or, if the selection moved while paused, stops it and speaks the new
				// sentence; with nothing paused it speaks the stored selection. The settings rows
				// are hidden while speaking.
				playPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(ttsSpeaking){
							ttsSpeaking = false;
							if(hostActivity != null) {
								playPauseButton.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.play));
							}
							ttsPaused = true;
							pauseTts();
							onTtsStopped();
							setSpeechControlsVisible(true);
						}else{
							ttsSpeaking = true;
							if(hostActivity != null) {
								playPauseButton.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.pause));
							}
							if(ttsService == null){
								bindTtsService();
							}
							if(ttsPaused) {
								ttsPaused = false;
								if(ttsSkipPending) {
									ttsSkipPending = false;
									// stopTts clears ttsSpeaking, so it is set again before the
									// new selection is spoken.
									stopTts();
									ttsSpeaking = true;
									resumeSelectionSpeech();
								} else {
									resumeTts();
								}
							} else {
								resumeSelectionSpeech();
							}
							onTtsIdle();
							setSpeechControlsVisible(false);
						}
					}
				});
			}
			ImageButton forwardButton = (ImageButton)ttsView.findViewById(R.id.imageButtonForward);
			if(forwardButton != null){
				// While speaking, stops the current sentence and then, on the main thread, selects
				// the next one with ttsSpeaking set so onNewSelection speaks it. While paused,
				// only moves the selection and marks ttsSkipPending for the next play.
				forwardButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(ttsSpeaking){
							stopTtsThen(() -> selectNextSentence());
						}else{
							selectSentence(ReaderCommand.DCMD_SELECT_NEXT_SENTENCE);
							ttsSkipPending = true;
						}
					}

					// Sets ttsSpeaking again after stopTtsThen cleared it, so the newly selected
					// sentence is spoken.
					private void selectNextSentence(){
						ttsSpeaking = true;
						selectSentence(ReaderCommand.DCMD_SELECT_NEXT_SENTENCE);
					}
				});
			}
			ImageButton backwardButton = (ImageButton)ttsView.findViewById(R.id.imageButtonBackward);
			if(backwardButton != null){
				// Mirror of the forward button using the previous-sentence command.
				backwardButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(ttsSpeaking){
							stopTtsThen(() -> selectPrevSentence());
						}else{
							selectSentence(ReaderCommand.DCMD_SELECT_PREV_SENTENCE);
							ttsSkipPending = true;
						}
					}

					private void selectPrevSentence(){
						ttsSpeaking = true;
						selectSentence(ReaderCommand.DCMD_SELECT_PREV_SENTENCE);
					}
				});
			}

			// Stops speech, returns to paged view if needed, saves progress and closes the panel
			// through stopTtsAndDismiss.
			ImageButton stopButton = (ImageButton)ttsView.findViewById(R.id.imageButtonStop);
			if(stopButton != null){
				stopButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stopTtsAndDismiss();
						onTtsStopped();
					}
				});
			}

			// Speed, volume and speaker come from saved preferences each time the panel is built;
			// the language follows the book's language tag when it starts with one of six codes,
			// so "en-US" gives 1, and any other tag keeps the last value.
			ttsSpeed = PreferenceStore.getTtsPlaySpeed(hostActivity);
			ttsVolume = PreferenceStore.getTtsPlayVolume(hostActivity);
			ttsSpeaker = PreferenceStore.getTtsPlaySpeaker(hostActivity);
			if(bookLanguage != null) {
				if(bookLanguage.toLowerCase().startsWith("en")) {
					ttsLanguage = 1;
				} else if(bookLanguage.toLowerCase().startsWith("zh")) {
					ttsLanguage = 2;
				} else if(bookLanguage.toLowerCase().startsWith("fr")) {
					ttsLanguage = 3;
				} else if(bookLanguage.toLowerCase().startsWith("es")) {
					ttsLanguage = 4;
				} else if(bookLanguage.toLowerCase().startsWith("de")) {
					ttsLanguage = 5;
				} else if(bookLanguage.toLowerCase().startsWith("it")) {
					ttsLanguage = 6;
				}
			}
			// Each press moves speed by 5, clamps to 0..100, saves it, updates the label and
			// pushes all speech settings: 50 becomes 45 or 55, and 100 stays 100 on a further up
			// press.
			speedDownButton = (ImageView)ttsView.findViewById(R.id.imageViewSpeedDown);
			speedValueView = (TextView)ttsView.findViewById(R.id.textViewSpeedValue);
			speedUpButton = (ImageView)ttsView.findViewById(R.id.imageViewSpeedUp);
			if(speedValueView != null){
				speedValueView.setText(ttsSpeed + "%");
			}
			if(speedDownButton != null){
				speedDownButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ttsSpeed -= 5;
						if(ttsSpeed < 0){
							ttsSpeed = 0;
						}
						PreferenceStore.setTtsPlaySpeed2(hostActivity, ttsSpeed);
						setTextSafely(speedValueView, ttsSpeed + "%");
						notifyTtsSettingChanged(2000, ttsSpeed);
					}
				});
			}
			if(speedUpButton != null){
				speedUpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ttsSpeed += 5;
						if(ttsSpeed > 100){
							ttsSpeed = 100;
						}
						PreferenceStore.setTtsPlaySpeed2(hostActivity, ttsSpeed);
						setTextSafely(speedValueView, ttsSpeed + "%");
						notifyTtsSettingChanged(2000, ttsSpeed);
					}
				});
			}

			// Volume uses the same steps, limits and flow as speed.
			volumeDownButton = (ImageView)ttsView.findViewById(R.id.imageViewVolumeDown);
			volumeValueView = (TextView)ttsView.findViewById(R.id.textViewVolumeValue);
			volumeUpButton = (ImageView)ttsView.findViewById(R.id.imageViewVolumeUp);
			setTextSafely(volumeValueView, ttsVolume + "%");
			if(volumeDownButton != null){
				volumeDownButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ttsVolume -= 5;
						if(ttsVolume < 0){
							ttsVolume = 0;
						}
						PreferenceStore.setTtsPlayVolume2(hostActivity, ttsVolume);
						setTextSafely(volumeValueView, ttsVolume + "%");
						notifyTtsSettingChanged(2001, ttsVolume);
					}
				});
			}
			if(volumeUpButton != null){
				volumeUpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ttsVolume += 5;
						if(ttsVolume > 100){
							ttsVolume = 100;
						}
						PreferenceStore.setTtsPlayVolume2(hostActivity, ttsVolume);
						setTextSafely(volumeValueView, ttsVolume + "%");
						notifyTtsSettingChanged(2001, ttsVolume);
					}
				});
			}

			maleCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxMale);
			femaleCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxFemale);
			chineseCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxChinese);
			englishCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxEnglish);
			frenchCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxFrance);
			spanishCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxSpanish);
			germanCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxGerman);
			italianCheckBox = (CheckBox)ttsView.findViewById(R.id.checkBoxItalian);

			// Only the language boxes go in the list; the speaker boxes get their own listeners
			// below.
			languageCheckBoxes.add(chineseCheckBox);
			languageCheckBoxes.add(englishCheckBox);
			languageCheckBoxes.add(frenchCheckBox);
			languageCheckBoxes.add(spanishCheckBox);
			languageCheckBoxes.add(germanCheckBox);
			languageCheckBoxes.add(italianCheckBox);

			// Applies the initial state before any listener is set, so these calls trigger none of
			// them.
			selectSpeaker(ttsSpeaker);
			selectTtsLanguage(ttsLanguage);

			if(maleCheckBox != null){
				// Male and female act as a pair: checking one selects that speaker, unchecking one
				// selects the other. selectSpeaker then sets both boxes and saves the choice; the
				// nested callbacks this causes pick the same speaker, so they settle.
				maleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						if(isChecked) {
							ttsSpeaker = 1;
							selectSpeaker(ttsSpeaker);
							notifyTtsSettingChanged(2002, ttsSpeaker);
						}else{
							if(femaleCheckBox != null) {
								ttsSpeaker = 2;
								selectSpeaker(ttsSpeaker);
								notifyTtsSettingChanged(2002, ttsSpeaker);
							}
						}
					}
				});
			}
			if(femaleCheckBox != null){
				femaleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						if(isChecked) {
							ttsSpeaker = 2;
							selectSpeaker(ttsSpeaker);
							notifyTtsSettingChanged(2002, ttsSpeaker);
						}else{
							if(maleCheckBox != null) {
								ttsSpeaker = 1;
								selectSpeaker(ttsSpeaker);
								notifyTtsSettingChanged(2002, ttsSpeaker);
							}
						}
					}
				});
			}

			// A click maps the box to its language code and reapplies single selection even when
			// the code is unchanged, so clicking the checked box leaves it checked; the service is
			// told only when the code changes.
			for(final CheckBox checkBox : languageCheckBoxes){
				if(checkBox != null){
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int selectedLanguage;
							if(checkBox.equals(chineseCheckBox)){
								selectedLanguage = 2;
							}else if(checkBox.equals(englishCheckBox)){
								selectedLanguage = 1;
							}else if(checkBox.equals(frenchCheckBox)){
								selectedLanguage = 3;
							}else if(checkBox.equals(spanishCheckBox)){
								selectedLanguage = 4;
							}else if(checkBox.equals(germanCheckBox)){
								selectedLanguage = 5;
							}else if(checkBox.equals(italianCheckBox)){
								selectedLanguage = 6;
							}else{
								selectedLanguage = -1;
							}
							if(ttsLanguage != selectedLanguage) {
								ttsLanguage = selectedLanguage;
								selectTtsLanguage(ttsLanguage);
								notifyTtsSettingChanged(2003, ttsLanguage);
							} else {
								selectTtsLanguage(ttsLanguage);
							}
						}
					});
				}
			}
		}

		if(ttsPopup != null){
			ttsPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			ttsView.startAnimation(ttsAnimation);

			// Page view mode "1" is the paged view that restorePageMode returns to; reading aloud
			// switches it to scroll view and pageModeChanged records that.
			if("1".equals(readerView.getStringProperty("crengine.page.view.mode"))) {
				pageModeChanged = true;
				readerView.setViewMode(ViewMode.SCROLL);
			}

			// Selects the first sentence with ttsSpeaking cleared, so it is highlighted and stored
			// but not spoken until play.
			ttsSpeaking = false;
			selectSentence(ReaderCommand.DCMD_SELECT_FIRST_SENTENCE);
			if(ttsService == null){
				bindTtsService();
			}
		}
	}

	/**
	 * Stops speech, unbinds and unregisters the receiver; all three are skipped when no binder is
	 * held, but the binder field is cleared either way.
	 */
	private void releaseTts() {
		if(ttsService != null) {
			ttsService.stop();
			unbindTts();
			if(hostActivity != null && ttsReceiver != null && receiverRegistered) {
				hostActivity.unregisterReceiver(ttsReceiver);
				receiverRegistered = false;
			}
		}
		ttsService = null;
	}

	private void closeBookDatabase() {
		if(bookDatabase != null) {
			bookDatabase.close();
			bookDatabase = null;
		}
	}

	/**
	 * Speaks mSelection after setting ttsSpeaking, which speakSelection and the next-sentence
	 * chain both require.
	 */
	private void resumeSelectionSpeech() {
		if (mSelection == null)
			return;
		ttsSpeaking = true;
		speakSelection(mSelection);
	}

	/**
	 * Opens the book by its path with no extra arguments.
	 */
	private void openBookByName() {
		readerView.openBookPath(bookName, null, null);
	}

	private void stopTts() {
		stopTtsThen(null);
	}

	private void showBookLoadError() {
		new MessageDialog(this).showHelpMessage(hostActivity.getResources().getString(R.string.book_cannot_load));
	}

	/**
	 * Clears the speaking and paused flags and stops the service; the optional follow-up runs
	 * through the executor on the main thread.
	 */
	private void stopTtsThen(final Runnable runnable) {
		if(ttsSpeaking) {
			ttsSpeaking = false;
		}
		if(ttsPaused) {
			ttsPaused = false;
		}
		if(ttsService != null) {
			ttsService.stop();
		}
		if(null != runnable) {
			// On the main thread: the runnable drives the reader view and may show a toast.
			TaskExecutor.getInstance().executeOnMain(runnable);
		}
	}

	/**
	 * Opens the book from a content stream, named by the URI's path and using the password; the
	 * last argument shows the cannot-load message.
	 */
	private void loadBookFromStream(InputStream is, Uri url) {
		ReaderViewActivity self = this;
		readerView.loadStream(is, url.getPath(), bookPassword, null, () -> self.showBookLoadError());
	}

	private void openBookRecord() {
		readerView.loadBook(bookInfo, null, null);
	}

	/**
	 * Syncs this book by name only when initCloudSync set up both a provider and a client.
	 */
	private void syncBookToCloud() {
		if(cloudProvider != null && cloudSyncClient != null) {
			cloudSyncClient.syncItem(cloudProvider, bookName);
		}
	}

	/**
	 * Speaks the stored sentence again after an error, only while reading aloud is still on.
	 */
	private void retryTts() {
		if (ttsSpeaking && mSelection != null) {
			speakSelection(mSelection);
		}
	}

	/**
	 * Unbinds only if bindService succeeded earlier, then clears the flag so a later bind can run.
	 */
	private void unbindTts() {
		synchronized (ttsBoundFlag) {
			if (ttsBoundFlag) {
				unbindService(ttsConnection);
				ttsBoundFlag = Boolean.FALSE;
			}
		}
	}

	private void showBookReloadError() {
		new MessageDialog(this).showHelpMessage(hostActivity.getResources().getString(R.string.book_cannot_load));
	}

	/**
	 * A value in (-1, 0) scales the window's current brightness: -0.9 with brightness 0.5 gives
	 * 0.45, while a result below 0.15 changes nothing, which also covers a window with no
	 * brightness override, whose value is negative. Other values are absolute, and the window is
	 * updated only when the change exceeds 0.01.
	 */
	private void setScreenBrightness(float brightness) {
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams attrs = window.getAttributes();
			boolean changed = false;
			// values between 0 and -1 are relative to the current brightness
			if (brightness < 0.0f && brightness > -0.99999f) {
				brightness = -brightness * attrs.screenBrightness;
				if (brightness < 0.15) {
					return;
				}
			}
			float diff = attrs.screenBrightness - brightness;
			if ((diff < 0.0f ? -diff : diff) > 0.01) {
				attrs.screenBrightness = brightness;
				changed = true;
			}
			if (changed) {
				AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "Window attribute changed: " + attrs);
				window.setAttributes(attrs);
			}
		}
	}

	private void reloadBookFromStream(InputStream is, Uri url) {
		ReaderViewActivity self = this;
		readerView.loadStream(is, url.getPath(), bookPassword, null, () -> self.showBookReloadError());
	}

	/**
	 * Makes the box for the given language code the only checked one; other codes, such as -1,
	 * change nothing.
	 */
	private void selectTtsLanguage(int languageCode){
		switch(languageCode){
			case 1:
				checkOnlyLanguage(englishCheckBox);
				break;
			case 2:
				checkOnlyLanguage(chineseCheckBox);
				break;
			case 3:
				checkOnlyLanguage(frenchCheckBox);
				break;
			case 4:
				checkOnlyLanguage(spanishCheckBox);
				break;
			case 5:
				checkOnlyLanguage(germanCheckBox);
				break;
			case 6:
				checkOnlyLanguage(italianCheckBox);
				break;
			default:
				break;
		}
	}

	private void reopenBookRecord() {
		readerView.loadBook(bookInfo, null, null);
	}

	/**
	 * Checks the male (1) or female (2) box alone and saves the speaker; other values do nothing.
	 */
	private void selectSpeaker(int speaker){
		switch(speaker){
			case 1:
				if(maleCheckBox != null) {
					maleCheckBox.setChecked(true);
				}
				if(femaleCheckBox != null) {
					femaleCheckBox.setChecked(false);
				}
				PreferenceStore.setTtsPlaySpeaker2(hostActivity, 1);
				break;
			case 2:
				if(maleCheckBox != null) {
					maleCheckBox.setChecked(false);
				}
				if(femaleCheckBox != null) {
					femaleCheckBox.setChecked(true);
				}
				PreferenceStore.setTtsPlaySpeaker2(hostActivity, 2);
				break;
			default:
				break;
		}
	}

	private void reopenBookByName() {
		readerView.openBookPath(bookName, null, null);
	}

	private void setTextSafely(TextView view, String text) {
		if(view != null) {
			view.setText(text);
		}
	}

	/**
	 * Full read-aloud teardown that stopTtsAndDismiss runs on the main thread: stop, unbind,
	 * return to paged view if it was switched, clear highlights and save progress. Needs a reader
	 * view.
	 */
	private void closeReader(){
		stopTts();
		releaseTts();
		restorePageMode();
		readerView.clearHighlights();
		readerView.saveProgress();
	}

	/**
	 * Sends all four current speech values to the service, so any single change is applied
	 * together with the others; before the service connects nothing is sent, and
	 * onServiceConnected sends them then.
	 */
	private void notifyTtsSettingChanged(int event, int value){
		if(ttsService != null) {
			ttsService.setSpeechRange(ttsSpeaker, ttsSpeed, ttsVolume, ttsLanguage);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in one read sized by available(); returns null when that
	 * size is 0, the read comes up short or anything throws. The stream is closed in every case.
	 */
	private String readStreamAsText(InputStream is) {
		try (InputStream stream = is) {
			int size = stream.available();
			if (size <= 0)
				return null;
			byte[] buf = new byte[size];
			if (stream.read(buf) != size)
				throw new IOException("Resource not read fully");
			return new String(buf, 0, size, "UTF8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs only when cloud sync is enabled: cloud type 0 takes the service manager's provider, 1
	 * the other storage provider, anything else none. The sync client is created regardless of the
	 * provider, but syncBookToCloud needs both.
	 */
	private void initCloudSync() {
		if (PreferenceStore.isCloudSyncEnabled(hostActivity)) {
			if (cloudProvider == null) {
				if (PreferenceStore.getCloudType(hostActivity) == 0) {
					cloudProvider = ReaderServiceManager.getInstance().getCloudProvider();
				} else if (PreferenceStore.getCloudType(hostActivity) == 1) {
					cloudProvider = BaiduCloudStorage.getInstance();
				} else {
					cloudProvider = null;
				}
			}
			if (cloudSyncClient == null) {
				cloudSyncClient = new CloudSyncClient(hostActivity);
			}
		}
	}

	/**
	 * Asks the reader to move the sentence selection; the callback stores the new sentence and
	 * speaks it while ttsSpeaking is set, and a failed command stops speech.
	 */
	private void selectSentence(ReaderCommand cmd) {
		if (readerView == null)
			return;
		readerView.executeCommand(cmd, 0, new ReaderView.CommandCallback() {
			@Override
			public void fail() {
				AppLogger.logWarning(SystemModule.MODULE_READERVIEW_ACTIVITY, "fail()");
				stopTts();
			}

			@Override
			public void onNewSelection(Selection selection) {
				AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"onNewSelection: " + selection.text);
				mSelection = selection;
				if(ttsSpeaking) {
					speakSelection(mSelection);
				}
			}
		});
	}

	/**
	 * Binds with the current speech settings as extras and flag 1 (BIND_AUTO_CREATE); the
	 * bindService result becomes the bound flag, so a failed bind can be tried again later.
	 */
	private void bindTtsService() {
		synchronized (ttsBoundFlag) {
			if (!ttsBoundFlag) {
				Intent localIntent = new Intent(this, ReaderTextToSpeechService.class);
				localIntent.putExtra("tts_speed", ttsSpeed);
				localIntent.putExtra("tts_volume", ttsVolume);
				localIntent.putExtra("tts_speaker", ttsSpeaker);
				localIntent.putExtra("tts_language", ttsLanguage);
				ttsBoundFlag = bindService(localIntent, ttsConnection, 1);
			}
		}
	}

	/**
	 * Checks the given box and unchecks the other five, skipping any box missing from the layout.
	 */
	private void checkOnlyLanguage(CheckBox checkBox){
		if(this.chineseCheckBox != null && checkBox != chineseCheckBox) {
			chineseCheckBox.setChecked(false);
		}else if(this.chineseCheckBox != null){
			chineseCheckBox.setChecked(true);
		}

		if(this.englishCheckBox != null && checkBox != this.englishCheckBox) {
			this.englishCheckBox.setChecked(false);
		}else if(this.englishCheckBox != null){
			englishCheckBox.setChecked(true);
		}

		if(this.frenchCheckBox != null && checkBox != this.frenchCheckBox) {
			this.frenchCheckBox.setChecked(false);
		}else if(this.frenchCheckBox != null){
			frenchCheckBox.setChecked(true);
		}

		if(this.spanishCheckBox != null && checkBox != this.spanishCheckBox) {
			this.spanishCheckBox.setChecked(false);
		}else if(this.spanishCheckBox != null){
			spanishCheckBox.setChecked(true);
		}

		if(this.germanCheckBox != null && checkBox != this.germanCheckBox) {
			this.germanCheckBox.setChecked(false);
		}else if(this.germanCheckBox != null){
			germanCheckBox.setChecked(true);
		}

		if(this.italianCheckBox != null && checkBox != this.italianCheckBox) {
			this.italianCheckBox.setChecked(false);
		}else if(this.italianCheckBox != null){
			italianCheckBox.setChecked(true);
		}
	}

	/**
	 * Sets a new default font face together with a fixed chain of fallback faces that includes CJK
	 * fonts, then applies it through applySettings.
	 */
	private void setFontFace(String face) {
		settings = settingsManager.newProperties();
		settings.setProperty("font.face.default", face);
		settings.setProperty("crengine.font.fallback.face", "Roboto Condensed");
		String fallbackFaces = "Roboto Condensed";
		fallbackFaces += "; Noto Sans CJK SC";
		fallbackFaces += "; Noto Serif CJK SC";
		fallbackFaces += "; Droid Sans Fallback";
		fallbackFaces += "; FreeSans; FreeSerif";
		fallbackFaces += "; Noto Serif; Noto Sans";
		settings.setProperty("crengine.font.fallback.faces", fallbackFaces);
		applySettings(settings, 0, true);
	}

	final void hideDownloadStatus() {
		if(this.ttsPopup != null && this.ttsView != null){
			LinearLayout layoutDownloadStatus = (LinearLayout)this.ttsView.findViewById(R.id.layoutDownloadStatus);
			if(layoutDownloadStatus != null){
				layoutDownloadStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses one value for all four page margins; getPageIndex reads the left margin back.
	 */
	private void setPageMargins(int margins) {
		settings = settingsManager.newProperties();
		settings.setInt("crengine.page.margin.left", margins);
		settings.setInt("crengine.page.margin.right", margins);
		settings.setInt("crengine.page.margin.top", margins);
		settings.setInt("crengine.page.margin.bottom", margins);
		applySettings(settings, 0, true);
	}

	/**
	 * Two dark background colors switch the text to white; every other color uses black text.
	 */
	private void setBackgroundColor(int color) {
		settings = settingsManager.newProperties();
		settings.setInt("background.color.default", color);
		if (color == 0x5C5D5F || color == 0x171717) {
			settings.setColor("font.color.default", 0xFFFFFF);
		} else {
			settings.setColor("font.color.default", 0);
		}
		applySettings(settings, 0, true);
	}

	/**
	 * Stores twice the chosen size, so choosing 24 writes 48, the default getFontSize returns; the
	 * fallback faces are written again with it.
	 */
	private void setFontSize(int fontSize) {
		settings = settingsManager.newProperties();
		settings.setInt("crengine.font.size", fontSize * 2);
		settings.setProperty("crengine.font.fallback.face", "Roboto Condensed");
		String fallbackFaces = "Roboto Condensed";
		fallbackFaces += "; Noto Sans CJK SC";
		fallbackFaces += "; Noto Serif CJK SC";
		fallbackFaces += "; Droid Sans Fallback";
		fallbackFaces += "; FreeSans; FreeSerif";
		fallbackFaces += "; Noto Serif; Noto Sans";
		settings.setProperty("crengine.font.fallback.faces", fallbackFaces);
		applySettings(settings, 0, true);
	}

	/**
	 * Builds the cover path from the last segment of the book path: "/x/y/book.epub" gives "<data
	 * dir>/books/book.epub.jpeg", or "/x/y/book.epub.jpeg" when no data dir is known. A null,
	 * empty or slash-ending path gives null.
	 */
	private String getCoverPath(String path) {
		String coverPath = null;
		if (path != null && !path.isEmpty()) {
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			if (!fileName.isEmpty()) {
				if (dataDir == null || dataDir.isEmpty()) {
					dataDir = StoragePaths.getDataDirPath(this);
				}
				coverPath = dataDir != null && !dataDir.isEmpty() ? dataDir + "/books/" + fileName + ".jpeg" : path + ".jpeg";
			}
		}
		return coverPath;
	}

	/**
	 * Line spacing in percent, on the same scale as lineSpacings.
	 */
	private void setLineSpacing(int spacing) {
		settings = settingsManager.newProperties();
		settings.setInt("crengine.interline.space", spacing);
		applySettings(settings, 0, true);
	}

	/**
	 * Decodes the file only when it exists; returns null when it does not or decoding yields
	 * nothing.
	 */
	private Bitmap loadBitmap(String path) {
		if (path != null && !path.isEmpty() && new File(path).exists()) {
			Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(path);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}

	private void pauseTts() {
		if(ttsService != null) {
			ttsService.pause();
		}
	}

	/**
	 * Needs a reader view; does nothing unless showTtsDialog switched the view mode.
	 */
	private void restorePageMode() {
		if(pageModeChanged) {
			readerView.setViewMode(ViewMode.PAGES);
		}
	}

	private void resumeTts() {
		if(ttsService != null) {
			ttsService.resume();
		}
	}

	/**
	 * Creates the reader view and its layout on first use, runs the task (a book load or nothing),
	 * shows the layout as content and gives the reader surface focus so key events reach it. Then
	 * loads ads when BookHistory reports no all-files access, so bookDatabase must still be open.
	 */
	private void runInReader(final Runnable task) {
		if (readerViewLayout != null) {
			task.run();
			showContainer(readerViewLayout);
			if(readerView != null && readerView.getReaderSurface() != null){
				readerView.getReaderSurface().setFocusable(true);
				readerView.getReaderSurface().setFocusableInTouchMode(true);
				readerView.getReaderSurface().requestFocus();
			} else {
				AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_EMERG,"mReaderView is null while runInReader!");
			}
		} else {
			// A new reader gets a fresh property set from the settings manager.
			readerView = new ReaderView(this, bookMangler, settingsManager.newProperties());
			readerViewLayout = new ReaderViewLayout(this, readerView);
			task.run();
			showContainer(readerViewLayout);
			if(null != readerView && null != readerView.getReaderSurface()){
				readerView.getReaderSurface().setFocusable(true);
				readerView.getReaderSurface().setFocusableInTouchMode(true);
				readerView.getReaderSurface().requestFocus();
			}
		}
		if(!bookDatabase.isAllFilesAccessGranted()){
			AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_EMERG,"mReaderView load Ads!");
			loadAds();
		}
	}

	/**
	 * Density relative to 160 dpi: 480 dpi gives 3.0.
	 */
	public static float getDensityFactor() {
		return densityDpi / (float) DEFAULT_DPI;
	}

	/**
	 * Speaks only with a bound service, a selection and ttsSpeaking set; in any other case,
	 * including just the flag being off, it shows a short toast instead.
	 */
	private void speakSelection(Selection selection) {
		if (ttsService != null && selection != null && ttsSpeaking) {
			ttsService.speak(selection.text);
		}else{
			if(hostActivity != null) {
				Toast.makeText(hostActivity, "TTS引擎未初始化", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Switches content only when the container changes, remembering the previous one.
	 */
	private void showContainer(final ViewGroup view) {
		if (currentContainer != view) {
			previousContainer = currentContainer;
			currentContainer = view;
			setContentView(currentContainer);
			currentContainer.requestFocus();
		}
	}

	public boolean isEmbeddedStylesDisabled() {
		return !settingsManager.getBoolean("crengine.doc.embedded.styles.enabled", true);
	}

	public void setReaderMenuShown(boolean readerMenuShown) {
		if (this.readerMenuShown != readerMenuShown){
			this.readerMenuShown = readerMenuShown;
		}
	}

	public boolean autoLanguageEnabled() {
		return settingsManager.getBoolean("crengine.textlang.format.auto", true);
	}

	/**
	 * Maps the app setting to an ActivityInfo code: 0 portrait (1), 1 landscape (0), 2 and 3
	 * reverse portrait (9) and reverse landscape (8) on SDK 9 or later, else plain portrait or
	 * landscape, 4 full sensor (10) or sensor (4), 5 user (2). Unknown values keep the current
	 * one, and the window is updated only on a change.
	 */
	public void setScreenOrientation(int orientation) {
		int newOrientation = screenOrientation;
		boolean level9 = DeviceSettings.getSdkVersion() >= 9;
		switch (orientation) {
			case 0:
				newOrientation = 1;
				break;
			case 1:
				newOrientation = 0;
				break;
			case 2:
				newOrientation = level9 ? 9 : 1;
				break;
			case 3:
				newOrientation = level9 ? 8 : 0;
				break;
			case 4:
				newOrientation = level9 ? 10 : 4;
				break;
			case 5:
				newOrientation = 2;
				break;
			default:
				break;
		}
		if (newOrientation != screenOrientation) {
			screenOrientation = newOrientation;
			setRequestedOrientation(newOrientation);
			applyWindowFlags(getWindow());
		}
	}

	public boolean isBackgroundColorEnabled() {
		return settingsManager.getBoolean("crengine.background.color.enable", true);
	}

	/**
	 * Every layout setter ends here; language and isDefault go to SettingsManager.applyProperties
	 * unchanged.
	 */
	public void applySettings(SettingsProperties props, int language, boolean isDefault) {
		settingsManager.applyProperties(props, language, isDefault);
	}

	/**
	 * Builds a selection from a bookmark's saved text and positions, anchored at the tap point
	 * with a fixed height of 100; null when no document is open.
	 */
	public Selection createSelection(Bookmark bmk, int x, int y) {
		if (readerView == null)
			return null;
		if (readerView.getDocumentHandle() == null)
			return null;
		Selection selection = new Selection();
		selection.text = bmk.getPosText();
		selection.startPos = bmk.getStartPos();
		selection.endPos = bmk.getEndPos();
		selection.percent = bmk.getPercent();
		selection.chapter = bmk.getTitleText();
		selection.startX = x;
		selection.startY = y;
		selection.endY = y + 100;

		return selection;
	}

	public boolean isLegacyRenderingEnabled() {
		return settingsManager.getBoolean("crengine.legacy.rending.mode.enable", false);
	}

	public int getLastAction() {
		return lastAction;
	}

	public void loadAds() {
		if(null != readerViewLayout) {
			readerViewLayout.resumeAds();
		}
	}

	public boolean isBookDatabaseReady() {
		// bookDatabase is closed and cleared a second after onDestroy.
		return bookDatabase != null && bookDatabase.isAllFilesAccessGranted();
	}

	/**
	 * Copies the selection into a type-2 bookmark with its text, positions, chapter and page; null
	 * when no document is open.
	 */
	public Bookmark createBookmark(Selection sel) {
		if (readerView == null)
			return null;
		if (readerView.getDocumentHandle() == null)
			return null;
		Bookmark bmk = new Bookmark();
		bmk.setType(2);
		bmk.setPosText(sel.text);
		bmk.setStartPos(sel.startPos);
		bmk.setEndPos(sel.endPos);
		bmk.setPercent(sel.percent);
		bmk.setTitleText(sel.chapter);
		bmk.setPage(sel.page);
		bmk.setSelection(sel.startX, sel.startY, sel.endX, sel.endY);

		return bmk;
	}

	/**
	 * Reads the property set last stored in settings, which each setter replaces with a fresh one
	 * from the settings manager.
	 */
	public boolean isTrackballDisabled() {
		if (null != settings)
			return settings.getBoolean("app.trackball.disabled", false);
		return false;
	}

	public void reopenBook() {
		refreshReader();
	}

	public String getAppVersion() {
		String version = AppVersionUtil.getVersionName(this);
		return version == null ? "2.3.19" : version;
	}

	/**
	 * Runs runInReader with an empty task, which shows the reader layout again and refocuses it
	 * without reloading the book.
	 */
	public void refreshReader() {
		runInReader(() -> emptyTask());
	}

	/**
	 * Dismissing the bottom menu also closes the top one through its dismiss listener.
	 */
	public void hideReaderMenu() {
		if (readerMenuShown) {
			if (bottomPopup != null) {
				bottomPopup.dismiss();
				bottomPopup = null;
			}
			readerMenuShown = false;
			AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "showReaderMenuDebug: hiddenReaderMenu, ReaderMenuShowStatus = " + readerMenuShown);
		}
	}

	/**
	 * Toggles the menus; both branches keep the status bar hidden. Closing goes through the bottom
	 * popup, whose listener also closes the top one.
	 */
	public void showReaderMenu() {
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "showReaderMenuDebug: showReaderMenu, ReaderMenuShowStatus = " + readerMenuShown);
		if (!readerMenuShown) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			AppLogger.logLeveled(module, level, "MODULE_FSM_DEBUG showTopReaderViewPopupWindow in time = " + SystemClock.elapsedRealtime());
			showTopMenu();
			showBottomMenu();
			readerMenuShown = true;
			AppLogger.logLeveled(module, level, "showReaderMenuDebug: showReaderMenu2, ReaderMenuShowStatus = " + readerMenuShown);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			AppLogger.logLeveled(module, level, "MODULE_FSM_DEBUG showTopReaderViewPopupWindow dismiss in time = " + SystemClock.elapsedRealtime());
			if (bottomPopup != null) {
				bottomPopup.dismiss();
				bottomPopup = null;
			}
			readerMenuShown = false;
			AppLogger.logLeveled(module, level, "showReaderMenuDebug: showReaderMenu3, ReaderMenuShowStatus = " + readerMenuShown);
		}
	}

	public boolean isReaderReady() {
		if (readerView == null) {
			return false;
		}
		return readerView.isReady();
	}

	public boolean isReaderMenuShown() {
		return readerMenuShown;
	}

	/**
	 * Builds the selection popup when none is showing; its listeners capture this call's selection
	 * and bookmark, and the dismiss listener clears the field, so each call after a dismissal
	 * rebuilds them with the new values. The popup is placed at y, clamped to maxY.
	 */
	public void showSelectionPopup(Selection selection, Bookmark mark, int x, int y, int height, int maxY) {
		if (selectionPopupWindow == null) {
			selectionView = View.inflate(this, R.layout.readerview_selectiondialog, null);
			selectionView.setFocusableInTouchMode(true);
			selectionView.setFocusable(true);
			selectionPopupWindow = new PopupWindow(selectionView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(lp);
			selectionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			selectionPopupWindow.setOutsideTouchable(true);
			selectionPopupWindow.setTouchable(true);
			selectionPopupWindow.setFocusable(true);
			selectionPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					selectionPopupWindow = null;
					if (readerView != null) {
						readerView.clearHighlights();
					}
				}
			});
			selectionAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			selectionAnimation.setInterpolator(new AccelerateInterpolator());
			selectionAnimation.setDuration(200);
			selectionView.findViewById(R.id.imageButtonSelectionMark).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Adds a bookmark only when the selection has none yet; otherwise just closes
					// the popup.
					if (mark == null) {
						handleSelectionAction(R.id.imageButtonSelectionMark, "Bookmark Button Pressed!", createBookmark(selection), true);
						selectionPopupWindow.dismiss();
						selectionPopupWindow = null;
					} else {
						selectionPopupWindow.dismiss();
						selectionPopupWindow = null;
					}
				}
			});
			selectionView.findViewById(R.id.imageButtonSelectionDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mark != null) {
						handleSelectionAction(R.id.imageButtonSelectionDelete, "Delete bookmark button Pressed!", mark, false);
						selectionPopupWindow.dismiss();
						selectionPopupWindow = null;
					}
				}
			});
			selectionView.findViewById(R.id.imageButtonSelectionCopy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Copies the bookmark's saved text when there is one, otherwise the selection
					// text.
					if (mark != null) {
						handleSelectionAction(R.id.imageButtonSelectionCopy, mark.getPosText(), mark, false);
						selectionPopupWindow.dismiss();
						selectionPopupWindow = null;
					} else if (selection != null) {
						handleSelectionAction(R.id.imageButtonSelectionCopy, selection.text, mark, false);
						selectionPopupWindow.dismiss();
						selectionPopupWindow = null;
					}
				}
			});
			selectionView.findViewById(R.id.imageButtonSelectionComment).setOnClickListener(new BookmarkClickListener(this, mark, selection));
			selectionView.findViewById(R.id.imageButtonSelectionTranslate).setOnClickListener(new TranslateClickListener(this, selection, mark));
		}
		if (y <= maxY) {
			DisplayUtil.dpToPx(getApplicationContext(), 60.0f);
		} else {
			DisplayUtil.dpToPx(getApplicationContext(), 60.0f);
			y = maxY;
		}
		selectionPopupWindow.showAtLocation(rootView, Gravity.TOP, 0, y);
		selectionView.startAnimation(selectionAnimation);
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public boolean isBookFormat() {
		return bookFormat;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isReaderResumed() {
		return resumed;
	}

	public boolean isScreenTimeoutEnabled() {
		return screenTimeout > 0;
	}

	/**
	 * Clears ttsSpeaking at once so no further sentence is spoken, posts the teardown to the main
	 * thread and closes the panel.
	 */
	public void stopTtsAndDismiss() {
		ttsSpeaking = false;
		final ReaderViewActivity self = this;
		TaskExecutor.getInstance().executeOnMain(() -> self.closeReader());
		if(null != ttsPopup) {
			ttsPopup.dismiss();
			ttsPopup = null;
		}
	}

	/**
	 * Writes crengine.night.mode as "1" or "0"; isPlaying reads the same key back.
	 */
	@Override
	public void setAutoScroll(boolean state) {
		if (null == settingsManager) {
			return;
		}
		settingsManager.setString("crengine.night.mode", state ? "1" : "0", false);
	}

	/**
	 * Stores the text as the book password and as the record's summary, where onCreate puts the
	 * password the loaders use.
	 */
	public void setSearchQueryText(String query) {
		bookPassword = query;
		if(null != bookInfo) {
			bookInfo.summary = query;
		}
	}

	/**
	 * Acts only on status 1009, posting its text to ReaderViewMessageTask; other statuses are only
	 * logged.
	 */
	@Override
	public void onStatus(int what, String text) {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"TTS-onTtsEvent: " + text);
		if (what == 1009) {
			TaskExecutor.getInstance().post(new ReaderViewMessageTask(this, text));
		}
	}

	@Override
	public void onText(String text) {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"TTS-Warn: " + text);
	}

	/**
	 * Reads a raw resource as UTF-8 text; null when it is empty or anything fails.
	 */
	public String readRawResource(int id) {
		try {
			return readStreamAsText(getResources().openRawResource(id));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Logs the previous value, then stores the current uptime for the backlight timer to measure
	 * idle time from.
	 */
	public void updateUserActivityTime() {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "updateUserActivityTime: lastUserActivityTime = " + lastUserActivityTime);
		lastUserActivityTime = BookFileUtils.currentUptime();
	}

	@Override
	public void onProgress(int offset, int length) {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "TTS-Range: " + offset + ", " + length);
	}

	/**
	 * Returns the stored crengine.font.size, twice the size chosen in setFontSize; 48 when unset
	 * or before settings exist.
	 */
	@Override
	public int getFontSize() {
		if(settingsManager == null) {
			return 48;
		}
		return settingsManager.getInt("crengine.font.size", 48);
	}

	public SettingsProperties loadSettings() {
		if (settingsManager != null) {
			SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
			SyslogLevel level = SyslogLevel.LOG_DEBUG;
			AppLogger.logLeveled(module, level, "ReaderViewActivity loadSettings in time = " + SystemClock.elapsedRealtime());
			SettingsProperties props = settingsManager.loadProperties();
			AppLogger.logLeveled(module, level, "ReaderViewActivity loadSettings out time = " + SystemClock.elapsedRealtime());
			return props;
		}
		return null;
	}

	/**
	 * Returns the default font face setting, or an empty string before settings exist.
	 */
	@Override
	public String getBookTitle() {
		if(settingsManager == null) {
			return "";
		}
		return settingsManager.getString("font.face.default");
	}

	/**
	 * Preset numbers in SettingsManager start at 1, so position 0 reads preset 1.
	 */
	public SettingsProperties getSettingsAt(int position) {
		return settingsManager.getPresetAt(position + 1);
	}

	/**
	 * Returns the left page margin: 20 before settings exist, 80 when the key is unset.
	 */
	@Override
	public int getPageIndex() {
		if (settingsManager == null) {
			return 20;
		}
		return settingsManager.getInt("crengine.page.margin.left", 80);
	}

	/**
	 * True unless the page view mode is 1, the paged mode showTtsDialog switches away from.
	 */
	@Override
	public boolean isFullscreen() {
		if(settingsManager == null) {
			return false;
		}
		return 1 != settingsManager.getInt("crengine.page.view.mode", 1);
	}

	/**
	 * Dispatches a selection-popup action: copy works without a bookmark, while delete and add
	 * need one and return early otherwise. The text is used only by copy.
	 */
	public void handleSelectionAction(int action, String text, Bookmark bookmark, boolean isNew) {
		if (bookmark == null && action != R.id.imageButtonSelectionCopy) {
			return;
		}
		switch (action) {
			case R.id.imageButtonSelectionCopy:
				if (readerView != null) {
					readerView.copyToClipboard(text);
				}
				break;
			case R.id.imageButtonSelectionDelete:
				if (readerView != null) {
					readerView.removeBookmark(bookmark);
				}
				break;
			case R.id.imageButtonSelectionMark:
				if (readerView != null) {
					readerView.addBookmark(bookmark);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatches on the id passed as bookId: the translate id opens a translation dialog on the
	 * summary text, the typeface id applies the summary as font face and refreshes the page count;
	 * other ids do nothing.
	 */
	@Override
	public void openBook(int bookId, String bookName, String bookSummary, boolean isFileBookSummary) {
		switch(bookId) {
			case R.id.imageButtonSelectionTranslate:
				new TranslationDialog(hostActivity, readerView, bookSummary, R.layout.show_translated_dialog, false, true).showAtViewGravity(getRootView(), Gravity.CENTER);
				break;
			case R.id.imageButtonTypeFace:
				setFontFace(bookSummary);
				updatePageCount();
				break;
			default:
				break;
		}
	}

	/**
	 * Retries the current sentence on the main thread up to three times; the fourth consecutive
	 * error stops speech, resets the counter, shows the play icon and a toast. Example: errors 1
	 * to 3 retry, error 4 stops. Event 1001 also resets the count.
	 */
	@Override
	public void onError(String errorString) {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"TTS-Error: " + errorString);

		if (ttsErrorCount < 3) {
			ttsErrorCount++;
			ReaderViewActivity self = this;
			TaskExecutor.getInstance().executeOnMain(() -> self.retryTts());
		} else {
			ttsSpeaking = false;
			ttsErrorCount = 0;

			if(hostActivity != null && playPauseButton != null){
				playPauseButton.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.play));
			}
			stopTts();
			if(null != hostActivity) {
				Toast.makeText(hostActivity, "TTS Error: " + errorString, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the background color setting; white (0xffffff) when unset or before settings exist.
	 */
	@Override
	public int getChapterIndex() {
		if(settingsManager == null) {
			return 0xffffff;
		}
		return settingsManager.getInt("background.color.default", 0xffffff);
	}

	/**
	 * Ends the layout's ads; onDestroy calls it before the reader is destroyed.
	 */
	public void hideReaderLayout() {
		ReaderViewLayout readerViewLayout = this.readerViewLayout;
		if(readerViewLayout != null) {
			readerViewLayout.destroyAds();
		}
	}

	/**
	 * Merges the old values into the new set, then applies it to the layout and the reader;
	 * nothing is applied while there is no layout.
	 */
	public void applySettingsChange(SettingsProperties props, SettingsProperties oldProps){
		if(oldProps != null)
			props.merge(oldProps);
		ReaderViewLayout readerViewLayout = this.readerViewLayout;
		if(readerViewLayout != null) {
			readerViewLayout.applySettings(props);
			ReaderView readerView = this.readerView;
			if(readerView != null) {
				readerView.applyProperties(props);
			}
		}
	}

	/**
	 * Handler for menu buttons and ReaderController callers, keyed by view id; progress carries
	 * the chosen value for background color, font size, line spacing and margins. Each layout
	 * setting is followed by updatePageCount because pagination changes.
	 */
	@Override
	public void seekTo(int id, String bookName, int progress, boolean isOnTouch) {
		switch(id) {
			case R.id.imageButtonAddBookMark:
				// Toggles a bookmark on the current page and flips the top-menu icon to match; it
				// looks the icon up in topView, which showTopMenu builds.
				if (readerView != null && readerView.isReady()) {
					ImageButton button = (ImageButton) topView.findViewById(R.id.imageButtonAddBookMark);
					Bookmark currentBookmark = readerView.getCurrentBookmark();
					if (currentBookmark == null) {
						// Add current page to bookmarks
						if(null != button)
							button.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_added_96));
						readerView.addBookmarkAt(0);
						break;
					}
					// Exist active bookmark for current page: remove it
					if(null != button)
						button.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_bookmark_96));
					readerView.removeBookmark(currentBookmark);
				}
				break;
			case R.id.imageButtonBack: {
				SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
				SyslogLevel level = SyslogLevel.LOG_DEBUG;
				AppLogger.logLeveled(module, level, "ReaderViewActivity onDialogDone in time = " + SystemClock.elapsedRealtime());
				// The reader may consume Back itself; only otherwise is the last location cleared
				// and the activity finished with RESULT_FIRST_USER.
				if (readerView != null && readerView.consumeBackPress()) {
					break;
				}
				if (bookDatabase != null) {
					bookDatabase.clearLastLocation();
				}
				resumed = false;
				setResult(RESULT_FIRST_USER, this.getIntent());
				finish();
				AppLogger.logLeveled(module, level, "ReaderViewActivity onDialogDone in time = " + SystemClock.elapsedRealtime());
				break;
			}
			case R.id.imageButtonBackgroundColor:
				setBackgroundColor(progress);
				break;
			case R.id.imageButtonContent:
				if (readerView != null && readerView.isReady()) {
					if (bottomPopup != null) {
						bottomPopup.dismiss();
						bottomPopup = null;
					}
					if (topPopup != null) {
						topPopup.dismiss();
						topPopup = null;
					}
					// Closes both menus, shows a progress popup and asks the reader to load its
					// content through loadContent.
					contentMenu = new ProgressPopup(hostActivity);
					contentMenu.show();
					readerMenuShown = false;
					AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "showReaderMenuDebug: imageButtonContent, ReaderMenuShowStatus = " + readerMenuShown);
					readerView.loadContent();
				}
				break;
			case R.id.imageButtonFontSize:
				setFontSize(progress);
				updatePageCount();
				break;
			case R.id.imageButtonLineSpace:
				setLineSpacing(progress);
				updatePageCount();
				break;
			case R.id.imageButtonPageMargin:
				setPageMargins(progress);
				updatePageCount();
				break;
			default:
				break;
		}
	}

	/**
	 * Releases the backlight through ScreenBacklightControl, then any wake lock still held, and
	 * drops the power manager and the control object.
	 */
	public void releaseResources() {
		if (backlightControl != null) {
			backlightControl.releaseBacklight();
			backlightControl = null;
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
		if (powerManager != null) {
			powerManager = null;
		}
	}

	/**
	 * Writes the page view mode: true writes "0", false writes "1", the value isFullscreen
	 * compares with.
	 */
	@Override
	public void setKeepScreenOn(boolean state) {
		if (null == settingsManager) {
			return;
		}
		settingsManager.setString("crengine.page.view.mode", state ? "0" : "1", false);
	}

	/**
	 * Ends read-aloud from onDestroy: clears the speaking flag and keep-screen-on, stops speech
	 * and unbinds.
	 */
	public void shutdownTts() {
		onTtsStopped();
		ttsSpeaking = false;
		if (ttsView != null) {
			AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "setKeepScreenOn false");
			ttsView.setKeepScreenOn(false);
		}
		stopTts();
		releaseTts();
	}

	/**
	 * Handles integer events from the speech service. Event 1001 resets the error count and, when
	 * its flag is false, selects the next sentence, whose callback speaks it; this is how reading
	 * moves from one sentence to the next. The other handled events post UI tasks on TaskExecutor.
	 */
	@Override
	public void onToggle(int what, boolean state) {
		AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY,"TTS-onTtsEvent: " + what + ", " + state);
		switch(what) {
			case 1001:
				ttsErrorCount = 0;
				if(!state) {
					selectSentence(ReaderCommand.DCMD_SELECT_NEXT_SENTENCE);
				}
				break;
			case 1010:
				// 1010: the offline voice is missing and its download starts.
				TaskExecutor.getInstance().post(new OfflineVoiceDownloadTask(this));
				break;
			case 1007:
				// 1007: the download failed.
				TaskExecutor.getInstance().post(new DownloadFailedTask(this));
				break;
			case 1008:
				TaskExecutor.getInstance().post(new ReaderViewRefreshTask(this));
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the book's URI, name, password, author, language, title, id and format from the
	 * intent, prepares settings for that book id and measures the display; the book itself is
	 * opened later, in onStart.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		TraceManager.startActivityTrace(getClass().getName());
		super.onCreate(savedInstanceState);
		AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "ReaderViewActivity onCreate in time = " + SystemClock.elapsedRealtime());
		dataDir = StoragePaths.getDataDirFile(this).getAbsolutePath();
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_readerview);
		rootView = getWindow().getDecorView();
		settingsManager = new SettingsManager(this, this);
		settings = settingsManager.newProperties();
		Intent intent = getIntent();
		bookUri = intent.getStringExtra("BOOK_URI");
		bookName = intent.getStringExtra("BOOK_NAME");
		bookPassword = intent.getStringExtra("BOOK_PASSWORD");
		bookAuthor = intent.getStringExtra("BOOK_AUTHOR");
		bookLanguage = intent.getStringExtra("BOOK_LANGUAGE");
		bookTitle = intent.getStringExtra("BOOK_TITLE");
		bookId = intent.getIntExtra("BOOK_ID", -1);
		bookFormat = intent.getBooleanExtra("BOOK_FORMAT", false);
		// Empty defaults keep the title and password non-null for the menu's title check and for
		// the loaders.
		if (bookTitle == null) {
			bookTitle = "";
		}
		if (bookPassword == null) {
			bookPassword = "";
		}
		bookMangler = BookMangler.getInstance(this);
		hostActivity = this;
		readerViewLayout = null;
		readerView = null;
		bookDatabase = new BookHistory(hostActivity);
		bookInfo = new BookRecord();
		String name = bookInfo.fileName = bookName;
		bookInfo.language = bookLanguage;
		bookInfo.summary = bookPassword;
		// Without an id in the intent, looks the book up by path in the history and stays at -1
		// when not found. The id goes into the record and to SettingsManager, so settings read
		// after this belong to this book.
		if (bookId < 0) {
			if (bookDatabase.findBookIdByPath(name) != null) {
				bookId = bookDatabase.findBookIdByPath(bookName).intValue();
			} else {
				bookId = -1;
			}
		}
		int id = bookInfo.version = bookId;
		settingsManager.setBookId(id);
		// A fresh property set after setBookId, replacing the one made before the book was known.
		settings = settingsManager.newProperties();
		translatorEnabled = settingsManager.getBoolean("myreader.customer.translator.enabled", false);
		if (translatorEnabled) {
			translatorAppId = settingsManager.getString("myreader.customer.translator.appid");
			translatorPassword = settingsManager.getString("myreader.customer.translator.passwd");
		}
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Reads densityDpi by reflection; any failure keeps 160.
		try {
			Field field = metrics.getClass().getField("densityDpi");
			if (field != null) {
				Object value = field.get(metrics);
				if (value != null && value instanceof Integer) {
					densityDpi = (Integer) value;
				}
			}
		} catch (Exception e) {
		}
		marginSize = getDensityDpi() / 8;
		backlightControl = new ScreenBacklightControl();
		// With the trackball setting on, the screen is fixed to landscape (ActivityInfo code 0).
		if (settings.getBoolean("app.trackball.disabled", false)) {
			setRequestedOrientation(0);
		}
		initCloudSync();
		AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "ReaderViewActivity onCreate out time = " + SystemClock.elapsedRealtime());
		AppInstrumentation.onActivityCreateEnd();
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "ReaderViewActivity onCreateView in time = " + SystemClock.elapsedRealtime());
		// Runs for each view this activity inflates. Popups anchor to the window's decor view
		// (set in onCreate), not to the parent passed here, which changes with every inflation.
		View view = super.onCreateView(parent, name, context, attrs);
		AppLogger.logLeveled(module, level, "ReaderViewActivity onCreateView out time = " + SystemClock.elapsedRealtime());
		return view;
	}

	/**
	 * Tears down in order: cloud sync, wake lock, sync client, speech, ads, then saves progress
	 * and closes the document before destroying the reader, and finally posts closeBookDatabase
	 * with a 1000 ms delay.
	 */
	@Override
	protected void onDestroy() {
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "ReaderViewActivity onDestroy in time = " + SystemClock.elapsedRealtime());
		syncBookToCloud();
		releaseResources();
		resumed = false;
		if (cloudProvider != null) {
			cloudProvider = null;
		}
		if (cloudSyncClient != null) {
			cloudSyncClient.release();
			cloudSyncClient = null;
		}
		shutdownTts();
		hideReaderLayout();
		ttsReceiver = null;
		if (readerView != null) {
			readerView.saveProgress();
			readerView.closeDocument();
			readerView.destroy();
			readerView = null;
		}
		BookMangler.uninit();
		readerViewLayout = null;
		rootView = null;
		final ReaderViewActivity self = this;
		TaskExecutor.getInstance().postDelayed(() -> self.closeBookDatabase(), 1000L);
		languageCheckBoxes.clear();
		super.onDestroy();
		AppLogger.logLeveled(module, level, "ReaderViewActivity onDestroy out time = " + SystemClock.elapsedRealtime());
	}

	/**
	 * Volume keys go to the reader only while the read-aloud panel is closed; with it open they
	 * reach the system. Back clears the last location, dismisses a reader popup if one is shown,
	 * and otherwise lets the reader consume it or finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && ttsPopup == null) {
				if (readerView != null && readerView.onVolumeKey(keyCode, event)) {
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
		if (bookDatabase != null) {
			bookDatabase.clearLastLocation();
		}
		if (readerView != null) {
			if (readerView.isPopupShown()) {
				readerView.dismissPopup();
			} else {
				SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
				SyslogLevel level = SyslogLevel.LOG_DEBUG;
				AppLogger.logLeveled(module, level, "ReaderViewActivity onKeyDown in time = " + SystemClock.elapsedRealtime());
				if (readerView != null) {
					if (readerView.consumeBackPress()) {
						// Returning false hands the event back to default handling.
						return false;
					}
					resumed = false;
					setResult(RESULT_FIRST_USER, getIntent());
					finish();
				}
				AppLogger.logLeveled(module, level, "ReaderViewActivity onKeyDown out time = " + SystemClock.elapsedRealtime());
			}
		} else {
			// No reader (the book failed to open): Back still leaves.
			resumed = false;
			setResult(RESULT_FIRST_USER, getIntent());
			finish();
		}
		return true;
	}

	/**
	 * Only flags state here; progress is saved in onStop.
	 */
	@Override
	protected void onPause() {
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "ReaderViewActivity onPause in time = " + SystemClock.elapsedRealtime());
		resumed = false;
		paused = true;
		super.onPause();
		AppLogger.logLeveled(module, level, "ReaderViewActivity onPause out time = " + SystemClock.elapsedRealtime());
	}

	/**
	 * Reloads the translator type and restarts backlight control; resumed is set first because
	 * onUserActivity gives up the wake lock when the activity is not resumed.
	 */
	@Override
	protected void onResume() {
		AppInstrumentation.onActivityResumeBegin(getClass().getName());
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "ReaderViewActivity onResume in time = " + SystemClock.elapsedRealtime());
		paused = false;
		resumed = true;
		if (settingsManager != null) {
			translatorType = settingsManager.getInt("myreader.customer.translator.type", 1);
		}
		if (backlightControl != null) {
			backlightControl.onUserActivity();
		}
		super.onResume();
		AppLogger.logLeveled(module, level, "ReaderViewActivity onResume out time = " + SystemClock.elapsedRealtime());
		AppInstrumentation.onActivityResumeEnd();
	}

	/**
	 * Starts the reading-time clock; a reader that is already open is just shown again, otherwise
	 * the book is opened from the content URI, else from the BookRecord, else by name.
	 */
	@Override
	protected void onStart() {
		AppInstrumentation.onActivityStartBegin(getClass().getName());
		AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "ReaderViewActivity onStart in time = " + SystemClock.elapsedRealtime());
		started = true;
		resumed = true;
		paused = false;
		super.onStart();
		readingStartTime = System.currentTimeMillis() / 1000L;
		if (isReaderReady()) {
			reopenBook();
			AppInstrumentation.onActivityStartEnd();
			return;
		}
		if (bookUri != null && bookUri.length() > 0) {
			Uri uri = Uri.parse(bookUri);
			if (uri != null) {
				ContentResolver contentResolver = getContentResolver();
				try {
					// If opening the stream throws, the cannot-load message is shown and no reader
					// is created.
					InputStream stream = contentResolver.openInputStream(uri);
					ReaderViewActivity self = this;
					runInReader(() -> self.loadBookFromStream(stream, uri));
				} catch (Exception e) {
					new MessageDialog(this).showHelpMessage(hostActivity.getResources().getString(R.string.book_cannot_load));
				}
			}
		} else if (bookInfo != null) {
			ReaderViewActivity self = this;
			runInReader(() -> self.openBookRecord());
		} else {
			ReaderViewActivity self = this;
			runInReader(() -> self.openBookByName());
		}
		AppLogger.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "ReaderViewActivity onStart out time = " + SystemClock.elapsedRealtime());
		AppInstrumentation.onActivityStartEnd();
	}

	/**
	 * Cancels pending executor tasks, saves progress, syncs, releases the backlight, then adds the
	 * elapsed seconds to the book's reading time: start 1000 and stop 1600 add 600. No time is
	 * added when the difference is zero or negative.
	 */
	@Override
	protected void onStop() {
		SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
		SyslogLevel level = SyslogLevel.LOG_DEBUG;
		AppLogger.logLeveled(module, level, "ReaderViewActivity onStop in time = " + SystemClock.elapsedRealtime());
		TaskExecutor.getInstance().cancelAll();
		started = false;
		readingStopTime = System.currentTimeMillis() / 1000L;
		resumed = false;
		if (readerView != null) {
			readerView.saveProgress();
		}
		syncBookToCloud();
		stopScreenControl();
		super.onStop();
		if (bookDatabase != null) {
			if (readingStartTime > 0L && readingStopTime - readingStartTime > 0L) {
				bookDatabase.updateBookProgress(bookName, (int) (readingStopTime - readingStartTime));
				AppLogger.logLeveled(module, level, "ReaderViewActivity update " + bookName + " reading time " + (readingStopTime - readingStartTime));
			}
		}
		AppLogger.logLeveled(module, level, "ReaderViewActivity onStop out time = " + SystemClock.elapsedRealtime());
	}

	/**
	 * Returns the line spacing percent: 120 before settings exist, 100 when unset.
	 */
	@Override
	public int getProgress() {
		if (settingsManager == null) {
			return 120;
		}
		return settingsManager.getInt("crengine.interline.space", 100);
	}

	/**
	 * Reads crengine.night.mode, which setAutoScroll writes.
	 */
	@Override
	public boolean isPlaying() {
		if(settingsManager == null) {
			return false;
		}
		return settingsManager.getBoolean("crengine.night.mode", false);
	}

	/**
	 * Loads the cover image stored for this book's file name; null when there is none.
	 */
	public Bitmap getBookCover() {
		return loadBitmap(getCoverPath(bookName));
	}

	/**
	 * Parses the book, adds it to the history and renders a cover a fifth of the screen height
	 * tall at a 3:4 ratio: a 2000 px screen gives 300 by 400. Any failure returns null.
	 */
	byte[] loadBookCover(String path, String password) {
		byte[] cover = null;
		try {
			BookRecord record = AddBookFromDirsActivity.parseBookInfo(path, password);
			if (record == null) {
				return null;
			}
			if (bookDatabase != null) {
				bookDatabase.insertBook(record);
			}
			int height = getResources().getDisplayMetrics().heightPixels / 5;
			int width = height * 3 / 4;
			record.summary = password;
			cover = AddBookFromDirsActivity.getBookCover(path, record, width, height);
		} catch (Exception e) {
		}
		return cover;
	}

	public String getBookPassword() {
		return bookPassword;
	}

	public boolean isCheckImageEnabled() {
		return settingsManager.getBoolean("crengine.doc.ckeckimage.enabled", false);
	}

	/**
	 * Releases the backlight without dropping the control object, so a later onResume can take the
	 * wake lock again.
	 */
	public void stopScreenControl() {
		if (backlightControl != null) {
			backlightControl.releaseBacklight();
		}
	}

	public boolean isCheckLinkEnabled() {
		return settingsManager.getBoolean("crengine.doc.ckecklink.enabled", false);
	}

	/**
	 * Uses the same source order as onStart but skips the ready check, so the book is loaded again
	 * into the existing reader.
	 */
	public void reloadBook() {
		if (bookUri != null && bookUri.length() > 0) {
			Uri uri = Uri.parse(bookUri);
			if (uri != null) {
				ContentResolver contentResolver = getContentResolver();
				try {
					InputStream stream = contentResolver.openInputStream(uri);
					ReaderViewActivity self = this;
					runInReader(() -> self.reloadBookFromStream(stream, uri));
				} catch (Exception e) {
					new MessageDialog(this).showHelpMessage(hostActivity.getResources().getString(R.string.book_cannot_load));
				}
			}
		} else if (bookInfo != null) {
			ReaderViewActivity self = this;
			runInReader(() -> self.reopenBookRecord());
		} else {
			ReaderViewActivity self = this;
			runInReader(() -> self.reopenBookByName());
		}
	}

	public ClipboardManager getClipboard() {
		return (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public View getRootView() {
		return rootView;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public boolean isEmbeddedFontsDisabled() {
		return !settingsManager.getBoolean("crengine.doc.embedded.fonts.enabled", true);
	}

	public boolean isKerningDisabled() {
		return !settingsManager.getBoolean("font.kerning.enabled", false);
	}

	public void setBookFormat(boolean bookFormat) {
		this.bookFormat = bookFormat;
	}

	/**
	 * Turns a 0-based page index into the 1-based number shown, capped at the page count: index 4
	 * of 10 gives 5, index 10 or more gives 10, and 0 pages give 0.
	 */
	private int toDisplayPage(int page, int pageCount) {
		return page < pageCount ? page + 1 : pageCount;
	}

	private static void emptyTask() {}

	private void onTtsIdle() {}

	private void onTtsStopped() {}

	public int getPageCount() {
		return 0;
	}

	public boolean isExpired() {
		return false;
	}

	public void applyWindowFlags(Window window) {}

	@Override
	protected void onRestart() {
		AppInstrumentation.onActivityRestartBegin(getClass().getName());
		super.onRestart();
		AppInstrumentation.onActivityRestartEnd();
	}

	/**
	 * Keeps the screen bright with a wake lock while the user is active, checks idle time on a
	 * timer, dims near the timeout and releases the lock after it. Its state lives mostly in
	 * activity fields (wakeLock, backlightPending, backlightTimerTask), so releaseResources and
	 * onStop reach it through this class.
	 */
	private class ScreenBacklightControl {
		long lastActivityTime = 0;

		public ScreenBacklightControl() {}

		public boolean isWakeLockHeld() {
			return wakeLock != null && wakeLock.isHeld();
		}

		/**
		 * Runs once per release cycle: it needs backlightPending and clears it. It records the
		 * activity time, creates the wake lock lazily, gives it up if the activity is not resumed,
		 * else acquires it and starts the timer with a first check after a tenth of the timeout
		 * (30 s for five minutes).
		 */
		public void onUserActivity() {
			if (!backlightPending)
				return;

			SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
			AppLogger.logMessage(module, "ScreenBacklightControl: onUserActivity created");
			backlightPending = false;

			lastUserActivityTime = BookFileUtils.currentUptime();
			lastActivityTime = SystemClock.uptimeMillis();

			if (!isScreenTimeoutEnabled())
				return;

			if (wakeLock == null) {
				if (powerManager == null) {
					Context appContext = getApplicationContext();
					if (appContext == null)
						return;
					powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				}
				// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myreader:screenlock");
			}
			if (!isReaderResumed()) {
				AppLogger.logMessage(module, "ScreenBacklightControl: user activity while not started");
				releaseBacklight();
				return;
			}
			if (!isWakeLockHeld()) {
				AppLogger.logMessage(module, "ScreenBacklightControl: acquiring WakeLock");
				wakeLock.acquire();
			}
			if (backlightTimerTask == null) {
				AppLogger.logMessage(module, "ScreenBacklightControl: timer task started");
				backlightTimerTask = new BacklightTimerTask();
				TaskExecutor.getInstance().postDelayed(backlightTimerTask, screenTimeout / 10);
			}
		}

		/**
		 * Re-arms onUserActivity, releases a held lock and clears the timer field, which makes an
		 * already posted timer run return at once.
		 */
		public void releaseBacklight() {
			backlightPending = true;
			if (wakeLock != null && wakeLock.isHeld()) {
				AppLogger.logMessage(SystemModule.MODULE_READERVIEW_ACTIVITY, "ScreenBacklightControl: wl.release()");
				wakeLock.release();
			}
			backlightTimerTask = null;
			lastActivityTime = 0;
		}

		/**
		 * With the 300000 ms timeout it checks every 30000 ms; once idle time passes 240000 ms it
		 * checks every 3750 ms and dims to 90% of the current brightness; past 300000 ms it
		 * releases the lock instead of posting itself again.
		 */
		private class BacklightTimerTask implements Runnable {
			@Override
			public void run() {
				if (backlightTimerTask == null)
					return; // canceled
				long timeout = BookFileUtils.uptimeSince(lastUserActivityTime);
				SystemModule module = SystemModule.MODULE_READERVIEW_ACTIVITY;
				AppLogger.logMessage(module, "ScreenBacklightControl: timer task, lastActivityMillis = " + timeout);
				int nextInterval = screenTimeout / 10;
				boolean dimming = false;
				if (timeout > screenTimeout * 8 / 10) {
					nextInterval = nextInterval / 8;
					dimming = true;
				}
				if (timeout > screenTimeout) {
					AppLogger.logMessage(module, "ScreenBacklightControl: interval is expired");
					releaseBacklight();
				} else {
					TaskExecutor.getInstance().postDelayed(backlightTimerTask, nextInterval);
					if (dimming)
						setScreenBrightness(-0.9f);
				}
			}
		}
	}

	/**
	 * No-op base for executor tasks, so subclasses override only the callbacks they need.
	 */
	abstract class TaskCallbackBase implements TaskExecutor.Task {
		@Override
		public void fail(Exception e) {
		}

		@Override
		public void done() {}
	}
}
