/*
 * Resolves a domain name to an address from cached HTTP DNS responses, and starts an asynchronous
 * DnsApi query when no usable answer is held. resolve first asks getValidAnswer. On a miss it
 * throttles queries with a per-domain start time and a 30-second window. The query callback stores
 * responses that have answers and sends an analytics end event. The maps are guarded by one lock
 * object, which the calling thread and the callback share. The single instance is created lazily
 * and reached through getInstance.
 */
package com.sf.sdk.dns;

import android.os.SystemClock;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.net.DnsApi;
import com.sf.sdk.platform.NetworkMonitor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP DNS cache.
 */
public class DnsCache {

    /**
     * Minimum gap between two queries for the same domain; e.g. a query started at 100000 ms
     * blocks new queries until elapsedRealtime reaches 130000.
     */
    private static final Long ttlMillis = 30 * 1000L;
    private final Object lock = new Object();
    /**
     * Start time of the last query per domain, in elapsedRealtime milliseconds; entries are
     * overwritten but never removed.
     */
    private final Map<String, Long> fetchTimes = new LinkedHashMap<>();
    private final Map<String, DnsResponse> responses = new LinkedHashMap<>();
    private final Map<String, Object> pending = new LinkedHashMap<>();

    private boolean isRecentlyFetched(String domain) {
        synchronized (lock) {
            Long fetchTime = fetchTimes.get(domain);
            // Uses the monotonic clock, so changes to the wall clock neither shorten nor stretch
            // the window.
            return fetchTime != null && SystemClock.elapsedRealtime() - fetchTime < ttlMillis;
        }
    }

    /**
     * Callers must hold lock; the only caller, getValidAnswer, does.
     */
    private void evict(String domain) {
        responses.remove(domain);
    }

    public String resolve(final String domain) {
        // Domains that DnsHelper rejects never reach the cache or the network, and the caller gets
        // null.
        if (!DnsHelper.isSupported(domain) || DnsHelper.isExcluded(domain)) return null;
        DnsResponse.Answer answer = getValidAnswer(domain);
        if (answer == null || answer.isExpired()) {
            // No query is made if one was started for this domain in the last 30 seconds, whether
            // or not it succeeded, or when the device is offline; the caller then gets null.
            if (isRecentlyFetched(domain) || !NetworkMonitor.getInstance().isConnected()) {
                return null;
            }
            synchronized (lock) {
                // The start time is recorded before the query is sent, so concurrent callers see
                // the domain as recently fetched and do not send a second query.
                fetchTimes.put(domain, SystemClock.elapsedRealtime());
            }
            reportDnsStart(true, domain);

            DnsApi.query(domain, new Callback() {

                @Override
                public void onSuccess(Object obj) {
                    handleResponse((DnsResponse) obj);
                }

                @Override
                public void onFailed(int code, String error) {
                    reportDnsEnd(false, domain, "" + code + error);
                }

                public void handleResponse(DnsResponse response) {
                    // Only responses with at least one answer are stored; a failed or empty reply
                    // leaves the map unchanged.
                    if (response != null && response.getAnswers() != null && !response.getAnswers().isEmpty()) {
                        synchronized (lock) {
                            responses.put(domain, response);
                        }
                    }
                    // The end event reports success even for an empty or null response; only
                    // onFailed reports false.
                    reportDnsEnd(true, domain, response == null ? null : response.getRawJson());
                }

            });
            // Rechecks the cache, which yields a fresh answer only if the callback has already
            // stored one by now; otherwise the caller gets null and a later call can find it.
            answer = getValidAnswer(domain);
        }
        return answer == null ? null : answer.getAddress();
    }

    public static DnsCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the first answer of the stored response only when the status is 0, answers exist,
     * and that answer has data and is not expired. In any other case the domain's response is
     * dropped, so the next resolve queries again, subject to the 30-second window.
     */
    public DnsResponse.Answer getValidAnswer(String domain) {
        synchronized (lock) {
            DnsResponse response = responses.get(domain);
            if (response == null || !response.isSuccess() || response.hasNoAnswers()) {
                evict(domain);
                return null;
            }
            // Only the first answer is used; any further answers are ignored.
            DnsResponse.Answer answer = (DnsResponse.Answer) response.getAnswers().get(0);
            if (answer == null || answer.getRawData() == null || answer.isExpired()) {
                evict(domain);
                return null;
            }
            return answer;
        }
    }

    private static void reportDnsStart(boolean success, String domainUrl) {
        Map<String, Object> props = new HashMap<>();
        props.put("success", success);
        props.put("http_url", domainUrl);
        AnalyticsManager.getInstance().trackEvent("sdk_http_dns_start", props, null);
    }

    static void reportDnsEnd(boolean success, String domainUrl, String result) {
        sendDnsEnd(success, domainUrl, result);
    }

    private static void sendDnsEnd(boolean success, String domainUrl, String result) {
        Map<String, Object> props = new HashMap<>();
        props.put("success", success);
        props.put("http_url", domainUrl);
        props.put("http_result", result);
        AnalyticsManager.getInstance().trackEvent("sdk_http_dns_end", props, null);
    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static abstract class InstanceHolder {
        private static final DnsCache INSTANCE = new DnsCache();
    }

}
