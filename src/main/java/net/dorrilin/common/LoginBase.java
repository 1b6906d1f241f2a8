/*
 * Runs the login screen: it checks the typed username and password or starts a SAML sign-in,
 * fetches the user record on a background task, and hands that JSON to processSuccessfulLogin.
 * processSuccessfulLogin stores the account ID, token, permissions and role types, then broadcasts
 * the login. BasicLoginTask and GetUserData share one loadingDialog; each sets its own cancel
 * listener on it and clears the listener when it finishes. Subclasses must assign usernameField
 * and passwordField before attemptLogin runs, and may set hideChangeDistrict before the options
 * menu is built.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class LoginBase extends PLActivity {
    /**
     * Read only in onCreateOptionsMenu; it defaults to false, so the change-district item shows
     * unless a subclass sets this flag first.
     */
    protected boolean hideChangeDistrict;
    protected ProgressDialog loadingDialog;
    protected EditText usernameField, passwordField;
    /**
     * Holds only the latest password login, so a new attempt or onDestroy can cancel the one still
     * in flight.
     */
    protected BasicLoginTask basicLoginTask;

    /**
     * Sent with the SamlAuth launch and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SAML_AUTH = 100;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "hideBack" extra turns off up navigation, so the user cannot leave through the
        // action bar.
        if (getIntent().getBooleanExtra("hideBack", false)) {
            ActionBar action = getActionBar();
            if (action != null) {
                action.setDisplayHomeAsUpEnabled(false);
                action.setHomeButtonEnabled(false);
            }
        }
        // The dialog is built once and reused by every login task.
        loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.logging_in), true);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the request; once cancelled, AsyncTask skips
        // onPostExecute, so no result or error is shown for a closed screen.
        if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            basicLoginTask.cancel(false);
        }
        if (loadingDialog != null) {
            // The listener is removed first so the dialog no longer holds a reference to the task.
            loadingDialog.setOnCancelListener(null);
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!hideChangeDistrict) {
            menu.add(0, R.id.menu_change_district, 0, R.string.change_district).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a RESULT_OK from SAML continues; the user record is then fetched with the
            // session SAML set up, and any other result code does nothing.
            case REQUEST_CODE_SAML_AUTH: {
                if (resultCode == RESULT_OK) {
                    // Saml log in was successful
                    new GetUserData().execute();
                }
                break;
            }
        }
    }

    protected class BasicLoginTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            // Backing out of the dialog cancels the task without interrupting it, so its result is
            // dropped.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BasicLoginTask.this.cancel(false);
                }
            });
            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            // On builds where is_mcs is true, the virtual host must be reachable before anything
            // else, and the organization's anonymous info is loaded before the user request.
            if (PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs)) {
                String virtHost = PLUtil.getVirtualHost();
                if (!PLUtil.isHostReachable(virtHost)) {
                    return "Unable to contact virtual host. Please check the host and try again.";
                }
                Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull());
            }
            try {
                // params[0] is the username and params[1] the password, in the order attemptLogin
                // passes them.
                VolleyFuture<JSONObject> userFuture = Api.UserGet(params[0], params[1], new VolleyFuture<JSONObject>());
                JSONObject user = userFuture.get();
                // The login ID is saved only when the task is still live; a cancelled task falls
                // through to the generic error, which is never shown.
                if (!isCancelled()) {
                    PLUtil.setLoginID(params[0]);
                    return user;
                }
            } catch (InterruptedException ignore) { }
            catch (ExecutionException e) {
                // Only an AuthFailureError reports bad credentials; any other failure, or an
                // interruption, ends in the generic loading error.
                if (e.getCause() instanceof AuthFailureError) {
                    return getString(R.string.invalid_login_info);
                }
            }
            return getString(R.string.loading_error);
        }

        @Override
        protected void onPostExecute(Object result) {
            loadingDialog.dismiss();
            loadingDialog.setOnCancelListener(null);
            String error;
            // Null comes through when the request completes without a body.
            if (result == null) {
                error = getString(R.string.loading_error);
            } else if (result instanceof String) {
                error = (String) result;
            } else {
                error = processSuccessfulLogin((JSONObject) result);
            }
            // processSuccessfulLogin returns null on success, so only a non-null message opens an
            // error dialog.
            if (error != null) {
                showErrorDialog(error);
            }
        }

    }

    /**
     * Fetches the current user without credentials; it runs after SAML sign-in, once the session
     * is already set up.
     */
    public class GetUserData extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Cancelling here also clears the stored auth token and login ID, so a half-finished
            // SAML login leaves no session behind.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PLUtil.setAuthToken(null);
                    PLUtil.setLoginID(null);
                    cancel(true);
                    dialog.dismiss();
                }
            });
            // The dialog may already be showing, so it is shown only when it is not.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return Api.UserGet(new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject user) {
            loadingDialog.setOnCancelListener(null);
            final String err = user != null ? processSuccessfulLogin(user) : getString(R.string.loading_error);
            // The check uses validateString rather than a null test, so a null or rejected message
            // counts as success.
            if (PLUtil.validateString(err)) {
                showErrorDialog(err);
            }
        }
    }

    protected void setupHeaderText() {
        // The school name view is filled only when the stored org name passes validation;
        // otherwise the layout's own text stays.
        if (PLUtil.validateString(PLUtil.getOrgName())) {
            ((TextView) findViewById(R.id.school_name)).setText(PLUtil.getOrgName());
        }
    }

    public void attemptLogin(View view) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // Both fields must pass validation, or an error shows and no request starts.
        if (!PLUtil.validateString(username) || !PLUtil.validateString(password)) {
            showErrorDialog(getString(R.string.Please_provide_login_info));
        } else {
            // Cancelling the earlier task means only the newest attempt can report a result.
            if (basicLoginTask != null) {
                basicLoginTask.cancel(false);
            }
            basicLoginTask = new BasicLoginTask();
            basicLoginTask.execute(username, password);
        }
    }

    public void samlLogin(View view) {
        PLUtil.analyticsSendView("Login - Saml");
        Intent intent = new Intent(this, SamlAuth.class);
        // The SAML screen's title comes from settings and falls back to "Single Sign-On".
        intent.putExtra("title", SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
        startActivityForResult(intent, REQUEST_CODE_SAML_AUTH);
    }

    protected void showErrorDialog(String message) {
        // The progress dialog is dismissed first so it does not sit over the error.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Returns null to mean success, while callers treat any other value as an error to show.
     * optInt yields 0 and optString yields "" when accountID is absent. The token is replaced only
     * when the response carries one, so a session set up elsewhere is kept.
     */
    protected String processSuccessfulLogin(JSONObject user) {
        Crashlytics.setUserIdentifier(user.optString("accountID"));
        PLUtil.setMyAccountID(user.optInt("accountID"));
        if (user.has("token")) {
            PLUtil.setAuthToken(user.optString("token"));
        }
        PLUtil.addPermissionsFromJson(user);
        SettingsManager.setStringList(Setting.RoleTypes, PLUtil.stringListFromJSONArray(user.optJSONArray("roleTypes")));
        passwordField.clearFocus();
        PLUtil.updateKeyboardVisibility(passwordField);
        PLUtil.sendBroadcast("BROADCAST_LOG_IN");
        return null;
    }

}
