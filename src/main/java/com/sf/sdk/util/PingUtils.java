/*
 * Pings a host with the system ping binary and reports the outcome as an "sdk_ping_result"
 * analytics event. pingUrlHost and pingGoogle pass a host to pingAndReport. It builds the default
 * command, runs it with executeCommand, and hands the exit status and the captured text to
 * reportPingResult. reportPingResult counts a zero status as success and pulls the resolved
 * address out of ping's header line. All of this runs on the calling thread and blocks until ping
 * exits.
 */
package com.sf.sdk.util;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sf.sdk.analytics.AnalyticsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtils {

    private static void reportPingResult(String pingId, String domain, int status, String result) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", status == 0);
        params.put("ping_id", pingId);
        params.put("ping_domain", domain);
        params.put("ping_status", status);
        params.put("ping_result", result);
        // Lookbehind and lookahead capture the text between "PING " and " bytes of data". For
        // example, "host (a.b.c.d) 64(92)" is cut to "host (a.b.c.d)" by extractPingAddress.
        params.put("ping_address", extractPingAddress(result, "(?<=PING )(.*?)(?= bytes of data)"));
        AnalyticsManager.getInstance().trackEvent("sdk_ping_result", params, null);
    }

    public static void pingAndReport(@Nullable String pingId, @NonNull String ip) {
        Pair<Integer, String> info = executeCommand(buildDefaultPingCommand(ip));
        reportPingResult(pingId, ip, info.first, info.second);
    }

    public static void pingUrlHost(@NonNull String url) {
        try {
            URL urlHost = new URL(url);
            // A URL with no host gives an empty string, and that is still pinged and reported with
            // a null ping id.
            pingAndReport(null, urlHost.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static void pingGoogle(@NonNull String pingId) {
        pingAndReport(pingId, "google.com");
    }

    public static Pair<Integer, String> executeCommand(String command) {
        Process process = null;
        BufferedReader reader = null;
        int status = -1;
        String result = "";
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            process = Runtime.getRuntime().exec(command);
            // Output is read only after the process exits, and the exit code picks the stream:
            // stdout on 0, stderr otherwise.
            status = process.waitFor();
            if (status == 0) {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            }
            while ((line = reader.readLine()) != null) {
                // Blank lines and duplicate-reply lines are dropped. Each kept line gets a CRLF,
                // and the trim below removes the last one.
                if (!TextUtils.isEmpty(line) && !line.contains("(DUP!)")) {
                    sb.append(line);
                    if (!TextUtils.isEmpty(line)) {
                        sb.append("\r\n");
                    }
                }
            }
            result = sb.toString().trim();
            reader.close();
            process.waitFor();

        } catch (IOException | InterruptedException e) {
            // The exception text replaces the output. The status stays -1 unless the process had
            // already exited.
            result = e.toString();
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
                if (process != null) process.destroy();
            } catch (Exception ignored) {
            }

        }
        return Pair.create(status, result);
    }

    public static String buildDefaultPingCommand(String address) {
        // Gives "ping -c 4 -s 64 -w 10 host": four packets of 64 data bytes with a 10-second
        // overall deadline.
        return buildPingCommand(4, 64, 10, address);
    }

    public static String buildPingCommand(int count, int packetSize, int timeout, String address) {

        return "ping -c " + count + " -s " + packetSize + " -w " + timeout + " " + address;
    }

    private static String extractPingAddress(String result, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            String address = matcher.group().trim();
            String[] array = address.split(" ");
            // With fewer than three words the whole match is returned; otherwise only the first
            // two words are kept.
            if (array.length < 3) {
                return address;
            }
            List<String> list = new ArrayList<>(array.length);
            Collections.addAll(list, array);
            return TextUtils.join(" ", list.subList(0, 2));
        }
        return "";
    }


}
