/*
 * Runs the shared part of a store payment flow. It tracks the in-progress order, a cache of
 * created orders keyed by order id, and store purchases still waiting for server confirmation;
 * orders and purchases are each saved as JSON through FileStorage. A purchase goes through
 * completePurchase, which saves it as state 2 and sends it to the server. On success it is marked
 * 3 and dropped; otherwise checkPurchase asks the server for its state. At start, loadPurchases
 * looks up each unfinished purchase in orderMap, so running loadOrders first lets it skip a server
 * fetch.
 */
package com.sf.sdk.payment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.order.OrderApi;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PaymentProcessor implements PaymentComponent {
	protected final List<Object> reportedOrderIds = new CopyOnWriteArrayList<>();
	/**
	 * Created orders keyed by order id: the result's order ID, or the id passed to fetchOrder.
	 * Written to the "orders" file by saveOrders.
	 */
	public final ConcurrentHashMap orderMap = new ConcurrentHashMap();

	/**
	 * Unfinished store purchases keyed by store order id. Each change is followed by savePurchases
	 * so the "purchases" file matches.
	 */
	protected final ConcurrentHashMap purchaseMap = new ConcurrentHashMap();
	/**
	 * Clears a stuck orderChecking flag so payOrder accepts new payments again.
	 */
	protected final Runnable resetCheckingTask = new Runnable() {
		@Override
		public void run() {
			if (orderChecking) {
				orderChecking = false;
				Logger.w("SFSDK", "Payment reset orderChecking.");
			}
		}
	};
	protected Context context;
	protected String appId;
	protected LoadingDialog loadingDialog;
	/**
	 * Weak, so the processor does not keep a finished activity alive; getActivity returns null
	 * once it has been collected.
	 */
	protected WeakReference activityRef;
	/**
	 * Non-null while a payment runs, and payOrder refuses new orders until then. It is cleared by
	 * onPaymentFailed, by onCheckResult outside a live payment, or by onPurchaseSuccess with a
	 * matching id.
	 */
	public SFOrder processingOrder;
	protected volatile List pendingProductIds;
	/**
	 * While true, payOrder shows a retry toast instead of starting. Cleared by onCheckResult,
	 * onPurchaseSuccess or resetCheckingTask.
	 */
	protected volatile boolean orderChecking;
	protected volatile boolean payAfterConnect;
	protected volatile boolean queryAfterConnect;


	public void bindActivity(Activity activity) {
		// When a different activity is bound, the old reference is dropped first. The new activity
		// is kept only if it is alive, so binding a finishing one leaves getActivity returning
		// null.
		if (this.activityRef != null && this.activityRef.get() != activity) {
			this.activityRef.clear();
			this.activityRef = null;
		}

		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			this.activityRef = new WeakReference(activity);
		}

	}

	@Override
	public void destroy() {
		this.cancel();
	}

	/**
	 * Restores orderMap from the "orders" file, skipping orders that have no result order ID. A
	 * parse error stops the loop and keeps the orders read so far.
	 */
	public void loadOrders() {
		try {
			String json = FileStorage.readFile(this.appId, "orders");
			if (!TextUtils.isEmpty(json)) {
				long time = System.currentTimeMillis();
				JSONArray array = new JSONArray(json);

				for (int i = 0; i < array.length(); ++i) {
					JSONObject obj = array.getJSONObject(i);
					SFOrder order = new SFOrder(obj);

					// only orders from the last seven days are kept
					if (time - order.getOrderTime() <= 604800000L) {
						SFOrderResult result = order.getOrderResult();
						if (result != null && !TextUtils.isEmpty(result.getOrderID())) {
							this.orderMap.put(result.getOrderID(), order);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void loadPurchases() {
		try {
			String json = FileStorage.readFile(this.appId, "purchases");
			if (!TextUtils.isEmpty(json)) {
				JSONArray array = new JSONArray(json);

				for (int i = 0; i < array.length(); ++i) {
					JSONObject obj = array.getJSONObject(i);
					BaseOrder purchase = this.buildOrder(obj);

					if (purchase.getOrderState() != 3) {
						String profileId = TextUtils.isEmpty(purchase.getObfuscatedProfileId()) ? this.getUserId() : purchase.getObfuscatedProfileId();
						final String accountId = purchase.getObfuscatedAccountId();
						final SFOrder sfOrder = (SFOrder) this.orderMap.get(accountId);
						this.purchaseMap.put(purchase.getOrderId(), purchase);
						if (sfOrder != null) {
							this.resubmitOrder(purchase, sfOrder, accountId);
							// The cached order is enough to resubmit, so no fetch is needed.
							continue;
						}

						final BaseOrder finalPurchase = purchase;

						this.fetchOrder(profileId, accountId, new SFResultListener() {
							@Override
							public void onResult(Object result) {
								// The result can be null when the query fails or returns nothing.
								resubmitOrder(finalPurchase, (SFOrder) result, accountId);
							}
						});
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dialog calls must run on the main thread, so a call from another thread re-posts itself
	 * there. Exceptions while dismissing are swallowed.
	 */
	public void dismissLoading() {
		if (AppExecutors.isMainThread()) {
			try {
				if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
					this.loadingDialog.dismiss();
				}

				this.loadingDialog = null;
			} catch (Exception ignored) {
			}
		} else {
			AppExecutors.executeOnMainThread(new Runnable() {
				public void run() {
					dismissLoading();
				}
			});
		}

	}

	public Activity getActivity() {
		return this.activityRef == null ? null : (Activity) this.activityRef.get();
	}

	/**
	 * Null when no user is signed in; payOrder treats that as not logged in.
	 */
	public String getUserId() {
		SFUser user = SFPlatformImpl.getInstance().getCurrentUser();
		return user == null ? null : user.getUid();
	}

	/**
	 * True only while a payment started by payOrder is live: an activity is still bound and
	 * processingOrder is set. Callers log a false result as coming from a check of an earlier
	 * purchase.
	 */
	public boolean isNormalPay() {
		Activity activity = this.getActivity();
		if (activity == null) {
			Logger.i("SFSDK", "Sdk pay activity is null. check in isNormalPay");
		}

		if (this.processingOrder == null) {
			Logger.i("SFSDK", "Sdk processingOrder is null. check in isNormalPay");
		}

		return activity != null && this.processingOrder != null;
	}

	/**
	 * Writes a snapshot of orderMap on a worker thread. An empty map is written as an empty
	 * string, which loadOrders reads as nothing to load.
	 */
	public void saveOrders() {
		AppExecutors.executeOnWorkerThread(new Runnable() {
			public void run() {
				try {
					Collection orders = orderMap.values();
					JSONArray array = new JSONArray();
					Iterator i = orders.iterator();

					while (i.hasNext()) {
						SFOrder order = (SFOrder) i.next();
						array.put(order.toJSONObject());
					}

					String json = array.length() > 0 ? array.toString() : "";
					FileStorage.writeFile(appId, "orders", json);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Works like saveOrders for purchaseMap. The snapshot is taken when the worker runs, so
	 * callers change the map before calling this.
	 */
	public void savePurchases() {
		AppExecutors.executeOnWorkerThread(new Runnable() {
			public void run() {
				try {
					JSONArray array = new JSONArray();
					Collection purchases = PaymentProcessor.this.purchaseMap.values();
					Iterator purchaseIterator = purchases.iterator();

					while (purchaseIterator.hasNext()) {
						BaseOrder purchase = (BaseOrder) purchaseIterator.next();
						array.put(purchase.toJson());
					}

					String json = array.length() > 0 ? array.toString() : "";
					FileStorage.writeFile(PaymentProcessor.this.appId, "purchases", json);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Shows the dialog only when the bound activity is alive; otherwise loadingDialog keeps its
	 * previous value.
	 */
	protected void showLoading() {
		if (AppExecutors.isMainThread()) {
			Activity activity = this.getActivity();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				this.loadingDialog = new LoadingDialog(activity);
				this.loadingDialog.show();
			}
		} else {
			AppExecutors.executeOnMainThread(new Runnable() {
				public void run() {
					PaymentProcessor.this.showLoading();
				}
			});
		}

	}

	/**
	 * Starts a payment only if a user is signed in, the activity is alive, no order is in progress
	 * and no check is running. The last two cases only log, and a running check also shows a
	 * toast. On start it records the order, binds the activity and hands off to onOrderCreated.
	 */
	@Override
	public void payOrder(Activity activity, SFOrder order) {

		if (TextUtils.isEmpty(this.getUserId())) {
			UiUtils.showStringToast(activity, R.string.sf_user_not_login);
			return;
		}
		Logger.i("SFSDK", "Payment start...");


		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

			if (SFPlatformImpl.getInstance().getCurrentUser() == null) {
				return;
			}

			if (this.processingOrder != null) {
				Logger.w("SFSDK", "Payment canceled, a pay task already in process. productId:" + order.getProductID());
			} else if (this.orderChecking) {
				Logger.w("SFSDK", "Payment now is checking order, please retry later.");
				Toast.makeText(activity, this.getStringRes(R.string.sf_pay_checking), Toast.LENGTH_LONG).show();
			} else {
				this.processingOrder = order;
				this.bindActivity(activity);
				this.onOrderCreated(order);
			}
		}

	}

	/**
	 * Reports a failed check. During a live payment it goes through onPaymentFailed with the code
	 * and a null message; otherwise it clears the in-progress order and the dialog.
	 */
	public void onCheckResult(int result) {
		if (this.orderChecking) {
			this.orderChecking = false;
		}

		if (this.isNormalPay()) {
			this.onPaymentFailed(result, null);
		} else {
			this.processingOrder = null;
			this.dismissLoading();
			Logger.e("SFSDK", "Sdk check failed order. pay failed.");
		}

	}


	/**
	 * Asks the server for a purchase's state and reports the answer to listener through
	 * OrderCheckCallback. The profile id is used, or the current user's id when it is empty.
	 */
	public void checkPurchase(BaseOrder purchase, final SFRequestResultListener listener) {
		String uid = TextUtils.isEmpty(purchase.getObfuscatedProfileId()) ? this.getUserId() : purchase.getObfuscatedProfileId();
		final String accountId = purchase.getObfuscatedAccountId();
		OrderApi.checkOrder(uid, accountId, purchase, new OrderCheckCallback(this, listener, uid, accountId, purchase));
	}


	/**
	 * Orders without a result order ID are skipped, since that ID is the map key.
	 */
	public void cacheOrder(SFOrder order) {
		SFOrderResult result = order.getOrderResult();
		if (result != null && !TextUtils.isEmpty(result.getOrderID())) {
			this.orderMap.put(result.getOrderID(), order);
			this.saveOrders();
		}
	}


	/**
	 * Needs initialize to have set context first; otherwise it throws NullPointerException.
	 */
	public String getStringRes(int resId) {
		return this.context.getString(resId);
	}


	/**
	 * Sends a store purchase to the server for completion. If the account id, order id, product id
	 * or token is empty, only the dialog is dismissed and listener is never called. Otherwise the
	 * purchase is saved as state 2 before the request. If the app stops before the reply,
	 * loadPurchases resubmits it.
	 */
	public void completePurchase(BaseOrder purchase, final SFRequestResultListener listener) {

		String uid = TextUtils.isEmpty(purchase.getObfuscatedProfileId()) ? this.getUserId() : purchase.getObfuscatedProfileId();
		String accountId = purchase.getObfuscatedAccountId();
		if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(purchase.getOrderId()) || TextUtils.isEmpty(purchase.getProductId()) || TextUtils.isEmpty(purchase.getPurchaseToken())) {
			this.dismissLoading();
			return;
		}
		purchase.setOrderState(2);
		this.purchaseMap.put(purchase.getOrderId(), purchase);
		this.savePurchases();
		OrderApi.completeOrder(uid, accountId, purchase, new OrderCompleteCallback(this, purchase, listener));
	}

	/**
	 * Only logs the outcome; nothing waits on it.
	 */
	public void updateOrderInfo(final SFOrderResult orderResult) {
		OrderApi.updateOrderInfo(orderResult, new Callback<Void>() {
			@Override
			public void onSuccess(Void data) {
				Logger.i("SFSDK", "Sdk update order info success. orderId:" + orderResult.getOrderID());
			}

			@Override
			public void onFailed(int code, String message) {
				Logger.e("SFSDK", "Sdk update order info failed. code:" + code + ", message:" + message);
			}
		});
	}


	/**
	 * Reports the failure while processingOrder is still set, so the event carries the order, and
	 * clears it afterwards.
	 */
	public void onPaymentFailed(int code, String message) {
		this.dismissLoading();

		AnalyticsManager.getInstance().notifyPaymentEvent("sdk_payment_failed", this.processingOrder, code, message);

		PaymentManager.getInstance().onPaymentFailed(code, message);
		this.processingOrder = null;
	}


	/**
	 * Finishes a purchase identified by accountId, which is the orderMap key. A cached order with
	 * a result is reported as a purchase event. When listenerCallback is true, PaymentManager is
	 * also told; resubmitOrder passes false. Finally the cached order is removed and orders are
	 * saved.
	 */
	public void onPurchaseSuccess(String accountId, boolean listenerCallback) {


		this.dismissLoading();
		if (this.orderChecking) {
			this.orderChecking = false;
		}

		SFOrder order = accountId == null ? null : (SFOrder) this.orderMap.get(accountId);
		SFOrderResult result;

		if (order != null && (result = order.getOrderResult()) != null) {

			AnalyticsManager.getInstance().notifyPaymentEvent("sdk_purchase_success", order);


			if (listenerCallback) {
				PaymentManager.getInstance().onPaymentSuccess(order);
			}

		}

		if (!this.isNormalPay()) {
			Logger.i("SFSDK", "Sdk check failed order. pay success.");
		}

		// A different in-progress order stays active, for example a new payment started while an
		// old purchase was being resubmitted.
		result = this.processingOrder == null ? null : this.processingOrder.getOrderResult();
		if (result != null && TextUtils.equals(accountId, result.getOrderID())) {
			this.processingOrder = null;
		}

		if (!TextUtils.isEmpty(accountId)) {
			this.orderMap.remove(accountId);
			this.saveOrders();
		}

	}

	/**
	 * Checks again a purchase left from an earlier session. On success it finishes the purchase
	 * without a PaymentManager success callback.
	 */
	public void resubmitOrder(BaseOrder purchase, SFOrder order, final String accountId) {
		AnalyticsManager.getInstance().notifyPaymentEvent("sdk_resubmit_order", order);

		this.checkPurchase(purchase, new SFRequestResultListener() {
			public void onFailed(int resultCode, String message) {
			}

			@Override
			public void onSuccess(Object result) {

				onPurchaseSuccess(accountId, false);
			}
		});
	}

	/**
	 * Queries an order by id and caches a non-null result under that id. On failure it falls back
	 * to the cached order or null, so listener is called in both cases. The null check is needed
	 * because ConcurrentHashMap rejects null keys.
	 */
	public void fetchOrder(String uid, final String orderId, final SFResultListener listener) {
		OrderApi.queryOrder(uid, orderId, new Callback<SFOrder>() {
			@Override
			public void onFailed(int code, String message) {
				listener.onResult(orderId == null ? null : (SFOrder) orderMap.get(orderId));
			}

			@Override
			public void onSuccess(SFOrder data) {
				if (data != null) {
					PaymentProcessor.this.orderMap.put(orderId, data);
				}

				listener.onResult(data);
			}
		});
	}


	@Override
	public boolean isPaying() {

		return this.processingOrder != null;
	}


	@Override
	public boolean isReady() {

		return true;
	}


	/**
	 * Must run before loadOrders, loadPurchases, the save methods and getStringRes, which use
	 * appId and context.
	 */
	@Override
	public void initialize(Context context, String appId) {
		this.appId = appId;
		this.context = context;
	}


}
