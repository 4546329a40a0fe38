/*
 * Shows a form for one FTP server and stores it in the common reader settings. onCreate reads the
 * stored values into a ServerSettings, fills the fields and wires the buttons. saveServer copies
 * the fields back into that ServerSettings and writes its host-and-port text, account, password
 * and encoding. The back arrow and the connect button both save before finishing, and connect also
 * starts the client from the saved values, so saveServer must run before openFtp.
 */
package com.elbelix.myreader.ui.networks;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.ui.bookshelf.SettingsManager;
import com.elbelix.myreader.ui.bookshelf.SettingsProperties;

import app.net.ServerSettings;

/**
 * The FTP server form of the storage-type picker (NetStorageTypeActivity), on the layout of
 * NetworksFragment's FTP popup. It saves the server under the same keys as that popup and returns
 * result 1: the back arrow saves, the connect button refuses an empty address, then saves and
 * opens the server in FtpClientActivity. The Back key leaves without saving.
 */
public class AddFtpServerActivity extends AppCompatActivity {
    public static final int RESULT_SAVED = 1;

    private SettingsManager settingsStore;
    private SettingsProperties settingsProps;
    private ServerSettings server;

    private EditText editTextUrl;
    private EditText editTextPort;
    private EditText editTextUserName;
    private EditText editTextPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_add_server_activity);
        setTitle(getResources().getString(R.string.storage_type_ftp_name));

        // No listener: saves are not announced, and with no book set they go to the common file.
        settingsStore = new SettingsManager(null, this);
        // The held settings object; saveServer edits it in place and saves it.
        settingsProps = settingsStore.getProperties();
        server = new ServerSettings(2, "", "", "", "", "");
        if (settingsProps != null) {
            server.setHostPort(settingsProps.getProperty(NetworksFragment.PropertyKeyFtpserverUrl, ""));
            server.setLabel(settingsProps.getProperty(NetworksFragment.PropertyKeyFtpserverAccount, ""));
            server.setSecret(settingsProps.getProperty(NetworksFragment.PropertyKeyFtpserverPasswd, ""));
            // The encoding defaults to "utf-8" when nothing is stored.
            server.setEncoding(settingsProps.getProperty(NetworksFragment.PropertyKeyFtpserverEncoding, "utf-8"));
        }

        // The JavaScript row belongs to the calibre form.
        View jsEnableLayout = findViewById(R.id.layoutJsEnable);
        if (jsEnableLayout != null) {
            jsEnableLayout.setVisibility(View.GONE);
        }
        TextView textViewServerType = (TextView) findViewById(R.id.textViewServerType);
        if (textViewServerType != null) {
            textViewServerType.setText(getResources().getString(R.string.configure) + " " + getResources().getString(R.string.storage_type_ftp_name));
        }

        editTextUrl = (EditText) findViewById(R.id.editTextUrl);
        editTextPort = (EditText) findViewById(R.id.editTextPort);
        editTextUserName = (EditText) findViewById(R.id.editTextUserName);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextUrl.setText(server.getHost());
        // When getPort returns -1, the port field stays empty.
        if (server.getPort() != -1) {
            editTextPort.setText(String.valueOf(server.getPort()));
        }
        editTextUserName.setText(server.getLabel());
        editTextPassword.setText(server.getSecret());

        Switch switchGb2312 = (Switch) findViewById(R.id.switchEncodingTypeGb2312Enable);
        if (switchGb2312 != null) {
            // Any stored encoding other than "utf-8" shows the switch as on.
            switchGb2312.setChecked(!server.getEncoding().equals("utf-8"));
            // The choice goes into server at once but reaches the settings only when saveServer
            // runs.
            switchGb2312.setOnCheckedChangeListener((buttonView, isChecked) -> server.setEncoding(isChecked ? "gb2312" : "utf-8"));
        }

        View backView = findViewById(R.id.imageViewNetStorageConfigBack);
        if (backView != null) {
            // Like the popup's back arrow, this saves even an empty address.
            backView.setOnClickListener(v -> {
                saveServer();
                setResult(RESULT_SAVED);
                finish();
            });
        }
        View connectButton = findViewById(R.id.buttonConnectServer);
        if (connectButton != null) {
            connectButton.setOnClickListener(v -> {
                // Only the address field is checked; the alert leaves the form open, and nothing
                // is saved.
                if (editTextUrl.getText().toString().length() <= 0) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setTitle(getResources().getString(R.string.alert_inform));
                    dlg.setMessage(getResources().getString(R.string.errmsg_address_null));
                    dlg.show();
                    return;
                }
                // Saving first updates server, whose host and port openFtp then passes on.
                saveServer();
                openFtp();
                // The result is set before finish so the picker receives it.
                setResult(RESULT_SAVED);
                finish();
            });
        }

        setHelp(R.id.imageButtonUrlHelp, R.string.ns_address_help);
        setHelp(R.id.imageButtonPortHelp, R.string.ns_port_help);
        setHelp(R.id.imageButtonUserNameHelp, R.string.ns_username_help);
        setHelp(R.id.imageButtonPasswordHelp, R.string.ns_password_help);
        setHelp(R.id.imageButtonEncodingTypeHelp, R.string.ns_encodingtype_gb2312_help);
    }

    private void setHelp(int buttonId, int helpId) {
        ImageButton button = (ImageButton) findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(v -> new MessageDialog(this).showHelpMessage(getResources().getString(helpId)));
        }
    }

    /**
     * Same rules as the popup: a port that is not a positive number is dropped, and the port
     * field is appended only when the address has no colon.
     */
    private void saveServer() {
        String url = editTextUrl.getText().toString();
        String port = editTextPort.getText().toString();
        // Example: port text "21" is kept, while "0" or "-5" becomes empty.
        if (DateUtils.parseIntOrDefault(port) <= 0) {
            port = "";
        }
        if ((port.length() > 0) && (!url.contains(":"))) {
            // Example: "ftp.host" with port 21 becomes "ftp.host:21", while "ftp.host:2121" keeps
            // its own port and the port field is ignored.
            url = url + ":" + port;
        }
        server.setHostPort(url);
        server.setLabel(editTextUserName.getText().toString());
        server.setSecret(editTextPassword.getText().toString());
        if (settingsProps != null) {
            // getHostPortText, not the raw field text, is stored, so the next load goes back
            // through setHostPort.
            settingsProps.setProperty(NetworksFragment.PropertyKeyFtpserverUrl, server.getHostPortText());
            settingsProps.setProperty(NetworksFragment.PropertyKeyFtpserverAccount, server.getLabel());
            settingsProps.setProperty(NetworksFragment.PropertyKeyFtpserverPasswd, server.getSecret());
            settingsProps.setProperty(NetworksFragment.PropertyKeyFtpserverEncoding, server.getEncoding());
            // -1 writes no preset, and false sends the keys to the common settings file.
            settingsStore.saveProperties(settingsProps, -1, false);
        }
    }

    /**
     * Opens the saved server the way NetworksFragment.openFtp does.
     */
    private void openFtp() {
        // With an empty host, nothing is started, though the caller still finishes.
        if (server.getHost().length() <= 0) return;
        Intent intent = new Intent(this, FtpClientActivity.class);
        intent.putExtra("ADDRESS", server.getHost());
        // The port is passed as text, and only when getPort gives something other than -1.
        if (server.getPort() != -1) {
            intent.putExtra("PORT", String.valueOf(server.getPort()));
        }
        intent.putExtra("NAME", server.getLabel());
        intent.putExtra("PASSWORD", server.getSecret());
        intent.putExtra("ENCODING", server.getEncoding());
        startActivity(intent);
    }
}
