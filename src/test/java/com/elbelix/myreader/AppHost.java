/*
 * Plays the device around the app under Robolectric. Activities live on a stack of controllers,
 * with a parallel stack of request codes. open pushes a controller, and settle drains started
 * intents, pops finished activities and hands their results down until the looper and the stack
 * stop changing. Every user action finds its view through windows(), which reads the window
 * manager's root views, then ends in settle, so the caller sees the screen after the app has
 * reacted. screen() and shot() read those windows back bottom first. Intents that no activity of
 * the app resolves to are kept in outside instead of being started.
 */
package com.elbelix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as Android's launcher, activity manager and a user's fingers do it: starts an
 * activity, follows the activities it starts and finishes (results included), plays actions on the
 * views of every window on screen and reads back what they show. Used by RunApp and the tests.
 */
public class AppHost {
    /**
     * The application context used for package, resource and system-service lookups throughout.
     */
    public final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Top first: push and peek work at the head. Finished activities stay here until settle
     * destroys them and pops them once they reach the top.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One entry per stack entry, pushed in open and popped in settle together with its controller.
     * A value of -1 means the activity was not started for a result, so none is delivered when it
     * finishes.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** Intents the app sent outside itself (choosers, browsers, other apps). */
    public final List<Intent> outside = new ArrayList<>();

