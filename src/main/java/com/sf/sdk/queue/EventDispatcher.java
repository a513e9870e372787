/*
 * Queues analytics events per token and delivers them to a remote service on two background
 * Handler threads. A saved event goes to the save thread, which inserts it into the shared
 * EventStore. Depending on the stored count and the token's batch size, it then asks the send
 * thread for an immediate pass or a delayed one. The send thread reads stored events in batches,
 * posts them, deletes them on success, and after each pass schedules the next one at the flush
 * interval; it also posts single events directly, without storing them. Both threads synchronize
 * on the store object, and the send thread's check-then-post steps on its queue are guarded by one
 * lock.
 */
package com.sf.sdk.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sf.sdk.analytics.AnalyticsClock;
import com.sf.sdk.analytics.http.HttpRemoteService;
import com.sf.sdk.analytics.http.RemoteService;
import com.sf.sdk.analytics.utils.SFAnalyticsException;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.device.ServerClock;
import com.sf.sdk.device.TimeUtils;
import com.sf.sdk.platform.NetworkMonitor;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance starts its own save and send threads in its constructor, and each instance's
 * threads use the store returned by EventStore.getInstance.
 */
public class EventDispatcher {
    /**
     * The log tag.
     */
    private static final String LOG_TAG = "SFSDK";


    /**
     * The default max interval of sending message.
     */
    private static final int DEFAULT_FLUSH_INTERVAL = 15 * 1000;

    /**
     * The default max number of message count to send.
     */
    private static final int DEFAULT_BATCH_SIZE = 20;

    /**
     * Sending now.
     */
    private final Map<String, Boolean> sendingTokens = new ConcurrentHashMap<>();

    /**
     * Passed to the store, to every config lookup and to the server clock that supplies the
     * retention period.
     */
    private final Context context;

    /**
     * Shared by both worker threads; every access in this class synchronizes on this object, so
     * insert, fetch, remove, clear and expire never interleave.
     */
    private final EventStore store;

    /**
     * Work to the thread of sending message.
     */
    private final SendWorker sendWorker;

    /**
     * Work to the thread of storing message.
     */
    private final SaveWorker saveWorker;

    /**
     * Creates the dispatcher and clears the expired messages.
     *
     * @param context the context
     */
    public EventDispatcher(Context context) {
        this.context = context;
        this.store = EventStore.getInstance(this.context);
        // SendWorker's constructor calls createRemoteService, so an override of that method runs
        // here, before any subclass field initializers have run.
        this.sendWorker = new SendWorker();
        this.saveWorker = new SaveWorker();
        // Only queues the expiry; the constructor returns without waiting for it.
        this.sendWorker.flushExpired();
    }

    /**
     * Falls back to 15000 ms only when no config is found; otherwise the config's value is used as
     * is, and a negative value is treated by sendMessageDelayed as no delay.
     */
    protected int getFlushInterval(String token) {
        AnalyticsClock config = getConfig(token);
        return null == config ? DEFAULT_FLUSH_INTERVAL : config.getFlushInterval();
    }

    /**
     * Delivers one event through the EVENT_SEND_NOW case on the send thread; ignored events are
     * dropped here and again in SendWorker.send, and the caller never sees the outcome.
     */
    public void sendEvent(AnalyticsEvent event) {
        if (event.ignored) {
            return;
        }
        sendWorker.send(event);
    }

    /**
     * Unlike sendEvent this does not check the ignored flag, so ignored events are still inserted;
     * the save handler only skips the batch check for them.
     */
    public void saveEvent(AnalyticsEvent event) {
        saveWorker.save(event);
    }


    /**
     * Same fallback rule as the interval: 20 only when no config is found for the token.
     */
    protected int getBatchSize(String token) {
        AnalyticsClock config = getConfig(token);
        return null == config ? DEFAULT_BATCH_SIZE : config.getBatchSize();
    }

    /**
     * Looked up afresh on every call from both threads, so a changed config takes effect on the
     * next save or pass. When it returns null, the interval and batch getters use their defaults.
     */
    protected AnalyticsClock getConfig(String token) {
        return AnalyticsClock.forToken(context, token);
    }

