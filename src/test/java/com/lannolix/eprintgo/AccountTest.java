package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lannolix.eprintgo.activities.ForgotPasswordActivity;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.LoginActivity;
import com.lannolix.eprintgo.activities.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import shop.ShopServer;

/**
 * The account jobs, through the real activities, against the shop's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ShopServer server;
    private AppHost host;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(0, Paths.get("stubs/server/data"));
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("shop.server");
    }

    /** A first launch, past the tutorial: the login screen. */
    private LoginActivity login() {
        host = AppHost.launch();
        host.idleFor(2000);
        Ui.click(host.top(), "Skip");
        host.follow();
        return (LoginActivity) host.top();
    }

    private void logIn(String email, String password) {
        Activity login = login();
        ((EditText) login.findViewById(R.id.emailTextField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private int allItems() {
        RecyclerView list = host.top().findViewById(R.id.recyclerview_all_items);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void tutorialShowsThreeSlidesAndSkipOrDoneOrDraggingPastTheLastClosesIt() {
        host = AppHost.launch();
        host.idleFor(2000);
        TutorialActivity tutorial = (TutorialActivity) host.top();
        ViewPager pager = Ui.find(tutorial.getWindow().getDecorView(), ViewPager.class);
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
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        host.follow();
        assertTrue(host.top() instanceof LoginActivity);

        AppHost next = AppHost.launch();
        next.idleFor(2000);
        assertTrue(next.top() instanceof LoginActivity);
    }

    @Test
    public void loginSavesTheSessionLoadsTheLibraryAndTheNextStartUsesTheToken() {
        logIn("anna@example.com", "violin42");
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 7);
        String token = new Preferences(app).read(R.string.auth_token_key);
        assertTrue(token.startsWith("1001-"));

        AppHost next = AppHost.launch();
        next.idleFor(2000);
        host = next;
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 7);
        for (Activity activity : next.activities) assertFalse(activity instanceof LoginActivity);
    }

    @Test
    public void eachRefusedLoginShowsItsOwnAlert() {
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
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("anna@example.com", "violin42");
        host.follow();
        assertEquals(app.getString(R.string.network_error), alert());
    }

    @Test
    public void createAccountOpensTheRegisterPage() {
        login().findViewById(R.id.create_account_button).performClick();
        host.follow();
        Intent page = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.pepper_register_url), page.getDataString());
    }

    private ForgotPasswordActivity forgotPassword(String email) {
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
        host.follow();
        assertEquals(app.getString(R.string.forgot_password_enter_email), alert());

        forgotPassword("x");
        host.waitFor(() -> app.getString(R.string.system_error).equals(alert()));

        forgotPassword("ben@example.com");
        host.waitFor(() -> screen.findViewById(R.id.forgotPasswordSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.forgotPasswordCopy).getVisibility());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailOffersTheRegisterPage() {
        ForgotPasswordActivity screen = forgotPassword("nobody@example.com");
        host.waitFor(() -> app.getString(R.string.forgot_password_user_not_found).equals(alert()));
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

        logOutFromTheDrawer();
        host.waitFor(() -> host.top() instanceof LoginActivity);
        assertEquals("", new Preferences(app).read(R.string.auth_token_key));
        assertTrue(Ui.post(server, "logout-service", "token=" + token + "&deviceid=" + Globals.deviceId).contains("\"97\""));
    }

    @Test
    public void failedLogoutShowsItsAlert() {
        logIn("ben@example.com", "cello7");
        host.waitFor(() -> host.top() instanceof ItemsActivity && allItems() == 2);
        server.stop();

        logOutFromTheDrawer();
        host.waitFor(() -> app.getString(R.string.network_error).equals(alert()));
        assertTrue(host.top() instanceof ItemsActivity);
    }
}
