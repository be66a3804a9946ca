package com.lorvavo.edison.securemode;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a failure that the app has caught in a dialog that the user dismisses; the app goes on.
 */
public class ErrorHandler {

    /**
     * The dialog shows the exception's class and message. Every caller passes 0 as the code, which
     * the dialog does not use.
     */
    public void errorDialog(Context context, Exception e, int code) {
        new AlertDialog.Builder(context)
                .setTitle("Virhe")
                .setMessage(e.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
