/*
 * Sends one analytics payload as a form-encoded POST and returns the response body as a string.
 * post and postWithHeaders both enter sendRequest, which picks the URL from the AnalyticsClock,
 * sets fixed SDK and device headers plus any caller headers, writes the body, reads the reply and
 * logs both directions when Logger.showHttpLog is on. A reply other than 200, or any exception, is
 * reported as a sdk_report_data_failed event and rethrown unwrapped. An unknown host or a socket
 * timeout gets one extra attempt, the first of these with a host taken from DnsCache.
 */
package com.sf.sdk.analytics.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.sf.sdk.analytics.AnalyticsClock;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.body.Body;
import com.sf.sdk.body.FormBody;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.dns.DnsCache;
import com.sf.sdk.ssl.PinnedHostnameVerifier;
import com.sf.sdk.ssl.PinnedSocketFactory;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.net.UrlEncoder;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.util.DateUtils;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.util.LocaleUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpRemoteService implements RemoteService {

    private final String acceptLanguage;
    private final String lineSeparator;
    private final DecimalFormat decimalFormat;

    public HttpRemoteService(){
        // Read once here, so ApplicationHolder.onCreate must already have stored the Application;
        // a later language change is not picked up by this instance.
        acceptLanguage = LocaleUtils.getLanguage(ApplicationHolder.getApplication());
        lineSeparator = System.getProperty("line.separator");
        // A dot as decimal separator whatever the device locale, e.g. "5.5", never "5,5".
        decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
    }

    @Override
    public String post(AnalyticsClock clock, Map<String, String> params) {
        return postWithHeaders(clock, params, null);
    }

    public String postWithHeaders(AnalyticsClock clock, Map<String, String> params, Map<String,String> headers) {
        return sendRequest(clock, params, headers, false, 0);
    }

    /**
     * Runs one attempt and, on failure, at most one recursive retry; retry says whether to swap
     * the host for a DnsCache answer and retryCount counts earlier attempts.
     */
    private String sendRequest(AnalyticsClock clock, Map<String, String> params, Map<String, String> headers, boolean retry, int retryCount) {

        String urlString = buildUrl(clock);

        HttpURLConnection urlConnection = null;

        StringBuilder sb = new StringBuilder();
        boolean httpLogEnabled = Logger.showHttpLog;

        String responseBody = null;
        try {
            long start = SystemClock.elapsedRealtime();

            URL url = new URL(urlString);
            String host = url.getHost();

            String newHost = null;
            Body body = new FormBody(params);

            // Only the retry after an UnknownHostException sets retry, so DnsCache is asked only
            // once normal name lookup has failed; a null or empty answer keeps the original URL.
            if(retry) {
                DnsCache dnsCache = DnsCache.getInstance();

                newHost = dnsCache.resolve(host);
            }

            if(newHost != null && !newHost.isEmpty()){
                // Only the first occurrence of the host text in the URL is replaced.
                urlString = urlString.replaceFirst(host, newHost);
                URL urlParser = new URL(urlString);

                urlConnection = (HttpURLConnection) urlParser.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // Only HTTPS connections get the PinnedHostnameVerifier and PinnedSocketFactory, each
            // built around this connection; plain HTTP is left as is.
            if(urlConnection instanceof HttpsURLConnection){
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;

                httpsURLConnection.setHostnameVerifier(new PinnedHostnameVerifier(httpsURLConnection));
                httpsURLConnection.setSSLSocketFactory(new PinnedSocketFactory(httpsURLConnection));
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("POST");

            // Both limits are in milliseconds; running past either raises SocketTimeoutException,
            // which earns one plain retry in the catch below.
            urlConnection.setReadTimeout(8000);
            urlConnection.setConnectTimeout(8000);

            // Host keeps the name from the original URL even when the connection goes to a
            // DnsCache address.
            urlConnection.setRequestProperty("Host", host);
            urlConnection.setRequestProperty("appId", SdkManager.getInstance().getAppId());
            urlConnection.setRequestProperty("appVersion", SdkUtils.getAppVersionName());
            urlConnection.setRequestProperty("sdkVersion", SdkUtils.getVersion());
            urlConnection.setRequestProperty("deviceID", DeviceIdUtils.getDeviceId());
            urlConnection.setRequestProperty("deviceTime", String.valueOf(System.currentTimeMillis()));
            // With the #.## pattern an offset of 8.0 is sent as "8" and 5.75 as "5.75".
            urlConnection.setRequestProperty("zoneOffset", decimalFormat.format(DateUtils.getZoneOffset()));

            urlConnection.setRequestProperty("Content-Type", body.getContentType());
            urlConnection.setRequestProperty("Accept-Language", acceptLanguage);

            String platformId = SdkManager.getInstance().getPlatformId();

            if(!TextUtils.isEmpty(platformId)){
                urlConnection.setRequestProperty("platformId", platformId);
            }

            // Caller headers are set after the fixed ones, so a key such as appId given here
            // replaces the SDK value.
            if(headers != null && !headers.isEmpty()){
                for(Map.Entry<String, String> entry : headers.entrySet()){
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            sb.append("--> ");
            sb.append("POST".toUpperCase());
            sb.append(" ");
            sb.append(urlString);

            if(httpLogEnabled && params != null && !params.isEmpty()){
                sb.append(lineSeparator);
                sb.append(new JSONObject(params));
            }

            // getOutputStream opens the connection itself, so the request is already under way
            // when connect() is called below and that call has no further effect.
            OutputStream os = urlConnection.getOutputStream();
            body.writeTo(os);

            sb.append(lineSeparator);
            sb.append("--> ").append("POST".toUpperCase());

            if(httpLogEnabled){
                Logger.i("SFSDK", "Analytics ==> " + sb.toString());
            }

            sb.delete(0, sb.length());

            urlConnection.connect();

            final int responseCode = urlConnection.getResponseCode();
            final boolean success = responseCode == 200;

            // getInputStream throws for codes of 400 and above, so those skip the else branch and
            // go straight to the catch block.
            responseBody = UrlEncoder.readStream(urlConnection.getInputStream());

            sb.append("<-- ")
                    .append("POST".toUpperCase()).append(" ")
                    .append(responseCode).append(" ")
                    .append(urlString);

            if(success){
                sb.append(lineSeparator)
                        .append(new JSONObject(responseBody));
            } else {
                String errorResponseBody = UrlEncoder.readStream(urlConnection.getErrorStream());

                responseBody = TextUtils.isEmpty(errorResponseBody) ? responseBody : errorResponseBody;

                sb.append(lineSeparator).append(responseBody);
            }

            long endTime = SystemClock.elapsedRealtime();
            long duration = endTime - start;

            sb.append(lineSeparator)
                    .append("<-- END ")
                    .append("POST".toUpperCase()).append(" (")
                    .append(duration).append("ms)");

            if(httpLogEnabled){
                Logger.i("SFSDK", "Analytics ==> " + sb.toString());
            }

            // This exception is caught by the catch block below, which reports the failure again
            // with code -1 or -3 and rethrows it, since it is not a retried type.
            if(!success){

                reportFailure(urlString, responseCode, responseBody);

                throw new ServiceUnavailableException("Service unavailable with response code: " + responseCode);
            }

            return responseBody;
        } catch (final Exception e) {

            Logger.e("SFSDK", "The http request execution failed with exception:" + urlString, e);

            sb.append("<-- HTTP FAILED: ")
                    .append(urlString).append(lineSeparator).append(responseBody);

            // Counting from 0, the first failure retries with retryCount 1 and that retry cannot
            // retry again, e.g. two timeouts in a row end in the report below; other exception
            // types are not retried.
            if(retryCount < 1) {
                if (e instanceof UnknownHostException) {
                    return sendRequest(clock, params, headers, true, retryCount + 1);
                } else if (e instanceof SocketTimeoutException) {
                    return sendRequest(clock, params, headers, false, retryCount + 1);
                }
            }

            // -1 marks a failure while the device reports a connection, -3 one while it reports
            // none.
            int code = NetworkMonitor.getInstance().isConnected() ? -1 : -3;
            reportFailure(urlString, code, e.toString());

            // The original exception, checked or not, reaches the caller unchanged; the throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        } finally {
            // Runs after each return or throw, including after a retry has returned, so every
            // attempt releases its own connection; a disconnect failure is printed and swallowed
            // so it cannot replace the result.
            if(urlConnection != null){
                try {
                    urlConnection.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private String buildUrl(AnalyticsClock clock) {

        // Asked on every attempt, so a retry follows the clock's current choice of URL.
        return clock.useAlternateUrl() ? clock.getAlternateUrl(): clock.getUrl();
    }

    /**
     * Sends the failure through analytics itself, with the URL, the HTTP code or -1/-3, and the
     * response or exception text.
     */
    private void reportFailure(String url, int code, String response){
        Map<String, Object> message = new HashMap<>();
        message.put("http_url", url);
        message.put("http_code", code);
        message.put("http_message", response);
        AnalyticsManager.getInstance().trackEvent("sdk_report_data_failed", message, null);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the same exception object is
        // thrown; the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
