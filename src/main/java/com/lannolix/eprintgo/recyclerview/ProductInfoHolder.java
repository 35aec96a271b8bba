/*
 * Binds one ProductInfo to a library list row and handles taps on it. A tap opens the music view
 * if the product is downloaded. Otherwise, after a network check, it fetches the product's crop
 * infos and then its PDFs through PDFDownloadManager, shows progress in the row, and opens the
 * music view on success. Two guards block other taps meanwhile: a per-holder flag and the shared
 * ProductLibraryManager flag, which blocks every row. The chosen ProductInfo and its Product reach
 * MusicActivity through its static fields.
 */
package com.lannolix.eprintgo.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.PdfImport;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.managers.PDFDownloadManager;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;

public class ProductInfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {

    private static final String TAG = "ProductInfoHolder";

    private final TextView productTitle;
    private final TextView productArtist;
    private final TextView productAnnotation;
    private final TextView productPurchaseDate;
    private final TextView productPartName;
    private final RelativeLayout itemContent;
    private final ImageView cloudImageView;
    private final Context context;
    private final ImageView newIconView;
    private final ProgressBar downloadProgressBar;

    private ProductInfo productInfo;
    private ProductLibraryManager productLibraryManager;
    private PDFDownloadManager pdfDownloadManager;
    /**
     * Per-row guard, set together with the shared
     * ProductLibraryManager.isCurrentlyDownloadingProduct when a download starts. The shared flag
     * blocks taps on every row; this one blocks only this row.
     */
    private Boolean isDownloading = false;


    public ProductInfoHolder(View itemView) {
        super(itemView);
        Log.i(TAG, "ProductInfoHolder Constructor");


        productTitle = itemView.findViewById(R.id.product_title);
        productArtist = itemView.findViewById(R.id.product_composer);
        productAnnotation = itemView.findViewById(R.id.product_annotation);
        productPurchaseDate = itemView.findViewById(R.id.product_purchase_date);
        productPartName = itemView.findViewById(R.id.product_partname);
        cloudImageView = itemView.findViewById(R.id.cloud_image_view);
        newIconView = itemView.findViewById(R.id.newicon);
        downloadProgressBar = itemView.findViewById(R.id.download_progress_bar);
        itemContent = itemView.findViewById(R.id.product_item_content);
        context = itemView.getContext();

        // The bar stays hidden until proceedWithDownload shows it.
        downloadProgressBar.setVisibility(View.INVISIBLE);

        productLibraryManager = ProductLibraryManager.getInstance();
        // Each holder has its own download manager, and that manager's callbacks come back to this
        // holder.
        pdfDownloadManager = new PDFDownloadManager();
    }

    public void bindProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
        // openMusic dims the row to half alpha, and a recycled holder could still carry that, so
        // binding restores white at full alpha 255.
        itemContent.setBackgroundColor(context.getResources().getColor(R.color.white));
        itemContent.getBackground().setAlpha(255);

        // Only the title is reformatted, by toTitleCase; the other fields are shown exactly as
        // stored.
        productTitle.setText(toTitleCase(productInfo.realmGet$title()));
        productArtist.setText(productInfo.realmGet$artist());
        productAnnotation.setText(productInfo.realmGet$annotation());
        productPurchaseDate.setText(productInfo.realmGet$purchaseDate());
        productPartName.setText(productInfo.realmGet$partName());

        // A recycled row drops the long press of the row it showed before
        this.cloudImageView.setOnLongClickListener(null);
        // The icon follows download state. A downloaded product whose annotation contains "PDF
        // File" gets the PDF icon and a long press that edits its metadata. Any other downloaded
        // product gets the checkmark, with its horizontal offset reset to 0. A product not yet
        // downloaded gets the cloud.
        if (this.productInfo.realmGet$downloaded()) {
            if (productInfo.realmGet$annotation().contains("PDF File")) {
                this.cloudImageView.setImageResource(R.drawable.pdf_holder_icon);
                this.cloudImageView.setOnLongClickListener(v -> editPdfMetadata(productInfo, v));
            } else {
                this.cloudImageView.setTranslationX(0);
                this.cloudImageView.setImageResource(R.drawable.checkmark);
            }
        } else {
            this.cloudImageView.setImageResource(R.drawable.cloud);

        }

        if (this.productInfo.realmGet$isNew()) {
            newIconView.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, also frees the badge's space in the layout.
            newIconView.setVisibility(View.GONE);
        }

