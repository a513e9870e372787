/*
 * Runs one blocking HTTP request over HttpURLConnection with pinned TLS, SDK identity headers and
 * optional logging, then hands the outcome to a RequestCallback. Subclasses supply the method and
 * URL. execute opens the connection, writes the body for POST, and reads the response or error
 * stream. In its finally block it passes the code and text to handleResult, which may call execute
 * again on the same object. Fields such as failedCount, results, pingId and dnsFailed persist
 * across these attempts, so a retry after an unknown-host error swaps the host for a DnsCache
 * address, and the failed attempts are reported through AnalyticsManager when the request gives up
 * or later succeeds.
 */
package com.sf.sdk.http;

import android.net.TrafficStats;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.body.Body;
import com.sf.sdk.body.FormBody;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.dns.DnsCache;
import com.sf.sdk.domain.DomainManager;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.ssl.PinnedHostnameVerifier;
import com.sf.sdk.ssl.PinnedSocketFactory;
import com.sf.sdk.net.UrlEncoder;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.request.RequestCallback;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.util.DateUtils;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.util.LocaleUtils;
import com.sf.sdk.util.Md5Util;
import com.sf.sdk.util.PingUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

abstract class BaseRequest {
    /**
     * mode = 0 正常请求
     * mode = 1 不进行服务端失败降级到备用域名请求
     * mode = 2 不打印请求日志，失败时上报域名失败事件
     * mode = 3 不上报监控埋点的请求
     */
    private int mode = 0;
    /**
     * Failed attempts so far on this object; it is never reset, so it bounds retries against
     * maxRetries and is also reported as failed_count.
     */
    private int failedCount = 0;
    private final String lineSeparator;
    private final String acceptLanguage;
    private final DecimalFormat formatter;
    /**
     * One map per failed attempt, added by recordAttempt and sent whole in both the outcome event
     * and the DNS event.
     */
    private final List<Map<String, Object>> results;

    /**
     * Response Date header of the latest attempt, reset to null at the start of each execute, so
     * it stays null when an attempt fails before headers arrive.
     */
    private String serverDate = null;
    private long startTime = 0;
    private long duration = 0;
    /**
     * Address used in place of the host on the latest attempt, or null when the normal host lookup
     * was used.
     */
    private String httpDns = null;
    private String pingId = null;
    /**
     * Set by checkDnsError after an UnknownHostException; it makes the next execute resolve
     * through DnsCache, and reportDns clears it once that attempt has opened its connection.
     */
    private boolean dnsFailed;

    /**
     * With 2, handleResult allows one repeat: the first failure makes failedCount 1, which is
     * below 2, so it retries; the second makes it 2 and stops.
     */
    private int maxRetries = 2;

