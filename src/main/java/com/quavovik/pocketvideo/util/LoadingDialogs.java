/*
 * Builds a full-screen, title-less loading dialog with a transparent background, in a blocking
 * variant and a cancelable one. Neither variant closes on an outside touch; only the cancelable
 * one can be dismissed with back, which invokes the given cancel listener.
 */
package com.quavovik.pocketvideo.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.quavovik.pocketvideo.R;

public class LoadingDialogs {
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = buildDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // Back presses are ignored too, so the caller must dismiss this dialog in code.
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog createCancelableLoadingDialog(Context context, DialogInterface.OnCancelListener cb) {
        Dialog dialog = buildDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cb);
        return dialog;
    }

    private static Dialog buildDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.TransparentDialogTheme);
        // requestWindowFeature has to come before setContentView, and Android throws if it is
        // called afterwards.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_loading);
        return dialog;
    }
}
