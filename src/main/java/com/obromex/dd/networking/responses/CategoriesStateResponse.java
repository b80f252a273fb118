/*
 * Holds the per-tag statistics list for one range. The getter never returns null, falling back to
 * a new empty list, so CategoriesStateRangeRequest can save it without a null check.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.CategoriesStateSpec;

import java.util.ArrayList;

/**
 * Trip counts per tag for one trip-log range.
 */
public class CategoriesStateResponse extends BaseResponse {
    private ArrayList<CategoriesStateSpec> categoriesStates = new ArrayList<>();

    public CategoriesStateResponse() {
    }

    /**
     * Keeps the given list as it is; a null list still reads as empty through the getter.
     */
    public CategoriesStateResponse(ArrayList<CategoriesStateSpec> categoriesStates) {
        this.categoriesStates = categoriesStates;
    }

    public ArrayList<CategoriesStateSpec> getCategoriesStates() {
        return categoriesStates != null ? categoriesStates : new ArrayList<>();
    }
}
