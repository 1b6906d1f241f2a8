/*
 * Loads the account's delivery preferences in the background, then builds a header and one
 * checkbox per category for every address. Each address has a set of category IDs that its
 * checkboxes edit. Save writes each set back into its address object inside the loaded JSON and
 * sends the whole object to the server. The screen closes only after the save succeeds.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which message categories each of my delivery addresses receives: one checkbox per category
 * under each address; Save sends the choice to the server.
 */
public class UserDeliveryPreferences extends PLActivity {
    /**
     * This is the server's reply and also the body that is sent back; save edits the address
     * objects inside it.
     */
    private JSONObject preferences;
    /** address JSON -> its chosen category ids */
    private final Map<JSONObject, Set<Integer>> chosen = new HashMap<>();

    @Override
    protected String getAnalyticsViewTitle() {
        return "Delivery Preferences";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_delivery_preferences);
        showLoading(true);
        addTask(new LoadTask().execute());
    }

    private int myAccountID() {
        // Gives 0 when no account ID is stored.
        return SettingsManager.getInteger(Setting.MyAccountID, 0);
    }

    private void showPreferences() {
        LinearLayout container = (LinearLayout) findViewById(R.id.preferences);
        LayoutInflater inflater = LayoutInflater.from(this);
        JSONArray categories = preferences.optJSONArray("categories");
        JSONArray addresses = preferences.optJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.optJSONObject(i);
            TextView header = (TextView) inflater.inflate(R.layout.new_list_header_light, container, false);
            if (DeliveryAddress.Type.ADDRESS.name().equals(address.optString("type"))) {
                header.setText(DeliveryAddress.formatAddress(address.optString("address1"), address.optString("address2"),
                        address.optString("city"), address.optString("state"), address.optString("zip"), true));
            } else {
                header.setText(address.optString("value"));
            }
            container.addView(header);
            // This one set is shared by this address's checkbox listeners and by save, through the
            // chosen map.
            final Set<Integer> ids = new HashSet<>();
            // The address's categoryIDs value is read as text and parsed into an array.
            JSONArray categoryIDs = PLUtil.parseJsonArray(address.optString("categoryIDs"), true);
            for (int j = 0; j < categoryIDs.length(); j++) {
                ids.add(categoryIDs.optInt(j));
            }
            // Each address object is its own key, and it is the same object that stays inside
            // preferences.
            chosen.put(address, ids);
            for (int j = 0; j < categories.length(); j++) {
                final int categoryID = categories.optJSONObject(j).optInt("id");
                CheckBox box = new CheckBox(this);
                box.setText(categories.optJSONObject(j).optString("name"));
                // The state is set before the listener is attached, so this call doesn't change
                // the set.
                box.setChecked(ids.contains(categoryID));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Because ids is a set, adding an ID twice has no effect; remove on it
                            // takes the ID as an object, not an index.
                            ids.add(categoryID);
                        } else {
                            ids.remove(categoryID);
                        }
                    }
                });
                container.addView(box);
            }
        }
    }

    public void save(View v) {
        try {
            for (Map.Entry<JSONObject, Set<Integer>> entry : chosen.entrySet()) {
                // Since the keys are the objects inside preferences, this puts the choices into
                // the body that SaveTask sends, replacing each address's categoryIDs with an
                // array.
                entry.getKey().put("categoryIDs", new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            PLLog.error(e);
        }
        // A JSONException above is only logged, and the save still runs.
        addTask(new SaveTask().execute());
    }

    private class LoadTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... nothing) {
            // Runs off the main thread; getOrNull blocks until the reply and gives null on
            // failure.
            return Api.DeliveryPreferencesGet(myAccountID(), new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On failure, loading is hidden and only the error is shown.
            if (result == null) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.delivery_preferences)));
                return;
            }
            // It is stored before showPreferences, which reads it.
            preferences = result;
            showPreferences();
            showLoading(false);
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... nothing) {
            // Sends the whole preferences object, including the categories and any unchanged
            // addresses.
            return Api.DeliveryPreferencesUpdate(myAccountID(), preferences, new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On failure the screen stays open with the user's choices, so Save can be tried
            // again.
            if (result == null) {
                showError(getString(R.string.error_occurred));
                return;
            }
            Toast.makeText(UserDeliveryPreferences.this, R.string.account_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
