/*
 * Drives in-app purchases through the Play Billing library for the SDK's payment flow. A game
 * order arrives in onOrderCreated, which connects first when needed and is replayed from
 * onConnected. launchPurchase then looks for an unconsumed earlier purchase of the same product
 * before it queries product details and opens the purchase flow. Results come back in
 * onPurchasesUpdated, which maps response codes to SDK error codes or hands purchases to
 * processPurchase, where purchased items are recorded, consumed and completed through
 * registerPurchase. The inherited fields processingOrder, payAfterConnect, queryAfterConnect and
 * orderChecking tie these asynchronous callbacks together, and recoverPurchases and
 * claimPreRegistrationReward reuse the same query-and-consume path outside a live payment.
 */
package com.sf.sdk.googlepay;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sf.sdk.SFConsumer;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.billing.BillingConnectionListener;
import com.sf.sdk.billing.BillingConnector;
import com.sf.sdk.billing.BillingUtils;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.data.SFProductDetails;
import com.sf.sdk.dialog.ConfirmDialog;
import com.sf.sdk.payment.PaymentProcessor;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.Counter;
import com.sf.sdk.session2.PurchaseRecord;
import com.sf.sdk.util.DecimalUtils;
import com.sf.sdk.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as both the purchases-updated listener and the connection listener, so every connect
 * call passes this object twice: purchase results and connection events both arrive in this class.
 */
public class GooglePay extends PaymentProcessor implements PurchasesUpdatedListener, BillingConnectionListener {

    /**
     * Created in the constructor and used for every readiness check, query, launch and consume
     * below; initialize opens the connection, and onOrderCreated reconnects on its own when the
     * connector is not ready.
     */
    BillingConnector billingConnector;

    public GooglePay() {
        // Exceptions while building the connector are caught and logged, so constructing GooglePay
        // itself does not throw.
        try {
            billingConnector = new BillingConnector();
        } catch (Exception e) {
            Logger.e("SFSDK", "Init GooglePay failed with exception:" + e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        // Parent cleanup runs first, then the billing connection is dropped.
        super.destroy();
        billingConnector.disconnect();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // The message passed to every failure callback prefers the SDK's own text for the response
        // code and falls back to the library's debug message only when that text is empty.
        int responseCode = billingResult.getResponseCode();
        String message = BillingUtils.getMessage(responseCode);
        if (TextUtils.isEmpty(message)) {
            message = billingResult.getDebugMessage();
        }
        Logger.i("SFSDK", "Sdk onPurchasesUpdated: responseCode:" + responseCode + "; message:" + message);
        // Each non-OK response code maps to its own SDK code for onPaymentFailed; only unknown
        // codes share 2001 with the OK-but-empty case above.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                // An OK result that carries no purchases still counts as a failure, reported with
                // code 2001.
                if (purchases == null || purchases.isEmpty()) {
                    Logger.i("SFSDK", "Sdk onPurchasesUpdated: purchases is null or empty");
                    onPaymentFailed(2001, message);
                    return;
                }

                // For a purchase in PURCHASED state, processPurchase copies Play's order and
                // product ids onto the current order result before consuming it.
                processPurchases(purchases);

                // The result is read after processPurchases so it already carries the platform ids
                // set there.
                SFOrderResult result = processingOrder == null ? null : processingOrder.getOrderResult();
                // reportedOrderIds records order ids already reported, so sdk_payment_success fires
                // at most once per order even when Play reports the same purchase again. It fires
                // here, before the consume has finished.
                if (result != null && !reportedOrderIds.contains(result.getOrderID())) {
                    reportedOrderIds.add(result.getOrderID());
                    // The order time is set at the moment success is reported, just before the
                    // analytics event reads the order.
                    processingOrder.setOrderTime(System.currentTimeMillis());
                    AnalyticsManager.getInstance().notifyPaymentEvent("sdk_payment_success", processingOrder);
                }

                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: Transaction was canceled by the user.");
                onPaymentFailed(2005, message);
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: The app is not connected to the Play Store service via the Google Play Billing Library.");
                onPaymentFailed(2004, message);
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: The service is currently unavailable.");
                onPaymentFailed(2006, message);
                break;
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: A user billing error occurred during processing.");
                onPaymentFailed(2007, message);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: The requested product is not available for purchase.");
                onPaymentFailed(2008, message);
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                onPaymentFailed(2009, message);
                Logger.e("SFSDK", "Sdk onPurchasesUpdated: Error resulting from incorrect usage of the API.");
                break;
            }
            case BillingClient.BillingResponseCode.ERROR: {
                onPaymentFailed(2010, message);
                Logger.e("SFSDK", "Sdk onPurchasesUpdated: Fatal error during the API action.");
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Logger.w("SFSDK", "Sdk onPurchasesUpdated: The purchase failed because the item is already owned.");
                onPaymentFailed(2011, message);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                Logger.w("SFSDK", "Sdk onPurchasesUpdated: Requested action on the item failed since it is not owned by the user.");
                onPaymentFailed(2012, message);
                break;
            }
            case BillingClient.BillingResponseCode.NETWORK_ERROR: {
                Logger.w("SFSDK", "Sdk onPurchasesUpdated: A network error occurred during the operation.");
                onPaymentFailed(2013, message);
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: The request has reached the maximum timeout before Google Play responds.");
                onPaymentFailed(2002, message);
                break;
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                Logger.i("SFSDK", "Sdk onPurchasesUpdated: The requested feature is not supported by the Play Store on the current device.");
                onPaymentFailed(2003, message);
                break;
            }
            default:
                Logger.e("SFSDK", "Sdk onPurchasesUpdated unknown type error.");
                onPaymentFailed(2001, message);
                break;
        }
    }

