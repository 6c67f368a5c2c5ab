/*
 * Fixed navigation drawer entries. Each has a slot position, a label and a drawable resource id
 * for its icon, and the getters return these values.
 */
package com.nornelix.main.enums;

import com.nornelix.main.R;

public enum NavigationDrawerStrings {

    /**
     * The icon is 0, not a drawable resource, so this entry has no icon resource.
     */
    PROFILE(0, "Profile", 0),
    DISCOVER(1, "Discover", R.drawable.drawer_icon_discover),
    MUSIC(2, "Music", R.drawable.drawer_icon_music),
    PLAYLISTS(3, "Playlists", R.drawable.drawer_icon_playlist),
    FAVORITES(4, "Favorites", R.drawable.drawer_icon_heart),
    SEARCH(5, "Search", R.drawable.drawer_icon_search),
    /**
     * LOGOUT and LOGIN both use position 6. The position alone therefore does not pick out one
     * constant.
     */
    LOGOUT(6, "Logout", R.drawable.drawer_icon_logout),
    LOGIN(6, "Login", R.drawable.drawer_icon_login);

    private final int position;
    private final String text;
    private final int icon;

    NavigationDrawerStrings(int position, String text, int icon) {
        this.position = position;
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public int getIcon() {
        return icon;
    }
}
