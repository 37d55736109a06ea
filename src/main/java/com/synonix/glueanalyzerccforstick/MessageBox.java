/*
 * Shows a full-screen popup with a message and either an OK button alone or OK and Cancel, and
 * reports the pressed button to an optional listener. The shorter overloads fill in OK-only mode
 * with no listener, or EsyUtils.app as the host activity, and forward to the full method.
 */
package com.synonix.glueanalyzerccforstick;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

public class MessageBox {
    public static final int MODE_OKCANCEL=0;
    public static final int MODE_OK=1;

    public static final int RESULT_OK=0;
    public static final int RESULT_CANCEL=1;

    public interface OnResultListener{void onResult(View v,int result);}

    public static void show(String content){
        show(content,MODE_OK,null);
    }

    public static void show(String content,int mode,final OnResultListener onResultListener){
        show(EsyUtils.app,content,mode,onResultListener);
    }

    /**
     * The popup covers the whole window, takes focus and ignores outside touches, so it stays
     * until a button is pressed. Each button dismisses the popup before calling the listener, and
     * with a null listener the button only closes the box.
     */
    public static void show(Activity activity,String content,int mode,final OnResultListener onResultListener){
        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any mode other than MODE_OKCANCEL gets the OK-only layout, and then the Cancel button is
        // never looked up.
        View contentView=inflater.inflate(mode==MODE_OKCANCEL?R.layout.messagebox_okcancel:R.layout.messagebox_ok, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        //设置显示内容
        ((TextView)contentView.findViewById(R.id.messageBoxContent)).setText(content);

        //响应按钮事件
        Button buttonOk=contentView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if(onResultListener!=null) onResultListener.onResult(v,RESULT_OK);
            }
        });
        if(mode==MODE_OKCANCEL) {
            Button buttonCancel=contentView.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if(onResultListener!=null) onResultListener.onResult(v,RESULT_CANCEL);
                }
            });
        }

        // Anchored to the activity's decor view and centred, so the activity must already have a
        // window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
