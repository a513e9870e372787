/*
 * Parses a JSON DNS reply into a status code, a question list and an answer list. Each answer is
 * stamped with the monotonic time of parsing, so Answer can later judge its own expiry from its
 * TTL. Answers with empty data are dropped during parsing, and a list stays null when its array is
 * missing or empty. Any parsing exception is rethrown unchecked from the constructor, so callers
 * see it without a throws clause.
 */
package com.sf.sdk.dns;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DNS query response.
 */
public class DnsResponse {

    private String rawJson;
    private String domain;
    private int status;
    private boolean truncated;
    private boolean recursionAvailable;
    private boolean authenticated;
    private boolean checkingDisabled;
    private boolean recursionDesired;
    private List questions;
    private List answers;
    private String comment;
    private String clientSubnet;

    /**
     * Status is required: getInt throws if it is missing or not numeric, and that checked
     * JSONException escapes through sneakyThrow. The other fields fall back to opt defaults.
     */
    public DnsResponse(String domain, JSONObject json) {
        try {
            this.domain = domain;
            // Kept so the cache can send the raw reply with its analytics end event.
            this.rawJson = json.toString();
            this.status = json.getInt("Status");
            this.truncated = json.optBoolean("");
            this.recursionAvailable = json.optBoolean("");
            this.authenticated = json.optBoolean("");
            this.checkingDisabled = json.optBoolean("");
            this.recursionDesired = json.optBoolean("");

            JSONArray questionsArray = json.optJSONArray("Question");
            // questions stays null when the array is absent or empty.
            if (questionsArray != null && questionsArray.length() > 0) {
                int length = questionsArray.length();
                questions = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    JSONObject obj = questionsArray.getJSONObject(i);
                    Question question = new Question();
                    question.type = obj.optInt("type");
                    question.name = obj.optString("name");
                    questions.add(question);
                }
            }

            JSONArray answersArray = json.optJSONArray("Answer");
            if (answersArray != null && answersArray.length() > 0) {
                int length = answersArray.length();
                // One timestamp is shared by all answers of the reply, so they all age from the
                // same moment.
                long cachedAt = SystemClock.elapsedRealtime();
                answers = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    JSONObject obj = answersArray.getJSONObject(i);
                    Answer answer = new Answer();
                    answer.type = obj.optInt("type");
                    answer.ttl = obj.optLong("TTL");
                    answer.data = obj.optString("data");
                    answer.name = obj.optString("name");
                    answer.receivedAt = cachedAt;
                    // optString gives an empty string for a missing key, so answers without data
                    // are skipped; answers can end up as an empty list if every entry lacked data.
                    if (answer.data != null && answer.data.length() > 0) {
                        answers.add(answer);
                    }
                }
            }

            this.comment = json.optString("Comment");
            this.clientSubnet = json.optString("edns_client_subnet");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean hasNoAnswers() {
        // True both when no answer list was built and when every answer was filtered out.
        return answers == null || answers.isEmpty();
    }

    public List getAnswers() {
        return answers;
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean isSuccess() {
        // DNS response code 0 means no error; any other value makes the cache treat the response
        // as unusable.
        return status == 0;
    }

    // Rethrows checked parsing errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the throwable be rethrown unchanged; the declared
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    public static class Question {
        private int type;
        private String name;
    }

    /**
     * One answer record: receivedAt is the elapsedRealtime at parse time, and ttl is in seconds.
     */
    public static class Answer {
        private long receivedAt;
        private int type;
        private long ttl;
        private String data;
        private String name;

        public boolean isExpired() {
            // Treated as expired 10 seconds before the TTL ends; e.g. ttl 60 received at 1000 ms
            // expires once elapsedRealtime passes 51000. A ttl under 10 gives a negative limit, so
            // the answer counts as expired from the start.
            return SystemClock.elapsedRealtime() - receivedAt > (ttl - 10) * 1000L;
        }

        public String getAddress() {
            if (data == null || isExpired()) {
                return null;
            }
            // Strips the trailing dot of a fully qualified name, e.g. "host.example." becomes
            // "host.example"; values without a final dot are returned unchanged.
            if (data.endsWith(".")) {
                return data.substring(0, data.length() - 1);
            }
            return data;
        }

        public String getRawData() {
            return data;
        }
    }

}