        Log.i(TAG, "PRODUCT TITLE: " + productInfo.realmGet$title());
        Log.i(TAG, "PRODUCT SORTINDEX: " + Integer.toString(productInfo.realmGet$sortIndex()));

    }

    @Override
    public void onClick(View v) {

        Context context = v.getContext();
        processClick(context);
    }

    /**
     * Ignores the tap while any download runs and opens a downloaded product at once. Otherwise
     * the active network decides: Wi-Fi downloads, mobile data downloads only if the cellular
     * preference allows it, and no network shows the network error. Any other network type, or a
     * missing ConnectivityManager, does nothing.
     */
    public void processClick(Context context) {
        Log.i(TAG, "Click");
        Log.i(TAG, this.productInfo.realmGet$productId());

        if (this.productLibraryManager.isCurrentlyDownloadingProduct) {
            return;
        }

        if (this.isDownloading) {
            return;
        }

        if (this.productInfo.realmGet$downloaded()) {
            openMusic(context, this.productInfo);

        } else {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        proceedWithDownload(context);
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                        String key = context.getResources().getString(R.string.cellular_access_key);
                        // An unset preference counts as enabled, so mobile downloads are allowed
                        // until the user turns them off.
                        Boolean cellEnabled = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(key, true);
                        if (cellEnabled) {
                            proceedWithDownload(context);
                        } else {
                            showDownloadAlert(R.string.download_error_connection_unavailable);
                        }
                    }
                } else {
                    showDownloadAlert(R.string.network_error);
                }
            }
        }
    }

    /**
     * Sets both guards before starting. Crop infos are fetched first and the PDFs only after they
     * succeed. The product info and its ids are captured now, so the callbacks use the values from
     * when the download started even if the holder is rebound.
     */
    private void proceedWithDownload(Context context) {
        // Progress runs from 0 to 100, and the download manager is given this bar to update.
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setMax(100);
        downloadProgressBar.setVisibility(View.VISIBLE);

        this.isDownloading = true;
        this.productLibraryManager.isCurrentlyDownloadingProduct = true;

        // Set before the download starts, so MusicActivity already has this product when openMusic
        // runs.
        MusicActivity.currentProductInfo = this.productInfo;

        final ProductInfo productInfo = this.productInfo;
        final String productId = this.productInfo.realmGet$productId();
        final String partId = this.productInfo.realmGet$partId();

        // The success flag arrives later through the lambda, so nothing after this call may assume
        // the crop infos are ready.
        this.pdfDownloadManager.downloadAllPDFCropInfos(this.productInfo, context, downloadProgressBar, cropInfoSuccess -> this.onCropInfoResult(context, productInfo, productId, partId, cropInfoSuccess));
    }

    private void showDownloadAlert(int stringId) {

        String title = context.getResources().getString(R.string.download_alert_title);
        String message = context.getResources().getString(stringId);

        Alerts.displayError(context, title, message);
    }

    /**
     * On success, getProduct gets this record's own productId, so the Product is read back from
     * its saved file whenever a filename is recorded; its PDFs are then fetched with the same bar.
     * On failure the row icon is left as it was.
     */
    private void onCropInfoResult(Context context, ProductInfo productInfo, String productId, String partId, Boolean cropInfoSuccess) {
        if (cropInfoSuccess) {
            Log.i(TAG, "Crop Info Success");
            Product product = productInfo.getProduct(context, productId, partId);
            pdfDownloadManager.downloadAllPDFs(product, productId, context, this.downloadProgressBar, success -> this.onPdfDownloadResult(context, productInfo, success));

        } else {
            // Crop info failed, so both guards are cleared so rows can be clicked again, and the
            // bar is hidden on the main thread.
            this.productLibraryManager.isCurrentlyDownloadingProduct = false;
            this.isDownloading = false;
            this.downloadProgressBar.post(() -> this.downloadProgressBar.setVisibility(View.INVISIBLE));
        }
    }

    /**
     * The per-row guard is cleared right in the callback. The shared guard and all view changes
     * wait for the methods posted to the main looper, so views are updated on the main thread
     * whichever thread delivers the result.
     */
    private void onPdfDownloadResult(Context context, ProductInfo productInfo, Boolean pdfDownloadSuccess) {
        if (pdfDownloadSuccess) {
            Log.i(TAG, "Download PDF Success");
            this.isDownloading = false;
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                this.onDownloadSuccess(context, productInfo);
            });

        } else {
            Log.i(TAG, "Download PDF Failed");
            this.isDownloading = false;
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                this.onDownloadFailure();
            });
        }
    }

    /**
     * The shared guard is cleared only here, with the bar reset and the checkmark shown. Then the
     * product captured when the download started is opened.
     */
    private void onDownloadSuccess(Context context, ProductInfo productInfo) {
        this.productLibraryManager.isCurrentlyDownloadingProduct = false;
        this.downloadProgressBar.setProgress(0);
        this.downloadProgressBar.setVisibility(View.INVISIBLE);
        this.cloudImageView.setImageResource(R.drawable.checkmark);
        this.newIconView.setVisibility(View.GONE);

        openMusic(context, productInfo);
    }

    /**
     * Leaves the cloud icon so the row can be tapped to try again. The shared guard is cleared
     * here; the caller already cleared the per-row one.
     */
    private void onDownloadFailure() {
        this.productLibraryManager.isCurrentlyDownloadingProduct = false;
        this.downloadProgressBar.setProgress(0);
        this.downloadProgressBar.setVisibility(View.INVISIBLE);
        this.cloudImageView.setImageResource(R.drawable.cloud);
        this.newIconView.setVisibility(View.GONE);
    }

    /**
     * Dims the row to alpha 127 of 255 as tap feedback, hands productInfo to MusicActivity through
     * its static field and starts it, then restores a white background 1000 ms later.
     */
    private void openMusic(Context context, ProductInfo productInfo) {
        itemContent.setBackgroundColor(context.getResources().getColor(R.color.background));
        itemContent.getBackground().setAlpha(127);
        MusicActivity.currentProductInfo = productInfo;
        MusicActivity.start(context);


        // add a small delay before the background color reverts
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // reset the background color back to the original
            resetItemBackground(context);
        }, 1000);
    }

    private void resetItemBackground(Context context) {
        itemContent.setBackgroundColor(context.getResources().getColor(R.color.white));
    }

    /**
     * The swipe callback calls this after the adapter has removed the row.
     */
    public void undownload() {
        this.productLibraryManager.undownloadProduct(this.productInfo, this.context);
    }

    public void updateSortIndex(int sortIndex) {
        this.productLibraryManager.updateSortIndex(this.productInfo, sortIndex);
    }

    @Override
    public void onItemSelected() {

        // Highlight shown while this row is dragged or swiped; onItemClear sets it back to white.
        itemContent.setBackgroundResource(R.color.colorPrimaryLight);
    }

    @Override
    public void onItemClear() {

        itemContent.setBackgroundColor(Color.WHITE);
    }

    /**
     * Title-cases each whitespace-separated word and lowercases the rest, so "THE BIG BAND"
     * becomes "The Big Band" and "(LIVE)" becomes "(Live)". A null input returns null.
     */
    private String toTitleCase(String string) {

        if (string == null) {
            return null;
        }

        boolean capitalizeNext = true;
        char[] charArray = string.toCharArray();

        for (int i = 0; i < charArray.length; i++) {

            char c = charArray[i];
            boolean whitespace = Character.isWhitespace(c);

            if (capitalizeNext) {
                // A '(' leaves capitalizeNext set, so the first letter inside the bracket is the
                // one capitalized; a run of whitespace also keeps it set.
                if (!whitespace && c != '(') {
                    charArray[i] = Character.toTitleCase(c);
                    capitalizeNext = false;
                }
            } else if (whitespace) {
                capitalizeNext = true;
            } else {
                // Every later character of a word is lowercased, including letters after an
                // apostrophe or hyphen, so "O'NEIL" becomes "O'neil".
                charArray[i] = Character.toLowerCase(c);
            }
        }

        return new String(charArray);
    }

    /**
     * Passes the record's title, artist, productId and disclaimer option to
     * PdfImport.editMetadata, plus an encrypted flag that is true when the annotation contains
     * "Encrypted". Returning false reports the long click as not consumed.
     */
    private boolean editPdfMetadata(ProductInfo productInfo, View v) {
        Bundle bundle = new Bundle();

        bundle.putString("title", productInfo.realmGet$title());
        bundle.putString("artist", productInfo.realmGet$artist());
        bundle.putString("productId", productInfo.realmGet$productId());
        bundle.putInt("disclaimer_option_selected", productInfo.realmGet$disclaimerOption());
        bundle.putBoolean("encrypted", productInfo.realmGet$annotation().contains("Encrypted"));

        PdfImport pdfImport = new PdfImport(this.context);
        pdfImport.editMetadata(bundle, true);
        return false;
    }
}
