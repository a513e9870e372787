package com.sf.sdk.payment;

import static com.pelvozo.start.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFOrderRecord;
import com.sf.sdk.data.SFRefund;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Payment as the game asks for it through GameSdkBridge, against the server and billing stand-ins.
 */
public class PaymentTest extends GameTest {
    /**
     * What the script receives when billing does not pay, which is the setting resetStandIns
     * restores.
     */
    private static final String UNPAID = "SdkHelper.onPaymentFailed(\"[USER_CANCELED] Transaction was canceled by the user.\");";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIns() {
        awaitTokenRefresh();
        BillingClient.setPayForTest(app, false);
        BillingClient.setServiceForTest(app, true);
        SdkServer.setDown();
    }

    /**
     * Waits until every token refresh the app started (one at each start with a cached user) has finished. The server
     * takes only the new token from then on, so until the app has stored it, a request, or the next test's start, with
     * the old token gets 1003 and logs the user out.
     */
    private void awaitTokenRefresh() {
        // Done when the number of refreshes started equals the number that ended, in success or
        // failure.
        runUntil("the token refresh", () -> events("sdk_refresh_token") == events("sdk_refresh_token_success") + events("sdk_refresh_token_failed"));
    }

    private static long events(String name) {
        // Counts under the log's own lock, so lines appended meanwhile cannot disturb the stream.
        synchronized (FirebaseAnalytics.LOG) {
            // The space after the name keeps sdk_refresh_token from also matching
            // sdk_refresh_token_success and sdk_refresh_token_failed.
            return FirebaseAnalytics.LOG.stream().filter(line -> line.startsWith("[FirebaseAnalytics] logEvent " + name + " ")).count();
        }
    }

    /** The thirteen keys the game sends, for productId at 1.99. */
    static String order(String productId) throws JSONException {
        // productPrize is the price in cents, 199 for 1.99. With the eleven keys below, that makes
        // thirteen keys.
        JSONObject order = new JSONObject().put("productId", productId).put("productPrize", "199");
        for (String key : "cpOrderID productName productDesc payNotifyUrl serverID serverName roleID roleName roleLevel vipLevel extra".split(" ")) {
            // Each remaining key gets its first four letters as its value, for example cpOrderID
            // gets "cpOr".
            order.put(key, key.substring(0, 4));
        }
        return order.toString();
    }

