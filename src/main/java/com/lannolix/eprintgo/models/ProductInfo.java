/*
 * Holds one purchased product's listing data as a Realm-persisted record and links it to the full
 * Product, which is kept in a private serialized file rather than in Realm. A record is built
 * empty, from explicit values, or from a JsonProductInfo plus a token; in the last case the
 * purchase date is rebuilt from created. write serializes a Product to disk and records the
 * filename and downloaded flag inside a Realm transaction. getProduct later reads that file back
 * into the static MusicActivity.currentProduct, which it shares with other code and returns.
 */
package com.lannolix.eprintgo.models;

import android.content.Context;

import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.api.JsonProductInfo;
import com.lannolix.eprintgo.managers.ProductLibraryManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lannolix_eprintgo_models_ProductInfoRealmProxyInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ProductInfo extends RealmObject implements com_lannolix_eprintgo_models_ProductInfoRealmProxyInterface {

    private static final String TAG = "ProductInfo";
    public String resourceId;
    public String printstatus;
    public String linenum;
    public String productId;
    public String annotation;
    public String coverArt;
    public String title;
    public String qty;
    public String level;
    public String price;
    public String created;
    public String createdTime;
    public String purchaseDate;
    public String purchaseDateTime;
    public String partName;
    public String partId;
    public String artist;
    public String legatoOrderId;
    public int disclaimerOption;
    /**
     * Name of the private file holding the serialized Product, set by write. No constructor
     * assigns it, so it starts null, and getProduct treats null and empty alike as no file.
     */
    public String productFilename;


    /**
     * True once write succeeds with downloaded=true; a failed write forces it back to false.
     */
    public boolean downloaded;
    /**
     * Starts true in the no-argument and JSON constructors; the explicit constructor takes it from
     * newIcon.
     */
    public boolean isNew;
    public int sortIndex;
    /**
     * Empty unless the JSON constructor is given a token.
     */
    public String userAuthenticationToken;

    /**
     * Gives every String field except productFilename an empty value instead of null, and leaves
     * downloaded false, isNew true and both int fields 0.
     */
    public ProductInfo() {
        // When the instance is a Realm-generated proxy, its object context is injected before any
        // setter runs; each constructor starts this way.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        realmSet$resourceId("");
        realmSet$printstatus("");
        realmSet$linenum("");
        realmSet$productId("");
        realmSet$annotation("");
        realmSet$coverArt("");
        realmSet$title("");
        realmSet$qty("");
        realmSet$level("");
        realmSet$price("");
        realmSet$created("");
        realmSet$createdTime("");
        realmSet$purchaseDate("");
        realmSet$purchaseDateTime("");
        realmSet$partName("");
        realmSet$partId("");
        realmSet$artist("");
        realmSet$legatoOrderId("");
        realmSet$downloaded(false);
        realmSet$isNew(true);
        realmSet$sortIndex(0);
        realmSet$userAuthenticationToken("");
        realmSet$disclaimerOption(0);
    }

    /**
     * Copies each argument as given, except that every "&nbsp;" in annotation becomes a plain
     * space and newIcon becomes isNew. The token is set empty and disclaimerOption keeps its
     * default 0. A null annotation throws NullPointerException from replaceAll.
     */
    public ProductInfo(String resourceId, String printstatus, String linenum, String productId, String annotation, String coverArt, String title, String qty, String level, String price, String created, String createdTime, String purchaseDate, String purchaseDateTime, String partName, String partId, String artist, String legatoOrderId, boolean downloaded, boolean newIcon, int sortIndex) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        realmSet$resourceId(resourceId);
        realmSet$printstatus(printstatus);
        realmSet$linenum(linenum);
        realmSet$productId(productId);
        realmSet$annotation(annotation.replaceAll("&nbsp;", " "));
        realmSet$coverArt(coverArt);
        realmSet$title(title);
        realmSet$qty(qty);
        realmSet$level(level);
        realmSet$price(price);
        realmSet$created(created);
        realmSet$createdTime(createdTime);
        realmSet$purchaseDate(purchaseDate);
        realmSet$purchaseDateTime(purchaseDateTime);
        realmSet$partName(partName);
        realmSet$partId(partId);
        realmSet$artist(artist);
        realmSet$legatoOrderId(legatoOrderId);
        realmSet$downloaded(downloaded);
        realmSet$isNew(newIcon);
        realmSet$sortIndex(sortIndex);
        realmSet$userAuthenticationToken("");
    }


    /**
     * Copies the JSON values and marks the record new and not downloaded, with sortIndex 0. It
     * then overwrites the copied purchaseDate with one built from created. created must have at
     * least seven characters, laid out year, month, day, or the substring calls throw.
     */
    public ProductInfo(JsonProductInfo jsonProductInfo, String userAuthenticationToken) {
            if (this instanceof RealmObjectProxy) {
                ((RealmObjectProxy) this).realm$injectObjectContext();
            }

            realmSet$resourceId(jsonProductInfo.resourceId);
            realmSet$printstatus(jsonProductInfo.printstatus);
            realmSet$linenum(jsonProductInfo.linenum);
            realmSet$productId(jsonProductInfo.productId);
            realmSet$annotation(jsonProductInfo.annotation.replaceAll("&nbsp;", " "));
            realmSet$coverArt(jsonProductInfo.coverArt);
            realmSet$title(jsonProductInfo.title);
            realmSet$qty(jsonProductInfo.qty);
            realmSet$level(jsonProductInfo.level);
            realmSet$price(jsonProductInfo.price);
            realmSet$created(jsonProductInfo.created);
            realmSet$createdTime(jsonProductInfo.createdTime);
            realmSet$purchaseDate(jsonProductInfo.purchaseDate);
            realmSet$purchaseDateTime(jsonProductInfo.purchaseDateTime);
            realmSet$partId(jsonProductInfo.partId);
            realmSet$artist(jsonProductInfo.artist);
            realmSet$legatoOrderId(jsonProductInfo.legatoOrderId);
            realmSet$downloaded(false);
            realmSet$isNew(true);
            realmSet$sortIndex(0);
            realmSet$userAuthenticationToken(userAuthenticationToken);
            realmSet$disclaimerOption(jsonProductInfo.disclaimerOption);

            // Change purchase date
            String yearString = jsonProductInfo.created.substring(0, 4);
            // For created "20190305" the pieces are "2019", "03" and "05". The day takes
            // everything from index 6 on, so any trailing characters stay in it.
            String monthString = jsonProductInfo.created.substring(4, 6);
            String dayString = jsonProductInfo.created.substring(6);

            // One leading zero is dropped from the month and from the day, so the example gives
            // "3/5/2019", while "20191112" stays "11/12/2019".
            if (monthString.substring(0,1).equals("0")) {
                monthString = monthString.substring(1);
            }
            if (dayString.substring(0,1).equals("0")) {
                dayString = dayString.substring(1);
            }

            realmSet$purchaseDate(monthString + "/" + dayString + "/" + yearString);
            // created and createdTime are joined directly with no separator.
            realmSet$purchaseDateTime(realmGet$created() + realmGet$createdTime());
    }


    /**
     * Parses partId as a decimal int and maps 99 to 0, so "3" gives 3 and "99" gives 0. An empty
     * or non-numeric partId throws NumberFormatException.
     */
    public int partIndex() {
        int partId = Integer.parseInt(realmGet$partId());
        if (partId == 99) {
            partId = 0;
        }

        return partId;
    }


    // Products are saved as serializable files and read into memory only when needed.
    public boolean write(Context context, Product product, boolean downloaded) {

        // Open a Realm instance with schema version 4
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // The configuration uses ProductLibraryManager's current schema version; the instance
        // serves only to open and commit the transaction below.
        builder.schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION);
        Realm realm = Realm.getInstance(builder.build());

        // One file per product id in app-private storage: productId "1234" writes "1234.jwp".
        // Because MODE_PRIVATE replaces an existing file, a later write for the same id overwrites
        // it.
        String filename = realmGet$productId() + ".jwp";
        Boolean writeStatus = false;
        try (FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream objectStream = new ObjectOutputStream(fileOutputStream)) {
            // Product and everything it references must be Serializable. Otherwise writeObject
            // throws an IOException subclass and the write counts as failed.
            objectStream.writeObject(product);
            objectStream.close();
            fileOutputStream.close();

            writeStatus = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The setters change this Realm record, and a managed Realm object may be modified only
        // inside a write transaction. So the outcome is recorded here, after the file attempt,
        // whether it succeeded or not.
        realm.beginTransaction();
        if (writeStatus) {
            realmSet$downloaded(downloaded);
            realmSet$productFilename(filename);
            realm.commitTransaction();
            realm.close();

        } else {
            // On failure the record goes back to not downloaded with an empty filename, so
            // getProduct will not try to read the file.
            realmSet$downloaded(false);
            realmSet$productFilename("");
            realm.commitTransaction();
            realm.close();
        }

        return writeStatus;
    }


    /**
     * Returns the shared MusicActivity.currentProduct, first refreshing it from this record's file
     * when the condition below holds. Since && binds tighter than ||, the file is read when a
     * filename is set and one of these is true: no Product is loaded and this record is
     * downloaded, productId equals this record's id, or partId differs from this record's partId.
     * A failed read leaves the previous shared value, possibly null. With no filename and nothing
     * loaded, an empty Product is created.
     */
    public Product getProduct(Context context, String productId, String partId) {

        // Read the Product from its saved file when needed, otherwise keep the one in memory
        if (realmGet$productFilename() != null && !realmGet$productFilename().equals("")
                && (MusicActivity.currentProduct == null && realmGet$downloaded() || productId.equals(realmGet$productId()) || !partId.equals(realmGet$partId()))) {

                Product product = null;
                try (FileInputStream fileInputStream = context.openFileInput(realmGet$productFilename());
                     ObjectInputStream objectStream = new ObjectInputStream(fileInputStream)) {
                    product = (Product)objectStream.readObject();
                    objectStream.close();
                    fileInputStream.close();
                    // Only a successful read replaces the shared Product.
                    MusicActivity.currentProduct = product;

                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }

        } else if (MusicActivity.currentProduct == null) {
            MusicActivity.currentProduct = new Product();
        }

        return MusicActivity.currentProduct;
    }


    /**
     * These accessors implement the generated Realm proxy interface. Every field read and write
     * inside this class goes through them, so a managed proxy instance can route them to the
     * database.
     */
    @Override
    public String realmGet$resourceId() {
        return resourceId;
    }

    public void realmSet$resourceId(String resourceId) {
        this.resourceId = resourceId;
    }


    @Override
    public String realmGet$printstatus() {
        return printstatus;
    }

    public void realmSet$printstatus(String printstatus) {
        this.printstatus = printstatus;
    }


    @Override
    public String realmGet$linenum() {
        return linenum;
    }

    public void realmSet$linenum(String linenum) {
        this.linenum = linenum;
    }


    @Override
    public String realmGet$productId() {
        return productId;
    }

    public void realmSet$productId(String productId) {
        this.productId = productId;
    }


    @Override
    public String realmGet$annotation() {
        return annotation;
    }

    public void realmSet$annotation(String annotation) {
        this.annotation = annotation;
    }


    @Override
    public String realmGet$coverArt() {
        return coverArt;
    }

    public void realmSet$coverArt(String coverArt) {
        this.coverArt = coverArt;
    }


    @Override
    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }


    @Override
    public String realmGet$qty() {
        return qty;
    }

    public void realmSet$qty(String qty) {
        this.qty = qty;
    }


    @Override
    public String realmGet$level() {
        return level;
    }

    public void realmSet$level(String level) {
        this.level = level;
    }


    @Override
    public String realmGet$price() {
        return price;
    }

    public void realmSet$price(String price) {
        this.price = price;
    }


    @Override
    public String realmGet$created() {
        return created;
    }

    public void realmSet$created(String created) {
        this.created = created;
    }


    @Override
    public String realmGet$createdTime() {
        return createdTime;
    }

    public void realmSet$createdTime(String createdTime) {
        this.createdTime = createdTime;
    }


    @Override
    public String realmGet$purchaseDate() {
        return purchaseDate;
    }

    public void realmSet$purchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }


    @Override
    public String realmGet$purchaseDateTime() {
        return purchaseDateTime;
    }

    public void realmSet$purchaseDateTime(String purchaseDateTime) {
        this.purchaseDateTime = purchaseDateTime;
    }


    @Override
    public String realmGet$partName() {
        return partName;
    }

    public void realmSet$partName(String partName) {
        this.partName = partName;
    }


    @Override
    public String realmGet$partId() {
        return partId;
    }

    public void realmSet$partId(String partId) {
        this.partId = partId;
    }


    @Override
    public String realmGet$artist() {
        return artist;
    }

    public void realmSet$artist(String artist) {
        this.artist = artist;
    }


    @Override
    public String realmGet$legatoOrderId() {
        return legatoOrderId;
    }

    public void realmSet$legatoOrderId(String legatoOrderId) {
        this.legatoOrderId = legatoOrderId;
    }


    @Override
    public boolean realmGet$downloaded() {
        return downloaded;
    }

    public void realmSet$downloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }


    @Override
    public boolean realmGet$isNew() {
        return isNew;
    }

    public void realmSet$isNew(boolean isNew) {
        this.isNew = isNew;
    }


    @Override
    public int realmGet$sortIndex() {
        return sortIndex;
    }

    public void realmSet$sortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }


    @Override
    public String realmGet$userAuthenticationToken() {
        return userAuthenticationToken;
    }

    public void realmSet$userAuthenticationToken(String userAuthenticationToken) {
        this.userAuthenticationToken = userAuthenticationToken;
    }


    @Override
    public String realmGet$productFilename() {
        return productFilename;
    }

    public void realmSet$productFilename(String productFilename) {
        this.productFilename = productFilename;
    }

    @Override
    public int realmGet$disclaimerOption() {
        return disclaimerOption;
    }

    public void realmSet$disclaimerOption(int disclaimerOption) {
        this.disclaimerOption = disclaimerOption;
    }

}
