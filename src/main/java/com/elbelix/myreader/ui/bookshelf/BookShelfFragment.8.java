package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.BannerAdController;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {
    private BannerAdController bannerAdController;
    private String currentCatalog;
    private BookShelfHelper shelfHelper;
    private BookListAdapter bookListAdapter;
    private boolean selectMode = false;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    private SortOrder sortOrder = SortOrder.LastReading;
    private int titleResId = R.string.booklist_mode_local_cloud;
    /**
     * Null until the fragment has a host. Adapters check it before using resources or showing
     * dialogs.
     */
    Activity hostActivity = null;

    public class CatalogAdapter extends BaseAdapter {
        ListView listView;
        /**
         * Kept so that anonymous listeners, where `this` is the listener, can still notify this
         * adapter.
         */
        private CatalogAdapter self = this;
        List<LocalFileInfo> items;
        String selectedName;
        int selectedPosition;
        List<LocalFileInfo> catalogs;
        public CatalogAdapter(ListView _listView, int _selectedPosition) {
            super();
            this.selectedPosition = -1;
            this.selectedName = currentCatalog;
            this.items = new ArrayList<LocalFileInfo>();
            this.listView = _listView;
            this.selectedPosition = _selectedPosition;
            this.catalogs = getBooksList();
            this.self = this;
            // The first three rows are fixed entries (add, total, read later); user catalogs follow.
            if(hostActivity != null) {
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_add)));
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_total)));
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_readlater)));
            }
            if(this.catalogs != null) {
                for(LocalFileInfo lfi:catalogs) {
                    // The read-later catalog is already the fixed third row, so a catalog whose
                    // path equals that label is skipped to avoid a duplicate row.
                    if(hostActivity != null && !hostActivity.getResources().getString(R.string.catalog_readlater).equals(lfi.path)) {
                        this.items.add(lfi);
                    }
                }
            }
        }

        /**
         * The row's lastModified value doubles as the catalog id passed to deleteCatalog.
         * Out-of-range positions give -1, which the delete path treats as "no catalog".
         */
        final long getCatalogId(int position) {
            if(position >= items.size()) return -1;
            return items.get(position).lastModified;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public LocalFileInfo getItem(int position) {
            return (LocalFileInfo)this.items.get(position);
        }

        public void setSelectedName(String name) {
            this.selectedName = name;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Every row is inflated fresh and the recycled view is ignored. Row 0 uses a different
            // layout from the rest and no view types are declared, so a recycled view could have
            // the wrong layout.
            convertView = null;
            if(position == 0) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_catalog_item, parent,false);
            }else {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selection_popupwindow_item, parent,false);
            }
            if(convertView == null) return convertView;
            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                // The check mark goes on the row whose path equals the selected catalog name.
                if(this.selectedName.equals(this.getItem(position).getPath())) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            // Row 0 holds the input field for a new catalog name, so its text is not overwritten
            // with the item path.
            if(position != 0) {
                TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
                if(tv != null) {
                    tv.setText(this.getItem(position).getPath());
                }
            }
            ImageView iv;
            switch(position) {
                case 0:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.plus));
                        }
                    }
                    ImageView iv_setting = (ImageView)convertView.findViewById(R.id.imageViewSetting);
                    ImageView iv_confirm = (ImageView)convertView.findViewById(R.id.imageViewConfirm);
                    // In the add-row layout, this id is an editable field rather than a plain
                    // label.
                    EditText et = (EditText) convertView.findViewById(R.id.textViewFontMargin);
                    if(et != null) {
                        // The confirm icon is shown only while the input has focus. Its click
                        // listener is attached again each time focus is gained.
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(hasFocus) {
                                    if (iv_setting != null && iv_confirm != null) {
                                        iv_setting.setVisibility(View.INVISIBLE);
                                        iv_confirm.setVisibility(View.VISIBLE);
                                        iv_confirm.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                boolean alreadyExist = false;
                                                String catalogName = et.getText().toString();
                                                // An empty name only drops focus and hides the
                                                // keyboard. Nothing is added.
                                                if(catalogName.length() <= 0 ) {
                                                    et.clearFocus();
                                                    hideKeyboard(hostActivity, et);
                                                    return;
                                                }
                                                // The duplicate check runs before addBookToShelf.
                                                // Afterwards the name is always found, so this order
                                                // is what tells an existing catalog apart from a new
                                                // one. An existing name only shows a toast and never
                                                // adds a second row.
                                                if(findCatalog(catalogName)!= null) alreadyExist = true;
                                                addBookToShelf(catalogName);
                                                // The catalog is looked up again after adding, to
                                                // get the stored record. Its lastModified value
                                                // later serves as the catalog id. If it is still
                                                // null here, the add failed.
                                                LocalFileInfo newCatalog = findCatalog(catalogName);
                                                if(alreadyExist) {
                                                    if(hostActivity != null)
                                                        Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_exist_error), Toast.LENGTH_SHORT).show();
                                                }else if(newCatalog != null){
                                                    // Inserting at index 3 puts the new catalog just
                                                    // after the three fixed rows, so the newest catalog
                                                    // is listed first. This needs at least three rows,
                                                    // which exist only if the host activity was set when
                                                    // the adapter was built.
                                                    items.add(3, newCatalog);
                                                }else if(hostActivity != null) {
                                                    Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_add_error), Toast.LENGTH_SHORT).show();
                                                }
                                                et.setText("");
                                                et.clearFocus();
                                                hideKeyboard(hostActivity, et);

                                                self.notifyDataSetChanged();
                                                // The row count has changed, so the list height is
                                                // refitted to its content.
                                                fitListViewToContent(listView, selectedPosition);
                                            }
                                        });
                                    }
                                }else {
                                    if (iv_setting != null && iv_confirm != null) {
                                        iv_setting.setVisibility(View.INVISIBLE);
                                        iv_confirm.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        });
                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The keyboard's Done action does the same thing as the confirm
                                // icon. Returning true consumes the action.
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                    boolean alreadyExist = false;
                                    String catalogName = v.getText().toString();
                                    if(catalogName.length() <= 0 ) {
                                        v.clearFocus();
                                        hideKeyboardOnView(hostActivity, v);
                                        return true;
                                    }
                                    if(findCatalog(catalogName)!= null) alreadyExist = true;
                                    addBookToShelf(catalogName);
                                    // Looked up again to get the stored record. Null here means
                                    // the add failed.
                                    LocalFileInfo newCatalog = findCatalog(catalogName);
                                    if(alreadyExist) {
                                        if(hostActivity != null)
                                            Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_exist_error), Toast.LENGTH_SHORT).show();
                                    }else if(newCatalog != null){
                                        // Same insertion as the confirm icon: index 3 is the first
                                        // slot after the fixed rows, and it needs those three rows
                                        // to exist.
                                        items.add(3, newCatalog);
                                    }else if(hostActivity != null) {
                                        Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_add_error), Toast.LENGTH_SHORT).show();
                                    }
                                    v.setText("");
                                    v.clearFocus();
                                    hideKeyboardOnView(hostActivity, v);
                                    self.notifyDataSetChanged();
                                    fitListViewToContent(listView, selectedPosition);
                                    return true;
                                }
                                // Other editor actions fall through to the default handling.
                                return false;
                            }
                        });
                    }
                    break;
                case 1:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.home));
                        }
                    }
                    break;
                case 2:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.favorites));
                        }
                    }
                    break;
            }

            // Only user catalogs (index 3 and up) get the settings icon. The fixed rows cannot be
            // renamed or deleted.
            if(position > 2) {
                iv = (ImageView)convertView.findViewById(R.id.imageViewSetting);
                if(iv != null) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(hostActivity == null) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

                            final EditText etCatalogName = new EditText(hostActivity);
                            final CheckBox cbCatalogDelAll = new CheckBox(hostActivity);
                            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if(inflater == null) return;
                            final View dialogView = inflater.inflate(R.layout.bookcatalog_edit, parent, false);
                            builder.setView(dialogView);
                            CheckBox cbDel = (CheckBox)dialogView.findViewById(R.id.checkBoxCatalogDelete);
                            if(cbDel != null) cbDel.setChecked(false);
                            final EditText et = (EditText)dialogView.findViewById(R.id.editTextTextCatalogName);
                            // The name is captured when the icon is tapped, so later edits to the
                            // field can be compared against it.
                            final String oldName  = getItem(position).path;
                            if(et != null && oldName != null) {
                                et.setText(oldName);
                            }

                            final long catalogId = getCatalogId(position);
                            final int _position = position;
                            builder.setPositiveButton(hostActivity.getResources().getString(R.string.string_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(dialogView != null) {
                                        // Delete takes precedence: when the box is ticked, the
                                        // name field is never read. A catalog id of -1 skips the
                                        // delete but still returns.
                                        if(cbDel != null && cbDel.isChecked()) {
                                            if(catalogId != -1) {
                                                hideKeyboard(hostActivity, et);
                                                deleteCatalog(catalogId);
                                                // The position was captured when the dialog opened,
                                                // so it is bounds-checked before the row is removed.
                                                if(_position >=0 && _position < items.size()) {
                                                    items.remove(_position);
                                                }
                                                // A null new name tells refreshCatalogSelection that
                                                // the catalog is gone rather than renamed.
                                                refreshCatalogSelection(oldName, null, self);
                                                self.notifyDataSetChanged();
                                                fitListViewToContent(listView, selectedPosition);
                                            }
                                            return;
                                        }
                                        if(et != null){
                                            final String newName = et.getText().toString();
                                            // An unchanged name does nothing. A name that already
                                            // belongs to another catalog merges this one into it
                                            // instead of renaming.
                                            if(newName != null && !newName.equals(oldName)) {
                                                boolean alreadyExist = false;
                                                LocalFileInfo newCatalog = findCatalog(newName);
                                                if(newCatalog != null) alreadyExist = true;
                                                if(alreadyExist) {
                                                    if(newCatalog != null) {
                                                        mergeIntoCatalog(listView, self, selectedPosition, oldName, catalogId, _position, newName);
                                                    }
                                                }else {
                                                    renameBook(oldName, newName);
                                                    if(_position >=0 && _position < items.size()) {
                                                        LocalFileInfo item = items.get(_position);
                                                        // The row's path is updated in place so the list
                                                        // shows the new name without rebuilding the items.
                                                        if(item != null)item.path = newName;
                                                    }
                                                    refreshCatalogSelection(oldName, newName, self);
                                                    self.notifyDataSetChanged();
                                                    fitListViewToContent(listView, selectedPosition);
                                                }
                                            }
                                        }
                                    }
                                    hideKeyboard(hostActivity, et);
                                }
                            });
                            builder.setNegativeButton(hostActivity.getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hideKeyboard(hostActivity, et);
                                    dialog.dismiss();
                                }
                            });
                            builder.setTitle(hostActivity.getResources().getString(R.string.catalog_edittitle));
                            AlertDialog ad = builder.create();
                            ad.show();

                            // getButton returns null until the dialog has been shown, so the
                            // buttons are styled after show().
                            Button btn_pos = ad.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            Button btn_neg = ad.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                            if(btn_pos != null) {
                                // This cast relies on the dialog's button bar laying its buttons
                                // out in a LinearLayout.
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_pos.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;

                                layoutParams.setMargins(20, 20, 20, 20);
                                // Both buttons get the same weight (10), so they split the bar
                                // width evenly. The margins are in pixels.
                                layoutParams.weight = 10;
                                btn_pos.setLayoutParams(layoutParams);
                                btn_pos.setBackgroundColor(hostActivity.getResources().getColor(R.color.colorMyOrange));
                                btn_pos.setTextColor(hostActivity.getResources().getColor(R.color.colorWhite));
                            }
                            if(btn_neg != null) {

                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_neg.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;

                                layoutParams.setMargins(20, 20, 20, 20);
                                layoutParams.weight = 10;
                                btn_neg.setLayoutParams(layoutParams);

                                btn_neg.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightGray));
                                btn_neg.setTextColor(hostActivity.getResources().getColor(R.color.colorMyDarkGray));
                            }
                        }
                    });

                }
                ImageView iv_indent = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                if(iv_indent != null) {
                    iv_indent.setVisibility(View.VISIBLE);
                    // Setting any listener makes the icon clickable, so taps on it are consumed
                    // here and do nothing.
                    iv_indent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }

            return convertView;
        }

    }

    /**
     * Lists the three shelf sources. Each item is a string resource id, and the selected one is
     * matched against titleResId.
     */
    public class ModeAdapter extends BaseAdapter
    {
        int selectedMode;
        List<Integer> items = new ArrayList<Integer>();

        public ModeAdapter()
        {
            super();
            // The selection is compared by resource id, so it must be one of the three ids added
            // below.
            selectedMode = titleResId;
            items.add(0, R.string.booklist_mode_local_cloud);
            items.add(1, R.string.booklist_mode_local);
            items.add(2, R.string.booklist_mode_cloud);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public Integer getItem(int position)
        {
            return items.get(position);
        }

        public void setSelectedMode(int mode) {
            this.selectedMode = mode;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // All rows share one layout, so recycled views are reused here, unlike in the catalog
            // list.
            if(convertView == null) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.base_dropdown_menu_item, parent,false);
            }
            if(convertView == null) return convertView;

            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                if(selectedMode == this.getItem(position).intValue()) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
            if(tv != null) {
                tv.setText(modeLabel(getItem(position)));
            }
            return convertView;
        }

    }

    /**
     * Lists the four sort orders in fixed order, with a check mark on the one equal to the
     * fragment's current order.
     */
    public class SortOrderAdapter extends BaseAdapter
    {
        SortOrder selectedSortOrder;
        List<SortOrder> items = new ArrayList<SortOrder>();

        public SortOrderAdapter()
        {
            super();
            // The adapter starts from the fragment's order. Later changes arrive only through
            // setSelectedSortOrder.
            selectedSortOrder = sortOrder;
            items.add(0, SortOrder.LastReading);
            items.add(1, SortOrder.LastAdded);
            items.add(2, SortOrder.Title);
            items.add(3, SortOrder.Author);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public SortOrder getItem(int position)
        {
            return items.get(position);
        }

        public void setSelectedSortOrder(SortOrder sortOrde) {
            this.selectedSortOrder = sortOrde;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            if(convertView == null) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.base_dropdown_menu_item, parent,false);
            }
            if(convertView == null) return convertView;

            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                if(selectedSortOrder.equals(this.getItem(position))) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
            if(tv != null) {
                tv.setText(sortOrderLabel(getItem(position)));
            }
            return convertView;
        }

    }

    /**
     * Shows name and count pairs. It starts with no items until setItems is called.
     */
    public class BookTotalStatsAdapter extends BaseAdapter {
        List<FilterItem> items;
        private int selectedIndex;
        public BookTotalStatsAdapter()
        {
            super();
            selectedIndex = 0;
            items = new ArrayList<FilterItem>();
        }

        public void clear() {
            if(items != null) {
                items.clear();
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public FilterItem getItem(int position)
        {
            return items.get(position);
        }

        /**
         * A null list is ignored and the current items stay. Otherwise the given list is adopted
         * as-is, not copied.
         */
        public void setItems(List<FilterItem> list) {
            if(list == null) {
                return;
            }

            if(items != null) {
                // This empties the previous list object itself, which also affects anyone else
                // holding a reference to it.
                items.clear();
            }

            items = list;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // A new view is inflated for every row, and the recycled view is not used.
            View view = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.booktotal_stats_list_item, parent,false);
            if(view == null) {
                return null;
            }
            // Out-of-range positions and null items produce no view.
            if(position >= this.getCount()) {
                return null;
            }
            FilterItem item = this.getItem(position);
            if(item == null) {
                return null;
            }

            TextView tv = (TextView) view.findViewById(R.id.textViewItemName);
            if(tv != null) {
                tv.setText(item.getName());
            }

            tv = (TextView) view.findViewById(R.id.textViewItemCount);
            if(tv != null) {
                // The count is converted to text explicitly. Passing a bare int to setText would
                // be read as a resource id.
                tv.setText(String.valueOf(item.getCount()));
            }
            return view;
        }

    }

}
