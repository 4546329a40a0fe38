/*
 * Shows a list of network book sources (a Wi-Fi server screen, cloud sync, FTP, Calibre and two
 * web catalogues) and sends each tap to a config popup or to another activity. Each row is a
 * ServerSettings object in serverList. loadServerConfig fills these objects from the shared
 * SettingsProperties by type id, and saveServerConfig writes them back, with the cloud-sync values
 * also copied into PreferenceStore. Cloud sync picks a provider in startCloudSync and authorizes
 * it; the sign-in result comes back on cloudLoginHandler, which updates the status label and
 * cloudLogin. FTP listing and download are driven by numbered messages on ftpHandler, which fill a
 * directory popup and a download popup and import the finished file into BookDatabase.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.myreader;
import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;
import com.elbelix.myreader.ui.bookshelf.SettingsManager;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import com.elbelix.myreader.ui.bookshelf.SettingsProperties;

import app.services.ReaderServiceManager;
import app.cloud.drive.CloudProvider;
import app.net.ServerSettings;
import app.net.FtpController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.jetbrains.annotations.NotNull;

/**
 * Almost every method reads resources through the activity field, so the popups and handlers here
 * must only run while the fragment is attached. The two handlers, the popups and the adapters all
 * share the fragment's fields rather than receiving state as arguments.
 */
public class NetworksFragment extends Fragment {
    /**
     * Keys under which saveServerConfig and loadServerConfig keep the type 8 (Calibre) row in
     * settingsProps. The jsenable key holds the ServerSettings isUseProxy value, which the
     * JavaScript switch in showCalibreConfig edits.
     */
    private static final String PropertyKeyCalibreUrl = "myreader.netstorage.calibre.url";
    private static final String PropertyKeyCalibreAccount = "myreader.netstorage.calibre.account";
    private static final String PropertyKeyCalibrePasswd = "myreader.netstorage.calibre.passwd";
    private static final String PropertyKeyCalibreJsenable = "myreader.netstorage.calibre.jsenable";
    /**
     * Keys for the type 2 (FTP) row. Unlike the others they are package-private, so other classes
     * in this package can read the same stored FTP settings. When no encoding is stored,
     * loadServerConfig falls back to "utf-8".
     */
    static final String PropertyKeyFtpserverUrl = "myreader.netstorage.ftpserver.url";
    static final String PropertyKeyFtpserverAccount = "myreader.netstorage.ftpserver.account";
    static final String PropertyKeyFtpserverPasswd = "myreader.netstorage.ftpserver.passwd";
    static final String PropertyKeyFtpserverEncoding = "myreader.netstorage.ftpserver.encoding";

    /**
     * Keys for the type 11 (cloud sync) row. The servertype key holds the sort mode chosen in the
     * picker (0 or 1 there). The .en key holds isFlagO, which the start/stop button toggles.
     */
    private static final String PropertyKeyCloudsyncServertype = "myreader.netstorage.cloudsync.servertype";
    private static final String PropertyKeyCloudsyncBookEnable = "myreader.netstorage.cloudsync.book.en";
    private static final String PropertyKeyCloudsyncBookmarkEnable = "myreader.netstorage.cloudsync.bookmark.en";
    private static final String PropertyKeyCloudsyncBooknotesEnable = "myreader.netstorage.cloudsync.booknotes.en";
    private static final String PropertyKeyCloudsyncConfigEnable = "myreader.netstorage.cloudsync.config.en";
    private static final String PropertyKeyCloudsyncEnable = "myreader.netstorage.cloudsync.en";

