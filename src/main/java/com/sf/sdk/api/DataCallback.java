/*
 * The parser runs before the callback, so the callback never sees a partial result. When the
 * parser fails, callback.onSuccess is skipped and the exception leaves onSuccess unchecked.
 */
package com.sf.sdk.api;

import org.json.JSONObject;

/**
 * Hands a successful response to a Callback as the value its parser makes of it (usually built
 * from "data"). Failures pass through with the request's codes; an exception from the parser is
 * rethrown, so ApiRequest and SimpleApiRequest report it as -4 like any other parse error.
 */
public class DataCallback<T> implements JsonCallback {

    public interface Parser<T> {
        T parse(JSONObject response) throws Exception;
    }

    private final Callback<T> callback;
    private final Parser<T> parser;

    public DataCallback(Callback<T> callback, Parser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onSuccess(JSONObject json) {
        T result;
        try {
            result = parser.parse(json);
        } catch (Exception e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that result is
            // assigned on every path.
            throw sneakyThrow(e);
        }
        callback.onSuccess(result);
    }

    @Override
    public void onFailed(int code, String msg) {
        callback.onFailed(code, msg);
    }

    // Rethrows the parse error unchanged, since JsonCallback declares none.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast is erased at run time, so the original exception, for example a JSONException,
        // is thrown as it is.
        throw (E) thrown;
    }
}
