/*
 * Displays the loading layout in a dialog styled SFDialogWithMask when mask is true, the default
 * of the one-argument constructor, or SFCommonDialog otherwise.
 */
package com.sf.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.sf.sdk.core.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, true);
    }

    public LoadingDialog(Context context, boolean mask) {
        super(context, mask ? R.style.SFDialogWithMask : R.style.SFCommonDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sf_layout_dialog_loading);
    }
}