    /**
     * Set in both onAttach overloads and again in onCreate. Most methods dereference it without a
     * null check.
     */
    private Activity activity;
    private BannerAdController adBanner;
    private ListView netListView;
    private BookDatabase bookDatabase;
    private Menu optionsMenu;
    /**
     * Read by the listing, download and handler code. showFtpDirList returns at once while it is
     * null, and dismissing the directory popup sets it back to null.
     */
    private FtpController ftpClient = null;
    private boolean pendingFlag = false;
    /**
     * Non-null only while the directory popup is shown. showFtpDirList uses it to decide between
     * building a new popup and refreshing the one already open.
     */
    AnimatedPopupWindow ftpDirListPopup = null;
    FtpDirAdapter ftpDirAdapter = null;
    /**
     * Receives status text from ftpHandler cases 1 to 4. Only case 3 dismisses it, so after a
     * connect or listing failure it stays on screen showing the error.
     */
    ProgressDialog connectProgress = null;
    /**
     * Both download fields are cleared when the popup is dismissed. The download messages check
     * them for null, so progress or completion that arrives after a dismiss changes nothing.
     */
    AnimatedPopupWindow fileDownPopup = null;
    ProgressBar fileDownProgress = null;
    AnimatedPopupWindow serverConfigPopup = null;
    ProgressBar spareProgressBar = null;
    private long lastAttemptMillis = 0L;
    private String pendingPath = null;
    private SettingsManager settingsStore;
    private SettingsProperties settingsProps;
    /**
     * Snapshot of the current FTP directory taken from sortedFiles in showFtpDirList.
     * FtpDirAdapter reads it for every count, item and row.
     */
    private FTPFile[] ftpEntries = null;
    AnimatedPopupWindow spareLayoutPopup = null;
    /**
     * Non-null only while the cloud-sync popup is open; its dismiss listener clears it.
     * cloudLoginHandler checks it before repainting the status label.
     */
    private AnimatedPopupWindow cloudSyncPopup = null;
    /**
     * When true, showCloudSyncConfig wires the server label and the expand icon to open the server
     * picker.
     */
    private boolean cloudSpinnerEnabled = true;
    private int cloudServerType = 3;
    /**
     * Set while the cloud-sync popup is open. The picker rewrites its text when the user chooses a
     * different server type.
     */
    private TextView cloudServerLabel = null;
    private ImageView cloudExpandIcon = null;
    /**
     * Built by addDefaultServers. showServerList hands these same objects to each new adapter, so
     * edits made in the config popups persist across list rebuilds.
     */
    private ArrayList<ServerSettings> serverList;
    /**
     * 0 means not signed in, 1 signed in and 2 sign-in failed. It picks the colour and text of the
     * status label and decides whether showCloudSyncConfig starts sync on its own.
     */
    private int cloudLoginState = 0/*none*/;
    /**
     * Receives the sign-in outcome, since startCloudSync passes this handler to the provider's
     * authorize. Only messages whose arg1 is 2001 are handled: what 0 counts as success and any
     * other value as failure. Each outcome shows a toast, repaints the status label if the popup
     * is open, and records the state in cloudLogin.
     */
    private Handler cloudLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 2001) {
                LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "MSG_CLOUD_SIGNIN : " + msg.what);
                if (msg.what == 0) {
                    if (activity != null) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.cloud_login_success), Toast.LENGTH_SHORT).show();
                    }
                    if (cloudSyncPopup != null) {
                        TextView textViewStatus = (TextView) cloudSyncPopup.findContentView(R.id.textViewLoginStatus);
                        if (textViewStatus != null) {
                            textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorMyGreen));
                            textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_login_success));
                        }
                    }
                    cloudLoginState = 1/*success*/;
                } else {
                    if (activity != null) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.cloud_login_failed), Toast.LENGTH_SHORT).show();
                    }
                    if (cloudSyncPopup != null) {
                        TextView textViewStatus = (TextView) cloudSyncPopup.findContentView(R.id.textViewLoginStatus);
                        if (textViewStatus != null) {
                            textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorMyOrange));
                            textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_login_failed));
                        }
                    }
                    cloudLoginState = 2/*failed*/;
                }
                // cloudLogin is null when cloud sync was off at onStart, so it is created here.
                // That way a later getSyncStatus call sees this result, and startCloudSync skips
                // authorize once status 1 is stored.
                if (cloudLogin != null) {
                    cloudLogin.setSyncMode(cloudLoginState);
                } else {
                    cloudLogin = new CloudSyncClient(activity);
                    if (cloudLogin != null) {
                        cloudLogin.setSyncMode(cloudLoginState);
                    }
                }
            }
        }
    };
    /**
     * Chosen in startCloudSync from the server's sort mode. It is dropped and chosen again when
     * its version no longer matches the stored sync type. It receives login results in
     * onActivityResult and is logged out in onDestroy.
     */
    private CloudProvider cloudSyncService = null;
    /**
     * Message protocol driven by the what code: 1 connected (start listing), 2 connect failed, 3
     * listing ready, 4 listing failed, 5 download finished, 6 download failed, 7 download
     * progress. Text travels in the "ReturnMsg" bundle key, except case 5, which uses "Filename".
     * For failure and progress messages a null text becomes "", so the appended message never
     * reads "null".
     */
    private Handler ftpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message message = (Message) msg;
            String returnMsg = null;
            switch (msg.what) {
                // Listing starts only when the connect progress dialog exists. A connect message
                // that arrives with no dialog shown is ignored.
                case 1: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (connectProgress != null) {
                        connectProgress.setMessage(getString(R.string.ftpclient_connect_success));
                        startFtpListing();
                    }
                    break;
                }

                case 2: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (returnMsg == null) returnMsg = "";
                    if (connectProgress != null) {
                        connectProgress.setMessage(getString(R.string.ftpclient_connect_failed) + "\n" + returnMsg);
                    }
                    break;
                }

                // The directory list is shown even when connectProgress is null. Only the dialog
                // update depends on it.
                case 3: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (connectProgress != null) {
                        connectProgress.setMessage(getString(R.string.ftpclient_listdir_success));
                        connectProgress.dismiss();
                    }
                    showFtpDirList();
                    break;
                }

                case 4: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (returnMsg == null) returnMsg = "";
                    if (connectProgress != null) {
                        connectProgress.setMessage(getString(R.string.ftpclient_listdir_failed) + "\n" + returnMsg);
                    }
                    break;
                }

                // The file name passed on is the value of the "Filename" key. onDownloadSuccess
                // uses it as the path to import.
                case 5: {
                    returnMsg = (String) message.getData().getString("Filename");
                    NetworksFragment.this.onDownloadSuccess(returnMsg);
                    break;
                }

                case 6: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (returnMsg == null) returnMsg = "";
                    NetworksFragment.this.showDownloadFailed(returnMsg);
                    break;
                }

                // The progress text must be an integer string, because updateDownloadProgress
                // parses it with Integer.parseInt.
                case 7: {
                    returnMsg = message.getData().getString("ReturnMsg");
                    if (returnMsg == null) returnMsg = "";
                    NetworksFragment.this.updateDownloadProgress(returnMsg);
                    break;
                }

                default:
                    break;
            }
        }
    };
    /**
     * Created in onStart when cloud sync is enabled, or by cloudLoginHandler. A getSyncStatus of 1
     * means signed in: startCloudSync then skips authorize, and stopCloudSync only stops the
     * provider in that state. Released in onDestroy.
     */
    private CloudSyncClient cloudLogin = null;

    /**
     * Launches MainActivity and finishes the host activity. The isAdded guard matters because
     * startActivity on a fragment that is not attached throws IllegalStateException.
     */
    private void returnToMain() {
        if (isAdded()) {
            Intent goBack = new Intent(activity, MainActivity.class);
            startActivity(goBack);
            activity.finish();
        }
    }

    /**
     * Maps a cloud server type to its display name. Types 0, 1 and 2 have their own strings and
     * any other value gets the "unknown" string. The picker adapter offers only 0 and 1.
     */
    private String getCloudServerName(int type) {
        String name = activity.getResources().getString(R.string.unknown);
        switch (type) {
            case 0:
                name = activity.getResources().getString(R.string.ns_cloudsync_server_huawei);
                break;
            case 1:
                name = activity.getResources().getString(R.string.ns_cloudsync_server_baidu);
                break;
            case 2:
                name = activity.getResources().getString(R.string.ns_cloudsync_server_onedrive);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Sets the cloud sync status of every book returned by getSyncedBooks to 0. startCloudSync
     * calls this only when delete-sync is disabled. After onDestroy has nulled bookDatabase it
     * does nothing.
     */
    private void resetBookStatus() {
        if (bookDatabase != null) {
            List<BookRecord> bookList = bookDatabase.getSyncedBooks();
            for (BookRecord book : bookList) {
                bookDatabase.updateCloudSyncStatus(book.fileName, 0);
            }
        }
    }

    /**
     * While sync is marked running (isFlagO), a help message is shown instead of the picker, so
     * the server type cannot change mid-sync. Otherwise a popup list of CloudServerAdapter rows
     * opens. With no anchor it is placed at screen offset (x, y).
     */
    private void showCloudServerPicker(Activity curActivity, ServerSettings server, View dropDownAnchor, int resLayoutId, boolean outsideTouchable, boolean focusable, int x, int y) {
        boolean lockedEnabled = server.isFlagO();
        if (lockedEnabled) {
            MessageDialog dlg = new MessageDialog(curActivity);
            dlg.showHelpMessage(getResources().getString(R.string.cloud_already_started));
        } else {
            AnimatedPopupWindow cloudPathPopup = new AnimatedPopupWindow(
                    curActivity, resLayoutId, false, false);
            cloudPathPopup.setFocusable(true);
            if (dropDownAnchor != null) {
                cloudPathPopup.showAtAnchor(dropDownAnchor, x, y);
            } else {
                cloudPathPopup.showAtOffset(x, y);
            }
            ListView sortListView = (ListView) cloudPathPopup.findContentView(R.id.listViewSortMethod);
            if (sortListView != null) {
                CloudServerAdapter adapter = new CloudServerAdapter();
                sortListView.setAdapter(adapter);
                // Preselects the stored sort mode so its check box is visible when the list opens.
                adapter.setSelected(server.getSortMode());
                adapter.notifyDataSetChanged();
                sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The popup closes on any choice, but the server and label change only
                        // when the choice differs from the current sort mode. The new mode reaches
                        // storage only when saveServerConfig runs on back, start or stop.
                        Integer item = adapter.getItem(i);
                        adapter.setSelected(item);
                        adapter.notifyDataSetChanged();
                        cloudPathPopup.dismiss();
                        if (server.getSortMode() != item.intValue()) {
                            server.setSortMode(item);
                            if (cloudServerLabel != null) {
                                cloudServerLabel.setText(getCloudServerName(item.intValue()));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs in this order: reset book sync statuses when delete-sync is off, reset the shelf sync
     * time, store the sync type, drop a provider whose version differs, pick a provider, then
     * authorize unless already signed in. Sort mode 0 uses ReaderServiceManager's cloud storage
     * and 1 uses BaiduCloudStorage. Any other mode leaves no provider, so nothing is authorized.
     */
    private void startCloudSync(ServerSettings server) {
        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "StartCloudSyncService");
        if (PreferenceStore.isCloudDeleteSyncEnabled(activity) == false) {
            resetBookStatus();
        }
        myreader.resetBookShelfSyncTime();
        // The type must be stored before the version check below, because that check compares
        // against the stored type, not the server object.
        if (PreferenceStore.getCloudSyncType(activity) != server.getSortMode()) {
            PreferenceStore.setCloudSyncType2(activity, server.getSortMode());
        }
        // Example: with the stored type 1 and a provider whose version is 0, the provider is
        // discarded and the Baidu provider is picked below.
        if (cloudSyncService != null && cloudSyncService.getVersion() != PreferenceStore.getCloudSyncType(activity)) {
            cloudSyncService = null;
        }
        if (cloudSyncService == null) {
            if (server.getSortMode() == 0) {
                cloudSyncService = ReaderServiceManager.getInstance().getCloudStorage();
            } else if (server.getSortMode() == 1) {
                cloudSyncService = BaiduCloudStorage.getInstance();
            } else {
                cloudSyncService = null;
            }
        }
        // already signed in
        if (cloudLogin != null && cloudLogin.getSyncStatus() == 1) {
            return;
        }
        if (cloudSyncService != null) {
            cloudSyncService.authorize(activity, this, cloudLoginHandler);
        }
    }

    /**
     * When cloudLogin exists and its status is not 1, this returns without stopping the provider.
     * When cloudLogin is null, stopSync is still called on any provider.
     */
    private void stopCloudSync(ServerSettings server) {
        if (cloudLogin != null) {
            if (cloudLogin.getSyncStatus() != 1/*successful*/) {
                return;
            }
            cloudLogin.getSyncState();
        }
        if (cloudSyncService != null) {
            cloudSyncService.stopSync();
        }
    }

    /**
     * Posted one second after onStart, and only when cloudLogin is non-null, which this method
     * requires.
     */
    private void refreshCloudLoginState() {
        cloudLoginState = cloudLogin.getSyncStatus();
    }

    /**
     * Each switch writes straight into the server object. Nothing is stored until saveServerConfig
     * runs on back, start or stop. If the stored enabled flag is on while nothing is signed in,
     * opening this popup saves the settings and starts sync on its own.
     */
    private void showCloudSyncConfig(final ServerSettings server) {
        cloudSyncPopup = new AnimatedPopupWindow(activity, R.layout.ns_cloudsync_activity, true, true);
        cloudSyncPopup.setFocusable(true);
        cloudSyncPopup.showAtGravity(Gravity.TOP);
        cloudSyncPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field stops cloudLoginHandler and the start/stop code from touching
                // a label that is no longer shown.
                cloudSyncPopup = null;
            }
        });
        final View backView = (ImageView) cloudSyncPopup.findContentView(R.id.imageViewNetStorageConfigBack);
        if (backView != null) {
            ((View) backView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves before dismissing, so the switch and picker edits made in this popup
                    // are persisted.
                    saveServerConfig(server);
                    cloudSyncPopup.dismiss();
                }
            });
        }
        final TextView textViewServerType = (TextView) cloudSyncPopup.findContentView(R.id.textViewServerType);
        if (textViewServerType != null) {
            textViewServerType.setText(activity.getResources().getString(R.string.configure) + " " + activity.getResources().getString(R.string.storage_type_cloudsync));
        }
        if (cloudSpinnerEnabled) {
            // The picker opens under the label: x is its left edge on screen and y is its screen
            // top plus getBottom. Example: a label at screen y 300 whose getBottom is 48 gives y
            // 348.
            cloudServerLabel = (TextView) cloudSyncPopup.findContentView(R.id.textViewCurrentCloudServer);
            if (cloudServerLabel != null) {
                cloudServerLabel.setFocusable(true);
                cloudServerLabel.setFocusableInTouchMode(false);
                cloudServerType = server.getSortMode();
                cloudServerLabel.setText(getCloudServerName(server.getSortMode()));
                cloudServerLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int x = 0;
                        int y = 0;
                        if (cloudServerLabel != null) {
                            int[] location = new int[2];
                            cloudServerLabel.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1] + cloudServerLabel.getBottom();
                        }
                        showCloudServerPicker(activity, server, null, R.layout.spin_list, false, true, x, y);
                    }
                });
            }
            // The expand icon opens the same picker at the same place as tapping the label,
            // computed from the label's position.
            cloudExpandIcon = (ImageView) cloudSyncPopup.findContentView(R.id.imageViewShowExpand);
            if (cloudExpandIcon != null) {
                ((View) cloudExpandIcon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int x = 0;
                        int y = 0;
                        if (cloudServerLabel != null) {
                            int[] location = new int[2];
                            cloudServerLabel.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1] + cloudServerLabel.getBottom();
                        }
                        if (cloudServerLabel != null) {
                            showCloudServerPicker(activity, server, null, R.layout.spin_list, false, false, x, y);
                        } else {
                            showCloudServerPicker(activity, server, null, R.layout.spin_list, false, false, x, y);
                        }
                    }
                });
            }
        }
        TextView textViewStatus = null;
        ImageButton helpButton = (ImageButton) cloudSyncPopup.findContentView(R.id.imageButtonCloudSpaceHelp);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.cloud_server_type_help));
                }
            });
        }
        // The delete-sync switch is kept in the server's WrapLines flag. saveServerConfig stores
        // it through PreferenceStore's delete-sync setting, not through settingsProps.
        Switch swtch = (Switch) cloudSyncPopup.findContentView(R.id.switchBookDeleteSyncEnable);
        if (swtch != null) {
            swtch.setChecked(server.isWrapLines());
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    server.setWrapLines(isChecked);
                }
            });
        }
        helpButton = (ImageButton) cloudSyncPopup.findContentView(R.id.imageButtonBookDeleteSyncHelp);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.books_cloud_delete_sync_help));
                }
            });
        }
        // Bookmark sync is kept in SaveHistory, which is stored under the bookmark key.
        swtch = (Switch) cloudSyncPopup.findContentView(R.id.switchBookmarkSyncEnable);
        if (swtch != null) {
            swtch.setChecked(server.isSaveHistory());
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    server.setSaveHistory(isChecked);
                }
            });
        }
        // Book-notes sync is kept in AutoSave, which is stored under the booknotes key.
        swtch = (Switch) cloudSyncPopup.findContentView(R.id.switchBooknotesSyncEnable);
        if (swtch != null) {
            swtch.setChecked(server.isAutoSave());
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    server.setAutoSave(isChecked);
                }
            });
        }
        // Config sync is kept in FlagN, which is stored under the config key.
        swtch = (Switch) cloudSyncPopup.findContentView(R.id.switchConfigSyncEnable);
        if (swtch != null) {
            swtch.setChecked(server.isFlagN());
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    server.setFlagN(isChecked);
                }
            });
        }
        // Takes the latest status from cloudLogin before painting the label, so a sign-in that
        // finished while the popup was closed shows correctly.
        if (cloudLogin != null) {
            cloudLoginState = cloudLogin.getSyncStatus();
        }
        textViewStatus = (TextView) cloudSyncPopup.findContentView(R.id.textViewLoginStatus);
        if (textViewStatus != null) {
            // The login state is shown only while sync is marked on. When sync is off the label
            // always reads "none", whatever cloudLoginState holds.
            if (server.isFlagO()) {
                switch (cloudLoginState) {
                    case 0/*none*/:
                        textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                        textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_none));
                        break;
                    case 1/*success*/:
                        textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorMyGreen));
                        textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_login_success));
                        break;
                    case 2/*failed*/:
                        textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorMyOrange));
                        textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_login_failed));
                        break;
                    default:
                        break;
                }
            } else {
                textViewStatus.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                textViewStatus.setText(activity.getResources().getString(R.string.cloud_login_status_none));
            }
        }
        boolean isLocked = server.isFlagO();
        final Button connectButton = (Button) cloudSyncPopup.findContentView(R.id.buttonConnectServer);
        if (connectButton != null) {
            if (isLocked == false) {
                connectButton.setBackgroundColor(activity.getResources().getColor(R.color.colorMyGreen));
                connectButton.setText(activity.getResources().getString(R.string.ns_cloudsync_start));
            } else {
                connectButton.setBackgroundColor(activity.getResources().getColor(R.color.colorMyOrange));
                connectButton.setText(activity.getResources().getString(R.string.ns_cloudsync_stop));
                // Auto-start happens only for state 0. A state of 2 (failed) leaves the button
                // showing stop without retrying until the user toggles it.
                if (cloudLoginState == 0/*not login*/) {
                    saveServerConfig(server);
                    startCloudSync(server);
                }
            }
            // Toggles on the current flag, not on the button text. Stop clears the flag, saves,
            // resets the label and state, then stops sync. Start sets the flag, saves, shows the
            // signing-in text and calls startCloudSync; the final status arrives through
            // cloudLoginHandler.
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean locked = server.isFlagO();
                    if (locked) {
                        server.setFlagO(false);
                        saveServerConfig(server);
                        TextView textViewLoginStatus = (TextView) cloudSyncPopup.findContentView(R.id.textViewLoginStatus);
                        if (textViewLoginStatus != null) {
                            textViewLoginStatus.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                            textViewLoginStatus.setText(activity.getResources().getString(R.string.cloud_login_status_none));
                        }
                        cloudLoginState = 0/*none*/;
                        connectButton.setBackgroundColor(activity.getResources().getColor(R.color.colorMyGreen));
                        connectButton.setText(activity.getResources().getString(R.string.ns_cloudsync_start));
                        stopCloudSync(server);
                    } else {
                        server.setFlagO(true);
                        saveServerConfig(server);
                        TextView textViewLoginStatus = (TextView) cloudSyncPopup.findContentView(R.id.textViewLoginStatus);
                        if (textViewLoginStatus != null) {
                            textViewLoginStatus.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                            textViewLoginStatus.setText(activity.getResources().getString(R.string.cloud_login_status_login));
                        }
                        connectButton.setBackgroundColor(activity.getResources().getColor(R.color.colorMyOrange));
                        connectButton.setText(activity.getResources().getString(R.string.ns_cloudsync_stop));
                        startCloudSync(server);
                    }
                }
            });
        }
    }

    /**
     * Writes the server's fields into settingsProps under the keys for its type and saves the
     * properties. Types 1, 9 and 10 have no case and are not stored. A null settingsProps means
     * nothing is written.
     */
    private void saveServerConfig(ServerSettings netServer) {
        switch (netServer.getTypeId()) {
            case 2:
                if (settingsProps != null) {
                    settingsProps.setProperty(PropertyKeyFtpserverUrl, netServer.getHostPortText());
                    settingsProps.setProperty(PropertyKeyFtpserverAccount, netServer.getLabel());
                    settingsProps.setProperty(PropertyKeyFtpserverPasswd, netServer.getSecret());
                    settingsProps.setProperty(PropertyKeyFtpserverEncoding, netServer.getEncoding());
                    settingsStore.saveProperties(settingsProps, -1, false);
                }
                break;
            case 8:
                if (settingsProps != null) {
                    settingsProps.setProperty(PropertyKeyCalibreUrl, netServer.getHostPortText());
                    settingsProps.setProperty(PropertyKeyCalibreAccount, netServer.getLabel());
                    settingsProps.setProperty(PropertyKeyCalibrePasswd, netServer.getSecret());
                    settingsProps.setBoolean(PropertyKeyCalibreJsenable, netServer.isUseProxy());
                    settingsStore.saveProperties(settingsProps, -1, false);
                }
                break;
            case 11: {
                if (settingsProps != null) {
                    settingsProps.setInt(PropertyKeyCloudsyncServertype, netServer.getSortMode());
                    settingsProps.setBoolean(PropertyKeyCloudsyncBookEnable, netServer.isShowIcons());
                    settingsProps.setBoolean(PropertyKeyCloudsyncBookmarkEnable, netServer.isSaveHistory());
                    settingsProps.setBoolean(PropertyKeyCloudsyncBooknotesEnable, netServer.isAutoSave());
                    settingsProps.setBoolean(PropertyKeyCloudsyncConfigEnable, netServer.isFlagN());
                    settingsProps.setBoolean(PropertyKeyCloudsyncEnable, netServer.isFlagO());
                    settingsStore.saveProperties(settingsProps, -1, false);
                    // The enabled flag, server type and delete-sync flag are also copied into
                    // PreferenceStore, which onStart and startCloudSync read instead of
                    // settingsProps.
                    PreferenceStore.setCloudSyncEnable2(activity, netServer.isFlagO());
                    PreferenceStore.setCloudSyncType2(activity, netServer.getSortMode());
                    PreferenceStore.setCloudDeleteSyncEnable2(activity, netServer.isWrapLines());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Overwrites the server's in-memory fields from settingsProps. Edits that were not saved are
     * lost the next time this runs, which includes every redraw of the FTP, Calibre and cloud
     * rows. Defaults: empty strings and "utf-8" for FTP, JavaScript off for Calibre, and for cloud
     * sync type 0, all four content flags on and sync off. Delete-sync comes from PreferenceStore.
     */
    private void loadServerConfig(ServerSettings netServer) {
        switch (netServer.getTypeId()) {
            case 2:
                if (settingsProps != null) {
                    netServer.setHostPort(settingsProps.getProperty(PropertyKeyFtpserverUrl, ""));
                    netServer.setLabel(settingsProps.getProperty(PropertyKeyFtpserverAccount, ""));
                    netServer.setSecret(settingsProps.getProperty(PropertyKeyFtpserverPasswd, ""));
                    netServer.setEncoding(settingsProps.getProperty(PropertyKeyFtpserverEncoding, "utf-8"));
                }
                break;
            case 8:
                if (settingsProps != null) {
                    netServer.setHostPort(settingsProps.getProperty(PropertyKeyCalibreUrl, ""));
                    netServer.setLabel(settingsProps.getProperty(PropertyKeyCalibreAccount, ""));
                    netServer.setSecret(settingsProps.getProperty(PropertyKeyCalibrePasswd, ""));
                    netServer.setUseProxy(settingsProps.getBoolean(PropertyKeyCalibreJsenable, false));
                }
                break;
            case 11: {
                if (settingsProps != null) {
                    int type = settingsProps.getInt(PropertyKeyCloudsyncServertype, 0);
                    boolean bookEn = settingsProps.getBoolean(PropertyKeyCloudsyncBookEnable, true);
                    boolean bookmarkEn = settingsProps.getBoolean(PropertyKeyCloudsyncBookmarkEnable, true);
                    boolean booknotesEn = settingsProps.getBoolean(PropertyKeyCloudsyncBooknotesEnable, true);
                    boolean configEn = settingsProps.getBoolean(PropertyKeyCloudsyncConfigEnable, true);
                    boolean en = settingsProps.getBoolean(PropertyKeyCloudsyncEnable, false);
                    // Unlike the other cloud values, delete-sync is read from PreferenceStore, the
                    // same place saveServerConfig writes it.
                    boolean deleteEn = PreferenceStore.isCloudDeleteSyncEnabled(activity);
                    netServer.setSortMode(type);
                    netServer.setShowIcons(bookEn);
                    netServer.setSaveHistory(bookmarkEn);
                    netServer.setAutoSave(booknotesEn);
                    netServer.setFlagN(configEn);
                    netServer.setFlagO(en);
                    netServer.setWrapLines(deleteEn);
                }
                break;
            }
            default:
                break;
        }
    }

    static final int RESOLVE_CLOUDSYNC_LOGIN = 1002;

    /**
     * Results with the cloud-sync request code are passed, intent included, to the current
     * provider's handleIntent. Results with other codes, or arriving while no provider is chosen,
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESOLVE_CLOUDSYNC_LOGIN) {
            if (cloudSyncService != null) {
                cloudSyncService.handleIntent(data);
            }
        }
    }

    /**
     * Does nothing while the host is empty. The port extra is sent as a string and only when
     * getPort is not -1, so the FTP activity receives no port when none was given.
     */
    private void openFtp(ServerSettings server) {
        if (server.getHost().length() <= 0) return;
        Intent intent = new Intent(activity, FtpClientActivity.class);
        intent.putExtra("ADDRESS", server.getHost());
        int port = server.getPort();
        if (-1 != port) {
            intent.putExtra("PORT", String.valueOf(port));
        }
        intent.putExtra("NAME", server.getLabel());
        intent.putExtra("PASSWORD", server.getSecret());
        intent.putExtra("ENCODING", server.getEncoding());
        if (isAdded()) startActivity(intent);
    }

    /**
     * Returns when getHostPort is empty. The URL sent is getHostPortText, the same value
     * saveServerConfig stores under the Calibre URL key.
     */
    private void openCalibre(ServerSettings server) {
        if (server.getHostPort().length() <= 0) return;
        // GutenbergActivity is the catalogue screen; it takes the "host:port" URL as http.
        Intent intent = new Intent(activity, GutenbergActivity.class);
        intent.putExtra("TITLE", activity.getResources().getString(R.string.storage_type_calibre_name));
        intent.putExtra("URL", server.getHostPortText());
        intent.putExtra("NAME", server.getLabel());
        intent.putExtra("PASSWORD", server.getSecret());
        intent.putExtra("ENCODING", server.getEncoding());
        intent.putExtra("JSENABLE", server.isUseProxy());
        if (isAdded()) startActivity(intent);
    }

    /**
     * The start URL is the site's address (or its setting's); only the label, secret, encoding and
     * isUseProxy come from the server settings.
     */
    private void openKgBook(ServerSettings server) {
        Intent intent = new Intent(activity, GutenbergActivity.class);
        intent.putExtra("TITLE", activity.getResources().getString(R.string.storage_type_kgbook));
        // The start page is read through this setting, whose default is the site's address.
        intent.putExtra("URL", System.getProperty("myreader.kgbook.url", "https://kgbook.com/"));
        intent.putExtra("NAME", server.getLabel());
        intent.putExtra("PASSWORD", server.getSecret());
        intent.putExtra("ENCODING", server.getEncoding());
        intent.putExtra("JSENABLE", server.isUseProxy());
        if (isAdded()) startActivity(intent);
    }

    /**
     * Same as openKgBook, with a different start URL and the screen's default title.
     */
    private void openGutenberg(ServerSettings server) {
        Intent intent = new Intent(activity, GutenbergActivity.class);
        // The start page is read through this setting, whose default is the site's address.
        intent.putExtra("URL", System.getProperty("myreader.gutenberg.url", "https://m.gutenberg.org/ebooks/"));
        intent.putExtra("NAME", server.getLabel());
        intent.putExtra("PASSWORD", server.getSecret());
        intent.putExtra("ENCODING", server.getEncoding());
        intent.putExtra("JSENABLE", server.isUseProxy());
        if (isAdded()) startActivity(intent);
    }

    /**
     * Opens the shared add-server layout with the JavaScript row hidden, pre-filled from the
     * server. Back saves and opens the FTP screen only when isConnect is true. Connect always
     * opens it but first refuses an empty address. config and server are the same object, so
     * saving server stores the edits made through config.
     */
    private void showFtpConfig(ServerSettings server, boolean isConnect) {
        final ServerSettings config = server;
        AnimatedPopupWindow ftpConfigPopup = new AnimatedPopupWindow(activity, R.layout.ns_add_server_activity, true, true);
        ftpConfigPopup.setFocusable(true);
        ftpConfigPopup.showAtGravity(Gravity.TOP);
        View jsenablelayout = (LinearLayout) ftpConfigPopup.findContentView(R.id.layoutJsEnable);
        if (jsenablelayout != null) {
            ((View) jsenablelayout).setVisibility(View.GONE);
        }
        TextView textViewServerType = (TextView) ftpConfigPopup.findContentView(R.id.textViewServerType);
        if (textViewServerType != null) {
            textViewServerType.setText(activity.getResources().getString(R.string.configure) + " " + activity.getResources().getString(R.string.storage_type_ftp_name));
        }
        EditText editTextUrl = (EditText) ftpConfigPopup.findContentView(R.id.editTextUrl);
        EditText editTextPort = (EditText) ftpConfigPopup.findContentView(R.id.editTextPort);
        EditText editTextUserName = (EditText) ftpConfigPopup.findContentView(R.id.editTextUserName);
        EditText editTextUserPassword = (EditText) ftpConfigPopup.findContentView(R.id.editTextPassword);
        Switch switchEncodingGb2312Enable = (Switch) ftpConfigPopup.findContentView(R.id.switchEncodingTypeGb2312Enable);
        if (editTextUrl != null) {
            editTextUrl.setText(config.getHost());
        }
        if (editTextPort != null) {
            if (config.getPort() != -1)
                editTextPort.setText(String.valueOf(config.getPort()));
        }
        if (editTextUserName != null) {
            editTextUserName.setText(config.getLabel());
        }
        if (editTextUserPassword != null) {
            editTextUserPassword.setText(config.getSecret());
        }
        if (switchEncodingGb2312Enable != null) {
            // Only the exact value "utf-8" leaves the switch off. Any other stored encoding, such
            // as "gb2312", shows it on.
            if (config.getEncoding().equals("utf-8")) {
                switchEncodingGb2312Enable.setChecked(false);
            } else {
                switchEncodingGb2312Enable.setChecked(true);
            }
            // The encoding change goes straight into the server object; saveServerConfig stores it
            // with the other type 2 keys when back or connect is pressed.
            switchEncodingGb2312Enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        config.setEncoding("gb2312");
                    } else {
                        config.setEncoding("utf-8");
                    }
                }
            });
        }
        final View backView = (ImageView) ftpConfigPopup.findContentView(R.id.imageViewNetStorageConfigBack);
        if (backView != null) {
            ((View) backView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back accepts an empty address and stores it. With an empty host, tapping the
                    // row opens this popup again instead of connecting.
                    String url = "";
                    if (editTextUrl != null) {
                        url = editTextUrl.getText().toString();
                        hideKeyboard(activity, editTextUrl);
                    }
                    String port = "";
                    if (editTextPort != null) {
                        port = editTextPort.getText().toString();
                        // drop ports that are not positive numbers
                        int p = DateUtils.parseIntOrDefault(port);
                        if (p <= 0) {
                            port = "";
                        }
                        hideKeyboard(activity, editTextPort);
                    }
                    String userName = "";
                    if (editTextUserName != null) {
                        userName = editTextUserName.getText().toString();
                        hideKeyboard(activity, editTextUserName);
                    }
                    String password = "";
                    if (editTextUserPassword != null) {
                        password = editTextUserPassword.getText().toString();
                        hideKeyboard(activity, editTextUserPassword);
                    }
                    // A port is appended only when the address has no colon. Example: "myhost"
                    // with port "2121" becomes "myhost:2121", while "myhost:21" keeps its own port
                    // and the port field is ignored.
                    if ((port.length() > 0) && (!url.contains(":"))) {
                        url = url + ":" + port;
                    }
                    config.setHostPort(url);
                    config.setLabel(userName);
                    config.setSecret(password);
                    saveServerConfig(server);
                    ftpConfigPopup.dismiss();
                    if (isConnect) {
                        openFtp(config);
                    }
                }
            });
        }
        View connectButton = (Button) ftpConfigPopup.findContentView(R.id.buttonConnectServer);
        if (connectButton != null) {
            ((View) connectButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "";
                    if (editTextUrl != null) {
                        url = editTextUrl.getText().toString();
                        hideKeyboard(activity, editTextUrl);
                    }
                    String port = "";
                    if (editTextPort != null) {
                        port = editTextPort.getText().toString();
                        // drop ports that are not positive numbers
                        int p = DateUtils.parseIntOrDefault(port);
                        if (p <= 0) {
                            port = "";
                        }
                        hideKeyboard(activity, editTextPort);
                    }
                    String userName = "";
                    if (editTextUserName != null) {
                        userName = editTextUserName.getText().toString();
                        hideKeyboard(activity, editTextUserName);
                    }
                    String password = "";
                    if (editTextUserPassword != null) {
                        password = editTextUserPassword.getText().toString();
                        hideKeyboard(activity, editTextUserPassword);
                    }
                    // An empty address shows an alert and returns with the popup still open, so
                    // nothing is saved.
                    if (url.length() <= 0) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                        dlg.setTitle(activity.getResources().getString(R.string.alert_inform));
                        dlg.setMessage(activity.getResources().getString(R.string.errmsg_address_null));
                        dlg.show();
                        return;
                    }
                    if ((port.length() > 0) && (!url.contains(":"))) {
                        url = url + ":" + port;
                    }
                    config.setHostPort(url);
                    config.setLabel(userName);
                    config.setSecret(password);
                    saveServerConfig(server);
                    ftpConfigPopup.dismiss();
                    openFtp(config);
                }
            });
        }
        ImageButton imageButtonUrlHelp = (ImageButton) ftpConfigPopup.findContentView(R.id.imageButtonUrlHelp);
        if (imageButtonUrlHelp != null) {
            imageButtonUrlHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_address_help));
                }
            });
        }
        ImageButton imageButtonPortHelp = (ImageButton) ftpConfigPopup.findContentView(R.id.imageButtonPortHelp);
        if (imageButtonPortHelp != null) {
            imageButtonPortHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_port_help));
                }
            });
        }
        ImageButton imageButtonUserNameHelp = (ImageButton) ftpConfigPopup.findContentView(R.id.imageButtonUserNameHelp);
        if (imageButtonUserNameHelp != null) {
            imageButtonUserNameHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_username_help));
                }
            });
        }
        ImageButton imageButtonPasswordHelp = (ImageButton) ftpConfigPopup.findContentView(R.id.imageButtonPasswordHelp);
        if (imageButtonPasswordHelp != null) {
            imageButtonPasswordHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_password_help));
                }
            });
        }
        ImageButton imageButtonEncodingTypeHelp = (ImageButton) ftpConfigPopup.findContentView(R.id.imageButtonEncodingTypeHelp);
        if (imageButtonEncodingTypeHelp != null) {
            imageButtonEncodingTypeHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_encodingtype_gb2312_help));
                }
            });
        }
    }

    /**
     * Same flow as showFtpConfig but centred, with the encoding row hidden and a JavaScript switch
     * shown. An address with no colon and no valid port gets port 8080.
     */
    private void showCalibreConfig(ServerSettings server, boolean isConnect) {
        final ServerSettings config = server;
        AnimatedPopupWindow calibreConfigPopup = new AnimatedPopupWindow(activity, R.layout.ns_add_server_activity, true, true);
        calibreConfigPopup.setFocusable(true);
        calibreConfigPopup.showAtGravity(Gravity.CENTER_VERTICAL);

        TextView textViewServerType = (TextView) calibreConfigPopup.findContentView(R.id.textViewServerType);
        if (textViewServerType != null) {
            textViewServerType.setText(activity.getResources().getString(R.string.configure) + " " + activity.getResources().getString(R.string.storage_type_calibre_name));
        }
        View layoutEncodingType = (LinearLayout) calibreConfigPopup.findContentView(R.id.layoutEncodingType);
        if (layoutEncodingType != null) {
            ((View) layoutEncodingType).setVisibility(View.GONE);
        }
        EditText editTextUrl = (EditText) calibreConfigPopup.findContentView(R.id.editTextUrl);
        EditText editTextPort = (EditText) calibreConfigPopup.findContentView(R.id.editTextPort);
        EditText editTextUserName = (EditText) calibreConfigPopup.findContentView(R.id.editTextUserName);
        EditText editTextUserPassword = (EditText) calibreConfigPopup.findContentView(R.id.editTextPassword);
        Switch switchJavaScriptEnable = (Switch) calibreConfigPopup.findContentView(R.id.switchJavaScriptEnable);
        if (editTextUrl != null) {
            editTextUrl.setText(config.getHost());
        }
        if (editTextPort != null) {
            if (config.getPort() != -1)
                editTextPort.setText(String.valueOf(config.getPort()));
        }
        if (editTextUserName != null) {
            editTextUserName.setText(config.getLabel());
        }
        if (editTextUserPassword != null) {
            editTextUserPassword.setText(config.getSecret());
        }
        if (switchJavaScriptEnable != null) {
            switchJavaScriptEnable.setChecked(config.isUseProxy());
            switchJavaScriptEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    config.setUseProxy(isChecked);
                }
            });
        }
        final View backView = (ImageView) calibreConfigPopup.findContentView(R.id.imageViewNetStorageConfigBack);
        if (backView != null) {
            ((View) backView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "";
                    if (editTextUrl != null) {
                        url = editTextUrl.getText().toString();
                        hideKeyboard(activity, editTextUrl);
                    }
                    String port = "";
                    if (editTextPort != null) {
                        port = editTextPort.getText().toString();
                        // drop ports that are not positive numbers
                        int p = DateUtils.parseIntOrDefault(port);
                        if (p <= 0) {
                            port = "";
                        }
                        hideKeyboard(activity, editTextPort);
                    }
                    String userName = "";
                    if (editTextUserName != null) {
                        userName = editTextUserName.getText().toString();
                        hideKeyboard(activity, editTextUserName);
                    }
                    String password = "";
                    if (editTextUserPassword != null) {
                        password = editTextUserPassword.getText().toString();
                        hideKeyboard(activity, editTextUserPassword);
                    }
                    // Example: "books.lan" with port "9000" becomes "books.lan:9000", and with no
                    // port it becomes "books.lan:8080". On back an empty address becomes ":8080",
                    // which is stored.
                    if ((port.length() > 0) && (!url.contains(":"))) {
                        url = url + ":" + port;
                    } else if (!url.contains(":")) {
                        url = url + ":8080";
                    }
                    config.setHostPort(url);
                    config.setLabel(userName);
                    config.setSecret(password);
                    saveServerConfig(server);
                    calibreConfigPopup.dismiss();
                    if (isConnect) {
                        openCalibre(config);
                    }
                }
            });
        }
        View connectButton = (Button) calibreConfigPopup.findContentView(R.id.buttonConnectServer);
        if (connectButton != null) {
            ((View) connectButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "";
                    if (editTextUrl != null) {
                        url = editTextUrl.getText().toString();
                        hideKeyboard(activity, editTextUrl);
                    }
                    String port = "";
                    if (editTextPort != null) {
                        port = editTextPort.getText().toString();
                        // drop ports that are not positive numbers
                        int p = DateUtils.parseIntOrDefault(port);
                        if (p <= 0) {
                            port = "";
                        }
                        hideKeyboard(activity, editTextPort);
                    }
                    String userName = "";
                    if (editTextUserName != null) {
                        userName = editTextUserName.getText().toString();
                        hideKeyboard(activity, editTextUserName);
                    }
                    String password = "";
                    if (editTextUserPassword != null) {
                        password = editTextUserPassword.getText().toString();
                        hideKeyboard(activity, editTextUserPassword);
                    }
                    if (url.length() <= 0) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                        dlg.setTitle(activity.getResources().getString(R.string.alert_inform));
                        dlg.setMessage(activity.getResources().getString(R.string.errmsg_address_null));
                        dlg.show();
                        return;
                    }
                    // Connect applies the same port rule after the empty-address check, so an
                    // address given without a port connects on 8080.
                    if ((port.length() > 0) && (!url.contains(":"))) {
                        url = url + ":" + port;
                    } else if (!url.contains(":")) {
                        url = url + ":8080";
                    }

                    config.setHostPort(url);
                    config.setLabel(userName);
                    config.setSecret(password);
                    saveServerConfig(server);
                    calibreConfigPopup.dismiss();
                    openCalibre(config);
                }
            });
        }
        ImageButton imageButtonUrlHelp = (ImageButton) calibreConfigPopup.findContentView(R.id.imageButtonUrlHelp);
        if (imageButtonUrlHelp != null) {
            imageButtonUrlHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_address_help));
                }
            });
        }
        ImageButton imageButtonPortHelp = (ImageButton) calibreConfigPopup.findContentView(R.id.imageButtonPortHelp);
        if (imageButtonPortHelp != null) {
            imageButtonPortHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_port_help));
                }
            });
        }
        ImageButton imageButtonUserNameHelp = (ImageButton) calibreConfigPopup.findContentView(R.id.imageButtonUserNameHelp);
        if (imageButtonUserNameHelp != null) {
            imageButtonUserNameHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_username_help));
                }
            });
        }
        ImageButton imageButtonPasswordHelp = (ImageButton) calibreConfigPopup.findContentView(R.id.imageButtonPasswordHelp);
        if (imageButtonPasswordHelp != null) {
            imageButtonPasswordHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_password_help));
                }
            });
        }
        ImageButton imageButtonJsEnableHelp = (ImageButton) calibreConfigPopup.findContentView(R.id.imageButtonJsEnableHelp);
        if (imageButtonJsEnableHelp != null) {
            imageButtonJsEnableHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dlg = new MessageDialog(activity);
                    dlg.showHelpMessage(activity.getResources().getString(R.string.ns_jsenable_help));
                }
            });
        }
    }

    /**
     * The banner is skipped when isStorageMismatch reports true, the same test isProUnlocked uses.
     * Refreshing also needs both the banner and the activity to exist.
     */
    private void showAdBanner() {
        if (PreferenceStore.isStorageMismatch(this.getContext())) {
            return;
        }
        if (adBanner != null) {
            if (activity != null) {
                adBanner.refreshAdFor(activity);
            }
        }
    }

    /**
     * This order is the row order of the list: types 1, 11, 2, 8, 9, 10.
     */
    private void addDefaultServers() {
        addServer(1);
        addServer(11);
        addServer(2);
        addServer(8);
        addServer(9);
        addServer(10);
    }

    /**
     * Appends a blank ServerSettings of the given type, creating the list on first use. Duplicates
     * are not checked, so calling it twice for a type gives two rows.
     */
    public void addServer(int typeId) {
        if (serverList == null) {
            serverList = new ArrayList<ServerSettings>();
        }
        ServerSettings server = new ServerSettings(typeId, "", "", "", "", "");
        serverList.add(server);
    }

    public boolean isProUnlocked() {
        // The same PreferenceStore test gates the pro menu item, the banner creation in
        // onCreateView and showAdBanner.
        return PreferenceStore.isStorageMismatch(activity);
    }

    /**
     * Opens the database and the settings store and builds the server list before the view exists.
     * onResume then finds serverList ready.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        bookDatabase = new BookDatabase(activity);
        settingsStore = new SettingsManager(null, activity);
        settingsProps = settingsStore.getProperties();
        addDefaultServers();
    }

    @Override
    public void onAttach(@NonNull @NotNull Activity activity) {
        // Keeps the activity reference when the system calls the Activity overload of onAttach.
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // The Context overload takes the reference through getActivity, so either attach path
        // fills the field.
        activity = getActivity();
    }

    /**
     * The pro item is visible only when isProUnlocked returns true.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.top_networks_menu, menu);
        optionsMenu = menu;
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_pro);
            if (item != null) {
                if (isProUnlocked()) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Every item counts as handled, so the host activity never receives these menu selections.
        return true;
    }

    /**
     * SOFT_INPUT_ADJUST_NOTHING stops the keyboard from resizing the window while the config
     * popups' text fields are edited. The banner is created once, and only when isStorageMismatch
     * is false.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_networks, container, false);
        if (rootView == null) {
            return null;
        }
        setHasOptionsMenu(true);
        netListView = (ListView) rootView.findViewById(R.id.net_listview);

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setHasOptionsMenu(true);

        if (!PreferenceStore.isStorageMismatch(activity)) {
            if (adBanner == null) {
                adBanner = BannerAdFactory.createBannerAdFromView(activity, rootView);
            }
            showAdBanner();
        }
        return rootView;
    }

    /**
     * Releases the banner, the cloud client and the provider session, then closes the database.
     * bookDatabase is nulled, so resetBookStatus does nothing after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adBanner != null) {
            adBanner.releaseAds();
            adBanner = null;
        }
        if (cloudLogin != null) {
            cloudLogin.release();
        }
        if (cloudSyncService != null) {
            cloudSyncService.logout();
        }
        if (bookDatabase != null) {
            bookDatabase.close();
            bookDatabase = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Leaves for the main screen whenever PreferenceStore reports imported or local books.
     * Otherwise the adapter is rebuilt on every resume, so the rows show the latest stored
     * settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceStore.hasImportedBooks(activity) || PreferenceStore.hasLocalBooks(activity)) {
            returnToMain();
            return;
        }
        if (serverList == null) {
            addDefaultServers();
        }
        if (serverList == null) {
            return;
        }
        showServerList(serverList);
    }

    /**
     * A CloudSyncClient is created only when cloud sync is enabled in PreferenceStore. Its status
     * is copied into cloudLoginState one second later through TaskExecutor.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (cloudLogin == null) {
            if (PreferenceStore.isCloudSyncEnabled(activity) == true) {
                cloudLogin = new CloudSyncClient(activity);
            }
        }
        if (cloudLogin != null) {
            Runnable runnable = () -> refreshCloudLoginState();
            TaskExecutor.getInstance().postDelayed(runnable, 1000L);
        }
    }

    /**
     * A toast reports a missing list view, for example when this runs before onCreateView. Each
     * call builds a new adapter holding the same ServerSettings objects.
     */
    private void showServerList(List<ServerSettings> list) {
        if (list == null) return;
        if (this.netListView == null) {
            if (activity != null) {
                Toast.makeText(activity, "ListView is null!", Toast.LENGTH_LONG).show();
            }
        }
        if (this.netListView == null) return;
        ServerListAdapter adapter = new ServerListAdapter();
        this.netListView.setAdapter(adapter);
        adapter.clear();
        adapter.notifyDataSetChanged();
        for (ServerSettings server : list) {
            adapter.addServer(server);
            adapter.notifyDataSetChanged();
        }
        this.netListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = adapter.getItem(position);
                if (obj == null) return;
                ServerSettings server = (ServerSettings) obj;
                if (server.getTypeId() == 1) {
                    TextView textViewStatus = (TextView) view.findViewById(R.id.textViewStorageUrl);
                    if (textViewStatus != null) {
                        ((View) textViewStatus).setVisibility(View.VISIBLE);
                        textViewStatus.setText(activity.getResources().getString(R.string.starting));
                    }
                    Intent intent = new Intent(activity, WifiServerActivity.class);
                    if (isAdded()) startActivity(intent);
                } else {
                    switch (server.getTypeId()) {
                        case 2: {
                            if (server.getHost().equals("")) {
                                showFtpConfig(server, false);
                            } else {
                                openFtp(server);
                            }
                            break;
                        }
                        case 8: {
                            if (server.getHost().equals("")) {
                                showCalibreConfig(server, false);
                            } else {
                                openCalibre(server);
                            }
                            break;
                        }
                        case 11: {
                            loadServerConfig(server);
                            showCloudSyncConfig(server);
                            break;
                        }
                        case 10: {
                            openKgBook(server);
                            break;
                        }
                        case 9: {
                            openGutenberg(server);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
        this.netListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes long presses, so they neither act nor fall through to
                // the click listener.
                return true;
            }
        });
    }

    /**
     * The first call builds the directory popup; later calls only refresh the adapter from the new
     * snapshot. Dismissing the popup clears the popup, adapter, entries and client, so a later
     * listing needs ftpClient set again.
     */
    private void showFtpDirList() {
        if (ftpClient == null) return;
        ftpEntries = ftpClient.sortedFiles();
        if (ftpDirListPopup == null) {
            ftpDirListPopup = new AnimatedPopupWindow(activity, R.layout.networks_ftp_listdir, true, true);
            ftpDirListPopup.setFocusable(true);
            ftpDirListPopup.showAtGravity(Gravity.TOP);
            ftpDirListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ftpDirListPopup = null;
                    ftpDirAdapter = null;
                    ftpEntries = null;
                    ftpClient = null;
                }
            });
            TextView textViewFTPDirTitle = (TextView) ftpDirListPopup.findContentView(R.id.textViewFTPListDirTitle);
            if (textViewFTPDirTitle != null) {
                textViewFTPDirTitle.setText(activity.getResources().getString(R.string.connection_connected) + " " + ftpClient.getHost());
            }
            final View backView = (ImageView) ftpDirListPopup.findContentView(R.id.imageViewFTPDirListBack);
            if (backView != null) {
                ((View) backView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ftpDirListPopup != null) {
                            ftpDirListPopup.dismiss();
                        }
                    }
                });
            }
            if (ftpDirAdapter == null) {
                ftpDirAdapter = new FtpDirAdapter();
            }
            ListView listView = (ListView) ftpDirListPopup.findContentView(R.id.listViewFTPDirList);
            if (listView != null) {
                listView.setAdapter(ftpDirAdapter);
            }
            ftpDirAdapter.notifyDataSetChanged();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a folder asks the client to change directory. The list shows the new
                    // folder only when showFtpDirList runs again. Tapping a file opens the
                    // download confirmation.
                    FTPFile entry = (FTPFile) ftpDirAdapter.getItem(position);
                    if (entry.isDirectory()) {
                        ftpClient.changeDirectory(entry);
                    } else {
                        //If it is file, download file
                        showFileDownloadDialog(entry);
                    }
                }
            });
        } else {
            if (ftpDirAdapter != null) {
                ftpDirAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks for confirmation first. Confirm locks the popup, hides both buttons, shows the bar at 0
     * and starts the download. Progress, success and failure arrive as ftpHandler messages 7, 5
     * and 6.
     */
    private void showFileDownloadDialog(FTPFile entry) {
        fileDownPopup = new AnimatedPopupWindow(activity, R.layout.networks_ftp_filedown, false, true);
        fileDownPopup.setFocusable(true);
        fileDownPopup.showAtGravity(Gravity.CENTER_VERTICAL);
        fileDownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fileDownProgress = null;
                fileDownPopup = null;
            }
        });
        TextView textViewDownloadFileName = (TextView) fileDownPopup.findContentView(R.id.textViewDownloadFilename);
        if (textViewDownloadFileName != null) {
            textViewDownloadFileName.setText(activity.getResources().getString(R.string.download_file) + " " + entry.getName());
        }
        fileDownProgress = (ProgressBar) fileDownPopup.findContentView(R.id.progressBarFileDownload);
        if (fileDownProgress != null) {
            ((View) fileDownProgress).setVisibility(View.INVISIBLE);
        }
        TextView textViewFileDownHint = (TextView) fileDownPopup.findContentView(R.id.textViewFileDownHint);
        if (textViewFileDownHint != null) {
            textViewFileDownHint.setText(activity.getResources().getString(R.string.ftpclient_filedown_confirm, entry.getName()));
        }
        final View buttonCancel = (Button) fileDownPopup.findContentView(R.id.buttonFileDownloadCancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileDownPopup.dismiss();
                }
            });
        }
        final View buttonConfirm = (Button) fileDownPopup.findContentView(R.id.buttonFileDownloadConfirm);
        if (buttonConfirm != null) {
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup stops taking touches during the download. showDownloadFailed and
                    // onDownloadSuccess make it touchable again.
                    if (fileDownPopup != null) {
                        fileDownPopup.setOutsideTouchable(false);
                        fileDownPopup.setTouchable(false);
                    }
                    if (textViewFileDownHint != null) {
                        textViewFileDownHint.setVisibility(View.VISIBLE);
                        textViewFileDownHint.setText(activity.getResources().getString(R.string.ftpclinet_filedown_processing));
                    }
                    if (buttonCancel != null) {
                        buttonCancel.setVisibility(View.GONE);
                    }
                    if (buttonConfirm != null) {
                        buttonConfirm.setVisibility(View.GONE);
                    }
                    if (fileDownProgress != null) {
                        ((View) fileDownProgress).setVisibility(View.VISIBLE);
                        fileDownProgress.setProgress(0);
                    }
                    if (ftpClient != null) {
                        // Files land in the "books" folder under the app's root storage path and
                        // keep their FTP names. Example: root R and file a.epub give
                        // R/books/a.epub.
                        ftpClient.download(StoragePaths.getRootDirPath(activity) + "/books", entry.getName());
                    }
                }
            });
        }
    }

    /**
     * Reached from ftpHandler case 1. It assumes ftpClient is set; the listing result comes back
     * as message 3 or 4.
     */
    private void startFtpListing() {
        ftpClient.refresh();
    }

    /**
     * Hides the bar, shows the failure text followed by " : " and the message, and unlocks the
     * popup. With no popup open nothing changes.
     */
    private void showDownloadFailed(String returnMsg) {
        if (fileDownPopup != null) {
            if (fileDownProgress != null) {
                ((View) fileDownProgress).setVisibility(View.GONE);
            }
            if (fileDownPopup == null) return;
            TextView textViewFiledown = (TextView) fileDownPopup.findContentView(R.id.textViewFileDownHint);
            if (textViewFiledown != null) {
                textViewFiledown.setVisibility(View.VISIBLE);
                textViewFiledown.setText(activity.getResources().getString(R.string.ftpclient_filedown_failed) + " : " + returnMsg);
            }
            fileDownPopup.setOutsideTouchable(true);
            fileDownPopup.setTouchable(true);
        }
    }

    /**
     * The success text is replaced almost at once by showImportStatus, which imports the file
     * before the popup is unlocked. The popup therefore stays locked for the whole import.
     */
    private void onDownloadSuccess(String fileName) {
        if (fileDownProgress != null) {
            ((View) fileDownProgress).setVisibility(View.GONE);
        }
        if (fileDownPopup == null) return;
        TextView textViewFiledown = (TextView) fileDownPopup.findContentView(R.id.textViewFileDownHint);
        if (textViewFiledown != null) {
            textViewFiledown.setVisibility(View.VISIBLE);
            textViewFiledown.setText(activity.getResources().getString(R.string.ftpclient_filedown_success));
        }
        showImportStatus(fileName);
        fileDownPopup.setOutsideTouchable(true);
        fileDownPopup.setTouchable(true);
    }

    /**
     * The import runs on the calling thread, between the "importing" text and the result text. If
     * the popup is already gone the file is still imported and only the labels are skipped.
     */
    private void showImportStatus(String filename) {
        TextView textViewFiledown;
        if (fileDownPopup != null) {
            textViewFiledown = (TextView) fileDownPopup.findContentView(R.id.textViewFileDownHint);
            if (textViewFiledown != null) {
                ((View) textViewFiledown).setVisibility(View.VISIBLE);
                textViewFiledown.setText(activity.getResources().getString(R.string.ftpclinet_filedown_import));
            }
        } else {
            textViewFiledown = null;
        }
        boolean result = importIfSupported(filename);
        if (textViewFiledown != null) {
            ((View) textViewFiledown).setVisibility(View.VISIBLE);
            if (result) {
                textViewFiledown.setText(activity.getResources().getString(R.string.ftpclinet_filedown_import_success));
            } else {
                textViewFiledown.setText(activity.getResources().getString(R.string.ftpclinet_filedown_import_failed));
            }
        }
    }

    /**
     * Returns false for files that are not books or when PreferenceStore forbids adding books. The
     * import is stamped with the current time.
     */
    private boolean importIfSupported(String filePath) {
        if (!AddBookFromDirsActivity.isBookFile(filePath)) {
            return false;
        }
        if (!PreferenceStore.canAddBook(activity)) {
            return false;
        }
        return importBookFile(filePath, System.currentTimeMillis());
    }

    /**
     * The value is capped at 100, so "135" shows 100. Negative values pass through unchanged. A
     * non-numeric string makes Integer.parseInt throw NumberFormatException. From API 24 the
     * change is animated.
     */
    private void updateDownloadProgress(String progress) {
        if (fileDownPopup == null) return;
        if (fileDownProgress == null) return;
        int pr = Integer.parseInt(progress);
        if (pr > 100) pr = 100;
        if (Build.VERSION.SDK_INT >= 24)//android 7.x
        {
            fileDownProgress.setProgress(pr, true);
        } else {
            fileDownProgress.setProgress(pr);
        }
    }

    /**
     * A file already in the database counts as success, so downloading a book again reports an
     * import. The cover is a fifth of the screen height with a 3:4 width: a 1920-pixel screen
     * gives 384 by 288. Success needs addBook to return an id above -1. Any exception leaves id at
     * -1, so the result is false.
     */
    private boolean importBookFile(String filePath, long timeInMillis) {
        if (!AddBookFromDirsActivity.isBookFile(filePath)) return false;
        if (!PreferenceStore.canAddBook(activity)) return false;
        BookRecord bookInfo = new BookRecord();
        long id = -1;

        try {
            boolean exists = false;
            exists = bookDatabase.containsBook(filePath);
            if (exists == true) return true;//if exists, don't return false
            bookInfo = AddBookFromDirsActivity.parseBookInfo(filePath, "");
            if (bookInfo == null) return false;
            int h = activity.getResources().getDisplayMetrics().heightPixels / 5;
            int w = h * 3 / 4;
            byte[] coverImage = AddBookFromDirsActivity.getBookCover(filePath, bookInfo, w, h);
            id = bookDatabase.addBook(filePath, bookInfo, coverImage, timeInMillis);
        } catch (Exception e) {
            final String msg = new StringBuilder().append("File: ").append(filePath).append(", ").append(e.getMessage()).toString();
        }
        if (id > -1) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * The keyboard is hidden through the field's window token. A null activity or field does
     * nothing.
     */
    private void hideKeyboard(Activity activity, EditText editText) {
        if (activity == null) return;
        if (editText == null) return;
        InputMethodManager in = (InputMethodManager) activity.getApplicationContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Holds references to the fragment's ServerSettings objects, one row each, in insertion order.
     * getView binds each row by type id. Only the FTP and Calibre rows wire the settings button,
     * which opens their config popup without connecting.
     */
    public class ServerListAdapter extends BaseAdapter {
        protected List<ServerSettings> servers = new ArrayList<ServerSettings>();

        public void addServer(ServerSettings server) {
            servers.add(server);
        }

        public void clear() {
            if (this.servers == null) return;
            this.servers.clear();
        }

        @Override
        public ServerSettings getItem(int position) {
            if (this.servers == null) return null;
            // An out-of-range position makes List.get throw IndexOutOfBoundsException rather than
            // return null.
            return this.servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if (this.servers == null) return 0;
            return this.servers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Each case sets the visibility of the views it uses, and a type
            // with no case returns the row as it was last bound.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.net_listview_item, parent, false);
            }
            if (convertView == null) return convertView;
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewWifiDriver);
            ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.imageButtonSettings);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewStorageName);
            TextView textViewUrl = (TextView) convertView.findViewById(R.id.textViewStorageUrl);
            if ((imageView == null) || (textViewName == null) || (textViewUrl == null) || (imageButton == null)) {
                return convertView;
            }
            final ServerSettings server = getItem(position);
            if (server == null) return convertView;
            switch (server.getTypeId()) {
                case 1: {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_wifi_driver));
                    imageView.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getText(R.string.wifi_server));
                    textViewUrl.setVisibility(View.GONE);
                    imageButton.setVisibility(View.GONE);
                    break;
                }

                // Reloads the FTP settings on every bind, so the row's hidden URL text always
                // matches storage rather than unsaved edits.
                case 2: {
                    loadServerConfig(server);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_ftp_server));
                    imageView.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getString(R.string.storage_type_ftp_download));
                    textViewUrl.setVisibility(View.GONE);
                    textViewUrl.setText(server.getHostPort());
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFtpConfig(server, false);
                        }
                    });
                    break;
                }

                case 11: {
                    loadServerConfig(server);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_cloud));
                    imageView.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getText(R.string.storage_type_cloudsync));
                    textViewUrl.setVisibility(View.GONE);
                    textViewUrl.setText("");
                    imageButton.setVisibility(View.GONE);
                    break;
                }

                case 8: {
                    loadServerConfig(server);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_calibre_150));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getString(R.string.storage_type_calibre_download));
                    textViewUrl.setVisibility(View.GONE);
                    textViewUrl.setText(server.getHostPort());
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCalibreConfig(server, false);
                        }
                    });
                    break;
                }

                case 10: {
                    loadServerConfig(server);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons_link));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getString(R.string.storage_type_kgbook));
                    textViewUrl.setVisibility(View.GONE);
                    textViewUrl.setText(server.getHostPort());
                    imageButton.setVisibility(View.GONE);
                    break;
                }

                case 9: {
                    loadServerConfig(server);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons_gutenberg));
                    imageView.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                    textViewName.setVisibility(View.VISIBLE);
                    textViewName.setText(activity.getResources().getString(R.string.storage_type_gutenberg));
                    textViewUrl.setVisibility(View.GONE);
                    textViewUrl.setText(server.getHostPort());
                    imageButton.setVisibility(View.GONE);
                    break;
                }

                default: {
                    return convertView;
                }
            }
            return convertView;
        }
    }

    /**
     * Reads the fragment's ftpEntries directly. A null array gives a count of 0, and an
     * out-of-range position gives a null item.
     */
    public class FtpDirAdapter extends BaseAdapter {
        public FtpDirAdapter() {
            super();
        }

        @Override
        public FTPFile getItem(int position) {
            if (ftpEntries == null) return null;
            if ((position >= 0) && (position < ftpEntries.length)) {
                return ftpEntries[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if (ftpEntries == null) return 0;
            return ftpEntries.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fs_listview_item, parent, false);
            }
            if (convertView == null) return convertView;
            ImageView imageViewFileIcon = (ImageView) convertView.findViewById(R.id.imageViewFileIcon);
            TextView textViewFileName = (TextView) convertView.findViewById(R.id.textViewFileName);
            textViewFileName.setGravity(Gravity.CENTER_VERTICAL);
            if (imageViewFileIcon != null) {
                FTPFile entry = getItem(position);
                String name = entry.getName();
                // A directory named ".." gets the return icon and the parent-folder label instead
                // of its name; other folders show their own names.
                if (entry.isDirectory() == true) {
                    if (name == "..") {
                        imageViewFileIcon.setImageResource(R.mipmap.icons8_return);
                        textViewFileName.setText(activity.getResources().getString(R.string.dir_parent));
                    } else {
                        imageViewFileIcon.setImageResource(R.mipmap.icons8_folder);
                        textViewFileName.setText(name);
                    }
                } else {//files
                    imageViewFileIcon.setImageResource(R.mipmap.icons8_file);
                    textViewFileName.setText(name);
                }
            }
            return convertView;
        }
    }

    /**
     * Offers exactly two server types, 0 and 1, whose labels come from getCloudServerName.
     * selected holds a type value, not a position, and only the row whose value matches it shows a
     * ticked check box.
     */
    public class CloudServerAdapter extends BaseAdapter {
        List<Integer> items = new ArrayList<Integer>();
        int selected = 0;

        public CloudServerAdapter() {
            items.add(0, Integer.valueOf(0));
            items.add(1, Integer.valueOf(1));
        }

        @Override
        public Integer getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelected(final int i) {
            selected = i;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            if (convertView == null) {
                return convertView;
            }
            convertView.setPadding(0, 0, 0, 0);
            CheckBox checkBoxFontMarginItemSelected = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if (checkBoxFontMarginItemSelected != null) {
                // Example: with selected 1, the second row shows a ticked box and the first row's
                // box is unticked and invisible.
                if (selected == getItem(position).intValue()) {
                    checkBoxFontMarginItemSelected.setVisibility(View.VISIBLE);
                    checkBoxFontMarginItemSelected.setChecked(true);
                } else {
                    checkBoxFontMarginItemSelected.setChecked(false);
                    checkBoxFontMarginItemSelected.setVisibility(View.INVISIBLE);
                }
            }
            TextView textViewFontMargin = (TextView) convertView.findViewById(R.id.textViewFontMargin);
            if (textViewFontMargin != null) {
                textViewFontMargin.setText(getCloudServerName(getItem(position).intValue()));
            }
            return convertView;
        }
    }
}
