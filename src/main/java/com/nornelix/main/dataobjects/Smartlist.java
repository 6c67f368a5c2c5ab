/*
 * Holds the seven values the service gives for one smart list, all set once in the constructor;
 * the shortName argument fills mShort, and the class has no getters.
 */
package com.nornelix.main.dataobjects;

/**
 * A smart list as the service describes it.
 */
public class Smartlist {

    private String mTermId;
    private String mHandle;
    private String mName;
    private String mShort;
    private String mImg;
    private String mIcon;
    private int mOrder;

    public Smartlist(String termId, String handle, String name, String shortName, String img, String icon, int order) {
        this.mTermId = termId;
        this.mHandle = handle;
        this.mName = name;
        this.mShort = shortName;
        this.mImg = img;
        this.mIcon = icon;
        this.mOrder = order;
    }
}
