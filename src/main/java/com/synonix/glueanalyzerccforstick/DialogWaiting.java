/*
 * Shows and hides one full-screen waiting popup shared across the app through a static field. show
 * builds the popup only when none is held, and hide dismisses it and clears the field so the next
 * show builds a fresh one.
 */
package com.synonix.glueanalyzerccforstick;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.synonix.lib.EsyUtils;

public class DialogWaiting {
    /**
     * Set by show and cleared by hide; while it is non-null, show does nothing, so popups never
     * stack.
     */
    private static PopupWindow dialogWaiting = null;

    static public void hide() {
        if (dialogWaiting != null) {
            dialogWaiting.dismiss();
            dialogWaiting = null;
        }
    }

    static public void show() {
        show(EsyUtils.app);
    }

    static public void show(Activity activity) {
        if (dialogWaiting != null)
            return;

        View dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_wait, null);
        dialogWaiting = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWaiting.setFocusable(true);
        dialogWaiting.setOutsideTouchable(false);
        dialogWaiting.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
