/*
 * Walks the user through three pages before account cancellation: conditions, then an agreement
 * with a protocol link, then a final notice. The step field selects the page and refreshContent
 * rebuilds the title, texts, check box row and buttons from it. The confirm button moves 1 → 2 → 3
 * and on the last page closes with a positive result. The close and cancel buttons close with a
 * negative result. Results and protocol-link taps reach an AgreementListener set through
 * setListener.
 */
package com.sf.sdk.dialog;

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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sf.sdk.core.R;
import com.sf.sdk.login2.WindowUtils;
import com.sf.sdk.util.UiUtils;

public class CancelAccountDialog extends Dialog{
    private AgreementListener listener;

    private TextView title;
    private TextView content;
    private CheckBox checkBox;
    private TextView protocol;
    private TextView cancel;
    private TextView confirm;

    /**
     * Current page: 1 shows the conditions, 2 the agreement with its protocol link, 3 the final
     * notice. The confirm handler treats any value other than 1 or 2 like 3.
     */
    private int step = 1;
    /**
     * Set at the end of setupViews. show() only calls refreshContent when this is true, because
     * before the first onCreate every view field is still null.
     */
    private boolean initialized = false;

    public CancelAccountDialog(@NonNull Context context) {
        super(context, R.style.SFCommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before setupViews, which looks up every child view in it.
        setContentView(R.layout.sf_layout_cancel_account_agreement);
        setupViews(getWindow());

        // init
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // Each show restarts at page 1, so reopening after a dismissal never resumes mid-flow.
        step = 1;
        if(initialized) {
            refreshContent();
        }

        super.show();

    }

    private void setupViews(Window window) {
        // Without a window no view is bound and initialized stays false.
        if(window == null) return;

        // 沉浸模式
        WindowUtils.setImmersiveMode(window);

        // close
        findViewById(R.id.sf_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithResult(false);
            }
        });

        title = findViewById(R.id.sf_cancel_account_title);
        content = findViewById(R.id.sf_cancel_account_content);
        checkBox = findViewById(R.id.sf_cancel_account_checkbox);
        protocol = findViewById(R.id.sf_cancel_account_protocol);

        cancel = findViewById(R.id.sf_cancel_account_cancel);
        confirm = findViewById(R.id.sf_cancel_account_confirm);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On pages 1 and 2 the confirm button follows the check box. On page 3 the box is
                // hidden and confirm stays enabled whatever its state.
                if(step != 3) {
                    confirm.setEnabled(isChecked);
                }
            }
        });

        // 取消操作
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithResult(false);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm advances 1 → 2 → 3 and on page 3 closes with agreed = true. Cancel and
                // close always report false.
                switch (step) {
                    case 1:
                        step = 2;
                        refreshContent();
                        break;
                    case 2:
                        step = 3;
                        refreshContent();
                        break;
                    default:
                        dismissWithResult(true);
                        break;
                }
            }
        });

        initialized = true;

        refreshContent();
    }

    /**
     * Dismisses first, then reports, so the listener runs with the dialog already closed. With no
     * listener set, the result is dropped.
     */
    public void dismissWithResult(boolean agreed) {
        super.dismiss();

        if(listener != null) {
            listener.onResult(agreed);
        }
    }

    private void refreshContent() {
        Context context = getContext();
        // Unchecking here also fires the check box listener. Because step is already updated, on
        // pages 1 and 2 that disables confirm, and on page 3 the listener ignores it.
        checkBox.setChecked(false);

        switch (step) {
            case 1: {
                // 注销条件
                confirm.setEnabled(false);

                title.setText(context.getString(R.string.sf_cancel_account_conditions_title));
                content.setText(context.getString(R.string.sf_cancel_account_conditions_content));

                protocol.setText(context.getString(R.string.sf_cancel_account_conditions_meet));
                confirm.setText(context.getString(R.string.sf_action_next));

                // The check box and protocol text share one parent row. It is shown on pages 1 and
                // 2 and hidden on page 3.
                cancel.setVisibility(View.GONE);
                ((ViewGroup)protocol.getParent()).setVisibility(View.VISIBLE);
                break;
            }

            case 2: {
                // 注销协议
                confirm.setEnabled(false);

                title.setText(context.getString(R.string.sf_cancel_account_agreement_title));
                content.setText(context.getString(R.string.sf_cancel_account_agreement_content));

                String text = context.getString(R.string.sf_cancel_account_conditions_meet);
                protocol.setText(text);
                String agreeFormat = context.getString(R.string.sf_cancel_account_agreement_agree);
                String protocolName = context.getString(R.string.sf_cancel_account_protocol);

                confirm.setText(context.getString(R.string.sf_action_next));

                String agreeText = String.format(agreeFormat, protocolName);
                // The link runs from the first occurrence of protocolName to the end of agreeText,
                // so the formatted text must contain protocolName.
                int index = agreeText.indexOf(protocolName);
                SpannableString spannableString = new SpannableString(agreeText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if(listener != null) {
                            listener.onProtocolClick();
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Link colour is set before super, so the default ClickableSpan drawing
                        // (link colour plus underline) uses the primary colour.
                        ds.linkColor = UiUtils.getColorCompat(context, R.color.sf_primary_color);
                        super.updateDrawState(ds);
                    }
                };

                spannableString.setSpan(clickableSpan, index, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                protocol.setText(spannableString);
                // A transparent highlight hides the press background. LinkMovementMethod is what
                // lets the span receive taps.
                protocol.setHighlightColor(Color.TRANSPARENT);
                protocol.setMovementMethod(LinkMovementMethod.getInstance());

                cancel.setVisibility(View.GONE);
                ((ViewGroup)protocol.getParent()).setVisibility(View.VISIBLE);
                break;
            }

            case 3: {
                // 注销公告
                confirm.setEnabled(true);

                title.setText(context.getString(R.string.sf_cancel_account_notice_title));
                content.setText(context.getString(R.string.sf_cancel_account_notice_content));

                cancel.setText(context.getString(R.string.sf_cancel_account_notice_giveup));
                confirm.setText(context.getString(R.string.sf_cancel_account_notice_agree));

                cancel.setVisibility(View.VISIBLE);
                ((ViewGroup)protocol.getParent()).setVisibility(View.GONE);
                break;
            }
        }
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    /**
     * onResult receives the final outcome from dismissWithResult. onProtocolClick fires when the
     * page-2 protocol link is tapped.
     */
    public interface AgreementListener {
        void onResult(boolean agreed);
        void onProtocolClick();
    }
}
