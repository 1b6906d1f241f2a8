/*
 * Lets the user pick an organization to sign in to, either by typing a search or by using the
 * device location, then hands off to a login or home screen that subclasses supply. Each keystroke
 * cancels the previous search and starts a debounce Timer; when it fires, FindSchools queries in
 * the background and createAdapter turns the JSON rows into a ResultsAdapter. The location menu
 * toggle listens on every enabled provider, and either the first fix or a 10-second cutoff starts
 * LocationBasedSearch. Choosing a row with children swaps in a child list and keeps the old list
 * in districtAdapter so Back can restore it. Choosing a row with a virtual host runs
 * goToNextActivity through PLUtil.execute, which stores the host, reads organization info and then
 * lets organizationRequiresLogin pick the next screen.
 */
package net.dorrilin.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChooseDistrictBase extends PLRecyclerViewActivity
        implements TextWatcher, LocationListener, OnRecyclerViewItemSelectedListener {
    /**
     * Single-thread scheduler used only for the 10-second location cutoff; onDestroy shuts it down
     * so a pending cutoff cannot run after the activity is gone.
     */
    protected ScheduledExecutorService loader = Executors
            .newScheduledThreadPool(1);
    /**
     * Pending cutoff task; it is cancelled when a fix arrives, when the toggle is switched off and
     * in onDestroy.
     */
    protected ScheduledFuture stopLocationListener;

    /**
     * The adapter last passed to setListAdapter, which may be null after a failed search.
     */
    protected ResultsAdapter currentAdapter;
    /**
     * Holds the parent list while a district's child schools are shown; non-null also makes
     * createAdapter build one-line rows with an extra entry, and makes the not-subscribed message
     * refer to a school.
     */
    protected ResultsAdapter districtAdapter;
    /**
     * The running text search; each keystroke cancels it and clears it, so at most one is active.
     */
    protected FindSchools schoolSearchTask;
    /**
     * Non-null while a location search is running or showing results; both the first fix and the
     * cutoff check it so only one location search starts.
     */
    protected LocationBasedSearch locationSearchTask;
    protected EditText searchField;

    /**
     * Registered after the login screen opens; when the login broadcast arrives it closes this
     * chooser.
     */
    protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();

    /**
     * Pending debounce timer; each keystroke cancels it, so only the text left after a pause
     * triggers a search.
     */
    protected Timer fastTypingTimer;

    /**
     * Both menu items are created only when location is available, so they can be null; code that
     * shows the loading item checks for null first.
     */
    private MenuItem locationMenuItem;
    private MenuItem loadingMenuItem;

    /**
     * A lowercased search text that exactly matches a key here opens that host at once, with no
     * search; all keys are lowercase to match the lowered input.
     */
    protected static HashMap<String, String> backdoorVHs = new HashMap<String, String>() {{
        put("hobbit", "hobbit.school-portal.example");
        put("hobbitcom", "hobbit.alt-portal.example");
        put("devuser1", "dev1.school-portal.example");
        put("devuser2", "dev2.school-portal.example");
        put("spl9", "spl9-pt99-1.school-portal.example");
        put("pl9", "pl9-pt99-1.school-portal.example");
        put("legacytest", "legacy-pt99-1.school-portal.example");
        put("universityasp", "university.school-portal.example");
        put("ccsdccsd", "portal.district-one.example");
        put("selenium", "selenium-pt99-1.school-portal.example");
        put("cedartest", "district-a-pt99-1.school-portal.example");
        put("rcpstest", "district-b-pt99-1.school-portal.example");
        put("hogwartstest", "hogwarts-pt99-1.school-portal.example");
        put("clarktest", "district-c-pt99-1.school-portal.example");
        put("nebotest", "district-d-pt99-1.school-portal.example");
        put("bbtest", "vendor-pt99-1.school-portal.example");
        put("ptdtest", "district-e-pt99-1.school-portal.example");
        put("pbtest", "district-f-pt99-1.school-portal.example");
        put("milotest", "milo.school-portal.example");
        put("devuser1", "dev1.school-portal.example");
        put("devuser3", "dev3.school-portal.example");
        put("stimpy", "stimpy.school-portal.example");
    }};

    /**
     * All text handling happens in onTextChanged, so this stays empty.
     */
    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login - Find District";
    }

    /**
     * The cast holds because every adapter this screen sets comes from createAdapter; the result
     * is null after a failed search.
     */
    public ResultsAdapter getListAdapter() {
        return (ResultsAdapter) getAdapter();
    }

    /**
     * Keeps currentAdapter and the list view in step; a null adapter clears the list.
     */
    public void setListAdapter(ResultsAdapter adapter) {
        currentAdapter = adapter;
        setAdapter(adapter);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the layout-taking super overload instead of the plain one, hence the suppressed
        // lint warning.
        super.onCreate(savedInstanceState, R.layout.choose_district_v2);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
            bar.setLogo(R.drawable.powered_by_blackboard);
            bar.setDisplayUseLogoEnabled(true);
        }

        searchField = (EditText) findViewById(R.id.search_field);

        View loadingOverlay = findViewById(R.id.loading_overlay);
        loadingOverlay.setVisibility(View.VISIBLE);

        // The alert only informs the user; the screen still opens, and offline keystrokes are
        // ignored in onTextChanged.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this)
                    .setMessage(getString(R.string.network_required))
                    .setNegativeButton(android.R.string.ok, null)
                    .create().show();
        }
        searchField.addTextChangedListener(this);

        // The starting image is the initial state and is shown again whenever the query is shorter
        // than two characters.
        showStartingImage();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver and location updates, cancels the cutoff and location task, and
        // stops the scheduler, so no callback reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (stopLocationListener != null) {
            stopLocationListener.cancel(false);
        }
        if (locationSearchTask != null) {
            locationSearchTask.cancel(false);
        }
        loader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        ResultsAdapter adapter = (ResultsAdapter) parent.getAdapter();
        // Rows are looked up by position in the adapter's own list, which is the same list its
        // view holders show.
        final Map<String, String> org = adapter.rows.get(position);

        // The "more matches" row does nothing when selected.
        if (!org.containsKey("moreRow")) {
            final String onClickErrorMessage;
            // Children are kept as JSON text in the row; the current list is saved in
            // districtAdapter before the child list replaces it, and the search field is hidden
            // until Back restores the parent.
            if (org.containsKey("children")) {
                // District expanding
                JSONArray children = PLUtil.parseJsonArray(org.get("children"));
                districtAdapter = getListAdapter();
                setListAdapter(createAdapter(children));
                searchField.setVisibility(View.GONE);
            } else if (PLUtil.validateString(org.get("virtualHost"))) {
                // An organization with a virtual host was selected -- go to the next screen
                if (loadingMenuItem != null) {
                    loadingMenuItem.setVisible(true);
                }
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity(org.get("virtualHost"), org.get("name"));
                    }
                });
            } else {
                // Reached by rows with neither children nor a virtual host, such as the appended
                // "all other schools" entry; districtAdapter being set means a child list is
                // showing, so the school wording is used.
                boolean isSchool = districtAdapter != null;
                onClickErrorMessage = isSchool ? getString(R.string.not_subscribed_error_school)
                        : getString(R.string.not_subscribed_error_district);
                PLUtil.getAlertDialogBuilder(this)
                        .setMessage(onClickErrorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Maps each JSON object to a row with name, citystate, virtualHost and, if present, children.
     * For example city "Austin" and state "TX" give "Austin, TX", state alone gives "TX" and city
     * alone gives "Austin". A null array yields a null adapter, which callers treat as a failed
     * search.
     */
    protected ResultsAdapter createAdapter(JSONArray schools) {
        ArrayList<Map<String, String>> schoolRows = new ArrayList<>();
        ResultsAdapter adapter;
        if (schools != null) {
            for (int i = 0; i < schools.length(); i++) {
                // optJSONObject returns null for an element that is not an object, so every
                // element is expected to be an object.
                JSONObject school = schools.optJSONObject(i);
                HashMap<String, String> schoolRow = new HashMap<>();
                // The server's "more" marker becomes a localized label plus a moreRow flag, which
                // onItemSelected ignores.
                if (school.has("moreRow")) {
                    schoolRow.put("name", getString(R.string.more_matches));
                    schoolRow.put("moreRow", "true");
                } else {
                    schoolRow.put("name", school.optString("name"));
                    String cityState = "";
                    String city = school.optString("city");
                    String state = school.optString("state");
                    // optString returns "" for a missing key, so in practice the length checks
                    // decide; the comma goes in only when both parts are present.
                    if (city != null && city.length() != 0) {
                        cityState += city;
                        if (state != null && state.length() != 0) {
                            cityState += ", ";
                        }
                    }
                    if (state != null && state.length() != 0) {
                        cityState += state;
                    }
                    schoolRow.put("citystate", cityState);
                    schoolRow.put("virtualHost", school.optString("virtualHost"));
                    if (school.has("children")) {
                        // Row values must be strings, so the child array is stored as JSON text
                        // and parsed again when the row is chosen.
                        schoolRow.put("children", school.optJSONArray("children").toString());
                    }
                }
                schoolRows.add(schoolRow);
            }
            // While a child list is being built, an entry with only a name is appended; it has no
            // host, so choosing it shows the not-subscribed message.
            if (districtAdapter != null) {
                Map<String, String> allOthers = new HashMap<>();
                allOthers.put("name", getString(R.string.all_other_schools_in_district));
                schoolRows.add(allOthers);
                adapter = new ResultsAdapter(schoolRows, true);
            } else {
                adapter = new ResultsAdapter(schoolRows, false);
            }
        } else {
            adapter = null;
        }
        return adapter;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The first fix cancels the cutoff; the null check stops a second search if the cutoff
        // already started one.
        stopLocationListener.cancel(false);
        if (locationSearchTask == null) {
            locationSearchTask = new LocationBasedSearch();
            locationSearchTask.execute(newLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // When there is no network the keystroke is ignored, and the list and timers are left as
        // they were.
        if (PLUtil.isNetworkOn()) {
            int waitTimer = 500;
            // Reads the whole field and lowercases it, so host keys and the "vh:" prefix match
            // regardless of case.
            final String searchStr = searchField.getText().toString().toLowerCase();

            // cancel(true) may interrupt the running query, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so stale results never reach the list.
            if (schoolSearchTask != null) {
                schoolSearchTask.cancel(true);
                schoolSearchTask = null;
            }

            if (fastTypingTimer != null) {
                fastTypingTimer.cancel();
            }

            // Fewer than two characters never searches; the starting image is shown instead.
            if (searchStr.length() >= 2) {
                final String vh = backdoorVHs.get(searchStr);
                if (vh != null) {
                    if (loadingMenuItem != null) {
                        loadingMenuItem.setVisible(true);
                    }
                    PLUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            goToNextActivity(vh, vh);
                        }
                    });
                } else {
                    // A "vh:" query runs at once and skips the loading view. Any other query waits
                    // 500 ms, so typing "abc" quickly schedules three timers, cancels the first
                    // two and searches only "abc".
                    if (searchStr.startsWith("vh:")) {
                        waitTimer = 0;
                    } else {
                        showLoading();
                    }
                    final Timer timer = new Timer();
                    fastTypingTimer = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel(); // ends the timer's thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The task is created on the UI thread because
                                    // AsyncTask.execute must be called there; clearing the field
                                    // marks that no debounce is pending.
                                    fastTypingTimer = null;
                                    schoolSearchTask = new FindSchools();
                                    schoolSearchTask.execute(searchStr);
                                }
                            });
                        }
                    }, waitTimer);
                }
            } else {
                showStartingImage();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Location items appear only if the device has location hardware and, below API 23,
        // location services are switched on.
        boolean hasLocation = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        boolean hasService = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (PLUtil.isLocationEnabled(this, null));

        if (hasLocation && hasService) {
            // Hidden until a host is chosen; goToNextActivity hides it again when it finishes.
            loadingMenuItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.loading)
                    .setIcon(R.drawable.ic_menu_refresh)
                    .setVisible(false)
                    .setActionView(R.layout.abs_refresh);
            loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            locationMenuItem = menu.add(Menu.NONE, R.id.menu_local, Menu.NONE, "")
                    .setIcon(R.drawable.ic_menu_local_turn_on)
                    .setCheckable(true)
                    .setChecked(false);
            locationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_local) {
            // Only coarse location is needed. If it is not yet granted, a request is made and its
            // result is handled through the flags read in onPostResume.
            boolean permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permissionCheck) {
                handleLocationButtonClicked();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // If a child list is showing, Back restores the parent list and search field instead of
        // leaving; equals is the default identity check here.
        if (districtAdapter != null && !districtAdapter.equals(getListAdapter())) {
            setListAdapter(districtAdapter);
            districtAdapter = null;
            searchField.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set by the permission callback and used once in onPostResume, which then clears both flags.
     */
    private boolean locationPermissionDenied = false;
    private boolean locationPermissionGranted = false;

    @Override
    protected void onPostResume() {
        // A grant acts as if the toggle had been tapped; a denial shows an explanation dialog
        // instead.
        if (locationPermissionGranted) {
            handleLocationButtonClicked();
        } else if (locationPermissionDenied) {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.Permission_denied)
                    .setMessage(R.string.Can_not_use_location_to_find_district)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        locationPermissionGranted = false;
        locationPermissionDenied = false;
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                } else {
                    locationPermissionDenied = true;
                }
                break;
            }
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

    /**
     * Each call flips the toggle. Checked starts listening with a cutoff, and unchecked stops
     * listening and resets all location search state.
     */
    private void handleLocationButtonClicked() {
        PLUtil.analyticsTrackEvent(this, "Current location");

        locationMenuItem.setChecked(!locationMenuItem.isChecked());
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationMenuItem.isChecked()) {
            // Starting location
            locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_off);
            showLoading();

            // Listens on every enabled provider with zero minimum time and distance, so the first
            // fix from any of them calls onLocationChanged.
            List<String> providers = lm.getProviders(true);
            for (String s : providers) {
                lm.requestLocationUpdates(s, 0, 0.0f, this);
            }

            // After 10 seconds without a search, updates stop and the last known GPS fix is used,
            // then the network one. With neither, the toggle is reset and a toast is shown;
            // otherwise a search starts unless one is already running.
            stopLocationListener = loader.schedule(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lm.removeUpdates(ChooseDistrictBase.this);
                            Location toSend = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (toSend == null) {
                                toSend = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }

                            if (toSend == null) {
                                Toast.makeText(ChooseDistrictBase.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
                                showStartingImage();
                                locationMenuItem.setChecked(false);
                                locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_on);
                                locationSearchTask = null;
                            } else if (locationSearchTask == null) {
                                locationSearchTask = new LocationBasedSearch();
                                locationSearchTask.execute(toSend);
                            }
                        }
                    });
                }
            }, 10, TimeUnit.SECONDS);
        } else {
            // Turning off clears locationSearchTask as well, so switching on again can start a new
            // search.
            locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_on);
            lm.removeUpdates(this);
            showStartingImage();

            if (stopLocationListener != null) {
                stopLocationListener.cancel(false);
            }
            if (locationSearchTask != null) {
                locationSearchTask.cancel(false);
            }
            locationSearchTask = null;
        }
    }

    /**
     * viewFlipper children are 0 for start, 1 for results, 2 for empty and 3 for loading; the
     * empty text is visible only with the empty view.
     */
    protected void showResults() {
        viewFlipper.setDisplayedChild(1);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showEmpty() {
        viewFlipper.setDisplayedChild(2);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    protected void showStartingImage() {
        viewFlipper.setDisplayedChild(0);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showLoading() {
        viewFlipper.setDisplayedChild(3);
        emptyTextView.setVisibility(View.GONE);
    }

    /**
     * Reads the organization info through a VolleyFuture with getOrNull and then posts the UI work
     * with runOnUiThread, so callers run it through PLUtil.execute rather than calling it
     * directly.
     */
    protected void goToNextActivity(String virtualHost, String name) {
        // Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

        // Set virtual host
        PLUtil.setVirtualHost(virtualHost);

        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        JSONObject info = Api.OrganizationAnonymousInfoGet(future).getOrNull();
        Data.processOrgAnonInfo(info);
        // A non-empty orgName from the server wins; otherwise the passed name is kept, which is
        // the host itself for table and "vh:" entries. A null response counts as empty.
        String infoOrgName = info != null ? info.optString("orgName") : "";
        String orgName = name;
        if (infoOrgName.length() != 0) {
            orgName = infoOrgName;
        }
        // Only this exact uppercase name is rewritten to mixed case before it is stored.
        if ("SAMPLE COUNTY SCHOOL DISTRICT".equals(orgName)) {
            orgName = "Sample County School District";
        }
        PLUtil.setOrgName(orgName);

        // Determine if we need to log in on the next screen
        final Boolean loginRequired = organizationRequiresLogin();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginRequired == null) {
                    // Closing the dialog finishes the chooser, since nothing can continue without
                    // the organization settings.
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else if (loginRequired) {
                    goToLogin();
                    // The chooser stays open behind the login screen until the login broadcast
                    // reaches loginReceiver.
                    PLUtil.registerReceiver(loginReceiver, "BROADCAST_LOG_IN");
                } else {
                    goToHomescreen();
                    finish();
                }
                // Runs after every branch, so the loading indicator never stays on.
                if (loadingMenuItem != null) {
                    loadingMenuItem.setVisible(false);
                }
            }
        });
    }

    protected abstract Boolean organizationRequiresLogin();

    protected abstract void goToLogin();

    protected abstract void goToHomescreen();

    protected class LoginSuccessfulReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself after finishing, so each registration handles one login.
            finish();
            PLUtil.unregisterReceiver(this);
        }
    }

    protected class FindSchools extends AsyncTask<String, Void, ResultsAdapter> {
        @Override
        protected ResultsAdapter doInBackground(String... searchStrings) {
            JSONArray response = new JSONArray();
            ResultsAdapter schools = null;
            // A "vh:" query builds one made-up row instead of querying. For example "vh:test"
            // becomes host and name "test.school-portal.example", text containing a dot is used as
            // is, and "vh:" alone returns null.
            if (searchStrings[0].startsWith("vh:")) {
                String vh = searchStrings[0].replace("vh:", "");
                if (vh.length() == 0) {
                    return schools;
                }
                if (!vh.contains(".")) {
                    vh += ".school-portal.example";
                }
                Map<String, String> fakeOrganization = new HashMap<>();
                fakeOrganization.put("city", "");
                fakeOrganization.put("state", "");
                fakeOrganization.put("virtualHost", vh);
                fakeOrganization.put("name", vh);
                response.put(new JSONObject(fakeOrganization));
            } else {
                // getOrNull gives null when the request fails, and createAdapter then returns a
                // null adapter.
                response = Api.SearchForSchools(searchStrings[0], new VolleyFuture<JSONArray>()).getOrNull();
            }

            // A cancelled task returns null rather than building rows for a stale query.
            if (!isCancelled()) {
                schools = createAdapter(response);
            }
            return schools;
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            // The adapter is set even when null, which clears the list. An empty result, or a
            // field now shorter than two characters, shows a message. A null result shows an error
            // unless the text starts with "vh:".
            setListAdapter(adapter);
            if (adapter != null) {
                if (adapter.getItemCount() == 0 || searchField.getText().toString().length() < 2) {
                    if (searchField.getText().toString().length() >= 2) {
                        setEmptyText(R.string.No_results);
                    } else {
                        setEmptyText(R.string.Enter_at_least_2_characters);
                    }
                    showEmpty();
                } else {
                    showResults();
                }
            } else if (!searchField.getText().toString().toLowerCase().startsWith("vh:")) {
                // the search request failed
                setEmptyText(R.string.error_occurred);
                showEmpty();
            }
        }
    }

    /**
     * On success the task stays in locationSearchTask, so later fixes cannot start another search
     * until the toggle is switched off.
     */
    protected class LocationBasedSearch extends AsyncTask<Location, Void, ResultsAdapter> {
        @Override
        protected ResultsAdapter doInBackground(Location... locations) {
            // Updates are removed once a response is back, unless the task was cancelled, in which
            // case the toggle-off path has already removed them.
            JSONArray response = Api.SearchForSchools(locations[0], new VolleyFuture()).getOrNull();
            ResultsAdapter schools = null;
            if (!isCancelled()) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                lm.removeUpdates(ChooseDistrictBase.this);

                if (response != null) {
                    schools = createAdapter(response);
                }
            }
            return schools;
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            setListAdapter(adapter);
            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    setEmptyText(R.string.No_results);
                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                // A failed lookup shows an error, unchecks the toggle through action_menu and
                // clears the task so the user can try again.
                PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                        .setTitle("Error")
                        .setMessage(R.string.location_error)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
                action_menu.findItem(R.id.menu_local)
                        .setChecked(false)
                        .setIcon(R.drawable.ic_menu_local_turn_on);
                locationSearchTask = null;
            }
        }
    }

    /**
     * Backed by the row maps from createAdapter; oneLine selects the row layout and whether the
     * city/state line is bound.
     */
    protected class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {
        List<Map<String, String>> rows = new ArrayList<>();
        boolean oneLine;

        public ResultsAdapter(List<Map<String, String>> rows, boolean oneLine) {
            this.rows = rows;
            this.oneLine = oneLine;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Map<String, String> row = rows.get(position);
            holder.text1.setText(row.get("name"));
            // The one-line layout has no second text view, so text2 is bound only in two-line
            // mode.
            if (!oneLine) {
                holder.text2.setText(row.get("citystate"));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return oneLine
                    ? new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false))
                    : new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false));
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView text1, text2;

            public ViewHolder(View itemView) {
                super(itemView);
                // In the one-line layout the row root is itself the TextView, so no lookup is
                // needed.
                if (oneLine) {
                    text1 = (TextView) itemView;
                } else {
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(android.R.id.text2);
                }
            }
        }
    }
}
