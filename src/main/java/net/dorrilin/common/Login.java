/*
 * Sets the login layout and binds the username and password fields that LoginBase reads. It shows
 * the SAML button only when the district setting allows it, and offers a menu item back to the
 * district chooser. A login that LoginBase accepts moves on to the home screen.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class Login extends LoginBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // usernameField and passwordField belong to LoginBase and must be set here, before it uses
        // them.
        usernameField = (EditText) findViewById(R.id.username_field);
        passwordField = (EditText) findViewById(R.id.password_field);
        findViewById(R.id.saml_button).setVisibility(
                SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false) ? View.VISIBLE : View.GONE);
        setupHeaderText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_change_district) {
            // CLEAR_TOP reuses a ChooseDistrict already in the back stack and removes whatever is
            // above it.
            startActivity(new Intent(this, ChooseDistrict.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On success (null), goes on to the home screen; the broadcast sent by LoginBase closes the
     * district chooser.
     */
    @Override
    protected String processSuccessfulLogin(JSONObject user) {
        String error = super.processSuccessfulLogin(user);
        if (error == null) {
            startActivity(new Intent(this, HomeScreenBase.class));
            // Finishing keeps Back on the home screen from returning to this login form.
            finish();
        }
        return error;
    }
}
