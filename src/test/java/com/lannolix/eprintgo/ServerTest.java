package com.lannolix.eprintgo;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.LoginActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import shop.ShopServer;

/**
 * Tests of the jobs against the shop's server stand-in, started on a free local port over a copy of
 * its data that a test may change.
 */
public abstract class ServerTest {
    protected ShopServer server;
    protected AppHost host;
    protected Path data;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        data = Files.createTempDirectory("shop");
        for (String file : new String[] {"users.tsv", "products.tsv", "parts.tsv"}) {
            Files.copy(Paths.get("stubs/server/data", file), data.resolve(file));
        }
        server = ShopServer.start(0, data);
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        host.waitFor(() -> !ProductLibraryManager.getInstance().isRetrievingEprintTitles
                && !ProductLibraryManager.getInstance().isCurrentlyDownloadingProduct);
        server.stop();
        System.clearProperty("shop.server");
    }

    /** A first launch, past the tutorial: the login screen. */
    protected LoginActivity login() {
        host = AppHost.launch();
        host.idleFor(2000);
        Ui.click(host.top(), "Skip");
        host.waitFor(() -> !ProductLibraryManager.getInstance().isRetrievingEprintTitles);
        closePlayServicesNotice();
        assertNull("the library's alert over the login screen", alert());
        return (LoginActivity) host.top();
    }

    protected void logIn(String email, String password) {
        LoginActivity login = login();
        ((EditText) login.findViewById(R.id.emailTextField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in and waits for the library's first sync to end. */
    protected ItemsActivity library(String email, String password, int products) {
        logIn(email, password);
        host.waitFor(() -> host.top() instanceof ItemsActivity && count(R.id.recyclerview_all_items) == products
                && !ProductLibraryManager.getInstance().isRetrievingEprintTitles);
        return (ItemsActivity) host.top();
    }

    protected RecyclerView list(int id) {
        return host.top().findViewById(id);
    }

    /** The row at the position, scrolled into view. */
    protected View row(int listId, int position) {
        RecyclerView list = list(listId);
        list.scrollToPosition(position);
        host.follow();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected int count(int listId) {
        RecyclerView list = host.top().findViewById(listId);
        return list.getAdapter().getItemCount();
    }

    /** Whether the server holds the login session of the token. */
    protected boolean serverKnows(String token) {
        return Ui.post(server, "messaging-service", "auth-token=" + token).contains("\"00\"");
    }

    /** Ends the session on the server, as a logout from elsewhere does. */
    protected void endSessionOnServer() {
        Ui.post(server, "logout-service", "token=" + Globals.authenticationToken + "&deviceid=" + (Globals.deviceId == null ? "" : Globals.deviceId));
    }

    /**
     * This host has no Google Play services, so the login screen's provider check ends in Google's
     * notice; the user closes it.
     */
    protected void closePlayServicesNotice() {
        host.waitFor(() -> playServicesNotice() != null);
        playServicesNotice().getDialog().cancel();
        host.follow();
    }

    private DialogFragment playServicesNotice() {
        return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog");
    }

    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
