package com.obromex.ubi.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.ubi.customviews.PointDialogFragment;

/**
 * Material dialogs shown inside a DialogFragment, so the FragmentManager keeps them. Each is shown
 * at once (showNow): getDialog() is the MaterialDialog when the call returns.
 */
public class DialogUtils {

    /** Title, message, the confirm button running onConfirm, and Cancel. */
    public static void showConfirmDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback onConfirm,
                                         String title, String confirmText, Context context, String message) {
        show(fm, new MaterialDialog.Builder(context).title(title).content(message)
                .positiveText(confirmText).negativeText(android.R.string.cancel).onPositive(onConfirm));
    }

    /** Title, a view as content, the positive button running onPositive, and the negative one. */
    public static void showViewDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback onPositive, String title,
                                      String positiveText, String negativeText, Context context, View view) {
        show(fm, new MaterialDialog.Builder(context).title(title).customView(view, true)
                .positiveText(positiveText).negativeText(negativeText).onPositive(onPositive));
    }

    public static void showMessageDialog(FragmentManager fm, CharSequence message, Context context) {
        show(fm, new MaterialDialog.Builder(context).content(message).positiveText(android.R.string.ok));
    }

    public static void showTitledMessageDialog(FragmentManager fm, String title, String message, Context context) {
        show(fm, new MaterialDialog.Builder(context).title(title).content(message).positiveText(android.R.string.ok));
    }

    /** Title, a custom view and one button; the returned fragment's getDialog() is the MaterialDialog. */
    public static PointDialogFragment showCustomViewDialog(FragmentManager fm, String title, String positiveText,
                                                           Context context, View view,
                                                           MaterialDialog.SingleButtonCallback onPositive) {
        PointDialogFragment fragment = new PointDialogFragment(title, positiveText, view, onPositive);
        fragment.showNow(fm, "PointDialog");
        return fragment;
    }

    private static void show(FragmentManager fm, MaterialDialog.Builder builder) {
        MaterialDialogFragment fragment = new MaterialDialogFragment();
        fragment.builder = builder;
        fragment.showNow(fm, "MaterialDialog");
    }

    /** Holds one MaterialDialog; recreated without its builder (after a restart) it closes itself. */
    public static class MaterialDialogFragment extends DialogFragment {
        private MaterialDialog.Builder builder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (builder == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return builder.build();
        }
    }
}