    private void processPurchases(List purchases) {
        // Purchases are handled in list order; an exception from any one stops the loop, so later
        // purchases in the list are skipped, and the error is reported as 2001 through
        // onCheckResult rather than onPaymentFailed.
        Logger.i("SFSDK", "Start process purchases: " + purchases.size() + " purchase(s)");
        try {
            for (Purchase purchase : (List<Purchase>) purchases) {
                processPurchase(purchase);
            }

        } catch (Exception e) {
            e.printStackTrace();
            onCheckResult(2001);
        }
    }

    @Override
    public void onConnectionFailed() {
        // Only a payment waiting on the connection is failed, with code 2004; a postponed product
        // query keeps queryAfterConnect set, so a later successful connection still runs it.
        if (payAfterConnect) {
            payAfterConnect = false;
            onCheckResult(2004);
        }
    }

    @Override
    public void initialize(Context context, String appId) {
        // Parent setup runs before the connection starts; onConnected then replays any payment or
        // product query queued while the connector was not ready.
        super.initialize(context, appId);

        billingConnector.connect(context, this, this);
    }

    private void processPurchase(Purchase purchase) {
        // The local order id is the account identifier stored on the purchase; it is null when the
        // purchase carries none.
        String accountId = getLocalOrderId(purchase);
        // The log reads the first product id, so a purchase here is expected to carry at least one
        // product.
        Logger.i("SFSDK", "Begin to process purchase:" + purchase.getProducts().get(0) + "; state:" + purchase.getPurchaseState() + "; orderId:" + purchase.getOrderId() + ";local orderId:" + accountId);
        int state = purchase.getPurchaseState();
        // Only PENDING and PURCHASED are handled; any other state leaves the switch without a
        // callback.
        switch (state) {
            case Purchase.PurchaseState.PENDING:
                // A pending purchase reaches the game as a 2001 check result unless isNormalPay is
                // true, in which case the player only sees a notice dialog and no callback is
                // made.
                if (!isNormalPay()) {
                    Logger.i("SFSDK", "You have a pending order. Google orderId:" + purchase.getOrderId());
                    onCheckResult(2001);
                } else {
                    final Activity activity = getActivity();
                    // The dialog is shown only while the activity is alive, since a dialog on a
                    // finishing or destroyed activity cannot attach to a window.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        ConfirmDialog dialog = new ConfirmDialog(activity, getStringRes(R.string.sf_pending_order_checked_normal));
                        dialog.showWithOptions(false, true);
                    }
                }
                break;
            case Purchase.PurchaseState.PURCHASED:
                // Play's order id and first product id are copied onto the in-progress result
                // before consuming, so the success handling and analytics that follow see them.
                SFOrderResult result = processingOrder == null ? null : processingOrder.getOrderResult();
                if (result != null) {
                    result.setPlatformOrderId(purchase.getOrderId());
                    result.setPlatformProductId(purchase.getProducts().get(0));
                }

                registerPurchase(purchase, new SFRequestResultListener<Counter>() {
                    @Override
                    public void onSuccess(Counter result) {
                        // Success is reported with the local order id taken from the purchase
                        // itself, not from processingOrder.
                        onPurchaseSuccess(getLocalOrderId(purchase), true);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        onPaymentFailed(errorCode, errorMsg);
                    }
                });
                break;
        }
    }

    @Override
    public void onConnected(BillingClient billingClient) {

        // payAfterConnect is set by onOrderCreated when it had to connect first. The deferred
        // payment is replayed once the connection is up, on the main thread because onOrderCreated
        // shows UI and launches the purchase flow.
        if (payAfterConnect) {
            // Cleared before posting, so a second onConnected arriving before the runnable runs
            // cannot replay the same payment twice.
            payAfterConnect = false;
            AppExecutors.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // processingOrder is read when the runnable runs, not when it was posted.
                    onOrderCreated(processingOrder);
                }
            });
        }
        // queryAfterConnect marks a product details load that was postponed until connection.
        // pendingProductIds holds the ids it asked for.
        if (queryAfterConnect) {
            queryAfterConnect = false;
            // setProductIds checks readiness again and now finds the connector ready, so the query
            // runs instead of being postponed.
            setProductIds(pendingProductIds);
        }

    }

    @Override
    public void onOrderCreated(SFOrder order) {
        // When the connector is not ready this call only records payAfterConnect and connects;
        // onConnected later calls it again with processingOrder.
        Activity activity = getActivity();
        if (!billingConnector.isReady()) {
            Logger.i("SFSDK", "Google BillingClient is not ready. connect first, and pay will be called after connected.");
            payAfterConnect = true;
            billingConnector.connect(activity, this, this);
            return;
        }
        // Cleared on the ready path too, so a flag left over from an earlier deferred call cannot
        // replay this order on the next connection.
        payAfterConnect = false;

        // The purchase targets the result's real product id, which is also the id launchPurchase
        // matches earlier purchases against.
        String productId = order.getOrderResult().getRealProductID();
        Logger.i("SFSDK", "Google pay begin, productId:" + productId);
        // The order is cached before launching, because the product query and the purchase flow
        // answer asynchronously.
        cacheOrder(order);
        launchPurchase(activity, productId);
        loadPurchases();
    }

    private void launchPurchase(Activity activity, final String productId) {
        // A connector that is not ready here reports 2004 through onCheckResult, the same code
        // onConnectionFailed uses.
        if (!billingConnector.isReady()) {
            Logger.e("SFSDK", "Sdk check before pay failed: Google BillingClient is not ready.");
            onCheckResult(2004);
            return;
        }

        // Loading is shown once here and dismissed in each branch below: when the details query
        // returns or fails, or before the old order is checked.
        showLoading();
        BillingUtils.queryPurchases(billingConnector.getBillingClient(), BillingClient.ProductType.INAPP, new SFConsumer<List>() {
            @Override
            public void accept(List purchases) {
                // Unconsumed in-app purchases are narrowed to the current user and this product
                // before deciding whether an earlier payment must be finished first.
                List<Purchase> historyPurchases = BillingUtils.filterPurchasesByProfile(purchases, getUserId(), productId);
                Purchase historyPurchase;
                // Only the first matching purchase is considered; any others are not handled here.
                if (historyPurchases != null && !historyPurchases.isEmpty()) {
                    historyPurchase = historyPurchases.get(0);
                } else {
                    historyPurchase = null;
                }
                // An earlier purchase without a local order id does not block the new payment.
                boolean hasPayment = historyPurchase != null && !TextUtils.isEmpty(getLocalOrderId(historyPurchase));
                if (!hasPayment) {
                    Logger.i("SFSDK", "Sdk check before pay: no history unconsumed purchase order.");
                    List skuList = new ArrayList();
                    skuList.add(productId);
                    BillingUtils.queryProductDetails(billingConnector.getBillingClient(), skuList, new SFRequestResultListener<List>() {
                        @Override
                        public void onSuccess(List productDetails) {
                            dismissLoading();
                            // The query asked for a single product id, so the first details entry
                            // is used, and its price is copied onto the order before the flow
                            // opens.
                            ProductDetails details = (ProductDetails) productDetails.get(0);
                            updatePriceFromDetails(details);
                            // The processing order's id goes to the purchase flow, or null when
                            // the order has no result.
                            BillingUtils.launchPurchaseFlow(billingConnector.getBillingClient(), activity, getUserId(), processingOrder.getOrderResult() == null ? null : processingOrder.getOrderResult().getOrderID(), details);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            dismissLoading();
                            onPaymentFailed(errorCode, errorMsg);
                        }
                    });
                } else {
                    // The new order fails as already owned, in favour of recovering the old
                    // purchase. With processingOrder cleared, recoverPurchases no longer sees a
                    // payment in progress, and registerPurchase looks the old order up in orderMap.
                    onPaymentFailed(2011, null);
                    // Posted to the main thread so the dialog is built there whatever thread
                    // delivers the query result.
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            checkLastOrder(activity, historyPurchase);
                        }
                    });

                }
            }
        });
    }

    public void updatePriceFromDetails(Object details) {
        // Without an order result nothing is updated and updateOrderInfo is not called.
        SFOrderResult result = processingOrder == null ? null : processingOrder.getOrderResult();
        if (result == null) {
            return;
        }
        // Prices come in micros: 1990000 micros divided by 1E06 gives 1.99. Unknown product types,
        // or details without an offer or pricing phase, leave price and currency unchanged, but
        // updateOrderInfo still runs with the result.
        if (details instanceof ProductDetails) {
            ProductDetails productDetails = (ProductDetails) details;
            String itemType = productDetails.getProductType();
            if (BillingClient.ProductType.INAPP.equalsIgnoreCase(itemType)) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    result.setPlatformPrice(DecimalUtils.divide2(offerDetails.getPriceAmountMicros(), 1E06).toString());
                    result.setPlatformCurrency(offerDetails.getPriceCurrencyCode());
                }
            } else if (BillingClient.ProductType.SUBS.equalsIgnoreCase(itemType)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
                if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) {
                    // For subscriptions the first pricing phase of the first offer is taken as the
                    // price.
                    List<ProductDetails.PricingPhase> pricingPhases = subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList();
                    if (!pricingPhases.isEmpty()) {
                        ProductDetails.PricingPhase pricingPhase = pricingPhases.get(0);
                        result.setPlatformPrice(DecimalUtils.divide2(pricingPhase.getPriceAmountMicros(), 1E06).toString());
                        result.setPlatformCurrency(pricingPhase.getPriceCurrencyCode());
                    }
                }
            }
        }
        updateOrderInfo(result);
    }

    private void checkLastOrder(Activity activity, Purchase lastPurchase) {
        // A purchase without a local order id is ignored. A pending one only gets a notice dialog;
        // any other state offers recovery, and on confirm the purchase is recorded and consumed
        // through registerPurchase.
        String lastLocalOrderId = getLocalOrderId(lastPurchase);
        if (TextUtils.isEmpty(lastLocalOrderId)) {
            return;
        }
        if (lastPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Logger.w("SFSDK", "The last paying order state is pending. productId:" + lastPurchase.getProducts().get(0) + "; state:" + lastPurchase.getPurchaseState() + "; orderId:" + lastPurchase.getOrderId() + ";local orderId:" + lastLocalOrderId);
            ConfirmDialog dialog = new ConfirmDialog(activity, getStringRes(R.string.sf_pending_order_checked));
            dialog.showWithOptions(false, true);
        } else {
            Logger.i("SFSDK", "Check a last paying order, just call back to game pay failed. and to check last paying order.");
            ConfirmDialog recoverDialog = new ConfirmDialog(activity, getStringRes(R.string.sf_owned_order_check));
            recoverDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    registerPurchase(lastPurchase, new SFRequestResultListener<Counter>() {
                        @Override
                        public void onSuccess(Counter result) {
                            Logger.i("SFSDK", "Sdk check before pay success, the last payment complete. orderId:" + lastLocalOrderId);
                            // onPurchaseSuccess runs only after fetchOrder delivers its result,
                            // and identifies the order by the purchase's local order id.
                            fetchOrder(getUserId(), lastLocalOrderId, new SFResultListener<SFOrder>() {
                                @Override
                                public void onResult(SFOrder data) {
                                    AppExecutors.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPurchaseSuccess(getLocalOrderId(lastPurchase), true);
                                            UiUtils.showStringToast(activity, R.string.sf_owned_order_checked);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            Logger.i("SFSDK", "Sdk check before pay failed, the last payment complete failed, orderId:" + lastLocalOrderId);
                            AppExecutors.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismisses the loading that registerPurchase showed before
                                    // consuming.
                                    dismissLoading();
                                    UiUtils.showStringToast(activity, R.string.sf_owned_order_checked_failed);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancel() {
                    // Cancelling leaves the old purchase unconsumed, so launchPurchase finds it
                    // again on the next payment for that product.
                    Logger.w("SFSDK", "Sdk check before pay canceled.");
                }
            });
            recoverDialog.show();
        }
    }


    @Override
    public void recoverPurchases(Activity activity) {
        // Three guards return at once: a connector not ready, a payment in progress, or a check
        // already running.
        if (!billingConnector.isReady()) {
            Logger.i("SFSDK", "The Google billingClient not ready, ignore this checking.");
            return;
        }

        if (processingOrder != null) {
            Logger.w("SFSDK", "Sdk check orders ignored, now is paying.");
            return;
        }

        if (orderChecking) {
            Logger.w("SFSDK", "Sdk check orders ignored, now is checking.");
            return;
        }

        // Set before any asynchronous work starts, so a second call during the check returns at
        // the guard above.
        orderChecking = true;
        // Stored orders and purchase records are loaded on a worker thread while the Play query
        // below runs separately; the two are not ordered against each other.
        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                loadOrders();
                loadPurchases();
            }
        });

        BillingUtils.queryPurchases(billingConnector.getBillingClient(), BillingClient.ProductType.INAPP, new SFConsumer<List>() {
            @Override
            public void accept(List purchases) {
                // Passing null as the product keeps this user's purchases of every product, unlike
                // the single-product filter in launchPurchase.
                List<Purchase> validPurchases = BillingUtils.filterPurchasesByProfile(purchases, getUserId(), null);
                if (validPurchases == null || validPurchases.isEmpty()) {
                    // orderChecking is cleared here only when nothing needs recovery.
                    orderChecking = false;
                    Logger.w("SFSDK", "Sdk check orders: no purchases need recover.");
                } else {
                    processPurchases(validPurchases);
                }
            }
        });

        // The delayed task is scheduled on every call that gets past the guards, whether or not
        // the query found purchases.
        AppExecutors.postDelayedToMainThread(resetCheckingTask, 3000L);
    }

    @Override
    public void claimPreRegistrationReward(final Activity activity, final SFRequestResultListener listener) {
        // Reward purchases are those carrying no account identifier; only the first one found is
        // consumed, and its raw JSON is handed to the listener.
        showLoading();
        BillingUtils.queryPurchases(billingConnector.getBillingClient(), BillingClient.ProductType.INAPP, new SFConsumer<List>() {
            @Override
            public void accept(List purchases) {
//                不包含profile id的订单
                List<Purchase> newPurchases = BillingUtils.filterPurchasesWithoutAccountId(purchases);
                Purchase lastPurchase = newPurchases == null || newPurchases.isEmpty() ? null : newPurchases.get(0);
                // With no such purchase the listener gets 2001 and a string-resource message,
                // after loading is dismissed on the main thread.
                if (lastPurchase == null) {
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            if (listener != null) {
                                listener.onFailed(2001, getStringRes(R.string.sf_error_2013));
                            }
                        }
                    });
                } else {
                    // Consuming before reporting success means the same reward purchase is not
                    // found by the next query.
                    BillingUtils.consumePurchase(billingConnector.getBillingClient(), lastPurchase, new SFRequestResultListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            AppExecutors.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    Logger.i("SFSDK", "Pre-registration purchase: " + lastPurchase.getOriginalJson());
                                    // Analytics is notified before the listener receives the
                                    // purchase JSON.
                                    AnalyticsManager.getInstance().notifyPreRegistration(new PurchaseRecord(lastPurchase));
                                    if (listener != null) {
                                        listener.onSuccess(lastPurchase.getOriginalJson());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            AppExecutors.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (listener != null) {
                                        listener.onFailed(errorCode, errorMsg);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isInstalled() {
        // Reports this payment method as installed without checking the device.
        return true;
    }

    @Override
    public void setProductIds(final List skuList) {
        // Null or empty lists are ignored. While the connector is not ready the list is stored and
        // queryAfterConnect is set, so only the latest list is kept until onConnected replays it.
        if (skuList == null || skuList.isEmpty()) {
            return;
        }
        if (!billingConnector.isReady()) {
            this.pendingProductIds = skuList;
            queryAfterConnect = true;
            return;
        }
        queryAfterConnect = false;
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the logged
        // duration stays correct.
        final long startProductQuery = SystemClock.elapsedRealtime();
        BillingUtils.queryProductDetails(billingConnector.getBillingClient(), skuList, new SFRequestResultListener<List>() {
            @Override
            public void onSuccess(List productDetailsList) {
                List<SFProductDetails> productDetails = new ArrayList<SFProductDetails>(productDetailsList.size());
                for (Object item : productDetailsList) {
                    ProductDetails details = (ProductDetails) item;
                    SFProductDetails product = new SFProductDetails();
                    String itemType = details.getProductType();
                    // Products of an unknown type, or without an offer or pricing phase, are
                    // skipped by continue and never reach setLocaleCurrencyList.
                    if (BillingClient.ProductType.INAPP.equalsIgnoreCase(itemType)) {
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
                        if (offerDetails == null) {
                            continue;
                        }
                        product.setCurrency(offerDetails.getPriceCurrencyCode());
                        // The micros amount becomes a price, for example 4990000 micros divided by
                        // 1E06 gives 4.99; the store's formatted string is kept alongside for
                        // display.
                        double price = DecimalUtils.divide2(offerDetails.getPriceAmountMicros(), 1E06).doubleValue();
                        product.setPrice(price);
                        product.setFormattedPrice(offerDetails.getFormattedPrice());

                    } else if (BillingClient.ProductType.SUBS.equalsIgnoreCase(itemType)) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
                        if (subscriptionOffers == null || subscriptionOffers.isEmpty()) {
                            continue;
                        }
                        List<ProductDetails.PricingPhase> pricingPhases = subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList();
                        if (pricingPhases.isEmpty()) {
                            continue;
                        }
                        ProductDetails.PricingPhase phase = pricingPhases.get(0);
                        product.setCurrency(phase.getPriceCurrencyCode());
                        double price = DecimalUtils.divide2(phase.getPriceAmountMicros(), 1E06).doubleValue();
                        product.setPrice(price);
                        product.setFormattedPrice(phase.getFormattedPrice());
                    } else {
                        continue;
                    }

                    product.setProductId(details.getProductId());
                    product.setProductType(details.getProductType());
                    product.setTitle(details.getTitle());
                    product.setName(details.getName());
                    product.setDescription(details.getDescription());
                    productDetails.add(product);
                }
                // The converted list goes to the platform singleton and can be shorter than the
                // returned details because of the skipped entries.
                SFPlatformImpl.getInstance().setLocaleCurrencyList(productDetails);
                Logger.i("SFSDK", "Google product details query successfully. " + (SystemClock.elapsedRealtime() - startProductQuery) + "ms");
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // A failed query is only logged; nothing is retried and no caller is told.
                Logger.e("SFSDK", "Google product details query failed.");
            }
        });
    }

    private void registerPurchase(final Purchase lastPurchase, SFRequestResultListener listener) {
        // Loading stays up until the consume result arrives; the failure path dismisses it on the
        // main thread.
        showLoading();
        BaseOrder record = new PurchaseRecord(lastPurchase);
        // The purchase is saved with order state 1 and persisted before consuming, so a record
        // exists even if the consume never completes.
        record.setOrderState(1);
        purchaseMap.put(record.getOrderId(), record);
        savePurchases();
        BillingUtils.consumePurchase(billingConnector.getBillingClient(), lastPurchase, new SFRequestResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String localOrderId = getLocalOrderId(lastPurchase);
                        SFOrder order = null;
                        // processingOrder is used only when its id equals the purchase's local
                        // order id; a purchase recovered from an earlier order is looked up in
                        // orderMap, and with neither match no consume event is sent.
                        SFOrderResult orderResult = processingOrder == null ? null : processingOrder.getOrderResult();
                        if (orderResult != null && TextUtils.equals(localOrderId, orderResult.getOrderID())) {
                            order = processingOrder;
                        } else if (localOrderId != null) {
                            order = (SFOrder) orderMap.get(localOrderId);
                        }
                        if (order != null) {
                            AnalyticsManager.getInstance().notifyPaymentEvent("sdk_consume_success", order);
                        }

                        // A fresh PurchaseRecord is built from the purchase here, separate from
                        // the record stored before consuming.
                        completePurchase(new PurchaseRecord(lastPurchase), listener);
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        listener.onFailed(errorCode, errorMsg);
                    }
                });
            }
        });
    }

    @Override
    public BaseOrder buildOrder(JSONObject json) {
        // Stored records are rebuilt from JSON as PurchaseRecord, the same type registerPurchase
        // stores.
        return new PurchaseRecord(json);
    }

    // The local order id travels with the purchase as its obfuscated account id.
    private String getLocalOrderId(Purchase purchase) {
        // A null purchase and a purchase without account identifiers both yield null, which
        // callers treat as having no local order.
        AccountIdentifiers accountIdentifiers = purchase == null ? null : purchase.getAccountIdentifiers();
        return accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId();
    }
}
