package com.obromex.ubi.customviews;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a trip point's title and details (a custom view) with one button; {@link #getDialog()} is
 * the MaterialDialog, so callers can update the custom view while it is open.
 */
public class PointDialogFragment extends DialogFragment {

    private String title;
    private String positiveText;
    private View customView;
    private MaterialDialog.SingleButtonCallback onPositive;

    public PointDialogFragment() {
    }

    public PointDialogFragment(String title, String positiveText, View customView,
                               MaterialDialog.SingleButtonCallback onPositive) {
        this.title = title;
        this.positiveText = positiveText;
        this.customView = customView;
        this.onPositive = onPositive;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(title)
                .customView(customView, true)
                .positiveText(positiveText)
                .onPositive(onPositive)
                .build();
    }
}