    /** GameSdkBridge.sdkPay as the script bridge calls it. */
    static void sdkPay(String json) throws Throwable {
        // Reached by reflection whatever its access. The exception inside
        // InvocationTargetException is rethrown, so a test sees the bridge's own failure.
        Method method = GameSdkBridge.class.getDeclaredMethod("sdkPay", String.class);
        method.setAccessible(true);
        try {
            method.invoke(null, json);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private AppActivity loggedIn() {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        awaitTokenRefresh();
        // Clearing the script after login means later awaitScript calls see only the test's own
        // calls.
        script.clear();
        return activity;
    }

    private static JSONObject savedPurchase() {
        try {
            String saved = FileStorage.readFile("Google", "purchases");
            // Null while no purchase is saved; otherwise the first saved entry.
            return saved == null ? null : new JSONArray(saved).getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static int serverState(String orderId) {
        try {
            return SdkServer.order(orderId).getInt("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void payIsAnsweredUnpaidUnlessTheUserPays() throws Throwable {
        loggedIn();
        sdkPay(order("coin_100"));
        // Billing does not pay by default, so the first pay ends unpaid. After setPayForTest true,
        // the second pay succeeds and the server holds its order at state 1.
        assertEquals(UNPAID, awaitScript("SdkHelper.onPaymentFailed"));

        BillingClient.setPayForTest(app, true);
        sdkPay(order("coin_500"));
        JSONObject result = decoded(awaitScript("SdkHelper.onPaymentSuccess")).getJSONObject("orderResult");
        assertEquals("coin_500", result.getString("platformProductId"));
        assertEquals(1, serverState(result.getString("orderID")));
    }

    @Test
    public void paymentFailureMessageReachesTheScriptAsSent() {
        loggedIn();
        // Calls the failure path directly to check that the quotes and the newline reach the
        // script escaped inside its string literal.
        SFPlatformImpl.getInstance().onPaymentFailed(2001, "Item \"coin_100\" is not available.\nTry again later.");
        assertEquals("SdkHelper.onPaymentFailed(\"Item \\\"coin_100\\\" is not available.\\nTry again later.\");",
                awaitScript("SdkHelper.onPaymentFailed"));
    }

    @Test
    public void payIsRefusedWhilePaying() throws Throwable {
        loggedIn();
        // The second pay arrives while the first is still open, so it is refused with the paying
        // toast, and the first pay still ends unpaid.
        sdkPay(order("coin_100"));
        sdkPay(order("coin_500"));
        runUntil("the paying toast", () -> ShadowToast.showedToast(app.getString(R.string.sf_paying_tip)));
        assertEquals(UNPAID, awaitScript("SdkHelper.onPaymentFailed"));
    }

    @Test
    public void localPricesReachTheScriptAfterLoginAndAreResent() throws Exception {
        launchGame();
        String prices = awaitScript("SdkHelper.onLocaleCurrency");
        JSONArray products = decoded(prices).getJSONArray("jsonArray");
        assertEquals("coin_500", products.getJSONObject(1).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(1).getString("formattedPrice"));

        script.clear();
        // Asking again must resend exactly the same string.
        GameSdkBridge.getLocaleCurrencyStrData();
        assertEquals(prices, awaitScript("SdkHelper.onLocaleCurrency"));
    }

    /** The id of the newest order in the SDK's saved orders. */
    private static String newestSavedOrderId() throws JSONException {
        // Picks the entry with the largest orderTime instead of relying on the saved array's
        // order.
        JSONArray orders = new JSONArray(FileStorage.readFile("Google", "orders"));
        JSONObject newest = orders.getJSONObject(0);
        for (int i = 1; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getLong("orderTime") > newest.getLong("orderTime")) newest = orders.getJSONObject(i);
        }
        return newest.getJSONObject("orderResult").getString("orderID");
    }

    @Test
    public void aPaidPurchaseTheSdkDidNotFinishIsRestoredFromTheDialogOfTheNextPay() throws Throwable {
        loggedIn();
        sdkPay(order("coin_100"));
        assertEquals(UNPAID, awaitScript("SdkHelper.onPaymentFailed"));
        // Runs pending main-thread work before the saved orders are read.
        shadowOf(Looper.getMainLooper()).idle();
        String orderId = newestSavedOrderId();
        // Makes billing report coin_100 as owned under that order id and the current uid, like a
        // purchase that was paid but never finished by the SDK.
        BillingClient.ownForTest(app, "coin_100", orderId, SFPlatformImpl.getInstance().getCurrentUser().getUid());

        script.clear();
        sdkPay(order("coin_100"));
        runUntil("the restore dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.sf_owned_order_check)));
        // The new order is answered too, as the item is already owned.
        assertEquals("SdkHelper.onPaymentFailed(\"" + app.getString(R.string.sf_error_2011) + "\");", awaitScript("SdkHelper.onPaymentFailed"));
        // Confirming the dialog restores the owned purchase. It succeeds under the earlier order
        // id, and the server credits that order.
        ShadowDialog.getLatestDialog().findViewById(R.id.sf_confirm_ok).performClick();
        assertEquals(orderId, decoded(awaitScript("SdkHelper.onPaymentSuccess")).getJSONObject("orderResult").getString("orderID"));
        assertEquals(1, serverState(orderId));
    }

    @Test
    public void aPurchaseLeftUnconfirmedIsResubmittedAtTheNextLogin() throws Throwable {
        loggedIn();
        BillingClient.setPayForTest(app, true);
        // With complete and check down, the paid purchase cannot be confirmed, so it is saved and
        // its order stays at state 0 on the server.
        SdkServer.setDown("/order/complete", "/order/check");
        sdkPay(order("coin_100"));
        awaitScript("SdkHelper.onPaymentFailed");
        runUntil("the purchase saved", () -> savedPurchase() != null);
        String orderId = savedPurchase().getString("obfuscatedAccountId");
        assertEquals(0, serverState(orderId));

        SdkServer.setDown();
        // Logging in again with every route up resubmits the saved purchase. The loop waits until
        // it is credited and the saved file is empty.
        GameSdkBridge.sdkLogin("1");
        runUntil("the purchase credited and no more saved", () -> serverState(orderId) == 1 && savedPurchase() == null);
    }

    @Test
    public void preRegistrationRewardIsConsumedAndDelivered() {
        AppActivity activity = loggedIn();
        // The owned coin_500 stands for the reward. The first call delivers its JSON, and the
        // second, once the reward is consumed, fails with 2001.
        Purchase reward = BillingClient.ownForTest(app, "coin_500");
        List<Object> results = new ArrayList<>();
        SFRequestResultListener<String> listener = new SFRequestResultListener<String>() {
            @Override
            public void onSuccess(String json) {
                results.add(json);
            }

            @Override
            public void onFailed(int code, String message) {
                results.add(code);
            }
        };
        SFPlatform.getInstance().preRegistration(activity, listener);
        runUntil("the reward", () -> results.size() == 1);
        SFPlatform.getInstance().preRegistration(activity, listener);
        runUntil("no more reward", () -> results.size() == 2);
        assertEquals(Arrays.asList(reward.getOriginalJson(), 2001), results);
    }

    @Test
    public void refundsAreWarnedOfAndListed() throws Throwable {
        AppActivity activity = loggedIn();
        BillingClient.setPayForTest(app, true);
        sdkPay(order("coin_100"));
        String orderId = decoded(awaitScript("SdkHelper.onPaymentSuccess")).getJSONObject("orderResult").getString("orderID");
        // Marks the paid order as refunded on the server for this uid.
        SdkServer.refund(SFPlatformImpl.getInstance().getCurrentUser().getUid(), orderId);

        // Without a listener, checkRefund shows a warning dialog, so the loop looks through every
        // shown dialog for its text.
        SFPlatform.getInstance().checkRefund(activity);
        String warning = app.getString(R.string.sf_refund_warning_tips);
        runUntil("the refund warning", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && texts(dialog).contains(warning)) {
                    return true;
                }
            }
            return false;
        });

        List<Object> results = new ArrayList<>();
        // results gets the SFRefund first and then the list of refunded order records.
        SFPlatform.getInstance().checkRefund(activity, results::add);
        runUntil("the refund", () -> results.size() == 1);
        SFPlatform.getInstance().queryRefundOrders(activity, results::add);
        runUntil("the refunded orders", () -> results.size() == 2);
        // The refund amount is 199, the cents the order sent in productPrize.
        assertEquals(199, ((SFRefund) results.get(0)).getAmount(), 0);
        // orderID is read by reflection from the first refunded record.
        Field id = SFOrderRecord.class.getDeclaredField("orderID");
        id.setAccessible(true);
        assertEquals(orderId, id.get(((List<?>) results.get(1)).get(0)));
    }

    @Test
    public void billingReconnectsAfterItsRetriesFailed() throws Throwable {
        loggedIn();
        BillingClient.setServiceForTest(app, false);
        // The connector's three retries, 2, 4 and 8 s apart, all fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // With the service back up, the next pay reconnects and reaches billing, which answers
        // with the usual unpaid result.
        BillingClient.setServiceForTest(app, true);
        sdkPay(order("coin_100"));
        assertEquals(UNPAID, awaitScript("SdkHelper.onPaymentFailed"));
    }
}
