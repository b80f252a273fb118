package com.obromex.ubi;

import android.os.Bundle;

/**
 * One recall of a vehicle, opened from RecallsListActivity with "_id" and "recallInfo".
 */
public class RecallActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_recall_notice));
    }
}
