/*
 * Keeps one Google Play BillingClient connected, with a bounded retry. connect builds a fresh
 * client with the caller's listeners and starts the connection. The library's setup and disconnect
 * callbacks come back to onSetupFinished and onDisconnected. These either report to the
 * BillingConnectionListener or call scheduleRetry, which reposts reconnectRunnable to start the
 * same client again. The connecting flag and retryCount are the shared state: connecting blocks a
 * second connect while a start is in flight, and retryCount caps retries at three per connect
 * call.
 */
package com.sf.sdk.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;

import java.util.concurrent.TimeUnit;

public class BillingConnector {

    private Context context;
    private BillingConnectionListener connectionListener;
    private BillingClient billingClient;
    private PurchasesUpdatedListener updateListener;
    /**
     * True from startConnection until setup finishes, a retry is scheduled or connect fails;
     * connect does nothing while it is set.
     */
    private boolean connecting;
    /**
     * Retries made since the last connect; connect resets it and only scheduleRetry raises it.
     */
    private int retryCount = 0;

    /**
     * Only a ready client is ended. The reference is kept, so a later connect sees an unready
     * client and replaces it.
     */
    public void disconnect() {
        if (billingClient != null && billingClient.isReady()) {
            Logger.i("SFSDK", "Google BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Kept in a field so scheduleRetry and onSetupFinished can remove the same pending instance.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            startConnection();
        }
    };

    private void startConnection() {
        try {
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    BillingConnector.this.onDisconnected();
                }

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    BillingConnector.this.onSetupFinished(result);
                }

            });
        } catch (Exception e) {
            // A throw from startConnection counts as a failed attempt and goes through the same
            // backoff.
            scheduleRetry();
        }
    }
    
    private void buildClient() {
        // Builds when there is no client: connect ends and drops one that is not ready, so the new client
        // takes the update listener of that connect call.
        if (billingClient == null) {
            this.billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(updateListener)
                    .build();
        }
    }    

    private void scheduleRetry() {
        connecting = false;
        // After the third retry nothing more is posted.
        if (retryCount < 3) {
            ++retryCount;
            // The backoff doubles per retry: retryCount 1 waits 2 s, 2 waits 4 s and 3 waits 8 s.
            // The min keeps the exponent at 3 or below.
            long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(retryCount, 3)));
            // Removing first keeps at most one reconnect pending.
            AppExecutors.removeCallbacks(reconnectRunnable);
            AppExecutors.postDelayedToMainThread(reconnectRunnable, delay);
        }
    }

    public void connect(Context context, BillingConnectionListener connectionListener, PurchasesUpdatedListener updateListener) {
        if (!connecting) {
            // Only an absent or unready client is replaced; a ready one leaves all state untouched
            // and just logs.
            if (billingClient == null || !billingClient.isReady()) {
                try {
                    if (billingClient != null) {
                        billingClient.endConnection();
                        billingClient = null;
                    }
                    this.context = context;
                    this.connectionListener = connectionListener;
                    this.updateListener = updateListener;
                    // Each connect gets a fresh budget of three retries.
                    this.retryCount = 0;
                    buildClient();
                    startConnection();
                    Logger.i("SFSDK", "Google BillingClient starts connecting...");
                } catch (Exception e) {
                    // Clears the flag so a later connect can try again; no listener callback is
                    // made on this path.
                    connecting = false;
                    e.printStackTrace();
                }
            }
            else{
                Logger.e("SFSDK", "Google BillingClient is ready.");
            }
        }

    }

    private void onSetupFinished(BillingResult result) {
        connecting = false;
        // Any finished setup, good or bad, cancels a pending reconnect before the result is
        // checked.
        AppExecutors.removeCallbacks(reconnectRunnable);
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            Logger.i("SFSDK", "Google BillingClient is ready.");
            if (connectionListener != null) {
                connectionListener.onConnected(billingClient);
            }
        } else {
            Logger.e("SFSDK", "Google BillingClient setup failed. code:" + code + ", message:" + result.getDebugMessage());
            // Example: a failure at retryCount 0 schedules a retry after 2 s. The failure that
            // follows the third retry calls onConnectionFailed instead.
            if (retryCount < 3) {
                scheduleRetry();
            } else {
                if (connectionListener != null) {
                    connectionListener.onConnectionFailed();
                }
            }
        }

    }

    private void onDisconnected() {
        Logger.i("SFSDK", "Google BillingClient service disconnected.");
        // Reconnects the same client with backoff; the listener hears only through the next setup
        // result.
        scheduleRetry();
    }

    /**
     * Returns null before the first connect, and may return a client that is not ready; check
     * isReady first.
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }


}