    /**
     * Starts at most one background ping per request object, and none if any request pinged within
     * the last two minutes of elapsed time as held by SdkManager. The timestamp is stored before
     * the ping is queued, and pingId is kept and sent with later events so they can be matched
     * with the ping.
     */
    private void ping() {
        long lastPingTime = SdkManager.getInstance().getLastPingTime();
        if (SystemClock.elapsedRealtime() - lastPingTime <= 2 * 60 * 1000) {
            return;
        }
        if (pingId == null) {
            SdkManager.getInstance().setLastPingTime(SystemClock.elapsedRealtime());
            pingId = Md5Util.md5(UUID.randomUUID().toString());
            AppExecutors.executeOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    PingUtils.pingGoogle(pingId);
                }
            });
        }
    }

    /**
     * Compared case-insensitively with POST to decide whether the body is written.
     */
    protected abstract String getMethod();

    /**
     * Called afresh by every execute, retries included, so it must return the complete URL each
     * time.
     */
    protected abstract String getUrl();

    protected final String url;
    protected final Body body;

    /**
     * Wraps the params in a FormBody, so body is not null on this path.
     */
    public BaseRequest(String url, Map<String, String> params) {
        this(url, new FormBody(params));
    }

    public BaseRequest(String url, Body body) {
        this.url = url;
        this.body = body;
        results = new ArrayList<>();
        lineSeparator = System.getProperty("line.separator");
        acceptLanguage = LocaleUtils.getLanguage(ApplicationHolder.getApplication());
        // A dot as decimal separator whatever the device locale, as in HttpRemoteService.
        formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // A URL containing /test/uid starts in mode 1, which turns off retries and the
        // cached-route fallback; setMode can still change it later.
        if (!TextUtils.isEmpty(url)
                && url.contains("/test/uid")) {
            mode = 1;
        }
    }

    /**
     * Sends sdk_http_dns for an attempt that followed a DNS failure and then clears the flag, so
     * the next attempt resolves the host normally again.
     */
    private void reportDns() {
        if (dnsFailed) {
            reportDnsEvent("sdk_http_dns");
            dnsFailed = false;
        }
    }

    /**
     * Performs one attempt synchronously on the calling thread and ends in handleResult, which
     * either calls execute again or delivers the outcome; a retry therefore runs nested inside the
     * previous call's finally block.
     */
    public void execute(RequestCallback callback) {
        String method = getMethod();
        String url = getUrl();
        StringBuilder message = new StringBuilder();
        HttpURLConnection connection = null;
        int responseCode = 0;
        String responseResult = null;
        boolean isPost = "POST".equalsIgnoreCase(method);
        boolean containsBody = isPost;
        // Mode 2 keeps the request out of the HTTP log even when that log is switched on.
        boolean logging = Logger.showHttpLog && (mode != 2);
        try {
            serverDate = null;
            duration = 0;
            startTime = SystemClock.elapsedRealtime();
            // Tags this thread's socket traffic with its thread id so Android traffic statistics
            // can attribute it.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            URL targetUrl = new URL(url);
            String domain = targetUrl.getHost();
            // Only an attempt that follows an UnknownHostException asks DnsCache; an empty answer
            // falls back to the normal host.
            String httpDns = dnsFailed ? DnsCache.getInstance().resolve(domain) : null;
            this.httpDns = httpDns;
            if (!TextUtils.isEmpty(httpDns)) {
                url = url.replaceFirst(domain, httpDns);
                targetUrl = new URL(url);
                connection = (HttpURLConnection) targetUrl.openConnection();
            } else {
                connection = (HttpURLConnection) targetUrl.openConnection();
            }
            // For HTTPS, a pinned verifier and socket factory are built from this connection and
            // set on it in place of the defaults.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
                HostnameVerifier verifier = new PinnedHostnameVerifier(urlConnection);
                urlConnection.setHostnameVerifier(verifier);
                SSLSocketFactory factory = new PinnedSocketFactory(urlConnection);
                urlConnection.setSSLSocketFactory(factory);
            }
            reportDns();
            connection.setDoInput(true);
            connection.setDoOutput(containsBody);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setReadTimeout(8 * 1000);
            connection.setConnectTimeout(8 * 1000);
            // Host keeps the original domain even when the URL now carries a DNS-cache address.
            connection.setRequestProperty("Host", domain);
            connection.setRequestProperty("appId", SdkManager.getInstance().getAppId());
            connection.setRequestProperty("appVersion", SdkUtils.getAppVersion());
            connection.setRequestProperty("sdkVersion", SdkUtils.getSdkVersion());
            connection.setRequestProperty("deviceID", DeviceIdUtils.getDeviceId());
            connection.setRequestProperty("deviceTime", String.valueOf(System.currentTimeMillis()));
            // The pattern #.## gives at most two decimals with no trailing zeros, e.g. 8.0 becomes
            // 8 and 5.75 stays 5.75.
            connection.setRequestProperty("zoneOffset", formatter.format(DateUtils.getZoneOffset()));
            connection.setRequestProperty("Content-Type", getContentType());
            connection.setRequestProperty("Accept-Language", acceptLanguage);
            String platformId = SdkManager.getInstance().getPlatformId();
            if (!TextUtils.isEmpty(platformId)) {
                connection.setRequestProperty("platformId", platformId);
            }
            message.append("--> ")
                    .append(method.toUpperCase())
                    .append(" ")
                    .append(url);
            // Only POST writes a body; GET carries its params in the URL built by getUrl.
            if (containsBody) {
                if (body != null) {
                    if (logging) {
                        // Decodes the encoded content back into pairs only to print them as JSON.
                        Map<String, String> params = UrlEncoder.parseParams(body.getContent());
                        message.append(lineSeparator).append(new JSONObject(params));
                    }
                    body.writeTo(connection.getOutputStream());
                }
            }
            message.append(lineSeparator)
                    .append("--> ").append(method.toUpperCase());
            if (logging) {
                Logger.i("SFSDK", message.toString());
            }
            // Empties the buffer after the request is logged so it can collect the response part.
            message.delete(0, message.length());
            connection.connect();
            serverDate = connection.getHeaderField("Date");
            responseCode = connection.getResponseCode();
            // For codes of 400 and above readStream gets null here, and the text comes from the
            // error stream below.
            InputStream inputStream = responseCode < 400 ? connection.getInputStream() : null;
            responseResult = UrlEncoder.readStream(inputStream);
            message.append("<-- ").append(method.toUpperCase())
                    .append(" ").append(responseCode)
                    .append(" ").append(url);
            if (logging) {
                message.append(lineSeparator)
                        .append("Date").append(": ").append(connection.getHeaderField("Date")).append(lineSeparator)
                        .append("Content-Type").append(": ").append(connection.getHeaderField("Content-Type")).append(lineSeparator);
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                message.append(lineSeparator).append(responseResult);
            } else {
                InputStream errorStream = connection.getErrorStream();
                String error = UrlEncoder.readStream(errorStream);
                // Non-200 responses prefer the error body; when it is empty, the text read from
                // the input stream is kept.
                responseResult = TextUtils.isEmpty(error) ? responseResult : error;
                message.append(lineSeparator).append(responseResult);
            }
        } catch (Exception e) {
            Logger.e("SFSDK", "The http request execution failed with exception:" + url, e);
            // An exception becomes -1 when the device reports a network connection and -3 when it
            // does not; neither is 200, so handleResult treats it as a failed attempt.
            responseCode = NetworkMonitor.getInstance().isConnected() ? -1 : -3;
            responseResult = e.toString();
            message.append("<-- HTTP FAILED: ")
                    .append(url)
                    .append(lineSeparator)
                    .append(responseResult);
            // Only an UnknownHostException sets dnsFailed for the next attempt.
            checkDnsError(e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Measured from startTime until after disconnect; the value goes to onResult and into
            // recordAttempt.
            duration = SystemClock.elapsedRealtime() - startTime;
            message.append(lineSeparator)
                    .append("<-- END ").append(method.toUpperCase()).append(" (").append(duration).append("ms)");
            if (logging) {
                Logger.i("SFSDK", message.toString());
            }
            // Runs on every path, including errors that are rethrown afterwards
            handleResult(responseCode, responseResult, callback);
        }
    }

    /**
     * Without a body the header still defaults to form encoding.
     */
    private String getContentType() {
        return body == null ? "application/x-www-form-urlencoded" : body.getContentType();
    }

    /**
     * A 200 delivers the text and duration through onResult. Any other code counts a failure, may
     * start a ping and records the attempt before deciding whether to retry.
     */
    private void handleResult(int responseCode, String responseResult, RequestCallback callback) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (callback != null) {
                callback.onResult(responseResult, duration);
            }
            // A success after earlier failures is still reported, with the failed attempts in
            // results.
            if (failedCount > 0) {
                reportResult(true);
            }
        } else {
            failedCount++;
            ping();
            recordAttempt(responseCode, responseResult);
            // Only mode 0 retries; the return skips the final steps, so only the last attempt
            // reaches the callback.
            if (mode == 0 && failedCount < maxRetries) {
                execute(callback);
                return;
            }
            if (callback != null) {
                // A final failure is signalled by onComplete, without the response text.
                callback.onComplete();
            }
            // Mode 3 skips reporting the final failure; a later success is still reported.
            if (mode != 3) {
                reportResult(false);
            }
            if (mode == 0) {
                // Mode 0 switches DomainManager to cached routes only while the device reports a
                // connection.
                if (NetworkMonitor.getInstance().isConnected()) {
                    DomainManager.useCachedRoutes();
                }
            }
        }
    }

    /**
     * Uses sdk_http_failure, or sdk_domain_failed in mode 2, for both outcomes; the success flag
     * tells them apart, and every recorded attempt is included.
     */
    private void reportResult(boolean success) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", success);
        params.put("http_url", url);
        params.put("http_result", results);
        params.put("failed_count", failedCount);
        params.put("ping_id", pingId);
        String event = "sdk_http_failure";
        if (mode == 2) {
            event = "sdk_domain_failed";
        }
        AnalyticsManager.getInstance().trackEvent(event, params, null);
    }

    /**
     * Adds one failed attempt's code, text, duration and device and server times to results; the
     * server time comes from serverDate, which is null when no response headers arrived.
     */
    private void recordAttempt(int responseCode, String responseResult) {
        Map<String, Object> message = new HashMap<>();
        message.put("http_code", responseCode);
        message.put("http_result", responseResult);
        message.put("http_duration", duration + "ms");
        message.put("failed_time", DateUtils.getCurrentTime());
        message.put("device_time", DateUtils.formatTime(TimeZone.getDefault()));
        message.put("server_time", DateUtils.formatDate(serverDate));
        message.put("network_type", NetworkMonitor.getInstance().getNetworkType());
        results.add(message);
    }

    /**
     * Other exceptions leave dnsFailed as it is.
     */
    private void checkDnsError(Exception e) {
        if (e instanceof UnknownHostException) {
            dnsFailed = true;
        }
    }

    private void reportDnsEvent(String event) {
        Map<String, Object> params = new HashMap<>();
        params.put("http_url", url);
        params.put("http_result", results);
        params.put("ping_id", pingId);
        params.put("http_dns", httpDns);
        params.put("device_time", DateUtils.formatTime(TimeZone.getDefault()));
        params.put("server_time", DateUtils.formatDate(serverDate));
        AnalyticsManager.getInstance().trackEvent(event, params, null);
    }

    /**
     * Applies from the next decision in execute or handleResult and overrides the mode the
     * constructor set from the URL.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