    public AppHost() {
        // the device knows which package runs under the app's uid
        shadowOf(ctx.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), ctx.getPackageName());
        // all-files access starts off, as on a phone
        setAllFiles(false);
        // external storage is the phone's emulated internal storage
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // a new process: androidx FileProvider's static path cache starts empty
        try {
            // Reflection on the library's private static field. If the field cannot be found, the
            // constructor throws rather than running with paths cached by an earlier host.
            Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records the all-files app-op for this uid and package: MODE_ALLOWED when on, MODE_ERRORED
     * when off. allFiles() flips it during a run.
     */
    private void setAllFiles(boolean on) {
        android.app.AppOpsManager ops = (android.app.AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                ctx.getPackageName(), on ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Starts the launcher activity of the manifest. */
    public AppHost launch() {
        // The package manager's launcher intent for the app's own package, started the same way as
        // any other intent.
        return start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    /** Starts an activity as `am start` does: by explicit component or by resolving the intent. */
    public AppHost start(Intent intent) {
        // A request code of -1 means that when this activity finishes, nothing is delivered to the
        // activity below it.
        open(intent, -1);
        settle();
        return this;
    }

    /** A VIEW intent as a file manager sends it: the type comes from the name's extension. */
    public static Intent viewIntent(String uri) {
        Uri u = Uri.parse(uri);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri).toLowerCase(java.util.Locale.ROOT));
        return mime == null ? new Intent(Intent.ACTION_VIEW, u) : new Intent(Intent.ACTION_VIEW).setDataAndType(u, mime);
    }

    /** An explicit intent; a name without the package (e.g. common.SplashActivity) is taken in the app's package. */
    public Intent activityIntent(String className) {
        // A leading dot is prefixed with the package, so ".ui.X" becomes package + ".ui.X". A name
        // that does not load as a class is retried under the package, so "common.SplashActivity"
        // becomes package + ".common.SplashActivity".
        String cls = className.startsWith(".") ? ctx.getPackageName() + className : className;
        try {
            Class.forName(cls);
        } catch (ClassNotFoundException e) {
            cls = ctx.getPackageName() + "." + className;
        }
        return new Intent().setClassName(ctx, cls);
    }

    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, int requestCode) {
        // cls stays null for every intent that is not for one of the app's own activities. Those
        // intents are recorded in outside instead of being started.
        String cls = null;
        if (intent.getComponent() != null) {
            // an activity of this app (any class the app's manifest declares)
            if (ctx.getPackageName().equals(intent.getComponent().getPackageName())) cls = intent.getComponent().getClassName();
        } else if (intent.getPackage() == null || ctx.getPackageName().equals(intent.getPackage())) {
            // An implicit intent is kept in the app only when it resolves to an activity of this
            // package. One that resolves elsewhere, or not at all, goes outside.
            android.content.pm.ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && ctx.getPackageName().equals(ri.activityInfo.packageName)) {
                cls = ri.activityInfo.name;
            }
        }
        if (cls == null) {
            // Returns false, so a started intent that left the app does not count as a change in
            // settle.
            outside.add(intent);
            System.out.println("[app] intent to outside: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            return false;
        }
        // Follows the system's order: the old top pauses, the new activity is created and resumed,
        // and only then does the old one stop. Lifecycle exceptions are printed, not thrown, so
        // one failing callback does not end the run.
        ActivityController<? extends Activity> prev = stack.peek();
        if (prev != null && !prev.get().isFinishing()) {
            try { prev.pause(); } catch (RuntimeException e) { report(e); }
        }
        Class<? extends Activity> c;
        try {
            c = (Class<? extends Activity>) Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + cls, e);
        }
        // The controller is built with the given intent, so the activity's getIntent() returns it,
        // extras included.
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent);
        stack.push(ac);
        requestCodes.push(requestCode);
        // setup() takes the new activity through create, start, post-create, resume and visible.
        // Its stack entries are pushed first, so anything it starts during onCreate opens above
        // it.
        ac.setup();
        if (prev != null && !prev.get().isFinishing()) {
            try { prev.stop(); } catch (RuntimeException e) { report(e); }
        }
        return true;
    }

    private static void report(RuntimeException e) {
        System.out.println("[app] host: " + e);
    }

    /** Idles the main looper and follows started and finished activities until nothing changes. */
    public void settle() {
        // At most 50 rounds, so activities that keep starting or finishing one another cannot hang
        // the run.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            // Intents started through the application are matched to a pending
            // startActivityForResult of some activity on the stack. filterEquals compares action,
            // data, type, class and categories, not extras. The first match supplies the request
            // code; otherwise it stays -1.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                int rc = -1;
                for (ActivityController<? extends Activity> ac : stack) {
                    ShadowActivity.IntentForResult ifr = shadowOf(ac.get()).peekNextStartedActivityForResult();
                    if (ifr != null && ifr.intent.filterEquals(next)) {
                        shadowOf(ac.get()).getNextStartedActivityForResult();
                        rc = ifr.requestCode;
                        break;
                    }
                }
                changed |= open(next, rc);
            }
            ActivityController<? extends Activity> top = stack.peek();
            // Only the top is popped in a round; a finished activity below it is destroyed in the
            // loop further down and popped once it reaches the top.
            if (top != null && top.get().isFinishing()) {
                Activity done = top.get();
                stack.pop();
                int rc = requestCodes.pop();
                // An activity that is already destroyed is not driven through pause, stop and
                // destroy a second time.
                if (!done.isDestroyed()) {
                    try { top.pause().stop().destroy(); } catch (RuntimeException e) { report(e); }
                }
                ActivityController<? extends Activity> under = stack.peek();
                if (under != null && !under.get().isFinishing()) {
                    // A result is delivered only when the finished activity was started for one.
                    // For example, with request code 5001 and setResult(1), the activity below
                    // gets onActivityResult(5001, 1, intent).
                    if (rc >= 0) {
                        ShadowActivity sd = shadowOf(done);
                        shadowOf(under.get()).receiveResult(done.getIntent(), sd.getResultCode(), sd.getResultIntent());
                    }
                    // The activity below comes back to the foreground through restart and resume,
                    // after it has received its result, as on a device.
                    try { under.restart().resume(); } catch (RuntimeException e) { report(e); }
                }
                changed = true;
            } else if (top == null) {
                return;
            }
            // finished activities below the top go away without showing
            for (ActivityController<? extends Activity> ac : new ArrayList<>(stack)) {
                if (ac != stack.peek() && ac.get().isFinishing() && !ac.get().isDestroyed()) {
                    try { ac.pause().stop().destroy(); } catch (RuntimeException e) { report(e); }
                }
            }
            // Stops once a round has started nothing in the app and popped nothing; otherwise the
            // looper is idled again for what the change posted.
            if (!changed) return;
        }
    }

    /** Turns the phone: the top activity goes through a configuration change to the other orientation. */
    public AppHost rotate() {
        boolean land = ctx.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The "+" qualifier changes only the orientation, flipping it from the current
        // configuration. The controller then applies the change to the top activity as the system
        // would, either by recreating it or by calling onConfigurationChanged, as its manifest
        // asks.
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.peek().configurationChange().visible();
        settle();
        return this;
    }

    /** The activity on top, or null when the app has closed. */
    public Activity top() {
        // Skips activities that are finishing but not yet popped, so between settle calls top()
        // can lie below the stack's head.
        for (ActivityController<? extends Activity> ac : stack) {
            if (!ac.get().isFinishing()) return ac.get();
        }
        return null;
    }

    public boolean closed() {
        return top() == null;
    }

    /** Root views of the windows on screen (the top activity's and its dialogs and popups), bottom first. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            // WindowManagerGlobal's private list holds the root view of every window added,
            // including those of activities below the top and leftovers from earlier activities.
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            Activity top = top();
            List<View> out = new ArrayList<>();
            for (View v : (List<View>) f.get(WindowManagerGlobal.getInstance())) {
                Activity owner = ownerOf(v);
                // Keeps windows that are visible, attached, and belong to the top activity or to
                // no activity at all. Windows of covered or finished activities drop out.
                if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow() && (owner == null || owner == top)) out.add(v);
            }
            // an activity's dialogs and popups stand above its own window, even when added first (in onResume)
            List<View> ordered = new ArrayList<>();
            // Activity windows come first and all other windows after, in their original order, so
            // index order is z-order: the last entry is the topmost window.
            for (View v : out) if (callbackOf(v) instanceof Activity) ordered.add(v);
            for (View v : out) if (!(callbackOf(v) instanceof Activity)) ordered.add(v);
            return ordered;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window's callback: its activity, or the dialog, whose context leads to the activity. */
    private static Object callbackOf(View root) {
        try {
            // Reads the root's private mWindow field. A root that has no such field, such as a
            // popup's, gives null through the catch below.
            Field f = root.getClass().getDeclaredField("mWindow");
            f.setAccessible(true);
            Object cb = ((android.view.Window) f.get(root)).getCallback();
            // Unwraps the appcompat wrappers around the callback, so the activity or dialog itself
            // is returned.
            while (cb instanceof androidx.appcompat.view.WindowCallbackWrapper) {
                cb = ((androidx.appcompat.view.WindowCallbackWrapper) cb).getWrapped();
            }
            return cb;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Activity ownerOf(View root) {
        Object cb = callbackOf(root);
        if (cb instanceof Activity) return (Activity) cb;
        // A dialog's context leads to its activity. Any other window, such as a popup, is traced
        // through the root view's own context.
        if (cb instanceof Dialog) return activityOf(((Dialog) cb).getContext());
        return activityOf(root.getContext());
    }

    private static Activity activityOf(Context c) {
        // Follows getBaseContext through the ContextWrapper chain. The chain ends at a context
        // that is not a wrapper, such as the application's base context, which gives null.
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public int id(String name) {
        // "android:" has 8 characters, so "android:button1" looks up the framework id "button1".
        // This branch does not check for a missing id, so it can return 0.
        if (name.startsWith("android:")) return ctx.getResources().getIdentifier(name.substring(8), "id", "android");
        int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
        // A name unknown to the app's resources fails here at once, rather than being searched for
        // as id 0.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The view with this id in the topmost window that has it. */
    public View find(String name) {
        int id = id(name);
        List<View> ws = windows();
        // Searches from the topmost window down, so a dialog's view wins over a view with the same
        // id in the activity behind it.
        for (int i = ws.size() - 1; i >= 0; i--) {
            View v = findShown(ws.get(i), id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + name + " on screen");
    }

    private static View findShown(View v, int id) {
        // An INVISIBLE or GONE view hides its whole subtree, so only views a user could see are
        // found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findShown(g.getChildAt(i), id);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** click:id, click:id#n (n-th item of a list), click:id#n/inner (the view with id inner in item n) */
    public AppHost click(String target) {
        // For "list#3/delete", the list "list" is found, then the view with id "delete" inside
        // item 3 is clicked. For "list#3", item 3 itself is clicked.
        String[] p = target.split("#");
        View v = find(p[0]);
        if (p.length > 1 && p[1].contains("/")) {
            View inner = findShown(itemView(v, Integer.parseInt(p[1].substring(0, p[1].indexOf('/')))),
                    id(p[1].substring(p[1].indexOf('/') + 1)));
            if (inner == null) throw new IllegalArgumentException("no " + p[1] + " in " + p[0]);
            inner.performClick();
        } else if (p.length > 1) {
            int n = Integer.parseInt(p[1]);
            // A Spinner's item is chosen by selecting it, which runs its selection listener, not
            // an item click.
            if (v instanceof Spinner) {
                ((Spinner) v).setSelection(n);
            } else if (v instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) v;
                // The child index is relative to the first visible position. For example, item 12
                // with first visible 10 is child 2.
                View child = av.getChildAt(n - av.getFirstVisiblePosition());
                av.performItemClick(child, n, av.getItemIdAtPosition(n));
            } else if (v instanceof RecyclerView) {
                itemOf((RecyclerView) v, n).performClick();
            } else if (v instanceof ViewGroup) {
                ((ViewGroup) v).getChildAt(n).performClick();
            } else {
                throw new IllegalArgumentException(p[0] + " is not a list");
            }
        } else {
            // Focus is taken first, as a touch would, so focus listeners run before the click.
            if (v.isFocusableInTouchMode()) v.requestFocus();
            v.performClick();
        }
        settle();
        return this;
    }

    /** The view of item n of a list, scrolled into view. */
    private static View itemView(View list, int n) {
        if (list instanceof RecyclerView) return itemOf((RecyclerView) list, n);
        AdapterView<?> av = (AdapterView<?>) list;
        // An item outside the visible range is selected, the looper is idled, and the list is
        // measured and laid out at its current size, so its row view exists.
        if (n < av.getFirstVisiblePosition() || n > av.getLastVisiblePosition()) {
            av.setSelection(n);
            shadowOf(Looper.getMainLooper()).idle();
            av.measure(View.MeasureSpec.makeMeasureSpec(av.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(av.getHeight(), View.MeasureSpec.EXACTLY));
            av.layout(av.getLeft(), av.getTop(), av.getRight(), av.getBottom());
        }
        View child = av.getChildAt(n - av.getFirstVisiblePosition());
        if (child == null) throw new IllegalArgumentException("no item " + n);
        return child;
    }

    /** tap:id@fx/fy: a finger's tap at that point of the view (fractions of its width and height). */
    public AppHost tap(String target) {
        String[] p = target.split("@");
        View v = find(p[0]);
        float fx = 0.5f, fy = 0.5f;
        if (p.length > 1) {
            fx = Float.parseFloat(p[1].split("/")[0]);
            fy = Float.parseFloat(p[1].split("/")[1]);
        }
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event comes 60 ms after the down event, as a short tap.
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Advances the looper's clock 400 ms, so handlers the touch posted with a delay run before
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        return this;
    }

    /** tab:id#n: selects tab n of a tab bar. */
    public AppHost tab(String target) {
        String[] p = target.split("#");
        com.google.android.material.tabs.TabLayout tl = (com.google.android.material.tabs.TabLayout) find(p[0]);
        // Selecting the tab runs its TabLayout listeners, as a tap on the tab would.
        tl.getTabAt(Integer.parseInt(p[1])).select();
        settle();
        return this;
    }

    private static View itemOf(RecyclerView rv, int n) {
        // Scrolls to the item, then measures and lays out at the current size, so the item's
        // holder is bound; findViewHolderForAdapterPosition returns null for an item that is not
        // laid out.
        rv.scrollToPosition(n);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
        if (h == null) throw new IllegalArgumentException("no item " + n);
        return h.itemView;
    }

    /** longclick:id, longclick:id#n */
    public AppHost longClick(String target) {
        String[] p = target.split("#");
        View v = find(p[0]);
        if (p.length > 1) {
            int n = Integer.parseInt(p[1]);
            if (v instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) v;
                View child = av.getChildAt(n - av.getFirstVisiblePosition());
                // The item long-click listener is called directly, so it runs even when the row is
                // not laid out and child is null.
                if (av.getOnItemLongClickListener() != null) {
                    av.getOnItemLongClickListener().onItemLongClick(av, child, n, av.getItemIdAtPosition(n));
                } else if (child != null) {
                    child.performLongClick();
                }
            } else if (v instanceof RecyclerView) {
                itemOf((RecyclerView) v, n).performLongClick();
            }
        } else {
            v.performLongClick();
        }
        settle();
        return this;
    }

    /** text:id=value: types into an EditText; into a SearchView it submits. */
    public AppHost type(String target, String value) {
        View v;
        try {
            v = find(target);
        } catch (IllegalArgumentException e) {
            v = null;
        }
        // When the target is not a text field, or is not on screen, the first search view on
        // screen is used. The appcompat SearchView is tried before the platform one.
        SearchView sv = v instanceof SearchView ? (SearchView) v : null;
        android.widget.SearchView psv = v instanceof android.widget.SearchView ? (android.widget.SearchView) v : null;
        if (sv == null && psv == null && !(v instanceof EditText)) {
            sv = firstOf(SearchView.class);
            if (sv == null) psv = firstOf(android.widget.SearchView.class);
        }
        if (sv != null) {
            sv.setIconified(false);
            // Passing true submits the query, so the query-text-submit listener runs, as pressing
            // the search key would.
            sv.setQuery(value, true);
        } else if (psv != null) {
            psv.setIconified(false);
            psv.setQuery(value, true);
        } else if (v instanceof EditText) {
            v.requestFocus();
            ((EditText) v).setText(value);
        } else {
            throw new IllegalArgumentException("no text field " + target);
        }
        settle();
        return this;
    }

    private <T extends View> T firstOf(Class<T> type) {
        List<View> ws = windows();
        // Looks from the topmost window down, and skips hidden subtrees.
        for (int i = ws.size() - 1; i >= 0; i--) {
            T t = firstOf(ws.get(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The first view of this type in the tree, shown or not (a page still loading is hidden). */
    private static <T extends View> T anyOf(View v, Class<T> type) {
        // Unlike firstOf, this also descends into hidden views.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = anyOf(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T firstOf(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = firstOf(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** menu:id: the options-menu item (its action-bar view if shown, else through the menu). */
    public AppHost menu(String name) {
        View v = null;
        try {
            // A missing view means the item is not shown as an action, so the exception is
            // swallowed and the overflow path is taken.
            v = find(name);
        } catch (IllegalArgumentException e) {
            // not shown as an action: goes through the overflow menu
        }
        if (v != null) {
            v.performClick();
        } else {
            // The item is clicked through the top activity's options menu, so
            // onOptionsItemSelected receives it as from the overflow.
            shadowOf(top()).clickMenuItem(id(name));
        }
        settle();
        return this;
    }

    /** dialog:positive|negative|neutral on the dialog on top. */
    public AppHost dialog(String which) {
        // Any word other than "positive" or "negative" selects the neutral button.
        int button = which.equals("positive") ? android.content.DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE
                : android.content.DialogInterface.BUTTON_NEUTRAL;
        // The dialog shown last, even if it has since been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = null;
        if (d instanceof androidx.appcompat.app.AlertDialog) b = ((androidx.appcompat.app.AlertDialog) d).getButton(button);
        else if (d instanceof android.app.AlertDialog) b = ((android.app.AlertDialog) d).getButton(button);
        if (b == null) {
            // Alert dialog buttons carry the framework ids button1, button2 and button3. The
            // positive button (-1) maps to button1, negative (-2) to button2, and neutral to
            // button3.
            b = (Button) find("android:button" + (button == -1 ? 1 : button == -2 ? 2 : 3));
        }
        b.performClick();
        settle();
        return this;
    }

    /** back, key:NAME: the key goes to the window on top, as the device sends it. */
    public AppHost key(String keyName) {
        // "back" maps to KEYCODE_BACK. Other names go to KeyEvent.keyCodeFromString, which gives
        // KEYCODE_UNKNOWN for a name it does not know.
        int code = keyName.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString(keyName);
        // keys go to the focused window: the top one that can take focus
        if (top() == null) throw new IllegalArgumentException("nothing on screen (the app has closed)");
        View w = top().getWindow().getDecorView();
        List<View> ws = windows();
        // A window whose layout params are not WindowManager params is treated as focusable. If no
        // window qualifies, the key goes to the top activity's decor view.
        for (int i = ws.size() - 1; i >= 0; i--) {
            android.view.ViewGroup.LayoutParams lp = ws.get(i).getLayoutParams();
            if (!(lp instanceof android.view.WindowManager.LayoutParams)
                    || (((android.view.WindowManager.LayoutParams) lp).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                w = ws.get(i);
                break;
            }
        }
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same time, as a key press.
        w.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        w.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        settle();
        return this;
    }

    public AppHost back() {
        return key("back");
    }

    /** wifi:ip: the device joins a Wi-Fi network with this address. */
    public AppHost wifi(String ip) throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network, as ConnectivityManager reports it.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // The given address is what WifiManager's connection info reports as the device's address.
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
        shadowOf((android.net.wifi.WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return this;
    }

    /** download:url: the page's WebView starts a download of this link (hands it to its DownloadListener). */
    public AppHost download(String url) {
        android.webkit.WebView web = null;
        List<View> ws = windows();
        // Uses anyOf, so a WebView hidden while its page loads is still found. The topmost window
        // that has one wins.
        for (int i = ws.size() - 1; i >= 0 && web == null; i--) web = anyOf(ws.get(i), android.webkit.WebView.class);
        if (web == null) throw new IllegalArgumentException("no web page on screen");
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The type comes from the URL's extension, with application/octet-stream when it is
        // unknown. A content length of -1 means unknown.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "", mime == null ? "application/octet-stream" : mime, -1);
        settle();
        return this;
    }

    /** permission:allow|deny: the user's answer to the permission request on screen. */
    public AppHost permission(String answer) {
        Activity a = top();
        // The last request the top activity made, even if it was already answered.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null) throw new IllegalArgumentException("no permission request");
        boolean allow = answer.equals("allow");
        // Permissions are granted before the callback runs, so checkSelfPermission inside
        // onRequestPermissionsResult already sees them. Deny leaves the permissions as they were.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        settle();
        return this;
    }

    /** allfiles:on|off: the user sets the all-files access switch in the system screen and comes back. */
    public AppHost allFiles(String state) {
        setAllFiles(state.equals("on"));
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null) {
            // Pause then resume, as when coming back from the system screen, so code in onResume
            // sees the new mode.
            try { top.pause().resume(); } catch (RuntimeException e) { report(e); }
        }
        settle();
        return this;
    }

    /** push:local=path (as adb push, into external storage). */
    public static File push(File local, String path) throws Exception {
        // The path is taken relative to external storage, and missing parent directories are
        // created. An existing file is overwritten.
        File dest = new File(Environment.getExternalStorageDirectory(), path);
        dest.getParentFile().mkdirs();
        Files.copy(local.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    /** wait:seconds: real time passes while the main looper keeps running. */
    public AppHost waitFor(double seconds) throws InterruptedException {
        // Runs at least once. Each step moves the looper clock 20 ms and sleeps 20 ms of real
        // time, so a wait of 1 second takes about 50 steps and lets background threads finish.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Waits (up to the limit) until the screen shows the text. */
    public boolean waitForText(String text, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // Checks the screen again every 0.05 seconds. It returns false once the time limit has
        // passed, or true as soon as the text appears.
        while (!screen().contains(text)) {
            if (System.currentTimeMillis() > end) return false;
            waitFor(0.05);
        }
        return true;
    }

    /** What every window on screen shows: texts, with the id name of each view that has one. */
    private android.widget.Toast lastToast;

    public String screen() {
        StringBuilder sb = new StringBuilder();
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // A toast is listed only once, and only when it differs from the last one listed, so
        // repeated reads do not show an old toast again.
        if (t != null && t != lastToast) {
            sb.append("  [toast] \"").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append("\"\n");
            lastToast = t;
        }
        List<View> ws = windows();
        for (int i = 0; i < ws.size(); i++) {
            // Windows are numbered bottom first, so the highest number is the one on top.
            sb.append("  [window ").append(i).append(": ").append(windowName(ws.get(i))).append("]");
            texts(ws.get(i), sb);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String windowName(View root) {
        Object cb = callbackOf(root);
        Activity owner = ownerOf(root);
        // Gives, for example, "activity MainActivity", "dialog of MainActivity", or "popup" for a
        // popup with no owning activity.
        String kind = cb instanceof Activity ? "activity" : cb instanceof Dialog ? "dialog" : "popup";
        return kind + " " + (cb instanceof Activity || owner == null ? "" : "of ")
                + (cb instanceof Dialog && owner == null ? cb.getClass().getSimpleName() : owner != null ? owner.getClass().getSimpleName() : "");
    }

    private void texts(View v, StringBuilder sb) {
        // A WebView shows only the URL it last loaded, marked "loading" while hidden. Its children
        // are not listed.
        if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
            sb.append(" [web ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl())
                    .append(v.getVisibility() == View.VISIBLE ? "]" : " (loading)]");
            return;
        }
        if (v.getVisibility() != View.VISIBLE) return;
        String idName = null;
        // Only positive ids are looked up. An id with no resource name throws and leaves the view
        // unnamed.
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                idName = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                idName = null;
            }
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // A TextView is listed when it has text, an id or a hint, with any newlines escaped.
            // For example: title="Hello", or name=""(hint "Search") followed by [on] or [off] for
            // a switch.
            if (t.length() > 0 || idName != null || hint != null) {
                sb.append(' ');
                if (idName != null) sb.append(idName).append('=');
                sb.append('"').append(t.toString().replace("\n", "\\n")).append('"');
                if (t.length() == 0 && hint != null) sb.append("(hint \"").append(hint).append("\")");
                if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? "[on]" : "[off]");
            }
        } else if (idName != null && (v.isClickable() || v instanceof AdapterView || v instanceof RecyclerView)) {
            sb.append(" [").append(idName).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** A PNG of every window on screen, each drawn where it stands. */
    public File shot(File out) throws Exception {
        // Idles the looper first, so pending layout and drawing are done before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> ws = windows();
        if (ws.isEmpty()) throw new IllegalArgumentException("nothing on screen (the app has closed)");
        // The canvas takes the size of the top activity's window, or of the bottom window when no
        // activity is open. A size of at least 1 keeps Bitmap.createBitmap from rejecting a zero
        // width or height.
        View base = top() != null ? top().getWindow().getDecorView() : ws.get(0);
        int w = Math.max(1, base.getWidth()), h = Math.max(1, base.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View v : ws) {
            // Windows that have not been laid out are skipped; each of the others is drawn at its
            // own position.
            if (v.getWidth() == 0 || v.getHeight() == 0) continue;
            int[] at = place(v, w, h);
            c.save();
            c.translate(at[0], at[1]);
            v.draw(c);
            c.restore();
        }
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** Where the window manager puts a window: by its gravity and offsets. */
    private static int[] place(View v, int w, int h) {
        if (!(v.getLayoutParams() instanceof android.view.WindowManager.LayoutParams)) return new int[] {0, 0};
        android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
        // Makes START and END absolute for left-to-right layout, so only LEFT and RIGHT remain to
        // test.
        int g = android.view.Gravity.getAbsoluteGravity(lp.gravity, View.LAYOUT_DIRECTION_LTR);
        int x, y;
        switch (g & android.view.Gravity.HORIZONTAL_GRAVITY_MASK) {
            // With RIGHT, lp.x is measured from the right edge. With CENTER_HORIZONTAL, lp.x
            // shifts from the centre: a 300-wide window on a 1080-wide screen with lp.x 0 starts
            // at x 390.
            case android.view.Gravity.RIGHT: x = w - v.getWidth() - lp.x; break;
            case android.view.Gravity.CENTER_HORIZONTAL: x = (w - v.getWidth()) / 2 + lp.x; break;
            case android.view.Gravity.LEFT: x = lp.x; break;
            // A window with no gravity at all that is narrower than the screen is centred, as
            // dialogs are. Otherwise lp.x is used as is.
            default: x = lp.gravity == 0 && v.getWidth() < w ? (w - v.getWidth()) / 2 : lp.x;
        }
        switch (g & android.view.Gravity.VERTICAL_GRAVITY_MASK) {
            case android.view.Gravity.BOTTOM: y = h - v.getHeight() - lp.y; break;
            case android.view.Gravity.CENTER_VERTICAL: y = (h - v.getHeight()) / 2 + lp.y; break;
            case android.view.Gravity.TOP: y = lp.y; break;
            default: y = lp.gravity == 0 && v.getHeight() < h ? (h - v.getHeight()) / 2 : lp.y;
        }
        return new int[] {x, y};
    }

    /** Closes whatever is still open. */
    public void close() {
        // Destroys every remaining activity, top first. Lifecycle exceptions are printed, so the
        // rest still close.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> ac = stack.pop();
            try {
                if (!ac.get().isDestroyed()) ac.pause().stop().destroy();
            } catch (RuntimeException e) {
                report(e);
            }
        }
    }
}
