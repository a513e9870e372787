/*
 * Shows a modal prompt for a newer app version, built from a LoginConfig.VersionInfo. onCreate
 * inflates the layout, and the force flag picks the message and hides or shows the cancel button.
 * Confirm hands the version's URL to SdkUtils.openBrowser. The static show is the entry point, and
 * the dialog keeps no state besides the version info it was given.
 */
package com.sf.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sf.sdk.core.R;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.login2.WindowUtils;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.util.UiUtils;

/**
 * App update prompt. Confirm opens the update URL in a browser. A forced update hides cancel and
 * cannot be dismissed, so confirm is the only way on.
 */
public class UpdateDialog extends Dialog {
    private final LoginConfig.VersionInfo versionInfo;

    public UpdateDialog(Context context, LoginConfig.VersionInfo versionInfo) {
        super(context, R.style.SFCommonDialog);
        this.versionInfo = versionInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window == null) return;

        // 沉浸模式
        WindowUtils.setImmersiveMode(window);

        setContentView(R.layout.sf_layout_dialog_update);
        final boolean force = versionInfo.isForceUpdate();
        // Not cancelable means the back key does nothing for a forced update; a touch outside
        // never dismisses, forced or not.
        setCancelable(!force);
        setCanceledOnTouchOutside(false);

        // Both texts take the new version name as their argument.
        TextView contentView = window.findViewById(R.id.sf_update_content);
        contentView.setText(getContext().getString(
                force ? R.string.sf_update_content_force : R.string.sf_update_content,
                versionInfo.getVersionName()));

        View cancelView = window.findViewById(R.id.sf_update_cancel);
        cancelView.setVisibility(force ? View.GONE : View.VISIBLE);
        // The listener is set even when the button is gone, but a GONE view gets no clicks, so it
        // only acts for optional updates.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        window.findViewById(R.id.sf_update_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced update stays up after the browser opens.
                if (!SdkUtils.openBrowser(getContext(), versionInfo.getUrl())) {
                    UiUtils.showStringToast(getContext(), R.string.sf_update_url_error);
                } else if (!force) {
                    dismiss();
                }
            }
        });
    }

    public static void show(Context context, LoginConfig.VersionInfo versionInfo) {
        new UpdateDialog(context, versionInfo).show();
    }
}
