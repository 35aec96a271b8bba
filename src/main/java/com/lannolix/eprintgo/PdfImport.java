/*
 * Drives the import of a user-chosen PDF into the local product library through a chain of screens
 * whose results all come back through onActivityResult. showDisclaimer starts a disclaimer screen,
 * and accepting it opens the system file picker. The picked file is copied into app files under a
 * timestamp prefix and opened to tell whether it needs a password, then PdfDataActivity gathers
 * title, artist and password. On its return serializePdf writes a ProductInfo record to Realm,
 * hands the bytes to PDFDownloadManager and deletes the raw copy. The PDF bytes, text, encryption
 * flag and disclaimer choice are held in fields between those steps, so one instance must see the
 * whole sequence.
 */
package com.lannolix.eprintgo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.lannolix.eprintgo.activities.ImportDisclaimerActivity;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.activities.PdfDataActivity;
import com.lannolix.eprintgo.api.JsonPart;
import com.lannolix.eprintgo.api.JsonProductInfo;
import com.lannolix.eprintgo.managers.PDFDownloadManager;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import app.pdf.tile.PageInfo;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfImport {
    /**
     * Request codes that route each returned result in onActivityResult to its step; they must
     * stay distinct from each other.
     */
    public static final int DISCLAIMER_REQUEST_CODE = 100;
    public static final int PDF_IMPORT_REQUEST_CODE = 101;
    public static final int PDF_METADATA_REQUEST_CODE = 102;
    public static final int EDIT_METADATA_REQUEST_CODE = 103;
    /**
     * Stamp prefixed to each copied file; it later becomes the productId, and serializePdf reads
     * date and time out of fixed positions in it, so changing the pattern changes that parsing.
     */
    public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    /**
     * Joins the timestamp and the original name in the stored file name; serializePdf splits on it
     * to recover both halves.
     */
    public static final String SEPARATOR = "_pdf_";
    private static final String TAG = "PdfImport Class";
    private static final String FILE_MIME_TYPE = "application/pdf";
    private static final String PURCHASED_DATE_FORMAT = "MM/dd/yy";
    private Activity activityReference;
    /**
     * The whole PDF as read back from the copy in copyPDF; it is kept until serializePdf passes it
     * on, so a second import started before then would replace it.
     */
    private byte[] pdfBytes;
    /**
     * The bytes decoded with the default charset, used only to count page objects with a regex.
     */
    private String pdfText;
    /**
     * Set by encrypted(); it decides the product type label and whether the password is saved.
     */
    private boolean enc = false;
    /**
     * Choice returned by the disclaimer screen, forwarded to the metadata screen and stored on the
     * product.
     */
    private int disclaimerOption = 0;

    public PdfImport(final Activity activityReference) {
        this.activityReference = activityReference;
    }

    public PdfImport(final Context context) {
        // The context must be an Activity, since the cast throws otherwise and every screen is
        // started from it.
        this.activityReference = (Activity) context;
    }

    public void destroy() {
        // Drops the activity link; every method that launches screens or touches files uses it, so
        // none may be called afterwards.
        this.activityReference = null;
    }

    public void editMetadata(Bundle bundle, Boolean update) {
        Intent intent = new Intent(activityReference, PdfDataActivity.class);
        intent.putExtras(bundle);
        // The update flag picks the request code, so the result goes to updateMetadata for an
        // existing product or to serializePdf for a fresh import.
        activityReference.startActivityForResult(intent, update ? EDIT_METADATA_REQUEST_CODE : PDF_METADATA_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DISCLAIMER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Accepting the disclaimer continues straight into the file picker; the chosen
                // option is kept for the product record.
                disclaimerOption = data.getExtras().getInt("disclaimer_option_selected", 0);
                browseForPDFFile();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Alerts.displayError(activityReference,
                        activityReference.getString(R.string.declined_disclaimer_dialog_title),
                        activityReference.getString(R.string.declined_disclaimer_dialog));
            }
        }

        if (requestCode == PDF_IMPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        // Copy errors are only logged, so the import stops with no message to the
                        // user.
                        copyPDF(uri);
                    } catch (IOException e) {
                        Log.e(TAG, "Error copying file: " + e.toString());
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activityReference, "Import cancelled...", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == PDF_METADATA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // serializePdf reads the fields set during copyPDF, so they must still belong
                    // to this same import.
                    serializePdf(data.getExtras());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Backing out of the metadata screen removes every file in app files whose name
                // contains the returned productId.
                String productId = data.getExtras().getString("productId");
                deleteFile(productId);
            }
        }

        if (requestCode == EDIT_METADATA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateMetadata(data.getExtras());
            }
        }
    }

    public void showDisclaimer() {
        Intent intent = new Intent(activityReference, ImportDisclaimerActivity.class);
        activityReference.startActivityForResult(intent, DISCLAIMER_REQUEST_CODE);
    }

    private void browseForPDFFile() {
        // Lets any openable provider supply a PDF; the result returns under
        // PDF_IMPORT_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(FILE_MIME_TYPE);
        activityReference.startActivityForResult(intent, PDF_IMPORT_REQUEST_CODE);
    }

    private void copyPDF(Uri uri) throws IOException {
        String path = activityReference.getFilesDir().toString();
        String nonModifiedFileName = getFileName(uri);
        // A match is any stored file whose name contains the display name, which includes earlier
        // timestamped copies of the same file.
        boolean fileExists = checkIfPdfFileExists(getFileName(uri));
        if (!fileExists) {
            DateFormat timeStampDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
            String timeStamp = timeStampDateFormat.format(new Date());
            // For example, a picked file named score.pdf is stored as the 14-digit stamp, then
            // _pdf_, then score.pdf.
            String fileName = timeStamp + SEPARATOR + nonModifiedFileName;
            String absolutePath = "";

            if (nonModifiedFileName != null) {
                File targetFile = new File(path, fileName);
                try {
                    try (InputStream inputStream = activityReference.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(targetFile)) {
                        if (inputStream == null) {
                            throw new IOException("No stream for " + uri);
                        }
                        copyFile(inputStream, out);
                        // Set only after the copy completes, so an empty path below means the copy
                        // did not happen.
                        absolutePath = path + "/" + fileName;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to copy file: " + fileName, e);
                }
            }
            if (absolutePath.equals("")) {
                // Without a copy there is nothing to describe or import
                deleteFile(fileName);
                Alerts.displayError(activityReference, "Error", "There was an error importing your file.");
                return;
            }

            // Reads the copy back into memory; encrypted() and the later import both use these
            // bytes, so this must run first.
            pdfToByteAndString(absolutePath);
            encrypted();

            Bundle metadata = new Bundle();
            metadata.putString("path", absolutePath);
            metadata.putBoolean("encrypted", enc);
            metadata.putInt("disclaimer_option_selected", disclaimerOption);
            // Opens the metadata screen as a new import, so its result goes to serializePdf.
            editMetadata(metadata, false);
        } else {
            // When a same-named copy is already stored, every file containing the name is deleted
            // and the copy retried, so a re-import replaces the earlier file instead of keeping
            // two.
            deleteFile(getFileName(uri));
            copyPDF(uri);
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1; neither stream is closed here, since the
     * caller owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void pdfToByteAndString(String absolutePath) {
        try {
            FileInputStream fip = new FileInputStream(absolutePath);
            // For a local file, available() gives the remaining size, and the single read fills
            // the array from it.
            pdfBytes = new byte[fip.available()];
            fip.read(pdfBytes);
            fip.close();
            pdfText = new String(pdfBytes);
        } catch (Exception e) {
            Log.e(TAG, "pdfToByteAndString - error converting pdf to byte: ", e);
        }
    }

    private int getPageCount() {
        // Matches each page object's /Type /Page entry with any whitespace between the two names,
        // while [^s] leaves out /Pages tree nodes. Splitting on n matches yields n+1 pieces, so
        // three page objects give four sections and a count of 3, and no match gives one piece and
        // a count of 0.
        String pageTag = "/Type\\s*/Page[^s]";
        String[] sections = pdfText.split(pageTag);

        return sections.length - 1;
    }

    private boolean checkIfPdfFileExists(String fileName) {
        // Scans the top level of the app files directory only.
        File path = new File(activityReference.getFilesDir().toString());
        File[] files = path.listFiles();
        for (File file : files) {
            if (file.getName().contains(fileName)) {
                return true;
            }
        }
        return false;
    }

    public void deleteFile(String fileName) {
        File path = new File(activityReference.getFilesDir().toString());
        File[] files = path.listFiles();

        for (File file : files) {
            if (file.getName().contains(fileName)) {
                // Deletes every matching file rather than stopping at the first, and only logs
                // when a delete fails.
                String status = file.delete() ? "Successfully deleted file " : "Could not delete file ";
                Log.d(TAG, status + file.getName());
            }
        }
    }

    private void encrypted() {
        // The PDF library needs Global.Init before any Document is opened.
        Global.Init(activityReference);
        Document doc;
        doc = new Document();
        // Opens the bytes with an empty password; only a return of -1 is taken as encrypted, and
        // any other code counts as not encrypted.
        int err = doc.OpenMem(pdfBytes, "");
        if (err == -1) {
            enc = true;
        } else {
            enc = false;
        }
        doc.Close();
    }

    private String getFileName(Uri uri) {
        String result = null;
        // Content URIs carry the user-visible name in DISPLAY_NAME; other schemes, or a query with
        // no row, fall back to the last path segment, so /docs/score.pdf gives score.pdf.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = activityReference.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf(File.separatorChar);
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private void serializePdf(Bundle navigationBundle) {
        if (navigationBundle == null)
            return;

        String path = navigationBundle.getString("path");
        // The path ends in the stamped name, so splitting on SEPARATOR gives the stamp first, and
        // that stamp is the productId.
        String fileNameIncludingPrefix = path.substring(path.lastIndexOf("/") + 1);
        String productId = fileNameIncludingPrefix.split(SEPARATOR)[0];
        String productType = "PDF File" + ((enc) ? " - Encrypted" : "");
        String pdfTitle = navigationBundle.getString("pdf_title", "");
        // Fixed positions in the stamp: characters 0-7 are yyyyMMdd and 8-11 are hour and minute.
        // A stamp with hour 09 and minute 30 gives purchaseTime 09:30, and purchaseDateTime is the
        // eight date digits followed by 09:30.
        String purchaseDateDigits = productId.substring(0, 8);
        String purchaseTime = productId.substring(8, 10) + ":" + productId.substring(10, 12).trim();
        String purchaseDate = parsePurchaseDate(purchaseDateDigits);
        String purchaseDateTime = purchaseDateDigits + purchaseTime;
        String pdfArtist = navigationBundle.getString("pdf_artist", "");

        // Passwords are stored under the productId key, which updateMetadata later looks up.
        int disclaimerOptionSelected = this.disclaimerOption;

        // Save password for encrypted file
        if (enc)
            SecurePreferences.setValue(productId, navigationBundle.getString("pdf_password", ""));

        // Placeholder part values - not available for PDF imports
        String mPartID = "1";
        // The single part gets id 1 and page count 0; the print count of 1 is parsed to an int
        // when the part is built.
        String mPartPageCount = "0";
        String mPartName = "";
        String mPartPubid = "";
        String mPartTransId = "";
        String mPartPrice = "0.00";
        String mReflowId = "";
        String mPrintsOrdered = "1";


        try {
            ArrayList<JsonPart> jsonPartArrayList = new ArrayList<>();

            JsonPart jsonPart = new JsonPart(
                    mPartID,
                    mPartPageCount,
                    mPartName,
                    mPartPrice,
                    mPartTransId,
                    mPartPubid,
                    mReflowId,
                    mPrintsOrdered);

            jsonPartArrayList.add(jsonPart);

            // productId is passed twice and the price fields are 0.00; the title, artist and
            // timestamps are the only values taken from this import.
            JsonProductInfo jsonProductInfo = new JsonProductInfo(productId,
                    "",
                    "1",
                    productId,
                    productType,
                    "",
                    pdfTitle,
                    "",
                    "",
                    "0.00",
                    purchaseDateDigits,
                    purchaseTime,
                    purchaseDate,
                    purchaseDateTime,
                    "",
                    "0",
                    pdfArtist,
                    "",
                    disclaimerOptionSelected,
                    jsonPartArrayList
            );

            // The record goes to Realm before the bytes are handed to PDFDownloadManager under
            // productId with part id 0.
            processProductSerialization(jsonProductInfo);
            importPdf(productId, "0");

            String[] split = fileNameIncludingPrefix.split(SEPARATOR);
            // split[1] is the original name, which the stamped copy also contains, so the copy in
            // app files is deleted once imported.
            deleteFile(split[1]);
        } catch (Exception e) {
            // Any failure along the way is only logged, leaving the Realm record and the copy as
            // far as they got.
            Log.e(TAG, "serializePdf: " + e.toString());
        }
    }

    private void importPdf(String pdfEncryptedFileName, String metadataPartId) {
        try {
            PDFDownloadManager p = new PDFDownloadManager();
            // The crop info is built from the page count of pdfText, so both fields must still
            // hold this import's data.
            p.importpdf(activityReference, pdfEncryptedFileName, metadataPartId, pdfBytes, jsonCropInfo(getPageCount()));
        } catch (IOException e) {
            Log.e(TAG, "importPdf - error importing pdf: ", e);
        }
    }

    /**
     * Builds {"cropInfo":[...]} with one entry per page, each with cropped set to 1 and every size
     * and offset 0; a count of 2 gives two identical entries and a count of 0 an empty array.
     */
    private String jsonCropInfo(int page_count) {
        JSONObject savedInfo = new JSONObject();
        JSONArray pageCropInfo = new JSONArray();

        for (int i = 0; i < page_count; i++) {
            try {
                JSONObject item = new JSONObject();
                item.put("cropped", "1");
                item.put("cropped_width", "0");
                item.put("cropped_height", "0");
                item.put("cropped_top", "0");
                item.put("cropped_left", "0");
                pageCropInfo.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        try {
            savedInfo.put("cropInfo", pageCropInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return savedInfo.toString();
    }

    /**
     * Rewrites yyyyMMdd as MM/dd/yy; when parsing fails, the digits are returned unchanged.
     */
    private String parsePurchaseDate(String purchasedDate) {
        try {
            DateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
            DateFormat outputFormat = new SimpleDateFormat(PURCHASED_DATE_FORMAT);
            Date date = inputFormat.parse(purchasedDate);
            return outputFormat.format(date);
        } catch (ParseException e) {
            Log.e(TAG, "parsePurchaseDate - Parse Exception: " + e.toString());
        }

        return purchasedDate;
    }

    private void processProductSerialization(JsonProductInfo json) {
        // Initialize realm
        RealmConfiguration config = new RealmConfiguration.Builder().schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION).build();
        // Opens Realm with the library's current schema version; the instance is closed at the
        // end.
        Realm realm = Realm.getInstance(config);

        final List<ProductInfo> copiedProductInfoRealmOjects = new ArrayList<ProductInfo>();
        String userAuthenticationToken = Globals.authenticationToken;

        Log.i(TAG, json.title);
        ProductInfo copyInfo = null;

        // Existing records are matched on productId together with the signed-in user's token, so
        // the same id under another user does not block an insert.
        RealmQuery<ProductInfo> query = realm.where(ProductInfo.class);
        query.equalTo("productId", json.productId);
        query.equalTo("userAuthenticationToken", userAuthenticationToken);

        RealmResults<ProductInfo> queryResults = query.findAll();

        for (ProductInfo proInfo : copiedProductInfoRealmOjects) {
            if (proInfo.realmGet$productId().equals(json.productId)) {
                copyInfo = proInfo;
                break;
            }
        }

        // Only a product not yet stored for this user is built and queued; otherwise nothing is
        // written.
        if (queryResults.isEmpty() && copyInfo == null) {
            ProductInfo productInfo = new ProductInfo(json, userAuthenticationToken);

            MusicActivity.currentProduct = null;
            Product product = productInfo.getProduct(activityReference, json.productId, json.partId);

            for (JsonPart jsonPart : json.jsonParts) {
                Part part = new Part();
                ArrayList<PageInfo> pageInfoList = new ArrayList<PageInfo>();

                part.partCount = jsonPart.partCount;
                part.partID = jsonPart.partID;
                part.partName = jsonPart.partName;
                part.partPrice = jsonPart.partPrice;
                part.partPubid = jsonPart.partPubid;
                part.partTransid = jsonPart.partTransid;
                part.reflowId = jsonPart.reflowId;
                part.cropInfos = pageInfoList;
                // A non-numeric count throws NumberFormatException, which serializePdf catches and
                // logs.
                part.printsOrdered = Integer.parseInt(jsonPart.printsOrdered);
                // A part is selected when its id equals the product's partId.
                part.isSelected = json.partId.equals(jsonPart.partID);

                product.partList.add(part);
            }

            boolean foundSelectedPart = false;

            // If no part matched, the first one is selected, so a product with any parts always
            // has one selected.
            for (Part part : product.partList) {
                if (foundSelectedPart || part.isSelected)
                    foundSelectedPart = true;
            }

            if (!foundSelectedPart && product.partList.size() > 0)
                product.partList.get(0).isSelected = true;

            // Writes the product through ProductInfo before the Realm copy below.
            productInfo.write(activityReference, product, false);
            // Queued for the transaction below; when the list is empty, that transaction commits
            // nothing.
            copiedProductInfoRealmOjects.add(productInfo);
        }

        // Commit results to Realm
        realm.executeTransaction((realmObj) ->
                realmObj.copyToRealm(copiedProductInfoRealmOjects));

        realm.close();
    }

    public void updateMetadata(Bundle navigationBundle) {
        String productId = navigationBundle.getString("productId");
        String pdfTitle = navigationBundle.getString("pdf_title");
        String pdfArtist = navigationBundle.getString("pdf_artist");
        String pdfPassword = navigationBundle.getString("pdf_password", "");

        // Initialize realm
        RealmConfiguration config = new RealmConfiguration.Builder().schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION).build();
        Realm realm = Realm.getInstance(config);

        final List<ProductInfo> copiedProductInfoRealmOjects = new ArrayList<ProductInfo>();
        String userAuthenticationToken = Globals.authenticationToken;

        // The transaction must be open before managed objects are changed, because the setters
        // below write straight through to Realm.
        realm.beginTransaction();

        RealmQuery<ProductInfo> query = realm.where(ProductInfo.class);
        query.equalTo("productId", productId);
        query.equalTo("userAuthenticationToken", userAuthenticationToken);

        RealmResults<ProductInfo> queryResults = query.findAll();

        // The query already filters on productId, so the first result is the one updated.
        for (ProductInfo proInfo : queryResults) {
            if (proInfo.realmGet$productId().equals(productId)) {
                // update metadata
                proInfo.realmSet$title(pdfTitle);
                proInfo.realmSet$artist(pdfArtist);

                // overwrite stored password for encrypted file
                if (SecurePreferences.contains(productId)) {
                    // Only a password stored at import is overwritten, so a file imported without
                    // encryption never gains one.
                    SecurePreferences.setValue(productId, pdfPassword);
                }
                break;
            }
        }

        // Commits even when nothing matched, leaving the store unchanged.
        realm.commitTransaction();
        realm.close();
    }
}
