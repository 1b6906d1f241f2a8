/*
 * Edits one delivery address or creates a new one. Without a deliveryAddressID the type comes from
 * the intent at once. Otherwise accountLoaded later finds the address in the loaded account, fills
 * the fields and sets the type. save builds a JSON body from the fields the type shows, and
 * SaveTask sends it and reloads the account off the UI thread, then broadcasts and closes on the
 * UI thread. The type field also serves as the "form filled" flag these steps share.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one of the account's delivery addresses (extra "deliveryAddressID") or adds one of the
 * type named by "addressType". Saving stores it on the server, refreshes the stored account,
 * broadcasts the change (changeKey 4) and returns RESULT_OK with "isNewAddress".
 */
public class AccountEditDeliveryAddress extends PLAccountActivity {
    /**
     * ADDRESS_KEYS and ADDRESS_FIELDS are parallel, so index i pairs a JSON key with its EditText;
     * both must keep the same order and length.
     */
    private static final String[] ADDRESS_KEYS = {"address1", "address2", "city", "state", "zip"};
    private static final int[] ADDRESS_FIELDS = {R.id.address1, R.id.address2, R.id.city, R.id.state, R.id.zip};

    private long deliveryAddressID;
    private DeliveryAddress.Type type;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Edit Delivery Address";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_delivery_address);
        // -1 marks a new address. save then sends no "id", which makes accountDeliveryAddressSave
        // POST instead of PUT.
        deliveryAddressID = getIntent().getLongExtra("deliveryAddressID", -1);
        if (deliveryAddressID == -1) {
            // Enum valueOf throws if the extra is missing or names no Type.
            showType(DeliveryAddress.Type.valueOf(getIntent().getStringExtra("addressType")));
        }
    }

    private void showType(DeliveryAddress.Type type) {
        this.type = type;
        setTitle(deliveryAddressID == -1 ? getString(R.string.Add_placeholder, type.toString(false)) : type.toString(false));
        // Only the ADDRESS type uses the five postal fields; every other type edits the single
        // value field, and the unused group is hidden.
        boolean postal = type == DeliveryAddress.Type.ADDRESS;
        findViewById(R.id.address_value).setVisibility(postal ? View.GONE : View.VISIBLE);
        findViewById(R.id.address_fields).setVisibility(postal ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void accountLoaded() {
        // The fields are filled once, so a later reload keeps what the user typed.
        if (type == null) {
            for (DeliveryAddress address : account.getDeliveryAddresses()) {
                if (address.getId() == deliveryAddressID) {
                    // showType sets type, so later reloads skip this block and the typed text
                    // stays.
                    showType(address.getType());
                    field(R.id.address_value).setText(address.getValue());
                    String[] parts = {address.getAddress1(), address.getAddress2(), address.getCity(), address.getState(), address.getZip()};
                    for (int i = 0; i < parts.length; i++) {
                        field(ADDRESS_FIELDS[i]).setText(parts[i]);
                    }
                }
            }
            if (type == null) {
                // The address is gone (e.g. removed meanwhile), so there is nothing to edit.
                finish();
                return;
            }
        }
        showContentChild();
    }

    private EditText field(int id) {
        return (EditText) findViewById(id);
    }

    public void save(View v) {
        JSONObject address = new JSONObject();
        try {
            if (deliveryAddressID != -1) {
                address.put("id", deliveryAddressID);
            }
            address.put("type", type.name());
            // The body carries only the group the type shows, e.g. an ADDRESS sends address1 to
            // zip and no "value".
            if (type == DeliveryAddress.Type.ADDRESS) {
                for (int i = 0; i < ADDRESS_KEYS.length; i++) {
                    address.put(ADDRESS_KEYS[i], field(ADDRESS_FIELDS[i]).getText().toString());
                }
            } else {
                address.put("value", field(R.id.address_value).getText().toString());
            }
        } catch (JSONException e) {
            PLLog.error(e);
        }
        // The network calls run in SaveTask, off the UI thread.
        addTask(new SaveTask().execute(address));
    }

    private class SaveTask extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONObject... address) {
            // A null answer means the save failed; it returns false without reloading the account.
            if (Api.accountDeliveryAddressSave(accountID, address[0], new VolleyFuture<JSONObject>()).getOrNull() == null) {
                return false;
            }
            // The account is read again so its stored addresses match the server's.
            fetchAccount();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // On failure the screen stays open, so the values the user typed are kept.
            if (!saved) {
                showError(getString(R.string.error_occurred));
                return;
            }
            Intent changed = new Intent("BROADCAST_ACCOUNT_CHANGED");
            changed.putExtra("changeKey", 4);
            changed.putExtra("accountID", accountID);
            PLUtil.sendBroadcast(changed);
            // isNewAddress tells the caller whether an address was added (id -1) or edited.
            setResult(RESULT_OK, new Intent().putExtra("isNewAddress", deliveryAddressID == -1));
            finish();
        }
    }
}
