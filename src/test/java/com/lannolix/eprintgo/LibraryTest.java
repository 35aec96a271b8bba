/*
 * Drives the library screens through real taps and drawer clicks against the shop's server, then
 * checks both what the UI shows and what the shared ProductLibraryManager reads back from Realm.
 * Helpers turn stored ProductInfo lists into ordered id lists, so each assertion checks order as
 * well as content. Background work is awaited by polling the manager's
 * isCurrentlyDownloadingProduct and isRetrievingEprintTitles flags. Server-side changes are made
 * by rewriting the tab-separated data files before a sync. Tests log in through library(), which
 * returns the items screen, and use the seven-product account wherever downloads are needed.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The library jobs: sync, the two lists, download, removing a download and reordering, against the
 * shop's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends ServerTest {
    /**
     * The app-wide manager; its busy flags tell the waits below when a download or a sync has
     * finished.
     */
    private final ProductLibraryManager library = ProductLibraryManager.getInstance();

    /**
     * Keeps the order of the given list, so comparing the result with List.of checks the display
     * order and not just membership.
     */
    private List<String> ids(List<ProductInfo> infos) {
        List<String> ids = new ArrayList<>();
        for (ProductInfo info : infos) ids.add(info.realmGet$productId());
        return ids;
    }

    private List<String> allItems() {
        return ids(library.getAllProductInfosFromRealm(Globals.authenticationToken));
    }

    /**
     * Downloaded items only, in the order the manager returns them; the reorder test shows this
     * order follows the user's drags.
     */
    private List<String> onDevice() {
        return ids(library.getDownloadedProductInfosFromRealm(Globals.authenticationToken));
    }

    /**
     * Searches every stored item for the current token in turn and returns null when no item has
     * that id.
     */
    private ProductInfo stored(String productId) {
        for (ProductInfo info : library.getAllProductInfosFromRealm(Globals.authenticationToken)) {
            if (info.realmGet$productId().equals(productId)) return info;
        }
        return null;
    }

    /**
     * Resets the static MusicActivity.currentProduct before every read. The id must already be
     * stored, since stored() returns null for an unknown one.
     */
    private Product product(String productId) {
        MusicActivity.currentProduct = null;
        ProductInfo info = stored(productId);
        return info.getProduct(app, productId, info.realmGet$partId());
    }

    /**
     * Finds the row from the product's position in allItems(), which relies on the All items list
     * showing products in the same order the manager returns them.
     */
    private void tapProduct(String productId) {
        Ui.tap(list(R.id.recyclerview_all_items), row(R.id.recyclerview_all_items, allItems().indexOf(productId)));
    }

    /** Downloads the product from All items, then comes back from the score it opens. */
    private void download(String productId) {
        tapProduct(productId);
        // The score being on top is not enough on its own: the flag must also be clear, so the
        // download has fully finished before the score is closed.
        host.waitFor(() -> host.top() instanceof MusicActivity && !library.isCurrentlyDownloadingProduct);
        host.top().finish();
        // Back in the library, its window's focus starts a silent sync.
        host.waitFor(() -> !library.isRetrievingEprintTitles);
    }

    /**
     * Selecting the bottom bar item switches tabs the same way a tap on it would.
     */
    private void showTab(int itemId) {
        ((BottomNavigationView) host.top().findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        host.follow();
    }

    /**
     * Appends one line to a file in the server's data folder; the trailing newline keeps each
     * later append on its own line.
     */
    private void append(String file, String line) throws Exception {
        Files.write(data.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    @Test
    public void syncPagesStoresNewDeletesUnlistedAndRenewsChangedParts() throws Exception {
        // Seven products arrive newest first. 50005 is downloaded so that the part change below
        // has something to renew.
        library("anna@example.com", "violin42", 7);
        assertEquals(List.of("50007", "50002", "50001", "50005", "50003", "50006", "50004"), allItems());
        download("50005");
        assertEquals(3, product("50005").partList.size());

        List<String> products = new ArrayList<>(Files.readAllLines(data.resolve("products.tsv")));
        // Drops the row for 50007 under the first account only; a row with the same id under
        // another account is kept, which is why the startsWith check is there.
        products.removeIf(line -> line.contains("\t50007\t") && line.startsWith("anna"));
        Files.write(data.resolve("products.tsv"), products);
        // Adds a fourth part to 50005, so the server's part list now differs from the three parts
        // stored on the device.
        append("parts.tsv", "50005\t4\tViola\t1\t2");

        // Drawer position 3 is Sync.
        Ui.clickDrawerItem(host.top(), 3);
        // Waits for the unlisted product to be deleted, taking the count from 7 to 6, and for the
        // sync flag to clear.
        host.waitFor(() -> allItems().size() == 6 && !library.isRetrievingEprintTitles);
        assertFalse(allItems().contains("50007"));
        // A changed part list renews the product: it counts as not downloaded again, its four
        // parts are stored, and the first part has no PDF until the next download.
        assertFalse(stored("50005").realmGet$downloaded());
        Product renewed = product("50005");
        assertEquals(4, renewed.partList.size());
        assertNull(renewed.partList.get(0).sourcePdf);
        assertEquals(6, count(R.id.recyclerview_all_items));
    }

    @Test
    public void silentSyncOnFocusFollowsTheCellularSetting() throws Exception {
        // This account starts with two products and a third is then added on the server, so a list
        // of three proves that a sync ran.
        ItemsActivity items = library("ben@example.com", "cello7", 2);
        // Makes the active network a connected mobile one, so the cellular access setting decides
        // whether a sync may run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.cellular_access_key), false).commit();
        append("products.tsv", "ben@example.com\t50007\tODE TO JOY\tL. van Beethoven\tPiano Solo\t20240901\t100000\t3.50\t99");

        // Gaining window focus asks for a silent sync. With mobile data refused it must not start,
        // so the flag stays clear and still only two items are stored.
        items.onWindowFocusChanged(true);
        host.follow();
        assertFalse(library.isRetrievingEprintTitles);
        assertEquals(2, allItems().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.cellular_access_key), true).commit();
        // The same focus change with mobile data allowed does sync, and the new product reaches
        // the list.
        items.onWindowFocusChanged(true);
        host.waitFor(() -> count(R.id.recyclerview_all_items) == 3);
    }

    @Test
    public void syncRefusedByTheServerShowsItsAlertAndKeepsTheLibrary() {
        library("ben@example.com", "cello7", 2);
        // Once the server has ended the session, a manual sync is refused: the system error alert
        // shows and the two stored products are kept rather than deleted.
        endSessionOnServer();
        Ui.clickDrawerItem(host.top(), 3);
        host.waitFor(() -> app.getString(R.string.eprint_system_error).equals(alert()) && !library.isRetrievingEprintTitles);
        assertEquals(2, allItems().size());
    }

    @Test
    public void listsShowNewestFirstWithoutImportsDownloadsInSortOrderOrTheirEmptyText() {
        library("anna@example.com", "violin42", 7);
        assertEquals("Ode To Joy", ((TextView) row(R.id.recyclerview_all_items, 0).findViewById(R.id.product_title)).getText().toString());
        assertEquals("The Water Is Wide", ((TextView) row(R.id.recyclerview_all_items, 1).findViewById(R.id.product_title)).getText().toString());

        // With nothing downloaded, the on-device tab shows the no-items text instead of a list.
        showTab(R.id.action_items_on_device);
        TextView empty = host.top().findViewById(R.id.no_items);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_items_on_device), empty.getText().toString());

        showTab(R.id.action_all_items);
        download("50002");
        download("50007");
        // An imported PDF is written straight into Realm as downloaded, for the current token,
        // with sort index 2; no server product stands behind it.
        ProductInfo imported = new ProductInfo();
        imported.realmSet$productId("20240101120000");
        imported.realmSet$title("My Arrangement");
        imported.realmSet$annotation("PDF File");
        imported.realmSet$disclaimerOption(1);
        imported.realmSet$downloaded(true);
        imported.realmSet$sortIndex(2);
        imported.realmSet$userAuthenticationToken(Globals.authenticationToken);
        // Opens Realm with schema version 4, as the other tests here do when they read it
        // directly.
        io.realm.Realm.getInstance(new io.realm.RealmConfiguration.Builder().schemaVersion(4).build())
                .executeTransaction(realm -> realm.copyToRealm(List.of(imported)));
        host.follow();

        // Downloads are listed in sort order with the import after them. All items leaves imports
        // out and still counts seven.
        assertEquals(List.of("50002", "50007", "20240101120000"), onDevice());
        assertFalse(allItems().contains("20240101120000"));
        showTab(R.id.action_items_on_device);
        assertEquals(3, count(R.id.recyclerview_on_device));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(7, count(R.id.recyclerview_all_items));
    }

    /**
     * Reads the selected tab and checks that the screen agrees with it. The on-device tab is
     * recognised by its empty text, so this check only works while nothing is downloaded; All
     * items is recognised by its list being shown.
     */
    private ItemsActivity.Tab tab() {
        ItemsActivity items = (ItemsActivity) host.top();
        TextView empty = items.findViewById(R.id.no_items);
        boolean onDeviceShown = empty.isShown() && empty.getText().toString().equals(app.getString(R.string.no_items_on_device));
        assertEquals(items.selectedTab == ItemsActivity.Tab.ITEMS_ON_DEVICE, onDeviceShown);
        assertEquals(items.selectedTab == ItemsActivity.Tab.ALL_ITEMS, list(R.id.recyclerview_all_items).isShown());
        return items.selectedTab;
    }

    @Test
    public void tabsSwitchFromTheBottomBarAndTheDrawerAndTheLastIsRemembered() {
        library("ben@example.com", "cello7", 2);
        showTab(R.id.action_items_on_device);
        assertEquals(ItemsActivity.Tab.ITEMS_ON_DEVICE, tab());
        Ui.clickDrawerItem(host.top(), 0);
        host.follow();
        assertEquals(ItemsActivity.Tab.ALL_ITEMS, tab());
        Ui.clickDrawerItem(host.top(), 1);
        host.follow();
        assertEquals(ItemsActivity.Tab.ITEMS_ON_DEVICE, tab());

        // From the messages, turned once, the drawer still goes back to the library's tab
        Ui.clickDrawerItem(host.top(), 4);
        host.follow();
        host.rotate();
        Ui.clickDrawerItem(host.top(), 0);
        host.follow();
        assertEquals(ItemsActivity.Tab.ALL_ITEMS, tab());
        Ui.clickDrawerItem(host.top(), 1);
        host.follow();

        // A fresh launch with the user still logged in lands on the library and reopens the last
        // tab chosen, the on-device tab.
        host = AppHost.launch();
        host.idleFor(2000);
        assertEquals(ItemsActivity.Tab.ITEMS_ON_DEVICE, tab());
    }

    @Test
    public void downloadFetchesEachOrderedPartShowsProgressAndOpensTheScore() {
        library("anna@example.com", "violin42", 7);
        View row = row(R.id.recyclerview_all_items, allItems().indexOf("50001"));
        tapProduct("50001");
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress_bar).getVisibility());
        tapProduct("50001");
        host.waitFor(() -> host.top() instanceof MusicActivity && !library.isCurrentlyDownloadingProduct);

        int scores = 0;
        for (Activity activity : host.activities) if (activity instanceof MusicActivity) scores++;
        assertEquals(1, scores);
        assertTrue(stored("50001").realmGet$downloaded());
        List<Part> parts = product("50001").partList;
        // Crop counts per part are 3 for the first part and 2 for the second. Only ordered parts
        // are fetched, so the third part has no PDF.
        assertEquals(3, parts.get(0).cropInfos.size());
        assertEquals(2, parts.get(1).cropInfos.size());
        // ISO-8859-1 maps each byte to one char, so the first four bytes can be compared with the
        // PDF header.
        assertTrue(new String(parts.get(0).sourcePdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertNotNull(parts.get(1).sourcePdf);
        assertNull(parts.get(2).sourcePdf);
        assertEquals(List.of("50001"), onDevice());

        host.top().finish();
        host.follow();
        // The same row view, kept from before the download, now shows the checkmark and hides the
        // progress bar.
        ImageView mark = row.findViewById(R.id.cloud_image_view);
        assertEquals(R.drawable.checkmark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.download_progress_bar).getVisibility());
    }

    @Test
    public void aDownloadWhoseRowIsScrolledAwayOpensItsOwnScore() {
        library("anna@example.com", "violin42", 7);
        tapProduct("50007");
        RecyclerView list = list(R.id.recyclerview_all_items);
        // The row scrolls away while the score downloads, and its holder shows another product
        list.scrollBy(0, 2000);
        host.follow();
        host.waitFor(() -> host.top() instanceof MusicActivity && !library.isCurrentlyDownloadingProduct);
        assertEquals("50007", MusicActivity.currentProductInfo.realmGet$productId());
        assertEquals("ODE TO JOY", ((MusicActivity) host.top()).toolbar.getTitle().toString());
    }

    @Test
    public void downloadWithNoPartOrderedOrAJsonErrorShowsItsAlert() {
        library("anna@example.com", "violin42", 7);
        // 50004 has no part ordered: the alert shows and the product stays not downloaded.
        tapProduct("50004");
        host.waitFor(() -> app.getString(R.string.download_no_parts_ordered).equals(alert()) && !library.isCurrentlyDownloadingProduct);
        assertFalse(stored("50004").realmGet$downloaded());

        // The download of 50003 gets a JSON error from the server, and its third part keeps no
        // PDF.
        tapProduct("50003");
        host.waitFor(() -> app.getString(R.string.download_internal_server_error).equals(alert()));
        assertNull(product("50003").partList.get(2).sourcePdf);
    }

    /**
     * Logs in with the seven-product account, downloads the given ids in order through All items,
     * then shows the on-device tab.
     */
    private ItemsActivity onDeviceWith(String... productIds) {
        ItemsActivity items = library("anna@example.com", "violin42", 7);
        for (String productId : productIds) download(productId);
        showTab(R.id.action_items_on_device);
        return items;
    }

    @Test
    public void swipeShowsDeleteAndUndoAndDeleteRemovesTheDownload() {
        onDeviceWith("50001");
        RecyclerView list = list(R.id.recyclerview_on_device);
        Ui.swipe(list, 0);
        View row = row(R.id.recyclerview_on_device, 0);
        assertTrue(row.findViewById(R.id.txt_undo).isShown());
        Ui.tap(list, row.findViewById(R.id.txt_undo));
        assertFalse(row.findViewById(R.id.txt_undo).isShown());
        assertTrue(row.findViewById(R.id.product_item_content).isShown());
        assertEquals(List.of("50001"), onDevice());

        Ui.swipe(list, 0);
        assertTrue(row.findViewById(R.id.txt_delete).isShown());
        // Delete clears the download: the on-device list empties and the item is no longer
        // downloaded, but All items still lists all seven.
        Ui.tap(list, row.findViewById(R.id.txt_delete));
        host.follow();
        assertEquals(List.of(), onDevice());
        assertEquals(0, count(R.id.recyclerview_on_device));
        assertFalse(stored("50001").realmGet$downloaded());
        assertEquals(7, count(R.id.recyclerview_all_items));
    }

    @Test
    public void swipedRowGoesAfterTheDelay() {
        onDeviceWith("50002");
        Ui.swipe(list(R.id.recyclerview_on_device), 0);
        // The swiped row is deleted on its own after about three seconds: it is still there after
        // 2.9 s of idle time and gone by 3.1 s.
        host.idleFor(2900);
        assertEquals(List.of("50002"), onDevice());
        host.idleFor(200);
        assertEquals(List.of(), onDevice());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void draggingReordersTheDownloadsAndKeepsTheOrder() {
        onDeviceWith("50001", "50002", "50007");
        assertEquals(List.of("50001", "50002", "50007"), onDevice());
        // Dragging the first row onto the second swaps them in the stored order.
        Ui.drag(list(R.id.recyclerview_on_device), 0, 1);
        host.follow();
        assertEquals(List.of("50002", "50001", "50007"), onDevice());

        // Deleting the middle row leaves the others in order, and a further drag still swaps the
        // two that are left.
        Ui.swipe(list(R.id.recyclerview_on_device), 1);
        Ui.tap(list(R.id.recyclerview_on_device), row(R.id.recyclerview_on_device, 1).findViewById(R.id.txt_delete));
        host.follow();
        assertEquals(List.of("50002", "50007"), onDevice());
        Ui.drag(list(R.id.recyclerview_on_device), 0, 1);
        host.follow();
        assertEquals(List.of("50007", "50002"), onDevice());
        // The order survives a round trip through the tabs and a fresh launch, with Ode To Joy
        // (50007) now first.
        showTab(R.id.action_all_items);
        showTab(R.id.action_items_on_device);
        host = AppHost.launch();
        host.idleFor(2000);
        assertEquals("Ode To Joy", ((TextView) row(R.id.recyclerview_on_device, 0).findViewById(R.id.product_title)).getText().toString());
        assertEquals(List.of("50007", "50002"), onDevice());
    }
}