    /**
     * Requests a batch pass for the token without waiting for the flush interval.
     */
    public void flushToken(String token) {
        saveWorker.requestFlush(token);
    }

    /**
     * Posts the event once through the EVENT_POST_ONCE case: the result is only logged, and a
     * failed post leaves no stored copy, unlike sendEvent.
     */
    public void sendEventNow(AnalyticsEvent event) {
        if (event.ignored) {
            return;
        }
        sendWorker.sendNow(event);
    }

    /**
     * Called once from the SendWorker constructor; that one instance serves every post made on the
     * send thread.
     */
    protected RemoteService createRemoteService() {
        return new HttpRemoteService();
    }

    /**
     * Owns the save thread; every insert and every per-token mark goes through its single handler,
     * so they run one at a time in queue order.
     */
    private class SaveWorker {
        /**
         * The worker of management message.
         */
        private final Handler handler;
        /**
         * Codes for the save handler only; they overlap the send handler's codes by value, which
         * is harmless because each handler reads only its own queue.
         */
        private static final int ACTION_TOKEN_SAVE = 0;
        private static final int ACTION_TOKEN_DEACTIVATE = 1;
        private static final int ACTION_TOKEN_FLUSH = 2;
        private static final int ACTION_TOKEN_ACTIVATE = 3;

        SaveWorker() {
            // start() has to come before getLooper(), which blocks until the new thread has
            // prepared its looper.
            HandlerThread thread = new HandlerThread("analytics.sdk.SaveMessageWorker", Thread.MIN_PRIORITY);
            thread.start();
            handler = new SaveHandler(thread.getLooper());
        }

        /**
         * Queues an immediate send, routed through the save thread so it runs after the saves
         * already queued there.
         */
        void requestFlush(String token) {
            Message message = Message.obtain();
            message.what = ACTION_TOKEN_FLUSH;
            message.obj = token;
            handler.sendMessage(message);
        }

        /**
         * Save message to the database.
         *
         * @param event the event.
         */
        void save(AnalyticsEvent event) {
            Message message = Message.obtain();
            message.what = ACTION_TOKEN_SAVE;
            message.obj = event;
            if (null != handler) {
                handler.sendMessage(message);
            }
        }

        /**
         * Chooses between sending now and later: with a batch size of 20, an insert count of 20
         * makes requestSend post a send at once, while a count of 7 makes scheduleSend post one
         * after the flush interval, 15000 ms by default. A failed insert's negative count takes
         * the delayed branch whenever the batch size is positive.
         */
        private void checkBatch(String token, int count) {
            if (count >= getBatchSize(token)) {
                sendWorker.requestSend(token);
            } else {
                sendWorker.scheduleSend(token, getFlushInterval(token));
            }
        }

        private class SaveHandler extends Handler {

            /**
             * Tokens whose saves are dropped; filled by the deactivate case and emptied by the
             * activate case, both on this thread, so the list needs no lock.
             */
            private final List<String> queuedTokens = new ArrayList<>();

