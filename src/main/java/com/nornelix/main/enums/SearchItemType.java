/*
 * Kinds of search result. SearchItem parses type names into these without regard to case.
 */
package com.nornelix.main.enums;

public enum SearchItemType {
    TRACK,
    PLAYLIST,
    USER
}
