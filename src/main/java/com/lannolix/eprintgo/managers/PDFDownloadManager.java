/*
 * Fetches printable PDFs and their page crop data from the remote API and stores them in the local
 * Realm-backed product records. The download methods build one request per part that has prints
 * ordered, run the requests one after another with Observable.concat on an IO scheduler, and match
 * each reply to its part by arrival position. PDF bodies go through saveDownload, which treats a
 * body starting with '{' as a server error reply and otherwise stores the bytes in the part,
 * assigns a sort index and writes the product as downloaded. Crop replies, and crop JSON supplied
 * with imported files, become PageInfo entries appended to the matching part's crop list. Results
 * reach the caller through a boolean completion listener.
 */
package com.lannolix.eprintgo.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.LannoLixAPIInterface;
import com.lannolix.eprintgo.api.LannoLixBooleanCallbackListener;
import com.lannolix.eprintgo.api.JsonCropInfo;
import com.lannolix.eprintgo.api.responses.GetCropInfoResponse;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;
import com.lannolix.eprintgo.retrofit_progress.ProgressListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import app.pdf.tile.PageInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProgressListener so it can be handed to getPdf as the byte-progress receiver,
 * although those reports are dropped in update.
 */
public final class PDFDownloadManager implements ProgressListener {
    private static final String TAG = "PDFDownloadManager";
    /**
     * Shared by the download methods; each call overwrites it, and downloadPDF's reply handler
     * reads this field rather than its parameter, so a later call on the same instance changes
     * which bar that handler moves.
     */
    private ProgressBar progressBar;

    /**
     * Parses a crop-info reply and appends its entries to the part whose id equals partId,
     * changing only the in-memory product; the caller must write the product afterwards. Reading
     * the body consumes it, and an IOException is rethrown unchecked.
     */
    final void processCropInfoResponse(ResponseBody responseBody, Product product, String partId) {
        Gson gson = new Gson();
        GetCropInfoResponse getCropInfoResponse;
        try {
            getCropInfoResponse = gson.fromJson(responseBody.string(), GetCropInfoResponse.class);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // Falls back to the first part when no id matches, so the list must not be empty or get(0)
        // throws.
        Part product_part = product.partList.get(0);
        Iterator<Part> partIterator = product.partList.iterator();

        Part candidate;
        while (partIterator.hasNext()) {
            candidate = partIterator.next();
            // Objects.equals keeps a null partID from throwing; two null ids count as a match.
            if (Objects.equals(candidate.partID, partId)) {
                product_part = candidate;
                break;
            }
        }

        Iterator<JsonCropInfo> cropIterator = getCropInfoResponse.jsonCropInfo.iterator();

        // Each crop entry becomes one new PageInfo, appended in reply order after whatever entries
        // the part already holds.
        while (cropIterator.hasNext()) {
            JsonCropInfo response_cropInfo = cropIterator.next();
            PageInfo pageCropInfo = new PageInfo();
            pageCropInfo.width = response_cropInfo.top;
            pageCropInfo.height = response_cropInfo.left;
            pageCropInfo.name = response_cropInfo.width;
            pageCropInfo.type = response_cropInfo.height;
            product_part.cropInfos.add(pageCropInfo);
        }
    }

    /**
     * Shows a one-button alert; the OK button has no listener, so pressing it only dismisses the
     * dialog.
     */
    private final void showPDFAlert(int localeString, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(localeString).setTitle(R.string.eprint_alert_title);
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Requests crop info for every part with prints ordered, applies each reply to the product in
     * memory, and writes the product once all replies are in. The listener gets false for a
     * missing or part-less product or a request error, and otherwise the result of the write.
     */
    public final void downloadAllPDFCropInfos(ProductInfo productInfo, Context context, final ProgressBar progressBar, LannoLixBooleanCallbackListener callbackListener) {
        this.progressBar = progressBar;
        // The token is read once here, so every request in this batch uses the same value even if
        // the global changes meanwhile.
        String token = Globals.authenticationToken;
        final LannoLixAPIInterface jwpapii;
        // If the API client cannot be created the method returns without calling the listener.
        try {
            jwpapii = LannoLixAPI.downloadAPI();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final ArrayList<Observable<ResponseBody>> responses = new ArrayList<>();
        final Product product = productInfo.getProduct(context, productInfo.realmGet$productId(), productInfo.realmGet$partId());
        String productId = productInfo.realmGet$productId();
        // A null product or an empty part list skips the network entirely and takes the alert
        // branch below.
        if (product != null && product.partList.size() != 0) {
            final ArrayList<String> partIds = new ArrayList<>();
            Iterator<Part> i = product.partList.iterator();

            while (i.hasNext()) {
                final Part part = i.next();
                // Parts with zero prints get no request. If no part qualifies, concat of an empty
                // list completes at once, so onComplete still writes the unchanged product.
                if (part.printsOrdered > 0) {
                    Log.i(TAG, "PDF CROP INFO FOR PART ID: " + part.partID);
                    responses.add(jwpapii.getPdfCropInfo(token, productId, part.partID));
                    // partIds is filled in step with responses, so position n in one belongs to
                    // position n in the other.
                    partIds.add(part.partID);
                }
            }

            // concat subscribes to each request only after the previous one completes, so replies
            // arrive in list order and the counter in onNext can index partIds.
            Observable<ResponseBody> cropInfoObservable = Observable.concat(responses);
            cropInfoObservable.subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                private int partIndex;

                public final int getPartIndex() {
                    return this.partIndex;
                }

                public void onComplete() {
                    Log.i(TAG, "onComplete");
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public final void run() {
                            // The product is written on the main looper with its current
                            // downloaded flag passed through unchanged, and the listener receives
                            // the write result.
                            boolean success = productInfo.write(context, product, productInfo.realmGet$downloaded());
                            callbackListener.onCompletion(success);
                        }
                    });
                }

                // Any failing request ends the whole chain; crop entries already appended stay
                // only in memory because the write in onComplete never runs.
                public void onError(Throwable e) {
                    Log.i(TAG, "onError");
                    callbackListener.onCompletion(false);
                }

                public void onNext(ResponseBody responseBody) {
                    Log.i(TAG, "onNext");
                    // Example: parts A (2 prints), B (0) and C (1) give partIds [A, C]; the second
                    // reply reads index 1 and goes to C.
                    String partId = partIds.get(this.partIndex);
                    PDFDownloadManager.this.processCropInfoResponse(responseBody, product, partId);
                    ++this.partIndex;
                }

                public void onSubscribe(Disposable d) {
                }

                public final void setPartIndex(int partIndex) {
                    this.partIndex = partIndex;
                }
            });
        } else {
            this.showPDFAlert(R.string.eprint_pdf_part_error, context);
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }

