package net.dorrilin.common;

import android.content.Intent;

/**
 * The launcher: finds the district, then goes on to the login screen or the home screen as the
 * district's settings ask.
 */
public class ChooseDistrict extends ChooseDistrictBase {

    @Override
    protected void goToNextActivity(String virtualHost, String name) {
        // Cleared first, so a district whose settings cannot be read is not answered with the
        // previous district's.
        SettingsManager.delete(Setting.CommunityAppRequireLogin);
        super.goToNextActivity(virtualHost, name);
    }

    /**
     * Null when the district's settings could not be read (Data.processOrgAnonInfo stored none).
     */
    @Override
    protected Boolean organizationRequiresLogin() {
        // A missing setting means unknown, not false, so null is returned to keep the two cases
        // apart.
        if (!SettingsManager.exists(Setting.CommunityAppRequireLogin)) {
            return null;
        }
        return SettingsManager.getBoolean(Setting.CommunityAppRequireLogin, false);
    }

    @Override
    protected void goToLogin() {
        // This screen is not finished here. The broadcast sent after a successful login closes it.
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomescreen() {
        startActivity(new Intent(this, HomeScreenBase.class));
    }
}
