/*
 * Drives PDF import through the real screens, using ServerTest's host and helpers. The device
 * tab's button opens the disclaimer, and accepting it starts an ACTION_GET_CONTENT intent that
 * AppHost keeps in otherApps. The test answers that intent by handing the items screen a result
 * with a file Uri. PDFs are made with PDFBox, and some are encrypted. The app keeps a copy named
 * with _pdf_ while details are edited. The tests check that the copy is gone after save, cancel,
 * back or failure. They also check that the stored ProductInfo, the password in SecurePreferences
 * and the product's .jwp file follow edits and removal.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lannolix.eprintgo.activities.ImportDisclaimerActivity;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.activities.PdfDataActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.ProductInfo;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Importing a PDF and editing an imported PDF's details, with small PDFs that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends ServerTest {
    /**
     * The items screen receives the picker result in pick, so it is kept from startImport.
     */
    private ItemsActivity items;

    /**
     * Each PDF has two blank pages, which the pager counts below rely on. Each is made in a fresh
     * temp directory so names never clash. With a password, that password is the user password,
     * alongside a fixed owner password and a 128-bit key.
     */
    private File pdf(String name, String password) throws Exception {
        File file = Files.createTempDirectory("picked").resolve(name).toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The PDF button is asserted visible on the device items tab, and clicking it is expected to
     * bring up the disclaimer.
     */
    private void startImport() {
        items = library("ben@example.com", "cello7", 2);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) items.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_items_on_device);
        host.follow();
        assertTrue(items.findViewById(R.id.fabPdf).isShown());
        items.findViewById(R.id.fabPdf).performClick();
        host.follow();
    }

    /** Accepts the disclaimer and picks the file in the system picker; returns the screen then on top. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T pick(File file) {
        Activity disclaimer = host.top();
        disclaimer.findViewById(R.id.rbPermission).performClick();
        disclaimer.findViewById(R.id.btnAcceptDisclaimer).performClick();
        host.follow();
        // AppHost stores intents without a component in otherApps, so the latest one there is the
        // picker just started.
        Intent picker = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        // The pick is handed straight to the items screen as its result, standing in for the
        // system picker.
        shadowOf(items).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.follow();
        // The cast is unchecked, so a caller expecting the wrong screen fails at its own
        // assignment.
        return (T) host.top();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A contains match covers both "PDF File" and "PDF File - Encrypted"; null means nothing was
     * imported.
     */
    private ProductInfo imported() {
        for (ProductInfo info : ProductLibraryManager.getInstance().getDownloadedProductInfosFromRealm(Globals.authenticationToken)) {
            if (info.realmGet$annotation().contains("PDF File")) return info;
        }
        return null;
    }

    private List<String> copies() {
        // File.list gives null when the directory cannot be listed, which is read as no copies.
        String[] names = app.getFilesDir().list((dir, name) -> name.contains("_pdf_"));
        return names == null ? List.of() : List.of(names);
    }

    @Test
    public void theDisclaimerNeedsAChoiceAndDeclineShowsItsAlert() {
        startImport();
        ImportDisclaimerActivity disclaimer = (ImportDisclaimerActivity) host.top();
        // Accepting with no choice made must set an error on the button and leave the disclaimer
        // on top.
        disclaimer.findViewById(R.id.btnAcceptDisclaimer).performClick();
        host.follow();
        assertNotNull(((TextView) disclaimer.findViewById(R.id.btnAcceptDisclaimer)).getError());
        assertEquals(disclaimer, host.top());

        disclaimer.findViewById(R.id.btnDeclineDisclaimer).performClick();
        host.follow();
        assertEquals(items, host.top());
        assertEquals(app.getString(R.string.declined_disclaimer_dialog), alert());

        // Drawer item 2 is a second route to the same disclaimer.
        Ui.clickDrawerItem(items, 2);
        host.follow();
        assertTrue(host.top() instanceof ImportDisclaimerActivity);

        // A picked file that cannot be read shows the import error and leaves nothing behind
        Activity top = pick(new File(app.getCacheDir(), "gone.pdf"));
        // The file was never created, so the import fails back on the items screen with no copy
        // left.
        assertEquals(items, top);
        assertEquals("There was an error importing your file.", alert());
        assertEquals(List.of(), copies());
    }

    @Test
    public void aPlainPdfIsSavedWithItsDetailsShownOnDeviceAndOpensWithItsPages() throws Exception {
        startImport();
        PdfDataActivity details = pick(pdf("etude.pdf", null));
        assertEquals(1, copies().size());
        View save = details.findViewById(R.id.btnSavePdfData);
        // An unencrypted PDF hides the password field.
        assertFalse(details.findViewById(R.id.txtPdfPassword).isShown());
        // The creation date must have the shape of two digits, two digits and four digits joined
        // by slashes, then a time with seconds.
        assertTrue(((TextView) details.findViewById(R.id.tvDateCreated)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.disclaimer_have_permission), ((TextView) details.findViewById(R.id.tvSelectedDisclaimer)).getText().toString());
        type(details, R.id.txtPdfTitle, "Etude");
        // Save stays disabled until both title and artist are filled in.
        assertFalse(save.isEnabled());
        type(details, R.id.txtPdfArtist, "Ben");
        assertTrue(save.isEnabled());
        save.performClick();
        host.follow();

        ProductInfo info = imported();
        assertEquals("Etude", info.realmGet$title());
        assertEquals("PDF File", info.realmGet$annotation());
        assertEquals(2, info.realmGet$disclaimerOption());
        // Saving leaves no _pdf_ copy behind.
        assertEquals(List.of(), copies());
        assertEquals(1, count(R.id.recyclerview_on_device));
        assertEquals(2, count(R.id.recyclerview_all_items));

        // The player opens asynchronously, hence waitFor. Its page count matches the two pages of
        // the made PDF.
        Ui.tap(list(R.id.recyclerview_on_device), row(R.id.recyclerview_on_device, 0));
        host.waitFor(() -> host.top() instanceof MusicActivity);
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.music_pager)).getAdapter().getCount());

        // A stroke on the imported PDF is kept on the device: after closing and after a restart.
        shadowOf(host.top()).clickMenuItem(R.id.music_pencil);
        // The pencil tool is chosen from the menu before the stroke is drawn on the shown page.
        Ui.stroke(Ui.page(host.top().findViewById(R.id.music_pager)), 50, 100, 200, 100);
        host.follow();
        // In the first pass the player is closed and reopened in the same host. In the second pass
        // the app is launched afresh, with idleFor letting its timed startup work run. Both passes
        // must find the one stroke.
        for (int open = 0; open < 2; open++) {
            host.top().finish();
            host.follow();
            if (open == 1) {
                // Clearing the static product stops the reopened player from reusing what is still
                // in memory.
                MusicActivity.currentProduct = null;
                host = AppHost.launch();
                host.idleFor(2000);
            }
            Ui.tap(list(R.id.recyclerview_on_device), row(R.id.recyclerview_on_device, 0));
            host.waitFor(() -> host.top() instanceof MusicActivity);
            assertEquals(1, Ui.page(host.top().findViewById(R.id.music_pager)).getPageAnnotations().annotations.size());
        }
    }

    @Test
    public void anEncryptedPdfNeedsItsPasswordAndOpensWithTheStoredOne() throws Exception {
        startImport();
        PdfDataActivity details = pick(pdf("locked.pdf", "secret"));
        View save = details.findViewById(R.id.btnSavePdfData);
        // An encrypted PDF shows the password field, and save stays disabled with only title and
        // artist filled in.
        assertTrue(details.findViewById(R.id.txtPdfPassword).isShown());
        type(details, R.id.txtPdfTitle, "Locked");
        type(details, R.id.txtPdfArtist, "Ben");
        assertFalse(save.isEnabled());
        type(details, R.id.txtPdfPassword, "secret");
        save.performClick();
        host.follow();

        ProductInfo info = imported();
        assertEquals("PDF File - Encrypted", info.realmGet$annotation());
        // The password is stored in SecurePreferences under the product id.
        assertEquals("secret", SecurePreferences.getStringValue(info.realmGet$productId(), ""));
        Ui.tap(list(R.id.recyclerview_on_device), row(R.id.recyclerview_on_device, 0));
        host.waitFor(() -> host.top() instanceof MusicActivity);
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.music_pager)).getAdapter().getCount());
    }

    @Test
    public void cancelAndBackDeleteTheCopiedFile() throws Exception {
        startImport();
        PdfDataActivity details = pick(pdf("draft.pdf", null));
        assertEquals(1, copies().size());
        // Cancel must remove the copy and store no product.
        details.findViewById(R.id.btnCancelPdfData).performClick();
        host.follow();
        assertEquals(List.of(), copies());
        assertEquals(null, imported());

        // The back key, sent as a down and an up, is tried for both a plain and an encrypted PDF.
        // In each case it must drop the copy and return to the items screen.
        for (String password : new String[] {null, "secret"}) {
            items.findViewById(R.id.fabPdf).performClick();
            host.follow();
            details = pick(pdf("draft.pdf", password));
            assertEquals(1, copies().size());
            details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            host.follow();
            assertEquals(items, host.top());
            assertEquals(List.of(), copies());
            assertEquals(null, imported());
        }
    }

    @Test
    public void editChangesTheDetailsAndRemovingDeletesFileRecordAndPassword() throws Exception {
        startImport();
        PdfDataActivity details = pick(pdf("locked.pdf", "secret"));
        type(details, R.id.txtPdfTitle, "Locked");
        type(details, R.id.txtPdfArtist, "Ben");
        type(details, R.id.txtPdfPassword, "secret");
        details.findViewById(R.id.btnSavePdfData).performClick();
        host.follow();
        String productId = imported().realmGet$productId();

        // A long click on the row's cloud image opens the details screen for editing.
        row(R.id.recyclerview_on_device, 0).findViewById(R.id.cloud_image_view).performLongClick();
        host.follow();
        PdfDataActivity edit = (PdfDataActivity) host.top();
        assertEquals("Locked", ((EditText) edit.findViewById(R.id.txtPdfTitle)).getText().toString());
        // The stored password is not shown; the hint says it is unchanged unless something new is
        // typed.
        assertEquals(app.getString(R.string.password_not_changed), ((EditText) edit.findViewById(R.id.txtPdfPassword)).getHint().toString());
        type(edit, R.id.txtPdfTitle, "Unlocked");
        type(edit, R.id.txtPdfArtist, "Anna");
        type(edit, R.id.txtPdfPassword, "changed");
        edit.findViewById(R.id.btnSavePdfData).performClick();
        host.follow();
        assertEquals("Unlocked", imported().realmGet$title());
        assertEquals("Anna", imported().realmGet$artist());
        assertEquals("changed", SecurePreferences.getStringValue(productId, ""));
        assertTrue(new File(app.getFilesDir(), productId + ".jwp").exists());

        // Swiping the row exposes its delete control. Tapping it must remove the record, the .jwp
        // file, the stored password and the row.
        Ui.swipe(list(R.id.recyclerview_on_device), 0);
        Ui.tap(list(R.id.recyclerview_on_device), row(R.id.recyclerview_on_device, 0).findViewById(R.id.txt_delete));
        host.follow();
        assertEquals(null, imported());
        assertFalse(new File(app.getFilesDir(), productId + ".jwp").exists());
        assertFalse(SecurePreferences.contains(productId));
        assertEquals(0, count(R.id.recyclerview_on_device));
    }
}