            SaveHandler(Looper looper) {
                super(looper);
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_TOKEN_SAVE: {
                        try {
                            AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                            if (event == null) {
                                return;
                            }
                            String token = event.token;
                            // A token held in queuedTokens has its events discarded before any
                            // store write.
                            if (queuedTokens.contains(token)) {
                                return;
                            }

                            // Each stored row gets a fresh random uuid; a failed put is swallowed
                            // and the row is stored without it.
                            JSONObject eventData = event.toJson();
                            try {
                                eventData.put("uuid", UUID.randomUUID().toString());
                            } catch (JSONException ignore) {
                            }

                            int count;
                            synchronized (store) {
                                count = store.insert(eventData, EventStore.Table.EVENTS, token);
                            }
                            // A negative count from insert marks a failed write; it is only
                            // logged, and the batch check below still runs.
                            if (count < 0) {
                                Logger.w(LOG_TAG, "Analytics ==> Saving data to database failed.");
                            } else {
                                Logger.i(LOG_TAG, "Analytics ==> Enqueue data(" +
                                        TimeUtils.truncate(token, 4) + "):\n" +
                                        eventData.toString(4));
                            }

                            // Ignored events are stored but never start a send on their own.
                            if (!event.ignored) {
                                checkBatch(token, count);
                            }
                        } catch (Exception e) {
                            Logger.w(LOG_TAG, "Analytics ==> " +
                                    "Exception occurred while saving data to database: " + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Stops delivery for a token: queued sends are cancelled, pending flushes
                    // removed, the token marked so later saves are dropped, and its stored events
                    // cleared.
                    case ACTION_TOKEN_DEACTIVATE: {
                        String token = (String) msg.obj;
                        if (null == token) {
                            return;
                        }
                        // cancelSend puts its message at the front of the send queue, so the
                        // cancel runs before sends already waiting there.
                        sendWorker.cancelSend(token);

                            synchronized (handler) {
                                handler.removeMessages(ACTION_TOKEN_FLUSH, token);
                                queuedTokens.add(token);
                            }

                        synchronized (store) {
                                store.clear(EventStore.Table.EVENTS, (String) msg.obj);
                        }
                        break;
                    }
                    case ACTION_TOKEN_FLUSH: {
                        // Goes through requestSend, which skips the post while a SENDING marker
                        // shows a pass in progress.
                        sendWorker.requestSend((String) msg.obj);
                        break;
                    }
                    case ACTION_TOKEN_ACTIVATE: {
                        String token = (String) msg.obj;
                        // ArrayList.remove drops only the first matching entry, so a token added
                        // twice stays marked after one activate.
                        queuedTokens.remove(token);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Owns the send thread. Per token its queue can hold SEND requests, possibly delayed, a
     * SENDING marker while a pass runs, and single-event posts; SEND and SENDING entries are
     * checked and changed only under lock.
     */
    private class SendWorker {
        /**
         * The worker of sending message.
         */
        private final Handler handler;


        /**
         * The remote service to send message.
         */
        private final RemoteService remoteService;

        /**
         * Guards the message queue of the handler.
         */
        private final Object lock = new Object();

        private final Map<String, Object> pending = new HashMap<>();

        SendWorker() {

            HandlerThread thread = new HandlerThread("analytics.sdk.SendMessageWorker", Thread.MIN_PRIORITY);
            thread.start();
            handler = new SendHandler(thread.getLooper());
            remoteService = createRemoteService();
        }

        /**
         * Posts a SEND at once unless a SENDING marker is queued. It does not look for queued SEND
         * entries, so a second SEND can be added; the SEND case removes queued ones when a pass
         * starts. Handler matches the token by reference.
         */
        void requestSend(String token) {
            synchronized (lock) {
                if (null != handler) {

                    if (!handler.hasMessages(ACTION_TOKEN_SENDING, token)) {
                        Message message = Message.obtain();
                        message.what = ACTION_TOKEN_SEND;
                        message.obj = token;
                        handler.sendMessage(message);
                    }
                }
            }
        }

        /**
         * Clear the expired messages.
         */
        void flushExpired() {
            Message message = Message.obtain();
            message.what = FLUSH_EXPIRED;
            handler.sendMessage(message);
        }

        static final int ACTION_TOKEN_SEND = 0;
        static final int ACTION_TOKEN_SENDING = 1;
        static final int ACTION_TOKEN_DELETE = 2;
        static final int ACTION_TOKEN_CANCEL = 3;
        static final int EVENT_POST_ONCE = 4;


        static final int EVENT_SEND_NOW = 5;
        static final int FLUSH_EXPIRED = 6;

        void send(AnalyticsEvent event) {
            if (null == event) {
                return;
            }

            if (event.ignored) {
                return;
            }
            Message message = Message.obtain();
            message.what = EVENT_SEND_NOW;
            message.obj = event;
            handler.sendMessage(message);
        }

        /**
         * Null or empty tokens are ignored. The cancel removes SEND entries, delayed ones
         * included, but leaves a SENDING marker, so a pass already running finishes and then
         * schedules its own next SEND.
         */
        void cancelSend(String token) {
            if (!TextUtils.isEmpty(token)) {
                Message message = Message.obtain();
                message.what = ACTION_TOKEN_CANCEL;
                message.obj = token;
                handler.sendMessageAtFrontOfQueue(message);
            }
        }

        void sendNow(AnalyticsEvent event) {
            if (null == event) {
                return;
            }

            if (event.ignored) {
                return;
            }
            Message message = Message.obtain();
            message.what = EVENT_POST_ONCE;
            message.obj = event;
            handler.sendMessage(message);
        }

        /**
         * Schedule the delayed message.
         */
        void scheduleSend(String token, long delay) {
            // A delayed send is added only when the token has neither a SEND nor a SENDING entry,
            // so the first save starts the timer and later saves don't push it back: saves at 0 s
            // and 10 s with a 15 s interval both leave at 15 s. An IllegalStateException from the
            // post is logged rather than thrown.
            synchronized (lock) {
                if (null != handler) {
                    if (!handler.hasMessages(ACTION_TOKEN_SEND, token) && !handler.hasMessages(ACTION_TOKEN_SENDING, token)) {
                        Message message = Message.obtain();
                        message.what = ACTION_TOKEN_SEND;
                        message.obj = token;
                        try {
                            handler.sendMessageDelayed(message, delay);
                        } catch (IllegalStateException e) {
                            Logger.w(LOG_TAG, "Analytics ==> The app might be quiting: " + e.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * The worker of sending message.
         */
        private class SendHandler extends Handler {

            SendHandler(Looper looper) {
                super(looper);
            }


            @SuppressWarnings("ConstantConditions")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_TOKEN_SEND: {

                        String token = (String) msg.obj;

                        AnalyticsClock config = getConfig(token);
                        // Without a config the pass ends with no reschedule, so the token's
                        // periodic passes stop until a new save or flush posts another SEND.
                        if (config == null) {
                            Logger.w(LOG_TAG, "Analytics ==> " +
                                    "Could found config object for token. Canceling...");
                            return;
                        }

                        // The SENDING message posted here is never handled on this thread.
                        // While it waits in the queue it marks the token as being sent, so
                        // requestSend and scheduleSend skip the token until it is removed below.
                        // Queued sends for the token are dropped in the same locked step, so no
                        // check-then-post from another thread can slip between.
                        synchronized (lock) {
                            Message sendingMsg = Message.obtain();
                            sendingMsg.what = ACTION_TOKEN_SENDING;
                            sendingMsg.obj = token;
                            handler.sendMessage(sendingMsg);
                            removeMessages(ACTION_TOKEN_SEND, token);
                        }

                        try {

                            sendForConfig(config);

                        } catch (RuntimeException e) {
                            Logger.w(LOG_TAG, "Analytics ==> Sending data to server failed " +
                                    "due to unexpected exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        // Removing the marker and scheduling the next pass happen in one lock
                        // hold, so another thread never sees the token idle with no SEND queued.
                        // This keeps each token on a cycle of one pass per flush interval for as
                        // long as it has a config.
                        synchronized (lock) {
                            removeMessages(ACTION_TOKEN_SENDING, token);

                            scheduleSend(token, getFlushInterval(token));
                        }

                        break;
                    }
                    case EVENT_POST_ONCE: {
                        try {
                            AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                            if (null == event) {
                                return;
                            }

                            JSONObject eventData = event.toJson();

                            postEvent(getConfig(event.token), eventData);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG, "Analytics ==> " +
                                    "Exception occurred while sending message to Server: " + e.getMessage());
                        }
                        break;
                    }
                    case FLUSH_EXPIRED: {
                        // The cutoff is local time minus the retention period: events older than
                        // it (10 days by default) are dropped. Posted from the constructor, this
                        // is the first message the send thread handles.
                        synchronized (store) {
                            store.expire(System.currentTimeMillis() - ServerClock.getInstance(context).getRetentionMillis(),
                                    EventStore.Table.EVENTS);
                        }
                        break;
                    }
                    case ACTION_TOKEN_CANCEL:
                        String token = (String) msg.obj;
                        // The null check matters because removeMessages with a null object removes
                        // SEND entries for every token.
                        if (null == token) {
                            return;
                        }
                        synchronized (lock) {
                            removeMessages(ACTION_TOKEN_SEND, msg.obj);
                        }
                        break;
                    case EVENT_SEND_NOW: {
                        try {
                            AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                            if (null == event) {
                                return;
                            }

                            AnalyticsClock config = getConfig(event.token);
                            // Local-only configs never post from here; the event is stored and
                            // leaves with a later batch.
                            if (config.isLocalOnly()) {
                                saveEvent(event);
                            } else {
                                try {
                                    JSONObject eventData = event.toJson();
                                    postEventStrict(config, eventData);

                                } catch (Exception e) {
                                    Logger.e(LOG_TAG, "Analytics ==> " +
                                            "Exception occurred while sending message to Server: " + e.getMessage());
                                    // With throwOnError the wrapped exception reaches the outer
                                    // catch below, which prints it. Otherwise only configs that
                                    // are not retryable store the event for a later batch; with
                                    // retryable set, the event is not stored.
                                    if (config.isThrowOnError()) {
                                        throw new SFAnalyticsException(e);
                                    } else {
                                        if (!config.isRetryable()) {
                                            saveEvent(event);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }


                }
            }
        }

        /**
         * Sends a one-element array, so the body has the same shape as a batch. An empty config
         * token returns with no post and no exception. A response without code reads as 1, so
         * {"msg":"ok"} fails and only {"code":0} succeeds; a body that is not JSON throws
         * JSONException.
         */
        private void postEventStrict(AnalyticsClock config, JSONObject eventData) throws Exception {
            if (TextUtils.isEmpty(config.getToken())) {
                return;
            }

            JSONArray infos = new JSONArray();
            infos.put(eventData);
            Map<String, String> requestMap = buildRequest(infos);

            String result = remoteService.post(config, requestMap);
            JSONObject response = new JSONObject(result);
            int code = response.optInt("code", 1);

            if (code != 0) {
                throw new SFAnalyticsException("Analysis data reported failed! code:" + code);
            } else {
                Logger.i(LOG_TAG, "Analytics ==> " + "Analysis data reported successfully!");
            }
        }

        /**
         * Builds the same request as postEventStrict, but a non-zero code is only logged; only
         * transport or parsing failures throw.
         */
        private void postEvent(AnalyticsClock config, JSONObject eventData) throws Exception {
            if (TextUtils.isEmpty(config.getToken())) {
                return;
            }

            JSONArray infos = new JSONArray();
            infos.put(eventData);
            Map<String, String> requestMap = buildRequest(infos);

            String result = remoteService.post(config, requestMap);
            JSONObject response = new JSONObject(result);
            int code = response.optInt("code", 1);

            if (code == 0) {
                Logger.i(LOG_TAG, "Analytics ==> " + "Analysis data reported successfully!");
            } else {
                Logger.e(LOG_TAG, "Analytics ==> " + "Analysis data reported failed!");
            }
        }

        /**
         * Performs the sending message.
         *
         * @param config the configuration object.
         */
        private void sendForConfig(AnalyticsClock config) {
            sendEvents(config.getToken(), config);
        }

        // Sends the stored events of the token in batches of 50 until none are left or a batch fails
        private void sendEvents(String token, AnalyticsClock config) {

            if (null == config) {
                Logger.w(LOG_TAG, "Analytics ==> " +
                        "Could found config object for sendToken. Canceling...");
                return;
            }

            if (TextUtils.isEmpty(config.getToken())) {
                return;
            }

            Boolean isSending;
            synchronized (sendingTokens) {
                isSending = sendingTokens.get(token);
            }

            // A true entry ends the pass; the SEND case still reschedules, so the token is tried
            // again one flush interval later.
            if (null != isSending) {
                if (isSending) {
                    return;
                }
            }


            try {


                // No connection or a disallowed network type ends the pass with the events kept.
                // If either check throws, the exception is printed and sending goes ahead anyway.
                if (!NetworkMonitor.getInstance().isConnected()) {
                    return;
                }
                if (!config.allowsNetwork(NetworkMonitor.getInstance().getNetworkType())) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean removeEvents;
            while (true) {
                String[] eventsArray;
                synchronized (store) {
                    // fetch returning null ends the loop; otherwise element 0 is the id passed to
                    // removeEvents and element 1 is the rows as JSON array text.
                    eventsArray = store.fetch(EventStore.Table.EVENTS, token, 50);
                }

                if (null == eventsArray) {
                    return;
                }

                String last_id = eventsArray[0];
                String eventsData = eventsArray[1];


                Throwable throwable = null;
                String errMsg = null;
                int left = 0;
                removeEvents = false;
                try {
                    // Stored text that won't parse throws JSONException here, which, like a
                    // response that won't parse, deletes the batch so the next fetch moves past
                    // it.
                    Map<String, String> requestMap = buildRequest(new JSONArray(eventsData));
                    if (Logger.showHttpLog) {
                        Logger.d(LOG_TAG, "Analytics ==> Send event, Request = " + new JSONObject(requestMap).toString(4));
                    }
                    String ret = remoteService.post(config, requestMap);
                    JSONObject ret_json = new JSONObject(ret);
                    if (Logger.showHttpLog) {
                        Logger.d(LOG_TAG, "Analytics ==> Send event, Response =" + ret_json.toString(4));
                    }
                    // Only code 0 counts as success; a missing code reads as 1, so the batch is
                    // kept and the loop ends until the next pass.
                    if (ret_json.optInt("code", 1) == 0) {
                        removeEvents = true;
                        Logger.i(LOG_TAG, "Analytics ==> Analysis data reported successfully!");
                    } else {
                        Logger.e(LOG_TAG, "Analytics ==> Analysis data reported failed!");
                        removeEvents = false;
                    }
                } catch (RemoteService.ServiceUnavailableException e) {
                    removeEvents = false;
                    errMsg = "Cannot post message to [" + config.getUrl() + "] due to " + e.getMessage();
                } catch (MalformedInputException e) {
                    removeEvents = false;
                    errMsg = "Cannot interpret " + config.getUrl() + " as a URL." + " The data will be deleted.";
                } catch (IOException e) {
                    removeEvents = false;
                    errMsg = "Cannot post message to [" + config.getUrl() + "] due to " + e.getMessage();
                } catch (JSONException e) {
                    removeEvents = true;
                    errMsg = "Cannot post message due to JSONException, the data will be deleted";
                } catch (Throwable tr) {
                    // The events are only removed when the failure came after a successful report
                    throwable = tr;
                } finally {
                    if (!TextUtils.isEmpty(errMsg)) {
                        Logger.e(LOG_TAG, "Analytics ==> " + errMsg);
                    }
                    if (removeEvents) {
                        synchronized (store) {
                            left = store.removeEvents(last_id, EventStore.Table.EVENTS, token);
                        }
                        Logger.i(LOG_TAG, "Analytics ==> " + String.format(Locale.US,
                                "Events flushed. [left = %d]", left));
                    }
                    if (null != throwable) {
                        throw sneakyThrow(throwable);
                    }
                }
                // Worked example with 120 stored rows: batches go out as 50, 50 and 20; if
                // removeEvents reports 70 left, the loop fetches again, and at 0 it returns. Any
                // kept batch also ends the pass.
                if (!removeEvents || left <= 0) {
                    return;
                }
            }


        }

        /**
         * Build regular parameters.
         *
         * @param infos the message.
         * @return the request parameters.
         */
        private Map<String, String> buildRequest(JSONArray infos) {
            // LinkedHashMap keeps insertion order, data then flush_time, for whatever iterates the
            // map.
            Map<String, String> requestMap = new LinkedHashMap<>();

            requestMap.put("data", infos.toString());
            // flush_time is the device time in ms when the request is built, not when the events
            // were saved.
            requestMap.put("flush_time", String.valueOf(System.currentTimeMillis()));
            return requestMap;
        }

        /**
         * Rethrows the throwable without declaring it.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves
            // unchanged; at the call site T is inferred as RuntimeException, so no throws clause
            // is needed and throw sneakyThrow(t) ends the branch for the compiler.
            throw (T) throwable;
        }
    }
}
