/*
 * Verifies an email address with a code and then deletes the current account. The user enters an
 * email and ticks the agreement box, whose link opens CancelAccountDialog. Sending a code starts a
 * 60-second countdown on the send button, and submitting passes the email and code to
 * AccountApi.deleteAccount. Network callbacks are posted to the main thread, where the
 * LoadingDialog is hidden and either an error toast or a success ConfirmDialog with the deletion
 * time span appears. Closing that success dialog dismisses this one and tells the platform the
 * account was deleted.
 */
package com.sf.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import com.sf.sdk.account.AccountApi;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.login2.InputChecks;
import com.sf.sdk.login2.WindowUtils;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.util.DateUtils;
import com.sf.sdk.util.ErrorMessages;
import com.sf.sdk.util.FastClickUtils;
import com.sf.sdk.util.UiUtils;

import java.util.TimeZone;

public class CancelVerifyDialog extends Dialog
        implements View.OnClickListener, CancelAccountDialog.AgreementListener {
    /**
     * Kept for loading strings and creating the child dialogs.
     */
    private final Context context;

    private EditText emailInput;
    private EditText codeInput;
    private TextView sendButton;
    private CheckBox agreeCheckBox;
    private TextView protocolView;

    private LoadingDialog loadingDialog;
    private CancelAccountDialog agreementDialog;
    /**
     * Runs 60 s and ticks every 1 s. Each tick writes the remaining whole seconds into the send
     * button, e.g. 42700 ms left gives 42 by integer division. onFinish restores the button.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60*1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String strTime = getText(R.string.sf_verify_countdown);
            long countdown = millisUntilFinished/1000;
            String text = String.format(strTime, countdown);
            sendButton.setText(text);
        }

        @Override
        public void onFinish() {
            resetSendButton();
        }
    };

    public CancelVerifyDialog(@NonNull Context context) {
        super(context, R.style.SFCommonDialog);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if(window == null) return;

        // 沉浸模式
        WindowUtils.setImmersiveMode(window);

        setContentView(R.layout.sf_layout_cancel_account_verify);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // Any dismissal cancels the timer and re-enables send, so ticks stop writing to the button
        // once the dialog is gone.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 恢复发送按钮状态
                resetSendButton();
            }
        });

        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the inputs stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
    }

    private void dismissAndLogout() {
        // This dialog closes first, and then the platform is told the account is gone.
        dismiss();

        SFPlatformImpl.getInstance().onAccountDeleted();
    }

    // 发送验证码
    private void sendVerifyCode() {
        // Loading appears before the request and is hidden in both callbacks.
        showLoading();

        String email = emailInput.getText().toString();
        // Both callbacks post their work to the main thread before touching views or showing
        // toasts.
        AccountApi.sendEmailCode(email, "0", new Callback() {
            @Override
            public void onSuccess(Object result) {
                Logger.i("SFSDK", "Email verification code sent successfully");
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // The countdown starts only after a successful send, so a failed send
                        // leaves the button usable at once.
                        startCountdown();

                        String msg = getText(R.string.sf_email_sent_tips);
                        UiUtils.showToast(context, msg);
                        AnalyticsManager.getInstance().notifyEmailVerify(email, "delete_account");
                    }
                });
            }
            @Override
            public void onFailed(int code, String message) {
                Logger.i("SFSDK", "Email verification code sent failed. code:"
                        + code + "; message:" + message);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        String errorMessage = ErrorMessages.getErrorMessage(code, message);
                        UiUtils.showToast(context, errorMessage);
                    }
                });
            }
        });
    }

    private void startCountdown() {
        // The button stays disabled until resetSendButton runs, from onFinish or on dismissal.
        sendButton.setEnabled(false);
        countDownTimer.start();
    }

    private void resetSendButton() {
        sendButton.setEnabled(true);
        sendButton.setText(getText(R.string.sf_action_send));
        countDownTimer.cancel();
    }

    private void initViews() {
        emailInput = findViewById(R.id.sf_email_verify_email);
        codeInput = findViewById(R.id.sf_email_verify_code);
        sendButton = findViewById(R.id.sf_email_verify_send);
        sendButton.setOnClickListener(this);

        agreeCheckBox = findViewById(R.id.sf_email_verify_checkbox);
        protocolView = findViewById(R.id.sf_email_verify_protocol);

        // 关闭按钮
        findViewById(R.id.sf_title_close).setOnClickListener(this);
        // 邮箱验证按钮
        findViewById(R.id.sf_email_verify_action).setOnClickListener(this);

        // 设置协议内容
        setupProtocolText();
    }

    private void setupProtocolText() {
        String prefixFormat = getText(R.string.sf_account_protocol_prefix);
        String protocolName = getText(R.string.sf_cancel_account_protocol);

        String protocol = String.format(prefixFormat, protocolName);
        // The formatted prefix must contain protocolName verbatim. The link spans from its first
        // occurrence to the end of the text.
        int index = protocol.indexOf(protocolName);
        SpannableString spannableString = new SpannableString(protocol);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Tapping the protocol link opens the agreement dialog instead of toggling the
                // check box.
                showAgreementDialog();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.linkColor = UiUtils.getColorCompat(context, R.color.sf_primary_color);
                super.updateDrawState(ds);
            }
        };

        spannableString.setSpan(clickableSpan, index, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        protocolView.setText(spannableString);
        protocolView.setHighlightColor(Color.TRANSPARENT);
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showAgreementDialog() {
        // One agreement dialog is created lazily and reused. Its show() resets it to page 1 each
        // time.
        if(agreementDialog == null) {
            agreementDialog = new CancelAccountDialog(context);
            agreementDialog.setListener(this);
        }

        agreementDialog.show();
    }

    @Override
    public void onResult(boolean agreed) {
    }

    @Override
    public void onProtocolClick() {
        ConfirmDialog dialog = new ConfirmDialog(context,
                getText(R.string.sf_cancel_account_protocol_title),
                getText(R.string.sf_cancel_account_protocol_content));
        // Not cancelable, so the back key can't close it and the cancel button is hidden. OK or
        // close dismisses it.
        dialog.showWithOptions(false, true);
    }

    protected void dismissLoading() {
        try {
            // The field is cleared after a normal dismissal. Any exception is printed and ignored.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLoading() {
        try {
            // Replaces any earlier loading dialog, so at most one is tracked. The true argument
            // selects the masked style.
            if (loadingDialog != null) {
                dismissLoading();
            }

            loadingDialog = new LoadingDialog(context, true);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Rapid repeat clicks on the same view id, as judged by FastClickUtils, are dropped before
        // any check.
        if (FastClickUtils.isFastClick(id)) {
            return;
        }

        if (id == R.id.sf_title_close) {
            dismiss();
        } else if (id == R.id.sf_email_verify_send) {
            // 检查输入信息
            if (InputChecks.isInputEmpty(context, emailInput, getText(R.string.sf_email_hint))) {
                return;
            }

            if (InputChecks.isEmailInvalid(context, emailInput, getText(R.string.sf_email_check_format))) {
                return;
            }

            if(!agreeCheckBox.isChecked()) {
                UiUtils.showToast(context, getText(R.string.sf_cancel_account_protocol_check));
                return;
            }

            sendVerifyCode();
        } else if (id == R.id.sf_email_verify_action) {
            // Submitting requires a non-empty email, a non-empty code and the ticked box. Both
            // values are trimmed before they are passed on.
            if (InputChecks.isInputEmpty(context, emailInput, getText(R.string.sf_email_hint))) {
                return;
            }

            if (InputChecks.isInputEmpty(context, codeInput, getText(R.string.sf_verify_code_empty))) {
                return;
            }

            if(!agreeCheckBox.isChecked()) {
                UiUtils.showToast(context, getText(R.string.sf_cancel_account_protocol_check));
                return;
            }

            String email = emailInput.getText().toString().trim();
            String verifyCode = codeInput.getText().toString().trim();
            submitVerify(email, verifyCode);
        }
    }

    private void submitVerify(String email, String verifyCode) {
        SFUser user = SFPlatformImpl.getInstance().getCurrentUser();
        // Without a logged-in user, no request is made.
        if (user == null) {
            UiUtils.showToast(context, getText(R.string.sf_user_not_login));
            return;
        }

        showLoading();
        AccountApi.deleteAccount(user, email, verifyCode, new Callback<TimeSpan>() {
            @Override
            public void onSuccess(TimeSpan timeSpan) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showSuccess(timeSpan);
                        AnalyticsManager.getInstance().notifyDeleted(timeSpan);
                    }
                });
            }
            @Override
            public void onFailed(final int code, final String message) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        String errorMessage = ErrorMessages.getErrorMessage(code, message);
                        UiUtils.showToast(context, errorMessage);
                    }
                });
            }
        });
    }

    // 删除成功，显示结果
    private void showSuccess(TimeSpan timeSpan) {
        try {
            int color = UiUtils.getColorCompat(context, R.color.sf_primary_color);

            // Both times are rendered in the device's default time zone as yyyy-MM-dd HH:mm.
            String startTime = DateUtils.format(TimeZone.getDefault(),
                    "yyyy-MM-dd HH:mm", timeSpan.getStartTime());
            String endTime = DateUtils.format(TimeZone.getDefault(),
                    "yyyy-MM-dd HH:mm", timeSpan.getEndTime());

            String title = getText(R.string.sf_cancel_account_success_title);
            String content = getText(R.string.sf_cancel_account_success_content);
            String formatted = String.format(content, startTime, endTime);

            // The content is parsed as HTML, so the indexes below are looked up in the rendered
            // text with tags removed, not in formatted.
            Spannable spannable = new SpannableString(HtmlCompat.fromHtml(formatted,
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
            if (startTime != null && !startTime.isEmpty()) {
                // Each time string is coloured at its first occurrence in the rendered text.
                int index = spannable.toString().indexOf(startTime);
                spannable.setSpan(new ForegroundColorSpan(color), index, index + startTime.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (endTime != null && !endTime.isEmpty()) {
                int index = spannable.toString().indexOf(endTime);
                spannable.setSpan(new ForegroundColorSpan(color), index, index + endTime.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            ConfirmDialog dialog = new ConfirmDialog(context, title, spannable);
            // Closing the success dialog by any route ends in dismissAndLogout.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissAndLogout();
                }
            });

            // Not cancelable, so the back key can't close it and the user must press OK or close.
            dialog.showWithOptions(false, true);
        } catch (Exception e) {
            e.printStackTrace();

            // If building the message fails, the user is still logged out, just without seeing the
            // time span.
            dismissAndLogout();
        }
    }

    private String getText(int resId) {
        return context.getString(resId);
    }

    /**
     * Creates a fresh dialog on each call, so no input or countdown carries over between launches.
     */
    public static void launch(Context context) {
        CancelVerifyDialog dialog = new CancelVerifyDialog(context);
        dialog.show();
    }
}
