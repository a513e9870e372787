// Stand-in for Google Play Billing 7.x (com.android.billingclient): the Play Store service can't be had here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays the Play Store for the installed app: it answers on the main looper, sells every product
 * asked for at the price ProductDetails gives, and keeps the purchases owned and not consumed per
 * app. The user never pays (launchBillingFlow answers USER_CANCELED) unless a test's own call to
 * {@link #setPayForTest} lets it; {@link #ownForTest} puts in an owned purchase, without account ids
 * as a pre-registration reward is or with them as a paid purchase the SDK did not finish;
 * {@link #setServiceForTest} takes the Play Store service down.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The Play account of one app: purchases owned and not consumed by token, whether it pays, and
     * whether the Play Store service is down, with the clients connected to it.
     */
    private static final class Account {
        final Map<String, Purchase> owned = new LinkedHashMap<>();
        final Map<BillingClient, BillingClientStateListener> connected = new WeakHashMap<>();
        boolean pay;
        boolean down;
    }

    /**
     * By package name, as Play keeps them per installed app.
     */
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean closed;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private static synchronized Account account(Context context) {
        return ACCOUNTS.computeIfAbsent(context.getPackageName(), key -> new Account());
    }

    /**
     * Test switch: the Play Store service of this app goes down (false), so connected clients lose it
     * and setup fails, or comes back (true).
     */
    public static void setServiceForTest(Context context, boolean available) {
        Account account = account(context);
        account.down = !available;
        if (!available) {
            for (Map.Entry<BillingClient, BillingClientStateListener> entry : account.connected.entrySet()) {
                entry.getKey().ready = false;
                MAIN.post(entry.getValue()::onBillingServiceDisconnected);
            }
            account.connected.clear();
        }
    }

    /**
     * Test switch: from now on the user of this app pays (true) or cancels (false) in launchBillingFlow.
     */
    public static void setPayForTest(Context context, boolean pay) {
        account(context).pay = pay;
    }

    /**
     * Test switch: the user of this app owns productId, bought outside the app.
     */
    public static Purchase ownForTest(Context context, String productId) {
        return ownForTest(context, productId, null, null);
    }

    /**
     * Test switch: the user of this app owns productId, paid for in the app with these account and profile ids
     * (the SDK's order id and uid) and not yet consumed.
     */
    public static Purchase ownForTest(Context context, String productId, String accountId, String profileId) {
        Purchase purchase = Purchase.create(context, productId, ProductType.INAPP, accountId, profileId);
        account(context).owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A client once ended can't be connected again.
     */
    public void endConnection() {
        ready = false;
        closed = true;
        account(context).connected.remove(this);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        MAIN.post(() -> {
            if (closed) {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client was already closed and can't be reused. Please create another instance."));
                return;
            }
            if (account(context).down) {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                return;
            }
            ready = true;
            account(context).connected.put(this, stateListener);
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        MAIN.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            if (ready) {
                for (Purchase purchase : account(context).owned.values()) {
                    if (purchase.productType.equals(params.productType)) {
                        purchases.add(purchase);
                    }
                }
            }
            responseListener.onQueryPurchasesResponse(ready ? ok() : disconnected(), purchases);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        MAIN.post(() -> {
            List<ProductDetails> details = new ArrayList<>();
            if (ready) {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    details.add(new ProductDetails(product.productId, product.productType));
                }
            }
            responseListener.onProductDetailsResponse(ready ? ok() : disconnected(), details);
        });
    }

    /**
     * Starts the purchase of the first product; its outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is never used here, since no purchase screen is shown; Play Billing needs
        // it to show its purchase dialog.
        if (!ready) {
            return disconnected();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Account account = account(context);
        MAIN.post(() -> {
            for (Purchase owned : account.owned.values()) {
                if (owned.getProducts().contains(details.getProductId())) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
                    return;
                }
            }
            if (!account.pay) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user did not pay."), null);
                return;
            }
            Purchase purchase = Purchase.create(context, details.getProductId(), details.getProductType(), params.obfuscatedAccountId, params.obfuscatedProfileId);
            account.owned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
        });
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        MAIN.post(() -> {
            BillingResult result;
            if (!ready) {
                result = disconnected();
            } else if (account(context).owned.remove(params.purchaseToken) != null) {
                result = ok();
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            }
            responseListener.onConsumeResponse(result, params.purchaseToken);
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with no checks here, whereas Play Billing's build throws IllegalArgumentException
         * when no PurchasesUpdatedListener was set or pending purchases of one-time products were
         * not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
