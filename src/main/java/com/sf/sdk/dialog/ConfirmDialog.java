/*
 * Shows a title, a message and OK/cancel buttons, and reports taps to an optional ConfirmListener.
 * showWithOptions stores cancelable and dismissOnClick before Dialog.show. onCreate, which runs on
 * the first show, reads them to set back-key cancelling and the cancel button's visibility. After
 * the first layout pass, the message area's height is capped relative to the screen height.
 */
package com.sf.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.sf.sdk.core.R;
import com.sf.sdk.login2.WindowUtils;
import com.sf.sdk.util.DimenUtils;

public class ConfirmDialog extends Dialog {
    private final CharSequence title;
    private final CharSequence content;
    /**
     * Applied only in onCreate, so setOkText must be called before the first show to take effect.
     */
    private CharSequence okText;
    private CharSequence cancelText;

    /**
     * Both are read in onCreate and the click handlers, so they must be set by showWithOptions
     * before super.show().
     */
    private boolean cancelable;
    private boolean dismissOnClick;
    private ConfirmListener listener;

    public ConfirmDialog(Context context, CharSequence content) {
        this(context, null, content);
    }

    public ConfirmDialog(Context context, CharSequence title, CharSequence content) {
        super(context, R.style.SFCommonDialog);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if(window == null) return;

        // 沉浸模式
        WindowUtils.setImmersiveMode(window);

        setContentView(R.layout.sf_layout_dialog_confirm);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        // When cancelable is true, the back key also reports onCancel.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });

        TextView titleView = window.findViewById(R.id.sf_confirm_title);
        // A null or empty title keeps whatever the layout provides.
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        final TextView contentView = window.findViewById(R.id.sf_confirm_content);
        contentView.setText(content);

        final ViewGroup parent = (ViewGroup)contentView.getParent();
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // 限制面板的最大高度
                Context context = getContext();
                Resources res = context.getResources();

                int contentHeight = contentView.getMeasuredHeight();
                DisplayMetrics metrics  = res.getDisplayMetrics();

                // 90% of the screen height minus DimenUtils.dpToPx(res, 120f). For example, with
                // heightPixels 2000 and dpToPx returning 240, maxHeight = 1800 - 240 = 1560.
                int maxHeight = (int)(metrics.heightPixels*0.9f - DimenUtils.dpToPx(res, 120f));

                ViewGroup.LayoutParams params = parent.getLayoutParams();
                // Content taller than maxHeight clamps the parent. Otherwise a parent shorter than
                // the content is grown to the content height.
                if (contentHeight > maxHeight) {
                    params.height = maxHeight;
                } else if (parent.getMeasuredHeight() < contentHeight) {
                    params.height = contentHeight;
                }

                parent.setLayoutParams(params);

                // 移除监听器，避免重复调用
                ViewTreeObserver observer = parent.getViewTreeObserver();
                // Removed after the first run, so the size is set once rather than on every
                // layout.
                observer.removeOnGlobalLayoutListener(this);
            }
        });

        window.findViewById(R.id.sf_confirm_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close always dismisses, whatever dismissOnClick is, and reports onCancel.
                // dismiss() does not fire the OnCancelListener, so onCancel is reported once.
                dismiss();
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });


        TextView cancelView = window.findViewById(R.id.sf_confirm_cancel);
        if(!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        TextView okView = window.findViewById(R.id.sf_confirm_ok);
        if(!TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }

        if(cancelable) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dismissOnClick false, the dialog stays open and only the callback runs.
                if(dismissOnClick) dismiss();

                // 触发取消的回调
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dismissOnClick) dismiss();

                // 触发确认回调
                if(listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    @Override
    public void show() {
        // A plain show() is cancelable and dismisses on click.
        showWithOptions(true, true);
    }

    @Override
    public void dismiss() {
        // Exceptions from the underlying dismissal are printed and ignored.
        try {
            super.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showWithOptions(boolean cancelable, boolean dismissOnClick) {
        // A call while already showing is ignored, including its options.
        if(isShowing()) return;

        this.cancelable = cancelable;
        this.dismissOnClick = dismissOnClick;

        super.show();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setOkText(CharSequence okText) {
        this.okText = okText;
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
