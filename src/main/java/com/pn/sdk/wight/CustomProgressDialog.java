/*
 * Builds a small untitled dialog in code, a spinner stacked above a message, and returns it
 * without showing it, so the caller decides when to show and dismiss it.
 */
package com.pn.sdk.wight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading dialog built in code: a spinner above a message.
 */
public class CustomProgressDialog {

    public static Dialog createLoadingDialog(Context context, String msg) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 is in dp and converted to pixels by screen density, for example density 2.0 gives 32
        // px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(msg);
        layout.addView(textView);

        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above the next one.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // A touch outside no longer closes it, but the back key still can, since setCancelable is
        // left at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
