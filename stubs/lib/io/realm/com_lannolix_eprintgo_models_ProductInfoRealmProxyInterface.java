// Part of the Realm stand-in (see Realm): the accessors of the stored ProductInfo fields, which Realm's
// annotation processor generates under this name.
package io.realm;

public interface com_lannolix_eprintgo_models_ProductInfoRealmProxyInterface {
    String realmGet$resourceId();
    String realmGet$printstatus();
    String realmGet$linenum();
    String realmGet$productId();
    String realmGet$annotation();
    String realmGet$coverArt();
    String realmGet$title();
    String realmGet$qty();
    String realmGet$level();
    String realmGet$price();
    String realmGet$created();
    String realmGet$createdTime();
    String realmGet$purchaseDate();
    String realmGet$purchaseDateTime();
    String realmGet$partName();
    String realmGet$partId();
    String realmGet$artist();
    String realmGet$legatoOrderId();
    boolean realmGet$downloaded();
    boolean realmGet$isNew();
    int realmGet$sortIndex();
    String realmGet$userAuthenticationToken();
    String realmGet$productFilename();
    int realmGet$disclaimerOption();
}
