package com.obromex.dd.networking.model;

import android.graphics.Color;

/**
 * A trip tag: id, name and colour ("#RRGGBB" in JSON).
 */
public class TagInfo {
    private int id;
    private String name;
    private String color = "#9E9E9E";

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The colour as an ARGB int. */
    public int getColor() {
        return Color.parseColor(color);
    }
}
