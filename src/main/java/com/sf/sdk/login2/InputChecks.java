/*
 * Login form checks that pair a test with a toast, so a caller can stop at the first check that
 * returns true.
 */
package com.sf.sdk.login2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.sf.sdk.util.UiUtils;

/**
 * Form checks: each returns true when the input fails and then shows the message as a toast.
 */
public class InputChecks {

    public static boolean isInputEmpty(Context context, EditText input, String message) {
        // Trimming first makes whitespace-only input count as empty; e.g. "  " fails and shows the
        // toast.
        return fail(context, TextUtils.isEmpty(input.getText().toString().trim()), message);
    }

    /**
     * The trimmed input is not an e-mail address.
     */
    public static boolean isEmailInvalid(Context context, EditText input, String message) {
        return fail(context, !Patterns.EMAIL_ADDRESS.matcher(input.getText().toString().trim()).matches(), message);
    }

    /**
     * Shows the toast only on failure and hands the flag back unchanged.
     */
    private static boolean fail(Context context, boolean failed, String message) {
        if (failed) {
            UiUtils.showToast(context, message);
        }
        return failed;
    }
}
