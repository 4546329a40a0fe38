/*
 * Shows a pickable list of the five network storage kinds and sends a tap to the matching setup
 * screen. onCreate fills storageTypes in a fixed order, and every onResume hands that list to
 * showStorageTypes, which builds a fresh StorageTypeAdapter and attaches the click handler. Only
 * the FTP entry opens a screen, AddFtpServerActivity, under request code 1. onActivityResult
 * closes this picker for any result of that request, so the user lands on the screen before it.
 */
package com.elbelix.myreader.ui.networks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class NetStorageTypeActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and reused on every resume; the adapter adds its entries one by one
     * in this order, so the order here is the on-screen order.
     */
    private List<NetStorageType> storageTypes;
    private ListView listView;
    private StorageTypeAdapter adapter;

    /**
     * An inner, non-static class, so getSystemService and getResources in getView resolve to the
     * enclosing activity.
     */
    public class StorageTypeAdapter extends BaseAdapter {

        /**
         * Position i in the list view maps to index i here, and getItemId hands back that same
         * index as the row id.
         */
        protected List<NetStorageType> items;

        public StorageTypeAdapter() {
            this.items = new ArrayList<>();
        }

        public void addItem(NetStorageType item) {
            items.add(item);
        }

        public void clear() {
            if (items == null)
                return;

            items.clear();
        }

        @Override
        public NetStorageType getItem(int i) {
            if (items == null)
                return null;

            // The list view passes positions from 0 to getCount()-1; ArrayList throws on any index
            // outside that range.
            return items.get(i);
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;

            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row when one is given and inflates a new one only otherwise.
         * Inflating with the parent but with attach set to false gives the row the parent's layout
         * params and leaves attaching to the ListView. The row's icon and label are then set by
         * storage kind: FTP, SFTP and HTTP share one icon and differ only in label, and any other
         * kind leaves the row as it was inflated or recycled.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.netstorage_typesel_item, viewGroup, false);
            }

            if (v != null) {
                ImageView imageView = (ImageView) v.findViewById(R.id.imageViewNsdItemIcon);
                TextView textView = (TextView) v.findViewById(R.id.textViewNsdItemName);

                if (imageView != null && textView != null) {
                    NetStorageType ns = getItem(i);
                    switch (ns) {
                        case FTP_SERVER_TYPE:
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_ftp_disk_150));

                            textView.setVisibility(View.VISIBLE);
                            textView.setText(getResources().getText(R.string.storage_type_ftp_name));
                            break;

                        case SFTP_SERVER_TYPE:
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_ftp_disk_150));

                            textView.setVisibility(View.VISIBLE);
                            textView.setText(getResources().getText(R.string.storage_type_sftp_name));
                            break;

                        case HTTP_SERVER_TYPE:
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_ftp_disk_150));

                            textView.setVisibility(View.VISIBLE);
                            textView.setText(getResources().getText(R.string.storage_type_http_name));
                            break;

                        case ONEDRIVER_SERVER_TYPE:
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_onedriver_150));

                            textView.setVisibility(View.VISIBLE);
                            textView.setText(getResources().getText(R.string.storage_type_onedriver_name));
                            break;

                        case CALIBRE_SERVER_TYPE:
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icons8_calibre_150));

                            textView.setVisibility(View.VISIBLE);
                            textView.setText(getResources().getText(R.string.storage_type_calibre_name));
                            break;

                        default:
                            break;
                    }
                }
            }

            return v;
        }

    };

    /**
     * A new adapter on each call means repeated resumes show each entry once instead of appending
     * to the old adapter. A missing list view shows a toast and returns with nothing bound.
     */
    private void showStorageTypes(List<NetStorageType> items) {
        if (listView == null) {
            Toast.makeText(this, "ListView is null!", Toast.LENGTH_LONG).show();
        }

        if (listView == null) {
            return;
        }

        adapter = new StorageTypeAdapter();
        listView.setAdapter(adapter);

        adapter.clear();
        adapter.notifyDataSetChanged();

        // Each add is followed by notifyDataSetChanged so the attached list view redraws with the
        // new count.
        for (NetStorageType item : items) {
            adapter.addItem(item);
            adapter.notifyDataSetChanged();
        }

        // Set again on every call; it reads the adapter field, which by then holds this call's
        // adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetStorageType item = adapter.getItem(position);

                // Only FTP_SERVER_TYPE opens a screen; tapping SFTP_SERVER_TYPE, HTTP_SERVER_TYPE,
                // ONEDRIVER_SERVER_TYPE or CALIBRE_SERVER_TYPE does nothing.
                switch (item) {
                    case FTP_SERVER_TYPE:
                        Intent intent = new Intent(getApplicationContext(), AddFtpServerActivity.class);
                        // Request code 1 is the one onActivityResult checks.
                        startActivityForResult(intent, 1);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches finish, so a return from the FTP setup screen closes this picker whatever
        // resultCode it sends; other request codes leave it open.
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
            else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The trace starts before super.onCreate and AppInstrumentation.onActivityCreateEnd is the
        // last step, so the measured span covers layout and list setup.
        TraceManager.startActivityTrace(this.getClass().getName());
		super.onCreate(savedInstanceState);
        setContentView(R.layout.netstorage_typesel_activity);

		ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.icons8_delete_80);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView)this.findViewById(R.id.listViewStorageType);

        // Indexed adds on an empty list append in order, giving FTP, SFTP, HTTP, ONEDRIVER,
        // CALIBRE from top to bottom.
        storageTypes = new ArrayList<NetStorageType>();
        storageTypes.add(0, NetStorageType.FTP_SERVER_TYPE);
        storageTypes.add(1, NetStorageType.SFTP_SERVER_TYPE);
        storageTypes.add(2, NetStorageType.HTTP_SERVER_TYPE);
        storageTypes.add(3, NetStorageType.ONEDRIVER_SERVER_TYPE);
        storageTypes.add(4, NetStorageType.CALIBRE_SERVER_TYPE);

        AppInstrumentation.onActivityCreateEnd();
	}

	@Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up button, shown with the delete icon set in onCreate, closes the picker without
        // opening any setup screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume() {
		AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
		super.onResume();

        // Runs on every resume, including a return from another screen, and rebuilds the adapter
        // from storageTypes each time.
        showStorageTypes(storageTypes);

        AppInstrumentation.onActivityResumeEnd();
	}

    @Override
    public void onStart() {
        AppInstrumentation.onActivityStartBegin(this.getClass().getName());
        super.onStart();

        AppInstrumentation.onActivityStartEnd();
    }

    @Override
    protected void onRestart() {
        AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
        super.onRestart();

        AppInstrumentation.onActivityRestartEnd();
    }
}
