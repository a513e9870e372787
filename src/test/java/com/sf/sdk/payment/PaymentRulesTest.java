/*
 * Tests the Google plugin's payment rules directly, without the game. A GooglePay subclass records
 * server checks and payment failures in lists instead of sending them, and a shared listener
 * records the results of the check and complete callbacks. Purchases are PurchaseRecord JSON whose
 * orderId is "GPA." plus the SDK order id, and check states travel as Counter counts. The last
 * test saves orders and purchases, waits for the worker thread to write both files, and then loads
 * them into a fresh plugin, as a restart would.
 */
package com.sf.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.billing.BillingUtils;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.googlepay.GooglePay;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.Counter;
import com.sf.sdk.session2.PurchaseRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules payment rests on: prices in cents, the server's check states, Play's response codes and the
 * saved orders and purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** "ok" for each success, the code of each failure. */
    private final List<Object> results = new ArrayList<>();
    /** Order ids of the purchases sent for a check. */
    private final List<String> checks = new ArrayList<>();
    /**
     * Shared by every callback under test, so results holds its outcomes and the plugin's
     * onPaymentFailed codes in the order they happened.
     */
    private final SFRequestResultListener<Counter> listener = new SFRequestResultListener<Counter>() {
        @Override
        public void onSuccess(Counter counter) {
            results.add("ok");
        }

        @Override
        public void onFailed(int code, String message) {
            results.add(code);
        }
    };

    /** The Google plugin, with its server checks and payment failures recorded instead of sent. */
    private GooglePay googlePay() {
        // fetchOrder is left empty, so the plugin sends no order request from these tests.
        GooglePay pay = new GooglePay() {
            @Override
            public void checkPurchase(BaseOrder purchase, SFRequestResultListener listener) {
                checks.add(purchase.getObfuscatedAccountId());
            }

            @Override
            public void fetchOrder(String uid, String orderId, SFResultListener listener) {
            }

            @Override
            public void onPaymentFailed(int code, String message) {
                results.add(code);
            }
        };
        pay.initialize(app, "Google");
        return pay;
    }

    private static BaseOrder purchase(String orderId) throws Exception {
        return new PurchaseRecord(new JSONObject().put("orderId", "GPA." + orderId).put("productId", "coin_100")
                .put("obfuscatedAccountId", orderId).put("obfuscatedProfileId", "100001").put("orderState", 2));
    }

    /** Whether the worker thread has written both entries to the stored file. */
    private static boolean saved(String name) {
        try {
            // Any read or parse failure, such as a file not yet written, counts as not saved.
            return new JSONArray(FileStorage.readFile("Google", name)).length() == 2;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server's check state is carried in the Counter's count.
     */
    private static Counter state(int state) {
        Counter counter = new Counter();
        counter.setCount(state);
        return counter;
    }

    @Test
    public void checkState1CreditsAnd2Or3FailWith1017ButOnly2IsKept() throws Exception {
        GooglePay pay = googlePay();
        // State 1 credits the purchase, so the listener gets "ok". States 2 and 3 both fail with
        // 1017, but only the state 2 purchase stays in purchaseMap under GPA.SF2.
        for (int state = 1; state <= 3; state++) {
            BaseOrder purchase = purchase("SF" + state);
            pay.purchaseMap.put(purchase.getOrderId(), purchase);
            new OrderCheckCallback(pay, listener, "100001", "SF" + state, purchase).onSuccess(state(state));
        }
        assertEquals(Arrays.asList("ok", 1017, 1017), results);
        assertEquals(Collections.singleton("GPA.SF2"), pay.purchaseMap.keySet());
    }

    @Test
    public void completeState1FinishesAnd2Or3FallBackToACheck() throws Exception {
        GooglePay pay = googlePay();
        for (int state = 1; state <= 3; state++) {
            BaseOrder purchase = purchase("SF" + state);
            pay.purchaseMap.put(purchase.getOrderId(), purchase);
            // At state 1, complete finishes the purchase and drops it from the map. At 2 or 3 the
            // plugin falls back to checkPurchase, which only records SF2 and SF3 here.
            new OrderCompleteCallback(pay, purchase, listener).onSuccess(state(state));
        }
        assertEquals(Collections.singletonList("ok"), results);
        assertEquals(Arrays.asList("SF2", "SF3"), checks);
        assertFalse(pay.purchaseMap.containsKey("GPA.SF1"));
    }

    @Test
    public void playResponseCodesMapToSdkCodes() throws Exception {
        // BillingResult's (int, String) constructor is reached by reflection with setAccessible,
        // so the test can build any response code.
        Constructor<BillingResult> result = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        result.setAccessible(true);
        // Each code goes through onPurchasesUpdated with no purchases and yields one
        // onPaymentFailed code: -3 becomes 2002 and each code after it steps up by one up to 12,
        // which becomes 2013. The unknown 99 and the trailing 0 both become 2001.
        int[] play = {-3, -2, -1, 1, 2, 3, 4, 5, 6, 7, 8, 12, 99, 0};
        GooglePay pay = googlePay();
        for (int code : play) {
            pay.onPurchasesUpdated(result.newInstance(code, ""), null);
        }
        assertEquals(Arrays.asList(2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2001, 2001), results);
        // Failed consumes and product queries map the same way.
        for (int i = 0; i < play.length - 1; i++) {
            // The loop stops before the trailing 0, so toSfCode is compared only on the thirteen
            // failure codes.
            assertEquals(results.get(i), BillingUtils.toSfCode(play[i]));
        }
    }

    @Test
    public void savedOrdersAreEncryptedAndEverySavedPurchaseIsResubmitted() throws Exception {
        GooglePay pay = googlePay();
        for (String id : new String[]{"SF1", "SF2"}) {
            SFOrder order = new SFOrder();
            order.setProductID("coin_100");
            order.setPrice("199");
            order.setOrderTime(System.currentTimeMillis());
            SFOrderResult orderResult = new SFOrderResult();
            orderResult.setOrderID(id);
            order.setOrderResult(orderResult);
            pay.orderMap.put(id, order);
            pay.purchaseMap.put("GPA." + id, purchase(id));
        }
        // Both saves write on a worker thread, so the loop below polls the two files for up to
        // five seconds.
        pay.saveOrders();
        pay.savePurchases();
        for (long end = System.currentTimeMillis() + 5000; !(saved("orders") && saved("purchases")) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The raw orders file must not contain the plain id SF1, which shows the saved orders are
        // encrypted.
        assertFalse(Files.readString(new File(app.getExternalFilesDir("Google"), "orders").toPath()).contains("SF1"));

        // A fresh plugin reads the same files, as after a restart.
        GooglePay restarted = googlePay();
        restarted.loadOrders();
        // Loading the purchases sends each saved one for a check, so checks gets SF1 and SF2.
        // Sorting removes any dependence on load order.
        restarted.loadPurchases();
        assertEquals(((SFOrder) pay.orderMap.get("SF2")).getOrderTime(), ((SFOrder) restarted.orderMap.get("SF2")).getOrderTime());
        Collections.sort(checks);
        assertEquals(Arrays.asList("SF1", "SF2"), checks);
        assertEquals(2, restarted.purchaseMap.size());
    }
}
