package com.obromex.dd.networking.model;

/**
 * A tag as kept in the account's tag list (the local store's "tag" rows). It is a TagInfo, so a
 * stored tag can be handed to the tagging screens as it is.
 */
public class TripTag extends TagInfo {
}
