/*
 * Asks the user to accept the user and privacy agreements before continuing. The static show()
 * stores the two URLs and a listener. onCreate builds a description whose two agreement names are
 * links that open those URLs in a browser. Agreeing dismisses the dialog and calls onAgree, while
 * declining finishes the host activity and ends the process. Back and outside touches can't close
 * it and the close button is hidden, so one of the two buttons must be chosen.
 */
package com.sf.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sf.sdk.core.R;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.login2.WindowUtils;
import com.sf.sdk.util.UiUtils;

public class ProtocolDialog extends Dialog {
    private Context context;
    private ProtocolListener listener;

    private String userUrl;
    private String privacyUrl;

    public ProtocolDialog(@NonNull Context context) {
        super(context, R.style.SFCommonDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sf_layout_dialog_protocol);

        // init
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Uses an ordinary application window type for this dialog.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);

        setupText(getWindow());
    }

    private void setupText(Window window) {
        if(window == null) return;

        // 沉浸模式
        WindowUtils.setImmersiveMode(window);

        TextView desc = findViewById(R.id.sf_protocol_desc);
        final int color = UiUtils.getColorCompat(context, R.color.sf_primary_color);

        final String user = context.getString(R.string.sf_protocol_user);
        String privacy = context.getString(R.string.sf_protocol_privacy);
        String fmt = context.getString(R.string.sf_protocol_desc);
        // The format takes the user name first, then the privacy name. Each link covers the first
        // occurrence of its name, so both names must appear in the formatted text.
        String text = String.format(fmt, user, privacy);

        int index = text.indexOf(user);
        SpannableString spannableString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The URL is read at tap time, so the value stored by show() before display is
                // used.
                SdkUtils.openBrowser(context, userUrl);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.linkColor = color;
                super.updateDrawState(ds);
            }
        };

        spannableString.setSpan(clickableSpan, index, index + user.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        index = text.indexOf(privacy);
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                SdkUtils.openBrowser(context, privacyUrl);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.linkColor = color;
                super.updateDrawState(ds);
            }
        };

        spannableString.setSpan(clickableSpan, index, index + privacy.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        desc.setText(spannableString);
        desc.setHighlightColor(Color.TRANSPARENT);
        desc.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.sf_protocol_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAgreement();
            }
        });

        findViewById(R.id.sf_protocol_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不同意，退出应用程序
                if(context instanceof Activity) {
                    ((Activity)context).finish();
                }

                // System.exit(0) ends the whole process right after the activity finish is
                // requested.
                System.exit(0);
            }
        });

        // 隐藏关闭按钮
        findViewById(R.id.sf_title_close).setVisibility(View.GONE);
    }

    private void confirmAgreement() {
        // Dismisses before reporting, so onAgree runs with the dialog already closed.
        dismiss();

        if(listener != null) {
            listener.onAgree();
        }
    }

    public static void show(Activity context, String userUrl, String privacyUrl, ProtocolListener listener) {
        ProtocolDialog dialog = new ProtocolDialog(context);
        dialog.listener = listener;
        dialog.userUrl = userUrl;
        dialog.privacyUrl = privacyUrl;

        // Without a listener the dialog is built but never shown, so callers must pass one.
        if(listener == null) return;

        dialog.show();
    }

    public interface ProtocolListener {
        void onAgree();
    }
}
