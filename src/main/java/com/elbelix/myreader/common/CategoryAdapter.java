/*
 * List adapter for category rows, each with an icon, a title and a check mark. addItem fills the
 * list, setChecked changes the check state of the row with a given title, and getView binds one
 * item to a freshly inflated row.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelix.myreader.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Set in the constructor and never reassigned to null here.
     */
    private List<CategoryItem> itemList;
    private Activity mContext;    // 上下文

    public CategoryAdapter(Activity context) {
        mContext = context;
        itemList = new ArrayList<>();
    }

    /**
     * resource is the row index and iconRes the row's icon; the CategoryItem constructor takes
     * the icon first.
     */
    public void addItem(int resource, String title, int iconRes, boolean checked) {
        if (itemList == null) {
            itemList = new ArrayList<>();
        }
        itemList.add(new CategoryItem(iconRes, resource, title, checked));
    }

    public void clearItems() {
        if (itemList != null) {
            itemList.clear();
        }
    }

    /**
     * Positions past the end give null; a negative position is passed on to the list, which
     * throws.
     */
    @Override
    public CategoryItem getItem(int position) {
        if (position < itemList.size()) {
            return itemList.get(position);
        } else {
            return null;
        }
    }
    /**
     * Changes only the first item whose title equals the given one, and redraws only if its state
     * really changed; every item needs a non-null title, or the comparison throws.
     */
    public void setChecked(String title, boolean checked) {
        boolean changed = false;
        for (CategoryItem item : itemList) {
            if (item.title.equals(title)) {
                if (item.checked != checked) {
                    item.checked = checked;
                    changed = true;
                }
                break;
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() { return itemList.size(); }

    /**
     * The id is the position, so ids move when items are cleared and added again.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and any recycled convertView is dropped; the passed
        // view is used only when there is no activity.
        if (mContext != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_category, parent, false);
        }
        // Without an activity and without a recycled view, null is returned.
        if (convertView == null) {
            return convertView;
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tvCategory);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.ivIcon);
        ImageView imageViewChecked = (ImageView) convertView.findViewById(R.id.imageViewChecked);
        CategoryItem item = itemList.get(position);
        if (imageView != null) {
            imageView.setImageResource(item.iconRes);
        }
        if (textView != null) {
            textView.setText(item.title);
        }
        if (imageViewChecked != null) {
            // INVISIBLE keeps the space of the mark, so titles stay aligned whether or not a row
            // is checked.
            imageViewChecked.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }
}
