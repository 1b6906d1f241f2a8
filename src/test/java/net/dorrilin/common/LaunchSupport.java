package net.dorrilin.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.DistrictServer;

/**
 * Shared by the screen tests: the stub server on a loopback port with the test's own data, the
 * manifest's launcher and activities, and waiting on the paused main looper.
 */
public abstract class LaunchSupport {
    protected DistrictServer server;

    /** The launcher's data; a test of other data overrides this to start its own. */
    @Before
    public void startServer() throws Exception {
        startServer("/launch-data.json");
    }

    /** The stub server with the data file (under src/test/resources); the school search points at it. */
    protected void startServer(String dataFile) throws Exception {
        server = DistrictServer.start(new File(LaunchSupport.class.getResource(dataFile).toURI()), 0);
        // The school search reads its host from this setting, so it has to be set before launch().
        SettingsManager.setString(Setting.SearchHost, server.url());
    }

    /**
     * The app's request queue and bitmap loads are static and outlive the test while Robolectric
     * resets the looper: its requests (images of the shared loader among them) and loads finish, and
     * the loader's delayed batch is delivered, before the server goes.
     */
    @After
    public void stopServer() throws Exception {
        await("the requests", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return requests() == 0 && PLUtil.loadBitmapTasks.isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /** The unfinished requests of the app's queue. */
    protected static int requests() throws Exception {
        // The queue is private and reached by reflection; renaming the field breaks every screen
        // test.
        Field queue = NetworkUtil.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // An array, because the anonymous filter cannot assign a local variable.
        final int[] count = {0};
        ((RequestQueue) queue.get(NetworkUtil.getInstance())).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                count[0]++;
                return false;
            }
        });
        return count[0];
    }

    /** The manifest's MAIN/LAUNCHER activity, created and resumed with its intent. */
    protected static ChooseDistrictBase launch() throws Exception {
        // setPackage limits resolution to this app's launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return (ChooseDistrictBase) follow(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Starts the activity an intent names, as the system would. */
    protected static Activity follow(Intent intent) throws Exception {
        // Only explicit intents work here; an intent without a component throws.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Creates and resumes the activity with the intent (its extras), as the system would start it. */
    protected static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setClass makes the intent explicit for the given class, replacing any component it had.
        return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Types the text and waits out the debounce and the search (flipper: 1 results, 2 empty). */
    protected static void search(final ChooseDistrictBase a, String text) throws Exception {
        a.searchField.setText(text);
        await("search " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A failed search also ends the wait, because its error text shows on child 2.
                return a.viewFlipper.getDisplayedChild() == 1 || a.viewFlipper.getDisplayedChild() == 2;
            }
        });
    }

    /** The next activity the screen started, waiting for it. */
    protected static Intent started(final Activity from, Class<?> expected) throws Exception {
        await("an activity from " + from, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent in place; getNextStartedActivity then takes it, so
                // each intent is returned once.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    /** The alert dialog showing next (progress dialogs skipped). */
    protected static AlertDialog dialog() throws Exception {
        await("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is also an AlertDialog, so it is excluded; a dismissed dialog
                // that is still the latest fails isShowing.
                return d != null && d.isShowing() && !(d instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's message; the dialog is dismissed. */
    protected static String message(AlertDialog d) {
        // Dismissed first, so that the next dialog() call does not find this one still showing.
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    /** The button showing the text. */
    protected static View button(Activity a, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, a.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text.
        return found.get(0);
    }

    /** Row {@code position} of the screen's list, once laid out. */
    protected static View row(final PLRecyclerViewActivity a, final int position) throws Exception {
        await("row " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The holder is null until the adapter has the item and the list has laid it out.
                return a.listView.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return a.listView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The row showing the text, waiting for it to show: the view around the text that takes taps,
     * else the list item (or top view) holding it.
     */
    protected static View row(Activity a, final String text) throws Exception {
        final View content = a.findViewById(android.R.id.content);
        final ArrayList<View> found = new ArrayList<>();
        await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found.clear();
                content.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                // isShown also requires every parent to be visible, so text on a hidden page does
                // not count.
                return !found.isEmpty() && found.get(0).isShown();
            }
        });
        View v = found.get(0);
        // Climbs to the first view with a click listener, stopping at a list item or a direct
        // child of the content view.
        while (!v.hasOnClickListeners() && v.getParent() != content && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The request's result (null on error), waiting for it. */
    protected static <T> T done(final VolleyFuture<T> f) throws Exception {
        await("the request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return f.isDone();
            }
        });
        return f.getOrNull();
    }

    protected static String text(View parent, int id) {
        // An id of 0 means the view itself is the TextView.
        TextView t = (TextView) (id == 0 ? parent : parent.findViewById(id));
        assertNotNull(t);
        return t.getText().toString();
    }

    /** Idles the main looper (Volley and AsyncTasks deliver there) until done, at most 15 s. */
    protected static void await(String what, Callable<Boolean> done) throws Exception {
        // The limit is 15 s of wall-clock time; each pass advances the paused looper 20 ms and
        // sleeps 20 ms, so background threads get real time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
