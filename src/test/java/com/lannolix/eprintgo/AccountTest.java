/*
 * Drives the account tasks through the app's activities under Robolectric. It covers the
 * tutorial's three ways out, login and the reuse of the stored token on the next start, a separate
 * alert for each refused login, and the network error. It also covers the register page, the
 * answers of the password reset, and logout both with and without a reachable server. Each test
 * acts on host's top activity and checks the outcome through that activity, the latest alert, the
 * stored auth token and serverKnows.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.lannolix.eprintgo.activities.ForgotPasswordActivity;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.LoginActivity;
import com.lannolix.eprintgo.activities.TutorialActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The account jobs, through the real activities, against the shop's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {
    private int allItems() {
        // Counts entries in the all-items list through count; the tests wait for it to reach each
        // account's library size, 7 for the first account and 2 for the second.
        return count(R.id.recyclerview_all_items);
    }

    @Test
    public void tutorialShowsThreeSlidesAndSkipOrDoneOrDraggingPastTheLastClosesIt() {
        host = AppHost.launch();
        // Lets two seconds pass so the first screen is up before top is read.
        host.idleFor(2000);
        TutorialActivity tutorial = (TutorialActivity) host.top();
        ViewPager pager = Ui.find(tutorial.getWindow().getDecorView(), ViewPager.class);
        // Three slides, so item 2, set further down, is the last one.
        assertEquals(3, pager.getAdapter().getCount());
        Ui.click(tutorial, "Done");
        host.follow();
        assertTrue(host.top() instanceof LoginActivity);

        host.top().startActivity(new Intent(app, TutorialActivity.class));
        host.follow();
        Ui.click(host.top(), "Skip");
        host.follow();
        assertTrue(host.top() instanceof LoginActivity);

        host.top().startActivity(new Intent(app, TutorialActivity.class));
        host.follow();
        pager = Ui.find(host.top().getWindow().getDecorView(), ViewPager.class);
        // From the last slide, a fake drag of -200 pixels pulls toward a next page that does not
        // exist; this must close the tutorial just as Done and Skip do.
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        host.follow();
        assertTrue(host.top() instanceof LoginActivity);

        // A new launch after the tutorial has been closed must open on LoginActivity, not on the
        // tutorial again.
        host = AppHost.launch();
        host.idleFor(2000);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginSavesTheSessionLoadsTheLibraryAndTheNextStartUsesTheToken() {
        logIn("anna@example.com", "violin42");
        // A second tap while the first login runs starts nothing more
        host.top().findViewById(R.id.login_button).performClick();
        // Waits for all seven items, so the library load has finished and not only the screen
        // change.
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 7);
        int libraries = 0;
        for (android.app.Activity activity : host.activities) if (activity instanceof ItemsActivity) libraries++;
        // Exactly one ItemsActivity was opened in all, which shows the extra tap started no second
        // login.
        assertEquals(1, libraries);
        String token = new Preferences(app).read(R.string.auth_token_key);
        // The stored token must carry the prefix the server gives this account.
        assertTrue(token.startsWith("1001-"));

        // A fresh launch with the token already stored must reach the library without ever opening
        // LoginActivity.
        AppHost next = AppHost.launch();
        next.idleFor(2000);
        host = next;
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 7);
        for (android.app.Activity activity : next.activities) assertFalse(activity instanceof LoginActivity);
    }

    @Test
    public void eachRefusedLoginShowsItsOwnAlert() {
        // Three refusals on one screen: a wrong password, an unknown email, then an account whose
        // device limit is used up. Each must show its own string, and the screen must stay on
        // login.
        logIn("anna@example.com", "wrong");
        host.waitFor(() -> app.getString(R.string.login_error_invalid_password).equals(alert()));

        ((EditText) host.top().findViewById(R.id.emailTextField)).setText("nobody@example.com");
        host.top().findViewById(R.id.login_button).performClick();
        host.waitFor(() -> app.getString(R.string.login_error_invalid_userid).equals(alert()));

        ((EditText) host.top().findViewById(R.id.emailTextField)).setText("carla@example.com");
        ((EditText) host.top().findViewById(R.id.passwordTextField)).setText("flute9");
        host.top().findViewById(R.id.login_button).performClick();
        host.waitFor(() -> app.getString(R.string.login_error_device_limit_exceeded).equals(alert()));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginWithoutNetworkShowsTheNetworkError() {
        // With no active network, ConnectionManager.isConnected reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("anna@example.com", "violin42");
        host.follow();
        assertEquals(app.getString(R.string.network_error), alert());
    }

    @Test
    public void createAccountOpensTheRegisterPage() {
        login().findViewById(R.id.create_account_button).performClick();
        host.follow();
        // The last intent handed to other apps must be a VIEW of the register URL.
        Intent page = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.pepper_register_url), page.getDataString());
    }

    private ForgotPasswordActivity forgotPassword(String email) {
        // Opens the reset screen from login only when it is not already on top, so repeated calls
        // in one test reuse the same screen.
        if (host == null || !(host.top() instanceof ForgotPasswordActivity)) {
            login().findViewById(R.id.forgot_password_button).performClick();
            host.follow();
        }
        ForgotPasswordActivity screen = (ForgotPasswordActivity) host.top();
        ((EditText) screen.findViewById(R.id.forgotPasswordEmail)).setText(email);
        screen.findViewById(R.id.resetPasswordButton).performClick();
        return screen;
    }

    @Test
    public void forgotPasswordAnswersEmptyKnownAndBrokenEmails() {
        ForgotPasswordActivity screen = forgotPassword("");
        // An empty email is answered after a single follow, with no wait needed.
        host.follow();
        assertEquals(app.getString(R.string.forgot_password_enter_email), alert());

        forgotPassword("x");
        // A malformed address gets the system error.
        host.waitFor(() -> app.getString(R.string.system_error).equals(alert()));

        forgotPassword("ben@example.com");
        // A known email shows the success message and hides the explanatory copy.
        host.waitFor(() -> screen.findViewById(R.id.forgotPasswordSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.forgotPasswordCopy).getVisibility());

        // With the server stopped, the same request gives the network error.
        server.stop();
        forgotPassword("ben@example.com");
        host.waitFor(() -> app.getString(R.string.network_error).equals(alert()));
    }

    @Test
    public void forgotPasswordForAnUnknownEmailOffersTheRegisterPage() {
        ForgotPasswordActivity screen = forgotPassword("nobody@example.com");
        host.waitFor(() -> app.getString(R.string.forgot_password_user_not_found).equals(alert()));
        // Accepting the not-found alert opens the register page and finishes the reset screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        assertEquals(app.getString(R.string.pepper_register_url), host.otherApps.get(0).getDataString());
        assertTrue(screen.isFinishing());
    }

    private void logOutFromTheDrawer() {
        Ui.clickDrawerItem(host.top(), 9);
        host.follow();
    }

    @Test
    public void logoutTellsTheServerForgetsTheTokenAndShowsLogin() {
        logIn("ben@example.com", "cello7");
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 2);
        String token = new Preferences(app).read(R.string.auth_token_key);
        // The server must know the token before logout, so the final assertFalse shows that logout
        // removed it.
        assertTrue(serverKnows(token));

        logOutFromTheDrawer();
        // Also waits until ProductLibraryManager's isRetrievingEprintTitles is false, so no
        // retrieval still running affects the checks.
        host.waitFor(() -> host.top() instanceof LoginActivity && !ProductLibraryManager.getInstance().isRetrievingEprintTitles);
        closePlayServicesNotice();
        assertNull(alert());
        // The stored token reads back as an empty string.
        assertEquals("", new Preferences(app).read(R.string.auth_token_key));
        assertFalse(serverKnows(token));
    }

    @Test
    public void failedLogoutShowsItsAlert() {
        logIn("ben@example.com", "cello7");
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 2);
        // With the server stopped, logout ends in the network error and the library screen stays
        // on top.
        server.stop();

        logOutFromTheDrawer();
        host.waitFor(() -> app.getString(R.string.network_error).equals(alert()));
        assertTrue(host.top() instanceof ItemsActivity);
    }
}
