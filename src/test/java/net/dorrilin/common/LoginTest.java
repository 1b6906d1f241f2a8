/*
 * Covers login for a district that requires it. The launcher's chooser opens Login for Pine
 * Elementary, and then either a password or SAML single sign-on completes the login. Both paths
 * end in assertLoggedIn, which checks the stored account, token, permission and roles and then
 * waits until the chooser finishes. The chooser field keeps the launcher activity from loginIntent
 * so that wait can watch it close.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J5 and J6: logging in to a district that requires it, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LaunchSupport {

    /**
     * Set in loginIntent, which must run before assertLoggedIn reads it.
     */
    private ChooseDistrictBase chooser;

    /** The login screen the launcher opens for Pine Elementary (its district requires a login). */
    private Intent loginIntent() throws Exception {
        chooser = launch();
        search(chooser, "pine");
        row(chooser, 0).performClick();
        return started(chooser, Login.class);
    }

    /** The user is stored, the chooser closed by BROADCAST_LOG_IN and the home screen started. */
    private void assertLoggedIn(Activity login) throws Exception {
        started(login, HomeScreenBase.class);
        // Checks account id 501, a token that passes validateString, the editMyPassword permission
        // and a role list of only PARENT, all as stored after the login.
        assertEquals(501, SettingsManager.getInteger(Setting.MyAccountID, 0));
        assertTrue(PLUtil.validateString(PLUtil.getAuthToken()));
        assertTrue(PLUtil.checkPermission("editMyPassword"));
        assertEquals(Collections.singletonList("PARENT"), SettingsManager.getStringList(Setting.RoleTypes));
        // The chooser closes later than the home screen starts, so this polls for it rather than
        // asserting once.
        await("the chooser to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chooser.isFinishing();
            }
        });
    }

    @Test
    public void passwordLogin() throws Exception {
        Intent intent = loginIntent();
        Login login = (Login) follow(intent);
        assertEquals("North Valley District", text(login.findViewById(R.id.school_name), 0));
        View logIn = button(login, R.string.log_in);

        logIn.performClick();
        // An empty form gets the please-provide dialog, which message dismisses.
        assertEquals(login.getString(R.string.Please_provide_login_info), message(dialog()));

        login.usernameField.setText("parent");
        login.passwordField.setText("wrong");
        logIn.performClick();
        assertEquals(login.getString(R.string.invalid_login_info), message(dialog()));
        // A rejected password leaves the chooser open.
        assertFalse(chooser.isFinishing());

        login.passwordField.setText("secret");
        logIn.performClick();
        assertLoggedIn(login);
        // The successful login also finishes the Login screen itself.
        assertTrue(login.isFinishing());

        // A fresh Login from the same intent offers Change District, which starts the chooser and
        // finishes this screen.
        Login again = (Login) follow(intent);
        shadowOf(again).clickMenuItem(R.id.menu_change_district);
        started(again, ChooseDistrict.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void singleSignOn() throws Exception {
        Login login = (Login) follow(loginIntent());
        // The SAML button starts SamlAuth, which loads the provider's page in its first content
        // child, a WebView.
        login.findViewById(R.id.saml_button).performClick();
        Intent samlIntent = started(login, SamlAuth.class);
        SamlAuth auth = (SamlAuth) follow(samlIntent);
        assertEquals("North Sign-On", auth.getTitle().toString());
        WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);

        // Signs in on the stand-in identity provider's page as the browser would: its form posts
        // back and the server redirects to the "complete" URL with the token it issued.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The first form action on the page is the URL the credentials are posted to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed so that the 302 stays visible and its Location header, the
        // complete URL, can be handed to the WebView client.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write("username=parent&password=secret".getBytes("UTF-8"));
        out.close();
        assertEquals(302, post.getResponseCode());
        // Passing the complete URL to onPageStarted is the step that makes SamlAuth finish with
        // RESULT_OK.
        shadowOf(web).getWebViewClient().onPageStarted(web, post.getHeaderField("Location"), null);

        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The result is delivered to Login by hand through its shadow, and that is what leads
        // Login to finish the login.
        shadowOf(login).receiveResult(samlIntent, Activity.RESULT_OK, null);
        assertLoggedIn(login);
    }
}
