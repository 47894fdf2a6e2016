/*
 * Keeps at most one spinner dialog in the static loadingDialog. showLoading dismisses any earlier
 * dialog before showing a new one, and hideLoading dismisses the held dialog and forgets it, doing
 * nothing when none is held.
 */
package com.dorteren.cn31360.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 页面加载提示
 */
public class UIUtil {

    private static Dialog loadingDialog;

    public static void showLoading(Context context, boolean cancelable) {
        hideLoading(context);
        Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(new ProgressBar(context));
        dlg.setCancelable(cancelable);
        dlg.show();
        loadingDialog = dlg;
    }

    public static void hideLoading(Context context) {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }
}
