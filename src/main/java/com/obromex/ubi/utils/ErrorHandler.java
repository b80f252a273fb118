package com.obromex.ubi.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obromex.ubi.R;

/**
 * Reports a failure: the stack trace goes to errors.log in the log folder, and a toast shows the
 * given message, else the exception's message, else a generic text.
 */
public class ErrorHandler {

    public static void handle(Exception e, Context context, String message) {
        String trace = Log.getStackTraceString(e);
        Log.e(ErrorHandler.class.getSimpleName(), message + "\n" + trace);
        FileUtils.appendLog("errors.log", context.getClass().getSimpleName() + ": " + message + "\n" + trace);

        String text = !TextUtils.isEmpty(message) ? message
                : !TextUtils.isEmpty(e.getMessage()) ? e.getMessage()
                : context.getString(R.string.utils_error_generic);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
