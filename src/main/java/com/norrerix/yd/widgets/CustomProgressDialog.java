/*
 * A dialog in the CustomProgressDialog style. Its content view is set at construction, so
 * setMessage works straight away and looks up the text view on each call.
 */
package com.norrerix.yd.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.norrerix.yd.R;

/**
 * 带提示文字的等待框
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.customprogressdialog);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(message);
    }
}
