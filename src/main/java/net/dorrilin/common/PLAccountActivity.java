package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * Base of the screens of one account (the "accountID" extra, by default my own). The account is
 * read from the database and, when missing or stale, fetched from the server; accountLoaded runs
 * on the UI thread each time it is (re)loaded.
 */
public abstract class PLAccountActivity extends PLActivity {
    protected Account account;
    protected int accountID;
    protected boolean isMyAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int myID = SettingsManager.getInteger(Setting.MyAccountID, 0);
        // Without the extra, the screen shows my own account.
        accountID = getIntent().getIntExtra("accountID", myID);
        // If MyAccountID is unset and there is no extra, both values are 0 and this is true.
        isMyAccount = accountID == myID;
    }

    /**
     * Loading starts here, after the subclass's onCreate has set its content view.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The loading view stays until showContentChild is called.
        showLoading(true);
        account = DatabaseUtil.queryForId(Account.class, accountID);
        if (account != null) {
            // A stored account is shown at once, even when it is stale.
            accountLoaded();
        }
        // A stale account is shown and also fetched, so accountLoaded can run twice.
        if (account == null || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID)) {
            addTask(new LoadAccountTask().execute());
        }
    }

    protected abstract void accountLoaded();

    /**
     * Fetches the account from the server and saves it; null when that fails. Blocks, so it runs
     * off the UI thread.
     */
    @Nullable
    protected Account fetchAccount() {
        JSONObject jAccount = Api.AccountGet(accountID, new VolleyFuture<JSONObject>()).getOrNull();
        if (jAccount == null) {
            return null;
        }
        // insertOrUpdate reads the account back, so its address and relationship collections are
        // filled.
        Account loaded = Account.insertOrUpdate(jAccount);
        if (loaded != null) {
            // The time is recorded only when the save worked, so a failed save still counts as
            // stale.
            PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID);
        }
        return loaded;
    }

    protected Intent getAccountIntent(Class<?> cls) {
        Intent i = new Intent(this, cls);
        // The id is passed on so the next screen shows the same account.
        i.putExtra("accountID", accountID);
        return i;
    }

    protected void showContentChild() {
        showLoading(false);
    }

    public void viewImage(View v) {
        if (account != null) {
            PLUtil.viewImage(this, account.getProfilePicUrl());
        }
    }

    /**
     * A null or blank url shows the default image.
     */
    protected void setProfilePicture(@Nullable String url) {
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.profileImage);
        if (imageView != null) {
            imageView.setImageUrl(PLUtil.validateString(url) ? url : null, NetworkUtil.getSharedImageLoader());
        }
    }

    /**
     * Reloads the account from the database on BROADCAST_ACCOUNT_CHANGED for this account. The
     * subclasses register and unregister it.
     */
    public class AccountChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without accountID counts as being for this account.
            if (intent.getIntExtra("accountID", accountID) != accountID) {
                return;
            }
            Account reloaded = DatabaseUtil.queryForId(Account.class, accountID);
            // If the account is no longer in the database, the current one is kept.
            if (reloaded != null) {
                account = reloaded;
            }
            if (account != null) {
                accountLoaded();
            }
        }
    }

    private class LoadAccountTask extends AsyncTask<Void, Void, Account> {
        @Override
        protected Account doInBackground(Void... nothing) {
            // This runs on a background thread because fetchAccount blocks.
            return fetchAccount();
        }

        @Override
        protected void onPostExecute(Account loaded) {
            // The shown account is replaced, and accountLoaded runs again.
            if (loaded != null) {
                account = loaded;
                accountLoaded();
            } else if (account == null) {
                // A failed refresh of a stored account keeps showing it; with nothing to show the
                // screen closes.
                PLUtil.getAlertDialogBuilder(PLAccountActivity.this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }
}
