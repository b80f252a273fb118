package com.obromex.ubi.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TagInfo;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripTag;
import com.obromex.ubi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored tags, each behind a dot in its colour, with the trip's own tag selected; the
 * picked tag goes to {@link TripTagsListener#onTagSelected}.
 */
public class TripTagsDialog extends DialogFragment {

    public interface TripTagsListener {
        void onTagSelected(TagInfo tagInfo);

        void onTagChanged(TagInfo tagInfo);
    }

    private Trip trip;
    private TripTagsListener listener;

    public TripTagsDialog() {
    }

    public TripTagsDialog(Trip trip, TripTagsListener listener) {
        this.trip = trip;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<TripTag> tags = UBIApplication.getDataStore().getTags();
        List<CharSequence> names = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < tags.size(); i++) {
            TripTag tag = tags.get(i);
            SpannableStringBuilder name = new SpannableStringBuilder("\u25CF  ");
            name.setSpan(new ForegroundColorSpan(tag.getColor()), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            names.add(name.append(tag.getName()));
            if (tag.getId() == trip.getTagId()) selected = i;
        }
        // Without a positive button the dialog closes and calls back as soon as a tag is tapped.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.TripDetails_tag_this_trip)
                .items(names)
                .itemsCallbackSingleChoice(selected, (dialog, view, which, text) -> {
                    listener.onTagSelected(tags.get(which));
                    return true;
                })
                .build();
    }
}
