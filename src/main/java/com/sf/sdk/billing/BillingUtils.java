/*
 * Static helpers around the Play Billing client. Tables turn Google response codes into SDK codes,
 * messages and a retry decision. Wrappers query purchases and product details, launch a purchase
 * and consume one. Each async wrapper takes a ready BillingClient and hands its outcome to a
 * callback. launchPurchaseFlow only logs, because the purchase itself arrives at the
 * PurchasesUpdatedListener given to the client. The profile and account ids it writes are the ones
 * the two filter methods read back from AccountIdentifiers. Consumption goes through
 * ConsumeListener, which may call consumePurchaseWithRetry again with a higher retry count.
 */
package com.sf.sdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.sf.sdk.SFConsumer;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.common.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingUtils {

    /**
     * Raw response codes that ConsumeListener may retry. They are stored boxed, and isRetryable
     * boxes its argument, so contains compares by value.
     */
    private static final List retryableCodes = new ArrayList();
    /**
     * Maps a Google response code to an SDK code; toSfCode gives 2001 for any code not listed.
     */
    private static final Map codeMapping = new LinkedHashMap();
    /**
     * Messages keyed by raw response code; getMessage returns null for any code not listed.
     */
    private static final Map messages = new LinkedHashMap();

    static {
        retryableCodes.add(BillingClient.BillingResponseCode.ERROR);
        retryableCodes.add(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        retryableCodes.add(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        retryableCodes.add(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        retryableCodes.add(BillingClient.BillingResponseCode.NETWORK_ERROR);

        codeMapping.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, 2002);
        codeMapping.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, 2003);
        codeMapping.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 2004);
        codeMapping.put(BillingClient.BillingResponseCode.OK, 2000);
        codeMapping.put(BillingClient.BillingResponseCode.USER_CANCELED, 2005);
        codeMapping.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, 2006);
        codeMapping.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 2007);
        codeMapping.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 2008);
        codeMapping.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, 2009);
        codeMapping.put(BillingClient.BillingResponseCode.ERROR, 2010);
        codeMapping.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 2011);
        codeMapping.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 2012);
        codeMapping.put(BillingClient.BillingResponseCode.NETWORK_ERROR, 2013);

        messages.put(-3, "[SERVICE_TIMEOUT] The request has reached the maximum timeout before Google Play responds.");
        messages.put(-2, "[FEATURE_NOT_SUPPORTED] The requested feature is not supported by the Play Store on the current device.");
        messages.put(-1, "[SERVICE_DISCONNECTED] The app is not connected to the Play Store service via the Google Play Billing Library.");
        messages.put(0, "[SUCCESS]");
        messages.put(1, "[USER_CANCELED] Transaction was canceled by the user.");
        messages.put(2, "[SERVICE_UNAVAILABLE] The service is currently unavailable.");
        messages.put(3, "[BILLING_UNAVAILABLE] A user billing error occurred during processing.");
        messages.put(4, "[ITEM_UNAVAILABLE] The requested product is not available for purchase.");
        messages.put(5, "[DEVELOPER_ERROR] Error resulting from incorrect usage of the API.");
        messages.put(6, "[ERROR] Fatal error during the API action.");
        messages.put(7, "[ITEM_ALREADY_OWNED] The purchase failed because the item is already owned.");
        messages.put(8, "[ITEM_NOT_OWNED] Requested action on the item failed since it is not owned by the user.");
        messages.put(12, "[NETWORK_ERROR] A network error occurred during the operation.");
    }

    /**
     * Example: ERROR maps to 2010 and NETWORK_ERROR to 2013; an unlisted code gives 2001.
     */
    public static int toSfCode(int googleCode) {
        Integer sfCode = (Integer) codeMapping.get(googleCode);
        return sfCode == null ? 2001 : sfCode;
    }

    public static String getMessage(int googleCode) {
        return (String) messages.get(googleCode);
    }

    /**
     * True for five codes: ERROR, ITEM_ALREADY_OWNED, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE
     * and NETWORK_ERROR.
     */
    public static boolean isRetryable(int code) {
        return retryableCodes.contains(code);
    }

    /**
     * Asynchronously lists the purchases of the given product type and passes a List of Purchase
     * to callback. A failed query still calls back, with an empty list, so the callback cannot
     * tell failure from having no purchases.
     */
    public static void queryPurchases(BillingClient billingClient, String type, final SFConsumer callback) {
        Logger.i("SFSDK", "Google BillingClient query purchases start...");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                int code = result.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    List validPurchases = new ArrayList();
                    Iterator iterator = purchases.iterator();
                    while (iterator.hasNext()) {
                        Purchase purchase = (Purchase)iterator.next();
                        // Keeps only purchases in state 1 or 2; any other state is dropped.
                        if (purchase.getPurchaseState() == 1) {
                            validPurchases.add(purchase);
                        } else if (purchase.getPurchaseState() == 2) {
                            validPurchases.add(purchase);
                        }
                    }
                    callback.accept(validPurchases);
                    // The log prints the unfiltered list, after the callback has already run.
                    Logger.i("SFSDK", "Google BillingClient query purchases successfully. purchases: " + purchases);
                } else {
                    callback.accept(Collections.emptyList());
                    Logger.i("SFSDK", "Google BillingClient query purchases failed. code:" + code + ", message:" + result.getDebugMessage());
                }
            }
        });
    }

    public static List filterPurchasesWithoutAccountId(List allPurchases) {
        if (allPurchases != null && !allPurchases.isEmpty()) {
            List purchases = new ArrayList(allPurchases.size());
            Iterator iterator = allPurchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase)iterator.next();
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // A null AccountIdentifiers counts as having no account id, since
                // TextUtils.isEmpty treats null as empty.
                if (!TextUtils.isEmpty(identifiers == null ? null : identifiers.getObfuscatedAccountId())) {
                    continue;
                }

                int purchaseState = purchase.getPurchaseState();
                if (purchaseState != 1 && purchaseState != 2) {
                    continue;
                }
                purchases.add(purchase);
            }
            return purchases;
        } else {
            return null;
        }
    }

    public static List filterPurchasesByProfile(List allPurchases, String profileId, String productId) {
        if (!TextUtils.isEmpty(profileId) && allPurchases != null && !allPurchases.isEmpty()) {
            List purchases = new ArrayList(allPurchases.size());
            Iterator iterator = allPurchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase)iterator.next();
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // A purchase with no AccountIdentifiers never matches.
                if (identifiers != null && TextUtils.equals(profileId, identifiers.getObfuscatedProfileId())) {
                    if (!TextUtils.isEmpty(productId) && !purchase.getProducts().contains(productId)) {
                        continue;
                    }

                    int purchaseState = purchase.getPurchaseState();
                    if (purchaseState != 1 && purchaseState != 2) {
                        continue;
                    }
                    purchases.add(purchase);
                }
            }
            return purchases;
        } else {
            return null;
        }
    }

    /**
     * Builds one INAPP entry per id and reports the query to listener, which may be null.
     * productIds must not be null.
     */
    public static void queryProductDetails(BillingClient billingClient, final List productIds, final SFRequestResultListener listener) {
        List productList = new ArrayList();
        Iterator iterator = productIds.iterator();
        while (iterator.hasNext()) {
            String productId = (String)iterator.next();
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
            productList.add(product);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        Logger.i("SFSDK", "Google BillingClient start query product details:" + productIds);
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List productDetails) {
                int code = result.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    // A successful query that finds none of the ids is reported as a failure with
                    // 2010, the SDK code toSfCode gives for ERROR.
                    if (productDetails.isEmpty()) {
                        Logger.w("SFSDK", "Google BillingClient query product details is null or empty.");
                        if (listener != null) {
                            listener.onFailed(2010, result.getDebugMessage());
                        }
                    } else {
                        Logger.i("SFSDK", "Google BillingClient query product details successfully. " + productIds);
                        if (listener != null) {
                            // Passes the raw List of ProductDetails through unchanged.
                            listener.onSuccess(productDetails);
                        }
                    }
                } else {
                    // Other codes go through toSfCode; for example, NETWORK_ERROR is reported as
                    // 2013 along with the debug message.
                    int sfCode = BillingUtils.toSfCode(code);
                    Logger.e("SFSDK", "Google BillingClient query product details failed. code:" + sfCode + ", message:" + result.getDebugMessage());
                    if (listener != null) {
                        listener.onFailed(sfCode, "[onProductDetailsResponse(" + sfCode + ")]" + result.getDebugMessage());
                    }
                }

            }
        });
    }

    public static void launchPurchaseFlow(BillingClient billingClient, Activity activity, String profileId, String accountId, ProductDetails details) {
        Logger.i("SFSDK", "Google BillingClient launch the billing flow, productId: " + details.getProductId());
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build();
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams)).setObfuscatedProfileId(profileId).setObfuscatedAccountId(accountId).setIsOfferPersonalized(true).build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            Logger.i("SFSDK", "Google BillingClient launch the billing flow successfully, productId: " + details.getProductId());
        } else {
            String message = result.getDebugMessage();
            Logger.e("SFSDK", "Google BillingClient launch the billing flow failed, productId: " + details.getProductId() + ", code:" + code + ", message:" + message);
        }

    }

    /**
     * Starts at retry count 0, which leaves ConsumeListener up to three retries.
     */
    public static void consumePurchase(BillingClient billingClient, Purchase purchase, final SFRequestResultListener listener) {
        consumePurchaseWithRetry(billingClient, purchase, listener, 0);

    }

    /**
     * Consumes by purchase token. The result goes to a ConsumeListener that carries the client,
     * purchase and retryCount it needs to retry. The purchase must list at least one product,
     * since the first one is read for logging.
     */
    public static void consumePurchaseWithRetry(BillingClient billingClient, final Purchase purchase, final SFRequestResultListener listener, final int retryCount) {
        final String orderId = purchase.getOrderId();
        final String productId = purchase.getProducts().get(0);
        Logger.i("SFSDK", "Google BillingClient start consume purchase. productId:" + productId + ", orderId:" + orderId);
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, new ConsumeListener(productId, orderId, listener, retryCount, billingClient, purchase));

    }

}