            callbackListener.onCompletion(false);
        }
    }

    /**
     * Downloads the PDF of every part with prints ordered and saves each through saveDownload,
     * moving the bar per finished part. Without a progress bar the method does nothing and never
     * calls the listener.
     */
    public final void downloadAllPDFs(final Product currentProduct, final String productId, final Context context, ProgressBar progressBar, LannoLixBooleanCallbackListener callbackListener) {
        String token = Globals.authenticationToken;
        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            final LannoLixAPIInterface jwpapii;
            try {
                jwpapii = LannoLixAPI.downloadAPI();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            final ArrayList<Observable<ResponseBody>> responses = new ArrayList<>();
            final ArrayList<String> partIds = new ArrayList<>();
            Iterator<Part> i = currentProduct.partList.iterator();

            while (i.hasNext()) {
                Part part = i.next();
                if (part.printsOrdered > 0) {
                    Log.i(TAG, "PDF FOR PART ID: " + part.partID);
                    responses.add(jwpapii.getPdf(token, productId, part.partID, this));
                    partIds.add(part.partID);
                }
            }

            // The divisor counts all parts, including those not requested. Example: 4 parts with 2
            // ordered move the bar to 25 then 50, and onComplete then sets 100.
            final int partCount = currentProduct.partList.size();
            // No ordered parts means no request, an alert, and a false result.
            if (responses.size() == 0) {
                this.showPDFAlert(R.string.download_no_parts_ordered, context);
                callbackListener.onCompletion(false);
            } else {
                Observable<ResponseBody> pdfObservable = Observable.concat(responses);
                pdfObservable.subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                    private int partIndex;

                    public final int getPartIndex() {
                        return this.partIndex;
                    }

                    public void onNext(ResponseBody responseBody) {
                        Log.i(TAG, "onNext");
                        String partId = partIds.get(this.partIndex);

                        try {
                            // A false result from saveDownload is not checked here, and an
                            // IOException is only printed; either way the counter still advances
                            // so later replies stay matched to their parts.
                            PDFDownloadManager.this.saveDownload(context, callbackListener, productId, partId, responseBody);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        int downloadedParts = this.partIndex + 1;
                        this.partIndex = downloadedParts;
                        // Integer division is avoided by casting to double first; with 3 parts the
                        // first reply gives (int)(100 * 0.333...) = 33.
                        progressBar.setProgress((int) (100 * ((double) downloadedParts / partCount)));
                    }

                    public void onComplete() {
                        Log.i(TAG, "onComplete");
                        progressBar.setProgress(100);
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            public final void run() {
                                // Reports true whenever the chain completes, even if some bodies
                                // were rejected as error replies.
                                callbackListener.onCompletion(true);
                            }
                        });
                    }

                    public void onSubscribe(Disposable d) {
                    }

                    public void onError(Throwable e) {
                        Log.i(TAG, "onError");
                        // Resets the bar and reports failure; parts saved before the error remain
                        // saved.
                        progressBar.setProgress(0);
                        callbackListener.onCompletion(false);
                    }

                    public final void setPartIndex(int partIndex) {
                        this.partIndex = partIndex;
                    }
                });
            }

        }
    }

    /**
     * Byte-level progress from getPdf is discarded, so the bar only moves per finished part or on
     * final success.
     */
    @Override
    public void update(long bytesRead, long contentLength) {
    }

    /**
     * Downloads the single part named by productInfo and saves it. An exception while creating the
     * API client or subscribing shows a network alert and does not call the listener; a null
     * progress bar skips the download with no callback.
     */
    public final void downloadPDF(ProductInfo productInfo, Context context, ProgressBar progressBar, LannoLixBooleanCallbackListener callbackListener) {
        String token = Globals.authenticationToken;

        try {
            LannoLixAPIInterface jwpapii = LannoLixAPI.downloadAPI();
            this.progressBar = progressBar;
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                String productId = productInfo.realmGet$productId();
                String partId = productInfo.realmGet$partId();
                // The request is subscribed on the IO scheduler, so both consumers below run off
                // the main thread unless the call delivers elsewhere.
                jwpapii.getPdf(token, productInfo.realmGet$productId(), productInfo.realmGet$partId(), this).subscribeOn(Schedulers.io()).subscribe(new Consumer<ResponseBody>() {
                    public final void accept(ResponseBody getPdfResponse) {
                        try {
                            // A reply without a content type is treated as a failure and resets
                            // the bar.
                            if (getPdfResponse.contentType() != null) {
                                MediaType contentType = getPdfResponse.contentType();
                                // A JSON subtype means the server sent an error reply. It is
                                // logged, and failure is reported.
                                if (Objects.equals(contentType.subtype(), "json")) {
                                    Log.e(TAG, getPdfResponse.string());
                                    callbackListener.onCompletion(false);
                                } else {
                                    Log.i(TAG, "OK");
                                    // The bar shows 100 before saving; saveDownload can still
                                    // reject the body and make the listener receive false.
                                    PDFDownloadManager.this.progressBar.setProgress(100);
                                    callbackListener.onCompletion(PDFDownloadManager.this.saveDownload(context, callbackListener, productId, partId, getPdfResponse));
                                }
                            } else {
                                Log.i(TAG, "ERROR");
                                PDFDownloadManager.this.progressBar.setProgress(0);
                                callbackListener.onCompletion(false);
                            }
                        } catch (IOException e) {
                            // Reading the error body can throw; the exception is rethrown
                            // unchecked and does not reach the listener.
                            throw sneakyThrow(e);
                        }

                    }
                }, new Consumer<Throwable>() {
                    public final void accept(Throwable error) {
                        // Request errors show the network alert and report failure.
                        Log.e(TAG, String.valueOf(error.getLocalizedMessage()));
                        Alerts.displayError(context, context.getResources().getString(R.string.eprint_alert_title),
                                context.getResources().getString(R.string.network_error));
                        callbackListener.onCompletion(false);
                    }
                });
            }

        } catch (Exception e) {
            this.showPDFAlert(R.string.network_error, context);
            e.printStackTrace();
        }
    }

    /**
     * Same storage path as saveDownload but for PDF bytes already in hand, plus the crop JSON,
     * which is parsed up front and appended to the chosen part before the product is written.
     * Error replies only show an alert; nothing is returned.
     */
    public final void importpdf(Context context, String productId, String partId, byte[] pdfBytes, String jsonString) throws IOException {
        Gson gson = new Gson();
        GetCropInfoResponse pdfcropresponse = gson.fromJson(jsonString, GetCropInfoResponse.class);
        String title = context.getResources().getString(R.string.eprint_alert_title);
        Charset charset = StandardCharsets.UTF_8;
        String bytesString = new String(pdfBytes, charset);
        String localizedMessage = "";
        boolean errorFound = false;
        // A body starting like a JSON object is an error reply instead of PDF data
        if (bytesString.charAt(0) == '{') {
            try {
                JSONObject jsonObject = new JSONObject(bytesString);
                Log.i(TAG, "JSON OK");
                // Only the string "99" matches; a numeric 99 in the JSON comes back as an Integer
                // and gets the unknown-error message, and a missing ReturnCode throws
                // JSONException and gets the JSON-error message.
                if (Objects.equals(jsonObject.get("ReturnCode"), "99")) {
                    localizedMessage = context.getResources().getString(R.string.download_internal_server_error);
                } else {
                    localizedMessage = context.getResources().getString(R.string.download_internal_unknown_error);
                }
            } catch (JSONException e) {
                localizedMessage = context.getResources().getString(R.string.download_internal_server_json_error);
                Log.e(TAG, "ERROR DECODING JSON");
            }

            errorFound = true;
        }

        if (errorFound) {
            Alerts.displayError(context, title, localizedMessage);
        } else {
            String token = Globals.authenticationToken;
            RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION).build();
            final Realm realm = Realm.getInstance(realmConfiguration);
            RealmQuery<ProductInfo> productQuery = realm.where(ProductInfo.class);
            productQuery.equalTo("userAuthenticationToken", token);
            productQuery.equalTo("productId", productId);
            // The record is looked up by the current token and product id; findFirst returns null
            // when none matches.
            final ProductInfo info = productQuery.findFirst();

            final Product product = info.getProduct(context, productId, partId);
            // initializeParts fills an empty part list so the get(0) fallback below has an entry.
            if (product.partList.isEmpty()) {
                product.initializeParts();
            }

            Part part = product.partList.get(0);
            Iterator<Part> partIterator = product.partList.iterator();

            while (partIterator.hasNext()) {
                Part candidate = partIterator.next();
                if (Objects.equals(candidate.partID, partId)) {
                    part = candidate;
                    break;
                }
            }
            final Part selectedPart = part;

            final RealmQuery<ProductInfo> downloadedQuery = realm.where(ProductInfo.class);
            downloadedQuery.equalTo("userAuthenticationToken", Globals.authenticationToken);
            downloadedQuery.equalTo("downloaded", true);
            // sortIndex is set to the number of products this user already has marked downloaded.
            // Example: 3 downloaded records give sortIndex 3.
            realm.executeTransaction(new Realm.Transaction() {
                public final void execute(Realm transactionRealm) {
                    int downloadedCount = (int) downloadedQuery.count();
                    info.realmSet$sortIndex(downloadedCount);
                }
            });
            Log.i(TAG, "SAVING TO PART INDEX: " + Integer.toString(info.partIndex()));

            Iterator<JsonCropInfo> cropIterator = pdfcropresponse.jsonCropInfo.iterator();

            while (cropIterator.hasNext()) {
                JsonCropInfo responseCrop = cropIterator.next();
                PageInfo pageCropInfo = new PageInfo();
                pageCropInfo.width = responseCrop.top;
                pageCropInfo.height = responseCrop.left;
                pageCropInfo.name = responseCrop.width;
                pageCropInfo.type = responseCrop.height;
                // Crop entries are added outside any transaction and reach storage only through
                // the info.write call below.
                selectedPart.cropInfos.add(pageCropInfo);
            }

            Log.i(TAG, Integer.toString(pdfBytes.length));
            // The PDF bytes are assigned inside a transaction; they are persisted with the product
            // by info.write, which runs before the Realm instance is closed.
            realm.executeTransaction(new Realm.Transaction() {
                public final void execute(Realm transactionRealm) {
                    selectedPart.sourcePdf = pdfBytes;
                }
            });
            info.write(context, product, true);
            realm.close();
        }

    }

    /**
     * Applies crop JSON to a product loaded through a fresh, unmanaged ProductInfo and writes it
     * as downloaded. The product must have at least one part, or get(0) throws.
     */
    public final void processCropInfoImportedPdf(Context context, String jsonCropInfoString, String productId, String partId) {
        Gson gson = new Gson();
        GetCropInfoResponse pdfcropresponse = gson.fromJson(jsonCropInfoString, GetCropInfoResponse.class);
        ProductInfo dlpi = new ProductInfo();
        Product product = dlpi.getProduct(context, productId, partId);
        Part part = product.partList.get(0);
        Iterator<Part> partIterator = product.partList.iterator();

        Part candidate;
        while (partIterator.hasNext()) {
            candidate = partIterator.next();
            if (Objects.equals(candidate.partID, partId)) {
                part = candidate;
                break;
            }
        }

        Iterator<JsonCropInfo> cropIterator = pdfcropresponse.jsonCropInfo.iterator();

        while (cropIterator.hasNext()) {
            JsonCropInfo responseCrop = cropIterator.next();
            PageInfo pageCropInfo = new PageInfo();
            pageCropInfo.width = responseCrop.top;
            pageCropInfo.height = responseCrop.left;
            pageCropInfo.name = responseCrop.width;
            pageCropInfo.type = responseCrop.height;
            part.cropInfos.add(pageCropInfo);
        }

        // The write passes true, so this marks the product downloaded even though no PDF bytes are
        // handled here.
        dlpi.write(context, product, true);
    }

    /**
     * Stores a downloaded PDF in its part and marks the product downloaded, unless the body is an
     * error reply. Returns whether it was stored.
     */
    public final boolean saveDownload(Context context, LannoLixBooleanCallbackListener callbackListener, String productId, String partId, ResponseBody getPdfResponse) throws IOException {
        // bytes() reads the whole body into memory and consumes it, so the body cannot be read
        // again.
        byte[] sourcePdf = getPdfResponse.bytes();
        String title = context.getResources().getString(R.string.eprint_alert_title);
        Charset charset = StandardCharsets.UTF_8;
        String bytesString = new String(sourcePdf, charset);
        boolean errorFound = false;
        String localizedMessage = "";
        // A body starting like a JSON object is an error reply instead of PDF data
        if (bytesString.charAt(0) == '{') {
            try {
                JSONObject jsonObject = new JSONObject(bytesString);
                Log.i(TAG, "JSON OK");
                // Only the string "99" selects the server-error text; any other value, including a
                // numeric 99, gives the unknown-error text, and a missing key falls into the
                // JSON-error catch.
                if (Objects.equals(jsonObject.get("ReturnCode"), "99")) {
                    localizedMessage = context.getResources().getString(R.string.download_internal_server_error);
                } else {
                    localizedMessage = context.getResources().getString(R.string.download_internal_unknown_error);
                }
            } catch (JSONException e) {
                localizedMessage = context.getResources().getString(R.string.download_internal_server_json_error);
                Log.e(TAG, "ERROR DECODING JSON");
            }

            errorFound = true;
        }

        if (errorFound) {
            Alerts.displayError(context, title, localizedMessage);
        } else {
            String token = Globals.authenticationToken;
            RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION).build();
            final Realm realm = Realm.getInstance(realmConfiguration);
            RealmQuery<ProductInfo> productQuery = realm.where(ProductInfo.class);
            productQuery.equalTo("userAuthenticationToken", token);
            productQuery.equalTo("productId", productId);
            // findFirst returns null when no record matches this token and product id.
            final ProductInfo info = productQuery.findFirst();

            final Product product = info.getProduct(context, productId, partId);
            if (product.partList.isEmpty()) {
                product.initializeParts();
            }

            // If no part id matches, the PDF is stored on the first part.
            Part part = product.partList.get(0);
            Iterator<Part> partIterator = product.partList.iterator();

            while (partIterator.hasNext()) {
                Part candidate = partIterator.next();
                if (Objects.equals(candidate.partID, partId)) {
                    part = candidate;
                    break;
                }
            }
            final Part selectedPart = part;

            RealmQuery<ProductInfo> downloadedQuery = realm.where(ProductInfo.class);
            downloadedQuery.equalTo("userAuthenticationToken", Globals.authenticationToken);
            downloadedQuery.equalTo("downloaded", true);
            // Example: with 3 products already marked downloaded for this user, this product gets
            // sortIndex 3.
            realm.executeTransaction(new Realm.Transaction() {
                public final void execute(Realm transactionRealm) {
                    int downloadedCount = (int) downloadedQuery.count();
                    info.realmSet$sortIndex(downloadedCount);
                }
            });
            Log.i(TAG, "SAVING TO PART INDEX: " + Integer.toString(info.partIndex()));
            Log.i(TAG, Integer.toString(sourcePdf.length));
            realm.executeTransaction(new Realm.Transaction() {
                public final void execute(Realm transactionRealm) {
                    selectedPart.sourcePdf = sourcePdf;
                }
            });
            // The write marks the product downloaded and stores the part bytes set above; the
            // Realm instance is closed only after it.
            info.write(context, product, true);
            realm.close();
        }

        return !errorFound;
    }

    // Rethrows a checked exception from a place that cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged;
        // the declared RuntimeException is never returned and only lets callers write throw so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
