/*
 * Popup with three tabs (table of contents, bookmarks and notes) that share one ListView; choosing
 * a tab swaps the item listeners and installs a fresh adapter for that tab's list. The contents
 * tree of TOCItem nodes is flattened into visibleTocItems by walking only expanded branches, and
 * the same walk picks currentItem from currentPage. Tapping a row moves readerView to the chosen
 * place and dismisses the popup. showAtView must run first, because it looks up listView and
 * tabLayout; until then listView is null and selectTab does nothing.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.BaseTabLayout;

import java.util.ArrayList;

public class TocMarksDialog extends AnimatedPopupWindow {

    /**
     * Root of the contents tree; only its descendants become rows, never the root itself.
     */
    TOCItem rootItem;
    /**
     * Recomputed on every rebuild as the last entry, in tree order, whose page is at or before
     * currentPage.
     */
    TOCItem currentItem;
    /**
     * Compared directly with TOCItem.getPage(), so it uses the same numbering as those pages.
     */
    int currentPage;
    /**
     * Flattened rows of the contents tab; a listed item's position here equals its global index.
     */
    ArrayList<TOCItem> visibleTocItems = new ArrayList<>();

    /**
     * Replaced wholesale by loadBookmarks; the adapters read this field at each call, so they see
     * the new list.
     */
    ArrayList<Bookmark> bookmarks = new ArrayList<>();
    ArrayList<Bookmark> notes = new ArrayList<>();


    ReaderView readerView;
    Activity activity2;
    BaseTabLayout tabLayout;

    ListView listView;

    int lastTab = 0;

    /**
     * Only stores the arguments; no views exist until showAtView shows the popup.
     */
    public TocMarksDialog(Activity activity, ReaderView readerView, TOCItem rootItem, int currentPage, int widthRatio, boolean animate, boolean isDark) {
        super(activity, widthRatio, animate, isDark);

        this.activity2 = activity;
        this.readerView = readerView;
        this.rootItem = rootItem;
        this.currentPage = currentPage;
    }


    /**
     * A leaf, or a parent that is already open, navigates to its page plus one (page 0 goes to
     * goToPage(1)). A closed parent is opened instead, so the first tap unfolds it and a second
     * tap navigates.
     */
    private void onTocClick(AdapterView<?> parent, View view, int itemIndex, long id) {

        TOCItem tocItem = this.visibleTocItems.get(itemIndex);

        if (tocItem.getChildCount() == 0 || tocItem.getExpanded())
        {
            this.readerView.goToPage(tocItem.getPage() +1);
            dismiss();
        }
        else
        {
            this.expandItem(tocItem);
        }
    }

    /**
     * Long press navigates only for leaves and otherwise toggles a parent open or closed.
     * Returning true consumes the event, so no ordinary click follows.
     */
    private boolean onTocLongClick(AdapterView<?> parent, View view, int itemIndex, long id) {

        TOCItem tocItem = this.visibleTocItems.get(itemIndex);
        if (tocItem.getChildCount() == 0) {
            readerView.goToPage(tocItem.getPage() +1);
            dismiss();
        } else {
            if (tocItem.getExpanded()) {
                collapseItem(tocItem);
            } else {
                expandItem(tocItem);
            }
        }
        return true;
    }

    /**
     * A negative page means the bookmark holds no page number, so the jump goes through the
     * bookmark's own position; otherwise it goes to page plus one.
     */
    private void onBookmarkClick(AdapterView<?> parent, View view, int itemIndex, long id) {
        Bookmark tocItem = this.bookmarks.get(itemIndex);
        if (tocItem.getPage() < 0) {
            this.readerView.goToBookmark(tocItem);
        } else {
            this.readerView.goToPage(tocItem.getPage() + 1);
        }
        dismiss();
    }


    /**
     * Same navigation rule as bookmarks, applied to the notes list.
     */
    private void onNoteClick(AdapterView<?> parent, View view, int itemIndex, long id) {
        Bookmark tocItem = this.notes.get(itemIndex);
        if (tocItem.getPage() < 0) {
            this.readerView.goToBookmark(tocItem);
        } else {
            this.readerView.goToPage(tocItem.getPage() + 1);
        }
        dismiss();

    }

    /**
     * The tab tag is the string resource id of its title, which picks the case here.
     */
    private void selectTab(int resourceId) {

        switch (resourceId) {

            case R.string.action_toc:
                if (listView != null) {
                    listView.setOnItemClickListener((parent, view, itemIndex, id) -> onTocClick(parent, view, itemIndex, id));
                    listView.setOnItemLongClickListener((parent, view, itemIndex, id) -> {
                        return onTocLongClick(parent, view, itemIndex, id);
                    });
                    listView.setLongClickable(true);
                    listView.setClickable(true);
                    // With no tree, an adapter over the empty rows is installed, and expandItem
                    // then returns at once on null.
                    if (rootItem == null)
                        showToc();
                    // Opening the root rebuilds the rows, installs the adapter and scrolls toward
                    // the current entry.
                    expandItem(rootItem);
                }
                break;

            case R.string.action_bookmarks:
                if (listView != null) {
                    listView.setOnItemClickListener((parent, view, itemIndex, id) -> onBookmarkClick(parent, view, itemIndex, id));
                    // Bookmarks and notes have only a tap action, so any long-press handler left
                    // from the contents tab is cleared.
                    listView.setOnItemLongClickListener(null);
                    listView.setLongClickable(true);
                    listView.setClickable(true);
                    // Reloaded on every selection, so the list reflects marks added since the
                    // popup opened.
                    loadBookmarks();
                    showBookmarks();
                }
                break;

            case R.string.action_notes:
                if (listView != null) {
                    listView.setOnItemClickListener((parent, view, itemIndex, id) -> onNoteClick(parent, view, itemIndex, id));
                    listView.setOnItemLongClickListener(null);
                    listView.setLongClickable(true);
                    listView.setClickable(true);
                    loadNotes();
                    showNotes();
                }
                break;
        }

    }


    /**
     * Row 0 is treated as the last reading position; it gets the highlighted layout and a label
     * prefix. The list is refreshed by installing a new adapter rather than by notifying
     * observers.
     */
    private void showBookmarks() {

        listView.setAdapter(new BaseAdapter() {
            private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                observers.add(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                observers.remove(observer);
            }

            @Override
            public int getCount() {
                return bookmarks.size();
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int itemIndex) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Object getItem(int itemIndex) {
                return bookmarks.get(itemIndex);
            }

            @Override
            public long getItemId(int itemIndex) {
                return itemIndex;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            // A separate view type for row 0 keeps ListView from recycling the highlighted layout
            // into ordinary rows or the reverse.
            @Override
            public int getItemViewType(int itemIndex) {
                return itemIndex == 0 ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2; // [0]-current, [1]-normal
            }

            @Override
            public View getView(int itemIndex, View view, ViewGroup parent) {

                Bookmark tocItem = (Bookmark) getItem(itemIndex);

                boolean currentItem = itemIndex == 0;

                // Recycled views come back only for rows of the same type, so an existing view
                // already has the right layout.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) activity2
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(currentItem ? R.layout.toc_item_current : R.layout.toc_item, parent, false);
                }

                TextView pageTextView = view.findViewById(R.id.toc_page);
                TextView nameTextView =  view.findViewById(R.id.toc_title);
                TextView marginTextView =view.findViewById(R.id.toc_level_margin);

                ImageView expandIconView = view.findViewById(R.id.toc_expand_icon);
                expandIconView.setImageResource(R.mipmap.icons8_bookmark_item_48);
                marginTextView.setText("  ");

                String commentStr ="";
                if (itemIndex == 0) commentStr = activity2.getResources().getString(R.string.action_last_reading) + " :  ";
                // An untitled bookmark falls back to its position text.
                if (tocItem.getTitleText().length() == 0)
                    nameTextView.setText("  "+ commentStr + tocItem.getPosText());
                else
                    nameTextView.setText("  "+ commentStr + tocItem.getTitleText());


                // A page of -1 means none is stored, so the location is shown as a formatted
                // percent instead.
                if (-1 != tocItem.getPage()) {
                    pageTextView.setText(String.valueOf(tocItem.getPage() + 1));
                } else {
                    int  percent = tocItem.getPercent();
                    int  pagesCount = readerView.getPageCount();

                    String txt = BookFileUtils.formatPercent(tocItem.getPercent());
                    pageTextView.setText(txt);
                }

               String debugStr = " " + tocItem.getPercent() + ", " + readerView.getPageCount();



                return view;
            }

        });
    }


    /**
     * Every note row uses the note_item layout: an optional title line, the position text as
     * comments, and a page or percent.
     */
    private void showNotes() {

        listView.setAdapter(new BaseAdapter() {
            private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                observers.add(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                observers.remove(observer);
            }

            @Override
            public int getCount() {
                return notes.size();
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int itemIndex) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Object getItem(int itemIndex) {
                return notes.get(itemIndex);
            }

            @Override
            public long getItemId(int itemIndex) {
                return itemIndex;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getItemViewType(int itemIndex) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public View getView(int itemIndex, View view, ViewGroup parent) {

                Bookmark noteItem = (Bookmark) getItem(itemIndex);

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) activity2
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.note_item, parent, false);
                }

                TextView pageTextView = view.findViewById(R.id.toc_page);
                TextView titleTextView =  view.findViewById(R.id.toc_title);
                TextView commentsTextView =  view.findViewById(R.id.toc_comments);
                TextView marginTextView =view.findViewById(R.id.toc_level_margin);

                ImageView expandIconView = view.findViewById(R.id.toc_expand_icon);
                expandIconView.setImageResource(R.mipmap.icons8_bookmark_item_48);
                marginTextView.setText("  ");


                // An empty title hides its line entirely (GONE), so the row takes no space for it.
                if (noteItem.getTitleText().length() ==0){
                    titleTextView.setVisibility(View.GONE);
                } else{
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText("  " + noteItem.getTitleText());
                }
                commentsTextView.setText("  " + noteItem.getPosText());

                if (noteItem.getPage() != -1) {
                    pageTextView.setText(String.valueOf(noteItem.getPage() + 1));
                } else {
                    String percent = BookFileUtils.formatPercent(noteItem.getPercent());
                    pageTextView.setText(percent);
                }

                return view;
            }

        });
    }


    /**
     * Contents rows come from visibleTocItems; the current entry gets its own view type and
     * layout.
     */
    private void showToc() {

        listView.setAdapter(new BaseAdapter() {
            private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                observers.add(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                observers.remove(observer);
            }

            @Override
            public int getCount() {
                return visibleTocItems.size();
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int itemIndex) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Object getItem(int itemIndex) {
                return visibleTocItems.get(itemIndex);
            }

            @Override
            public long getItemId(int itemIndex) {
                return itemIndex;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            // Identity check against currentItem, which rebuildVisibleItems sets before this
            // adapter is installed.
            @Override
            public int getItemViewType(int itemIndex) {
                TOCItem item = visibleTocItems.get(itemIndex);
                return item == currentItem ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2; // [0]-current, [1]-normal
            }

            @Override
            public View getView(int itemIndex, View view, ViewGroup parent) {
                TOCItem tocItem = (TOCItem) getItem(itemIndex);
                boolean currentItem = tocItem == TocMarksDialog.this.currentItem;

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) activity2
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(currentItem ? R.layout.toc_item_current : R.layout.toc_item, parent, false);
                }
                TextView pageTextView = view.findViewById(R.id.toc_page);
                TextView nameTextView =view.findViewById(R.id.toc_title);
                TextView marginTextView =view.findViewById(R.id.toc_level_margin);

                ImageView expandIconView = view.findViewById(R.id.toc_expand_icon);

                // Indentation is four spaces for each level above 1: level 1 gets none and level 3
                // gets eight.
                StringBuilder margin = new StringBuilder(tocItem.getLevel() * 4);
                for (int i = 1; i < tocItem.getLevel(); i++) {
                    margin.append("    ");
                }

                // Parents show an open or closed icon that follows their expanded flag; leaves
                // show a point.
                if (tocItem.getChildCount() > 0){
                    if (tocItem.getExpanded()) {
                        expandIconView.setImageResource(R.mipmap.icons8_expand_48);
                    }else{
                        expandIconView.setImageResource(R.mipmap.icons8_collapse_48);
                    }
                }else{
                    expandIconView.setImageResource(R.mipmap.icons8_point_48);
                }

                marginTextView.setText(margin.toString());

                nameTextView.setText(tocItem.getName());

                // Entries without a page (negative) hide the page number.
                if  (tocItem.getPage() < 0) {
                    pageTextView.setVisibility(View.GONE);;
                } else {
                    pageTextView.setVisibility(View.VISIBLE);
                    pageTextView.setText(String.valueOf(tocItem.getPage() + 1));
                }

                return view;
            }

        });
    }

    /**
     * Descendants keep their own flags but drop out of the rows, because collectItems passes
     * expanded=false down below a closed entry.
     */
    private void collapseItem(TOCItem tocItem) {
        tocItem.setExpanded(false);
        rebuildVisibleItems();
        showToc();
    }

    /**
     * Ancestors are opened too, so the item itself becomes visible, then the rows are rebuilt and
     * a new adapter is installed.
     */
    private void expandItem(TOCItem tocItem) {
        if (tocItem == null)
            return;

        tocItem.setExpanded(true);
        for (TOCItem i = tocItem.getParent(); i != null; i = i.getParent())
            i.setExpanded(true);

        rebuildVisibleItems();
        showToc();

        // Scrolls so the current entry sits about 10 rows below the top, or 4 when the reader
        // activity reports the trackball disabled. For example, global index 25 selects row 15,
        // while index 7 or a hidden entry (-1) selects row 0.
        int someOffset = 10;
        if (readerView != null) {
            ReaderViewActivity rvActivity = readerView.readerActivity;
            if (rvActivity != null) {
                if (rvActivity.isTrackballDisabled()) someOffset = 4;
            }
        }

        if (visibleTocItems.size() > 0) {
                if (currentItem != null && currentItem.getGlobalIndex() >= someOffset)
                    listView.setSelection(currentItem.getGlobalIndex() - someOffset);
                else
                    listView.setSelection(0);
        }

    }

    /**
     * currentItem is reset first so that the walk below leaves it as the last match, or null when
     * no page is at or before currentPage.
     */
    private void rebuildVisibleItems() {
        currentItem = null;
        visibleTocItems.clear();
        collectItems(rootItem, true);
    }

    /**
     * Preorder walk. Hidden entries still compete for currentItem but get global index -1. With
     * pages 0, 5 and 12 and currentPage 7, currentItem ends as the entry with page 5.
     */
    private void collectItems(TOCItem item, boolean expanded) {
        for (int i = 0; i < item.getChildCount(); i++) {
            TOCItem child = item.getChild(i);
            if (child.getPage() <= currentPage)
                currentItem = child;
            if (expanded) {
                child.setGlobalIndex(visibleTocItems.size());
                visibleTocItems.add(child);
            } else {
                child.setGlobalIndex(-1);
            }
            // Children are listed only under an expanded entry.
            collectItems(child, expanded && child.getExpanded());
        }
    }


    /**
     * The parent shows the popup first, so its content views exist when they are looked up here.
     * Three tabs are then added, tagged with their title string ids, and the listener routes each
     * selection to selectTab.
     */
    @Override
    public void showAtView(View anchorView) {
        super.showAtView(anchorView);

        // The list is looked up in the popup's own content, like the tabs below.
        listView = (ListView) findContentView(R.id.listViewTocMarks);

        tabLayout = (BaseTabLayout) findContentView(R.id.tabLayoutTocMarks);
        if (tabLayout != null) {
            tabLayout.setTabIndicatorFullWidth(true);

            tabLayout.addTaggedTab(this.activity2.getResources().getString(R.string.action_toc), R.string.action_toc);
            tabLayout.addTaggedTab(this.activity2.getResources().getString(R.string.action_bookmarks), R.string.action_bookmarks);
            tabLayout.addTaggedTab(this.activity2.getResources().getString(R.string.action_notes), R.string.action_notes);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    int tag = (int) tab.getTag();
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tag = (int) tab.getTag();
                    selectTab(tag);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    int tag = (int) tab.getTag();
                }
            });

            // If the first tab is already selected, select() reports only a reselection, which the
            // listener ignores; the direct selectTab call loads the contents tab in either case.
            TabLayout.Tab tabToc = tabLayout.getTabAt(0);
            tabToc.select();

            int firstTag = (int) tabLayout.getTabAt(0).getTag();
            selectTab(firstTag);
        }
    }

    /**
     * Bookmarks come from the book info with notes left out; this must run before showBookmarks so
     * the adapter reads the fresh list.
     */
    public void loadBookmarks(){
        bookmarks = readerView.getBookInfo().getAllBookmarksNoNotes();
    }

    /**
     * Only notes are loaded here, the counterpart of loadBookmarks.
     */
    public void loadNotes(){
        notes = readerView.getBookInfo().getAllBookmarksOnlyNotes();
    }




}
