/*
 * Small UI helpers: a short toast that skips empty messages, a string lookup that returns null
 * instead of throwing when the id is missing, and a color lookup through ContextCompat.
 */
package com.sf.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class UiUtils {

    public static void showToast(Context context, String message) {
        if (TextUtils.isEmpty(message)) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringSafe(Context context, int resId) {
        try {
            return  context.getResources().getString(resId);
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }

    public static void showStringToast(Context context, @StringRes int id) {
        // An empty string resource shows no toast, because showToast drops it; an unknown id
        // throws from getString here.
        showToast(context, context.getString(id));
    }

    public static int getColorCompat(@NonNull Context context, @ColorRes int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }


}
