/*
 * Keeps a local Realm store of the signed-in user's product records in step with the server's
 * paged list of downloads. getDownloads clears the isNew flags when diffing, sets the retrieval
 * flag, resets the page counter and calls getDownloadsRecursive, which logs an analytics event and
 * requests one page. Each reply is handled on the main thread: its products are added to
 * serverProducts and stored on a background task, and a full page starts the request for the next
 * page. A short page calls diffProducts, which compares the stored records with the whole server
 * list, rebuilds changed part lists, deletes records the server no longer lists and ends the
 * retrieval. The singleton's one Realm instance, page counter and collected server list are shared
 * by all of these calls.
 */
package com.lannolix.eprintgo.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.pdf.tile.PageInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.PdfImport;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.LannoLixAPIInterface;
import com.lannolix.eprintgo.api.LannoLixBooleanCallbackListener;
import com.lannolix.eprintgo.api.JsonPart;
import com.lannolix.eprintgo.api.JsonProductInfo;
import com.lannolix.eprintgo.api.responses.GetDownloadsResponse;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ProductLibraryManager {
    /**
     * Passed to the Realm configuration; the constructor runs MigrationManager to bring the stored
     * file up to this version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 4;
    private final static String TAG = "ProductLibraryManager";
    /**
     * Eagerly created, so the constructor opens Realm when the class is first loaded, on whatever
     * thread touches it first.
     */
    private static final ProductLibraryManager PRODUCT_LIBRARY_MANAGER = new ProductLibraryManager();
    private LannoLixAPIInterface pepperAPI;
    /**
     * Blocks a second getDownloads while pages are still arriving; cleared only by an error, a
     * reply with no product list, or the end of diffProducts.
     */
    public boolean isRetrievingEprintTitles = false;
    public boolean isCurrentlyDownloadingProduct = false;
    public boolean isUpdatingSortIndexes = false;
    /**
     * One-based page to request next; getDownloads sets it back to 1 and each full page adds one.
     */
    private int pageNumber = 1;
    /**
     * A reply with exactly this many products means more pages may follow. For 12 server products
     * the pages hold 5, 5 and 2, and the 2 ends the retrieval; for exactly 10 a third, empty page
     * is fetched and its 0 ends it.
     */
    private int pageSize = 5;
    private RealmConfiguration realmConfiguration;
    private Realm realm;
    private RealmResults<ProductInfo> realmProductInfos;
    /**
     * Batch of new records built from one page and copied to Realm in a single transaction;
     * replaced for every page.
     */
    private ArrayList<ProductInfo> productInfos;

    /**
     * Collects the products of every page in the current retrieval, so diffProducts compares
     * against the full server list rather than the last page.
     */
    private ArrayList<JsonProductInfo> serverProducts = new ArrayList<>();

    private ProductLibraryManager() {
        // Need to Migrate
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(CURRENT_SCHEMA_VERSION);
        realmConfiguration = builder.build();
        try {
            // Migration runs before any Realm instance is opened; Realm throws
            // FileNotFoundException here when no file exists yet, and that case is only printed.
            Realm.migrateRealm(realmConfiguration, new MigrationManager());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        productInfos = new ArrayList<>();

         realm = Realm.getInstance(realmConfiguration);
        // Makes this configuration the one used by Realm.getDefaultInstance elsewhere in the app.
        Realm.setDefaultConfiguration(realmConfiguration);
        realm = Realm.getInstance(realmConfiguration);
        realmProductInfos = realm.where(ProductInfo.class).findAll();
    }

    public static ProductLibraryManager getInstance() {
        return PRODUCT_LIBRARY_MANAGER;
    }

    /**
     * copyToRealm must run inside a write transaction; the caller wraps it in executeTransaction.
     */
    private void saveProductInfosToRealm(Realm realm) {
        realm.copyToRealm(productInfos);
    }

    /**
     * Removes the product's records for every user, not only the current one; must be called
     * inside a transaction.
     */
    private void deleteProductInfoFromRealm(ProductInfo productInfo, Realm realm) {
        RealmQuery<ProductInfo> productInfoSearch = this.realm.where(ProductInfo.class);
        productInfoSearch.equalTo("productId", productInfo.realmGet$productId());
        RealmResults<ProductInfo> productInfoSearchResults = productInfoSearch.findAll();
        Log.d(TAG, "Deleted productInfo from Realm: " + productInfoSearchResults.deleteAllFromRealm());
    }

    /**
     * Removes only the current user's record for the product, leaving other users' copies; must be
     * called inside a transaction.
     */
    private void deleteProductInfoForUser(ProductInfo productInfo, String authenticationToken, Realm realm) {
        RealmQuery<ProductInfo> productInfoSearch = this.realm.where(ProductInfo.class);
        productInfoSearch.equalTo("productId", productInfo.realmGet$productId());
        productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
        RealmResults<ProductInfo> productInfoSearchResults = productInfoSearch.findAll();
        Log.d(TAG, "Deleted productInfo from Realm: " + productInfoSearchResults.deleteAllFromRealm());
    }

    /**
     * Runs on a background task, so it opens and closes its own Realm instance, since Realm
     * instances belong to one thread. A product gets a new record only when the user has none
     * stored and none is already queued from this page; if a page lists one productId twice with
     * different parts, only the first entry is inserted.
     */
    private void processGetDownloadsResponse(Context context, GetDownloadsResponse getDownloadsResponse) {
        Realm realm = Realm.getInstance(realmConfiguration);

        productInfos = new ArrayList<>();
        String authenticationToken = Globals.authenticationToken;

        for (JsonProductInfo productInfo : getDownloadsResponse.jsonProducts) {
            Log.i(TAG, productInfo.title);

            RealmQuery<ProductInfo> productInfoSearch = realm.where(ProductInfo.class);
            productInfoSearch.equalTo("productId", productInfo.productId);
            productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
            RealmResults<ProductInfo> productInfoSearchResults = productInfoSearch.findAll();

            ProductInfo postingProductInfo = null;
            for (ProductInfo item: productInfos) {
                if (item.realmGet$productId().equals(productInfo.productId)) {
                    postingProductInfo = item;
                    break;
                }
            }

            if (productInfoSearchResults.isEmpty() && postingProductInfo == null) {
                ProductInfo productInfoToInsert = new ProductInfo(productInfo, authenticationToken);

                MusicActivity.currentProduct = null;
                Product product = productInfoToInsert.getProduct(context, productInfo.productId, productInfo.partId);

                // Only this entry's part is kept, unless its partId is "99", which writePartList
                // treats as every part.
                ArrayList<String> folderPartIDs = new ArrayList<>();
                folderPartIDs.add(productInfo.partId);
                writePartList(product, folderPartIDs, productInfo.jsonParts);

                // The product is written to disk before its record is queued for Realm.
                productInfoToInsert.write(context, product, false);
                productInfos.add(productInfoToInsert);
            }
        }
        // All records queued from this page are committed together in one transaction.
        realm.executeTransaction(realmObj -> saveProductInfosToRealm(realmObj));
        realm.close();
    }

    private void processDownloadsAsync(Context context, GetDownloadsResponse response) {
        processGetDownloadsResponse(context, response);
    }

    private void fetchNextDownloadsPage(Context context, Boolean diff) {
        // Later pages report to a no-op listener, so the caller's listener hears only the first
        // page's outcome.
        getDownloadsRecursive(context, diff, aBoolean -> {});
    }

    /**
     * Called on the main thread. The outcome passed to the listener is true whenever the reply
     * carries a product list, whatever its return code.
     */
    private void handleDownloadsResponse(Context context, Boolean diff, String authenticationToken, LannoLixBooleanCallbackListener onGetDownloadsCompleted, GetDownloadsResponse getDownloadsResponse) throws Exception {
        Log.i(TAG, "getDownloadsRecursive - Result");

        Boolean success = false;

        // A reply with no return code but the message "Products retrieved." is treated as OK.
        if (getDownloadsResponse.returnCode == null && getDownloadsResponse.returnMessage.equals("Products retrieved.")) {
            getDownloadsResponse.returnCode = GetDownloadsResponse.GetProductInfosResponseCode.OK;
        }

        // CHECK FOR SYSTEM ERROR
        if (getDownloadsResponse.returnCode == GetDownloadsResponse.GetProductInfosResponseCode.System_Error)
            showProductAlert(R.string.eprint_system_error, context);

        // PROCESS SUCCESSFUL RESPONSE
        if (getDownloadsResponse.jsonProducts != null) {
            success = true;
            serverProducts.addAll(getDownloadsResponse.jsonProducts);

            // Database and disk writes for the page are moved off the main thread.
            AsyncTask.execute(() -> processDownloadsAsync(context, getDownloadsResponse));
        }

        // CHECK FOR SUBSEQUENT PAGES
        int productCount = getDownloadsResponse.jsonProducts != null ? getDownloadsResponse.jsonProducts.size() : 0;
        // A full page means more may follow, so the next page is requested and the retrieval flag
        // stays set.
        if (productCount == pageSize) {
            pageNumber++;
            // SILENTLY FETCH NEXT PAGE OF getDownloads
            AsyncTask.execute(() -> fetchNextDownloadsPage(context, diff));
        } else if (getDownloadsResponse.jsonProducts == null) {
            // A reply without a product list ends the retrieval with no diff, which would delete
            // every stored record the reply did not list
            isRetrievingEprintTitles = false;
            serverProducts = new ArrayList<>();
        } else if (productCount < pageSize) {
            Log.i(TAG, "RETRIEVED ALL SERVER PRODUCTS");
            // Runs whether or not diff was requested, once a short page shows the server list is
            // complete.
            diffProducts(context, authenticationToken);
        }

        onGetDownloadsCompleted.onCompletion(success);
    }

    /**
     * The alert is shown only for diffing retrievals; the flag and collected list are cleared so
     * the next getDownloads starts fresh, and the listener is told false.
     */
    private void handleDownloadsError(Boolean diff, Context context, LannoLixBooleanCallbackListener onGetDownloadsCompleted, Throwable e) throws Exception {
        Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        if (diff) {
            showProductAlert(R.string.eprint_retrieval_error, context);
        }
        isRetrievingEprintTitles = false;
        serverProducts = new ArrayList<>();
        onGetDownloadsCompleted.onCompletion(false);
    }

    private void getDownloadsRecursive(Context context, Boolean diff, LannoLixBooleanCallbackListener onGetDownloadsCompleted) {

        String authenticationToken = Globals.authenticationToken;

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String folderID = sharedPreferences.getString("FolderId", "");
        String name = sharedPreferences.getString("Name", "");
        // An empty stored FolderId means the home folder, which picks the analytics event name.
        boolean isHomeFolder = folderID.equals("");

        bundle.putString("item_name", name);
        mFirebaseAnalytics.logEvent(isHomeFolder ? "lannolixUserAndroid" : "ePrintFolderUserAndroid", bundle);

        try {

            pepperAPI = LannoLixAPI.getClient();
            // The request runs on the IO scheduler and its result is observed on the main thread,
            // where alerts are shown and this manager's Realm is used.
            pepperAPI.getDownloads(
                authenticationToken,
                Integer.toString(pageNumber),
                Integer.toString(pageSize))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        getDownloadsResponse -> handleDownloadsResponse(context, diff, authenticationToken, onGetDownloadsCompleted, getDownloadsResponse),
                        throwable -> handleDownloadsError(diff, context, onGetDownloadsCompleted, throwable)
                    );

        } catch (Exception e) {
            // Reached only when building or subscribing to the request throws; the retrieval flag
            // is cleared so a later call can run.
            showProductAlert(R.string.network_error, context);
            e.printStackTrace();
            isRetrievingEprintTitles = false;
        }
    }

    public void clearAllItemsList() {
        // Deletes every stored record for every user, not only the current one.
        productInfos.clear();
        RealmResults<ProductInfo> results = realm.where(ProductInfo.class).findAll();
        realm.executeTransaction(x -> results.deleteAllFromRealm());
    }

    /**
     * Only the user's records with disclaimerOption 0 are compared. Records the server no longer
     * lists are deleted; a record whose server part IDs differ from its local part list is cleared
     * locally and its parts rebuilt from the server entry.
     */
    public void diffProducts(Context context, String authenticationToken) {
        ArrayList<ProductInfo> productsToDelete = new ArrayList<>();
        RealmQuery<ProductInfo> productInfoSearch = realm.where(ProductInfo.class);
        productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
        productInfoSearch.equalTo("disclaimerOption", 0);

        // Loop through realm's productInfos list
        for (ProductInfo productInfo : productInfoSearch.findAll())
        {
            Integer numberOfParts = 0;
            ArrayList<JsonProductInfo> productList = new ArrayList<>();
            ArrayList<String> partsToKeep = new ArrayList<>();

            // Loop through products from server
            for (JsonProductInfo foundProduct : serverProducts)
            {
                if (productInfo.realmGet$productId().equals(foundProduct.productId)) {
                    productList.add(foundProduct);
                    partsToKeep.add(foundProduct.partId);
                    // The part count comes from the first matching server entry only.
                    if (numberOfParts == 0)
                        numberOfParts = foundProduct.jsonParts.size();
                }
            }

            // Add product to list of products to remove
            if (partsToKeep.isEmpty()) {
                productsToDelete.add(productInfo);
            } else {
                Product product = productInfo.getProduct(context, productInfo.realmGet$productId(), productInfo.realmGet$partId());
                // With server parts {"99"} of 4 parts and 4 local parts, nothing changes; with 3
                // local parts, no local part ID is in {"99"}, so the product is cleared and all 4
                // parts are rebuilt.
                boolean allPartsDownloaded = (partsToKeep.contains("99") && product.partList.size() == numberOfParts);

                // DO CHECK FOR 99 HERE:
                if (!allPartsDownloaded) {
                    boolean isProductAdded = false, isPartChanged = false;

                    // Determine:
                    // A. Parts to delete
                    for (Part part : product.partList) {
                        // Example: local parts {1, 2} against server parts {2, 3}; part 1 is not
                        // listed, so the product counts as changed.
                        if (!partsToKeep.contains(part.partID)) {
                            isProductAdded = true;
                            break;
                        }
                    }

                    // B. Parts to add
                    for (String partID : partsToKeep) {
                        boolean found = false;
                        for (Part part : product.partList) {
                            if (part.partID.equals(partID)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            isPartChanged = true;
                            break;
                        }
                    }

                    if (isProductAdded || isPartChanged) {
                        // **** - PURGE EXISTING LOCAL DOWNLOADS - **** //
                        undownloadProduct(productInfo, context);

                        // Loop through products from server looking for matching parts
                        for (JsonProductInfo foundProduct: productList) {
                            // Wrap up product's partList to insert into folder structure
                            product.partList = new ArrayList<>();
                            writePartList(product, partsToKeep, foundProduct.jsonParts);

                            // ** Write to disk **
                            productInfo.write(context, product, false);
                            // Only the first matching server entry supplies the parts;
                            // writePartList keeps those whose IDs are in partsToKeep.
                            break;
                        }
                    }
                }
            }
        }

        Log.i(TAG, "# PRODUCTS TO DELETE: " + productsToDelete.size());

        // ** DELETE NON-MATCHING

        // Loop through products to delete
        for (ProductInfo productInfoToDelete : productsToDelete)
        {
            // Each deletion runs in its own transaction and affects only this user's record.
            realm.executeTransaction((Realm realm) -> deleteProductInfoForUser(productInfoToDelete, authenticationToken, realm));
        }

        // Marks the retrieval as finished, so the next getDownloads may start.
        serverProducts = new ArrayList<>();
        isRetrievingEprintTitles = false;
    }

    // productInfos
    public RealmResults<ProductInfo> getAllProductInfosFromRealm(String authenticationToken) {
        RealmQuery<ProductInfo> productInfoSearch = realm.where(ProductInfo.class);
        productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
        productInfoSearch.not();
        productInfoSearch.beginGroup();
        productInfoSearch.like("annotation", "*PDF File*");
        productInfoSearch.endGroup();
        return productInfoSearch.findAll().sort("purchaseDateTime", Sort.DESCENDING);
    }

    /**
     * Downloaded records only, in the order set by updateSortIndex.
     */
    public RealmResults<ProductInfo> getDownloadedProductInfosFromRealm(String authenticationToken) {
        RealmQuery<ProductInfo> productInfoSearch = realm.where(ProductInfo.class);
        productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
        productInfoSearch.equalTo("downloaded", true);
        return productInfoSearch.findAll().sort("sortIndex", Sort.ASCENDING);
    }

    public void getDownloads(Context context, Boolean diff, LannoLixBooleanCallbackListener onGetDownloadsCompleted) {
        // A call made while a retrieval is running is dropped, and its listener is never called.
        if (!isRetrievingEprintTitles) {
            final String authenticationToken = Globals.authenticationToken;

            // When diffing, all of the user's records have isNew cleared in one transaction before
            // the first page is requested.
            if (diff) {
                Realm realm = Realm.getInstance(realmConfiguration);
                realm.beginTransaction();
                // Reset isNew flags
                RealmQuery<ProductInfo> productInfoSearch = realm.where(ProductInfo.class);
                productInfoSearch.equalTo("userAuthenticationToken", authenticationToken);
                RealmResults<ProductInfo> realmProductInfosResults = productInfoSearch.findAll();
                for (ProductInfo realmProductInfo : realmProductInfosResults)
                    realmProductInfo.realmSet$isNew(false);

                realm.commitTransaction();
                realm.close();
            }

            // Begin retrieval
            isRetrievingEprintTitles = true;
            // Each retrieval starts again from the first page.
            this.pageNumber = 1;
            getDownloadsRecursive(context, diff, onGetDownloadsCompleted);
        } else {
            Log.i(TAG, "SKIPPING CONCURRENT GETDOWNLOADS REQUEST");
        }
    }

    /**
     * Clears each part's sourcePdf, writes the product back and marks the record not downloaded.
     * For an imported PDF file it also deletes the file, the secure preference stored under the
     * product ID, and every record with that product ID. The record must belong to this manager's
     * Realm, since it is changed inside that Realm's transactions.
     */
    public void undownloadProduct(ProductInfo productInfo, Context context) {
        productInfo.realmGet$productFilename();
        Product product = productInfo.getProduct(context, productInfo.realmGet$productId(), productInfo.realmGet$partId());
        for (Part part: product.partList)
            part.sourcePdf = null;

        productInfo.write(context, product, false);
        realm.executeTransaction(x -> productInfo.realmSet$downloaded(false));

        // Pdf Processing
        if (productInfo.realmGet$annotation().contains("PDF File")) {
            PdfImport pdfImport = new PdfImport(context);
            pdfImport.deleteFile(productInfo.realmGet$productId());

            SecurePreferences.removeValue(productInfo.realmGet$productId());
            realm.executeTransaction(realm -> deleteProductInfoFromRealm(productInfo, realm));
        }
    }

    public void updateSortIndex(ProductInfo productInfo, int index) {
        // The record must belong to this manager's Realm; the change is written in its own
        // transaction.
        realm.executeTransaction(x -> productInfo.realmSet$sortIndex(index));
    }

    /**
     * Appends to product.partList without clearing it. A part is kept when partList holds "99" or
     * its ID; for parts 1, 2 and 3 with partList {"2"}, only part 2 is added. printsOrdered is
     * parsed as an integer, and a value that is not a number throws NumberFormatException.
     */
    public void writePartList(Product product, ArrayList<String> partList, ArrayList<JsonPart> parts) {
        for (JsonPart part : parts) {
            if (partList.contains("99") || partList.contains(part.partID)) {
                Part newPart = new Part();
                ArrayList<PageInfo> pages = new ArrayList<>();
                newPart.partCount = part.partCount;
                newPart.partID = part.partID;
                newPart.partName = part.partName;
                newPart.partPrice = part.partPrice;
                newPart.partPubid = part.partPubid;
                newPart.partTransid = part.partTransid;
                newPart.reflowId = part.reflowId;
                newPart.cropInfos = pages;
                newPart.printsOrdered = Integer.parseInt(part.printsOrdered);
                newPart.isSelected = false;

                product.partList.add(newPart);
            }
        }
        // The first kept part, if there is one, starts as the selected part.
        if (!product.partList.isEmpty()) {
            Part part = product.partList.get(0);
            part.isSelected = true;
        }
    }

    private void showProductAlert(int message, Context context) {
        // Every alert uses the same title; only the message resource changes.
        Alerts.displayError(context, context.getResources().getString(R.string.eprint_alert_title), context.getResources().getString(message));
    }
}
