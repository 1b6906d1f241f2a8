/*
 * Exercises the app's network paths end to end against a local HTTP server loaded from a JSON
 * fixture: login and token reuse, bitmap loading from server, memory and disk, directory refresh
 * by staleness, and the organisation, calendar and advertisement loads that fill the database.
 * Most tests start a real request through Api or a model loader and turn its callback into a
 * VolleyFuture, which the inherited done helper and the local error helper wait on. Setup points
 * the virtual host at the server and records each ORGS_UPDATED broadcast in orgsUpdated, so tests
 * can count how often the organisation list was announced as changed.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/** The network jobs through Api / Volley against the stand-in server (test-data.json). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends LaunchSupport {
    /**
     * Intents received for ORGS_UPDATED, in arrival order; JUnit makes a new instance for each
     * test method, so every test counts from an empty list.
     */
    private final List<Intent> orgsUpdated = new ArrayList<>();

    @Before
    @Override
    public void startServer() throws Exception {
        // The server must be running before the host is set, because the host is built from
        // server.url().
        startServer("/stubserver/test-data.json");
        // Api requests resolve under this path; tests switch to /d/bad or /d/gone on the same
        // server to get error responses.
        PLUtil.setVirtualHost(server.url() + "/d/north");
        // Every ORGS_UPDATED intent is appended, so a test can assert exactly how many
        // organisation loads announced a change.
        PLUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                orgsUpdated.add(intent);
            }
        }, "ORGS_UPDATED");
    }

    @Test
    public void loginReturnsTheUserWhoseTokenOpensTheOtherRequests() throws Exception {
        // A wrong password, and then no credentials with no stored token, both fail with
        // AuthFailureError rather than returning a user.
        assertTrue(error(Api.UserGet("parent", "wrong", new VolleyFuture<JSONObject>())) instanceof AuthFailureError);
        assertTrue(error(Api.UserGet(new VolleyFuture<JSONObject>())) instanceof AuthFailureError);
        JSONObject user = done(Api.UserGet("parent", "secret", new VolleyFuture<JSONObject>()));
        assertEquals(501, user.getInt("accountID"));
        assertEquals("PARENT", user.getJSONArray("roleTypes").getString(0));
        assertTrue(user.getJSONObject("permissions").getBoolean("editMyPassword"));
        // Storing the returned token is what lets the credential-less UserGet below succeed, the
        // same call that failed above.
        PLUtil.setAuthToken(user.getString("token"));
        assertEquals(501, done(Api.UserGet(new VolleyFuture<JSONObject>())).getInt("accountID"));
    }

    /** J27: server, then memory (at once), then the disk file for another size; null when all fail. */
    @Test
    public void bitmapLoaderFillsTheViewFromServerThenMemoryThenDisk() throws Exception {
        // The 0 by 0 limits ask for the image at full size, which is 4 pixels wide.
        String url = server.url() + "/files/dot.png";
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        assertEquals(4, loadBitmap(url, 0, 0, view).getWidth());
        assertNotNull(view.getDrawable());
        // With the server stopped, every later success must come from a cache.
        server.stop();
        VolleyFuture<Bitmap> memory = new VolleyFuture<>();
        // The memory hit is delivered synchronously: the future is already done when load returns,
        // with no waiting.
        PLBitmapLoader.getLoader(url, 0, 0).load(into(memory));
        assertTrue(memory.isDone());
        // A 2 by 2 request is not the size held in memory, so it is decoded from the disk file the
        // first load saved, giving width 2.
        assertEquals(2, loadBitmap(url, 2, 2, null).getWidth());
        // An image never fetched has no cache entry and the server is down, so the callback
        // receives null rather than an error.
        assertNull(loadBitmap(server.url() + "/files/other.png", 0, 0, null));
    }

    /** The shared image loader saves a fetched image to its cache file and reads bare file names from disk only. */
    @Test
    public void sharedImageLoaderUsesTheCacheFiles() throws Exception {
        String url = server.url() + "/files/dot.png";
        // The first fetch goes over the network and must leave a cache file keyed by the full URL.
        assertEquals(4, loadImage(url).getWidth());
        assertTrue(PLUtil.getCachedFile(url).exists());
        server.stop();
        // Copying the cached bytes under a bare file name gives a name that only a disk read can
        // serve while the server is stopped.
        PLUtil.copyFile(PLUtil.getCachedFile(url), PLUtil.getCachedFile("profilePic-7.jpg"));
        assertEquals(4, loadImage("profilePic-7.jpg").getWidth());
    }

    /** F8: the activity's load is keyed by cache key and removed when the loader reports it. */
    @Test
    public void activityBitmapLoadIsReportedByItsCacheKey() throws Exception {
        PLInfo activity = Robolectric.setupActivity(PLInfo.class);
        String url = server.url() + "/files/dot.png";
        // The key is derived from URL and size, so the test builds it the same way the activity
        // does for a 2 by 2 load.
        String key = PLBitmapCache.cacheKey(url, 2, 2);
        VolleyFuture<Bitmap> loaded = new VolleyFuture<>();
        activity.loadBitmap(url, 2, 2, into(loaded));
        // While the request is in flight, the activity tracks exactly this one key.
        assertEquals(Collections.singleton(key), activity.loadingBitmapUrls);
        assertNotNull(done(loaded));
        // After the bitmap is delivered, both the activity's set and the shared task map must have
        // dropped the key.
        assertTrue(activity.loadingBitmapUrls.isEmpty());
        assertFalse(PLUtil.loadBitmapTasks.containsKey(key));
    }

    /** J8: a fresh stored directory is used as it is; a stale one is fetched, saved and stamped; errors show a dialog. */
    @Test
    public void loadDirectoryFetchesOnlyStaleDirectories() throws Exception {
        // The test logs in first and stores the token for the directory requests that follow.
        PLUtil.setAuthToken(done(Api.UserGet("parent", "secret", new VolleyFuture<JSONObject>())).getString("token"));
        PLInfo activity = Robolectric.setupActivity(PLInfo.class);
        DatabaseUtil.createOrUpdate(Directory.fromJSON(new JSONObject("{directoryID: 1}")));
        DatabaseUtil.createOrUpdate(Directory.fromJSON(new JSONObject("{directoryID: 2}")));
        // Only directory 1 is stamped, so it counts as fresh; directory 2 is stored but unstamped,
        // and directory 3 is neither stored nor served.
        PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, 1);
        activity.loadDirectory(1);
        activity.loadDirectory(2);
        activity.loadDirectory(3);
        // The failed load of directory 3 shows the dialog, with the resource name filled into the
        // message string.
        assertEquals(activity.getString(R.string.unable_to_retrieve, "directory information"), message(dialog()));
        // The fetch for directory 2 runs asynchronously; it is finished once its new stamp makes
        // it non-stale.
        await("the directory", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 2);
            }
        });
        // Directory 2 now holds the server's role groups for organisation 10, while fresh
        // directory 1 kept its empty stored copy, showing it was never fetched.
        assertEquals("Office", DatabaseUtil.queryForId(Directory.class, 2).getRoleGroups(10).get(0).optString("name"));
        assertTrue(DatabaseUtil.queryForId(Directory.class, 1).getRoleGroups(10).isEmpty());
    }

    /** Calendars of organisations not stored are dropped. */
    @Test
    public void organisationsCalendarsAndAdvertisementsLoadIntoTheDatabase() throws Exception {
        assertEquals("North Valley", loadOrganizations().get(0).getName());
        // One load sends exactly one ORGS_UPDATED broadcast.
        assertEquals(1, orgsUpdated.size());
        assertNotNull(Organization.get(10));

        final VolleyFuture<List<Cal>> cals = new VolleyFuture<>();
        final VolleyFuture<List<Cal>> reloaded = new VolleyFuture<>();
        // a callback that loads again is called back too
        Cal.loadCalendarsWithCompletion("test", new Cal.CalendarsLoadedCallback() {
            @Override
            public void calendarsLoaded(List<Cal> calendars) {
                cals.onResponse(calendars);
                Cal.loadCalendarsWithCompletion("again", new Cal.CalendarsLoadedCallback() {
                    @Override
                    public void calendarsLoaded(List<Cal> calendars) {
                        reloaded.onResponse(calendars);
                    }
                });
            }
        });
        // The single result, id 30, is what both the outer and the nested load deliver, and it is
        // persisted under that id.
        assertEquals(1, done(cals).size());
        assertEquals(30, done(cals).get(0).getId());
        assertEquals(30, done(reloaded).get(0).getId());
        assertEquals("District", DatabaseUtil.queryForId(Cal.class, 30).getName());

        // Advertisements are returned to the callback and also saved, so the same title reads back
        // from the database by id 1.
        assertEquals("Bakery", done(loadAds()).get(0).getTitle());
        assertEquals("Bakery", DatabaseUtil.queryForId(Advertisement.class, 1).getTitle());
    }

    /** Fresh organisations are not requested; a 5xx fails the request, keeps the stored ones and leaves them stale. */
    @Test
    public void freshDataIsNotRequestedAndServerErrorsFail() throws Exception {
        // This first load stamps the organisations as fresh.
        loadOrganizations();
        // The count of 2 includes this local record, so the second load read the database instead
        // of taking a server reply.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{organizationID: 77, name: 'Local'}")));
        assertEquals(2, loadOrganizations().size());

        PLUtil.setVirtualHost(server.url() + "/d/bad");
        VolleyFuture<JSONArray> orgs = Api.OrganizationsGet(new VolleyFuture<JSONArray>());
        // The /d/bad host answers 500, which Volley reports as a ServerError carrying the network
        // response.
        assertEquals(500, ((ServerError) error(orgs)).networkResponse.statusCode);
        // A failed future yields null from getOrNull instead of throwing.
        assertNull(orgs.getOrNull());
        // Clearing the stamp forces the next load to ask the server, which now fails.
        PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
        // After the failed request the two stored organisations are still returned, the resource
        // stays stale and no second ORGS_UPDATED is sent.
        assertEquals(2, loadOrganizations().size());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
        assertEquals(1, orgsUpdated.size());

        // a failed ad load is an error, is not kept as fresh, and the next load asks again
        PLUtil.setVirtualHost(server.url() + "/d/gone");
        // /d/gone answers 404 for advertisements, surfaced through the callback's error path.
        assertEquals(404, ((ServerError) error(loadAds())).networkResponse.statusCode);
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.ADVERTISEMENTS));
        PLUtil.setVirtualHost(server.url() + "/d/north");
        assertEquals("Bakery", done(loadAds()).get(0).getTitle());
    }

    /**
     * Adapts the advertisement callback into a future; on error the cause is cast back to
     * VolleyError so error() can read the HTTP status from it.
     */
    private static VolleyFuture<List<Advertisement>> loadAds() {
        final VolleyFuture<List<Advertisement>> ads = new VolleyFuture<>();
        Advertisement.loadAdvertisementsFromServer(new PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onSuccess(List<Advertisement> result) {
                ads.onResponse(result);
            }

            @Override
            public void onError(Exception e) {
                ads.onErrorResponse((VolleyError) e.getCause());
            }
        });
        return ads;
    }

    /**
     * The callback type has only a success method, so a failed fetch can show up only as the
     * returned list, which the 500 case checks by count.
     */
    private static List<Organization> loadOrganizations() throws Exception {
        final VolleyFuture<List<Organization>> loaded = new VolleyFuture<>();
        Organization.loadOrganizationsWithCompletion("test", new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(List<Organization> orgs) {
                loaded.onResponse(orgs);
            }
        });
        return done(loaded);
    }

    /**
     * view may be null, as in the cache-only checks; the future completes through the loader's
     * bitmap callback.
     */
    private static Bitmap loadBitmap(String url, int maxWidth, int maxHeight, ImageView view) throws Exception {
        VolleyFuture<Bitmap> loaded = new VolleyFuture<>();
        PLBitmapLoader.getLoader(url, maxWidth, maxHeight).intoImageView(view).load(into(loaded));
        return done(loaded);
    }

    private static Bitmap loadImage(String url) throws Exception {
        final VolleyFuture<Bitmap> loaded = new VolleyFuture<>();
        NetworkUtil.getSharedImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can first call onResponse with a null bitmap while the
                // request is still running, so only a real bitmap completes the future.
                if (response.getBitmap() != null) {
                    loaded.onResponse(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                loaded.onErrorResponse(error);
            }
        });
        return done(loaded);
    }

    /**
     * Ignores the URL and completes the future with the bitmap as given, including null, which the
     * never-fetched image check relies on.
     */
    private static PLUtil.BitmapLoadedCallback into(final VolleyFuture<Bitmap> future) {
        return new PLUtil.BitmapLoadedCallback() {
            @Override
            public void bitmapLoaded(String url, Bitmap bitmap) {
                future.onResponse(bitmap);
            }
        };
    }

    /** The request's error, waiting for it. */
    private static Throwable error(VolleyFuture<?> future) throws Exception {
        // done waits for completion; get then throws ExecutionException for a failed request, and
        // its cause is the Volley error returned.
        done(future);
        try {
            future.get();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        // Reached only when the request succeeded.
        throw new AssertionError("no error");
    }
}
