/*
 * Cache entry that stores a playlist as pages of entries, keyed by page number in insertion order.
 * addPage either replaces a page or appends to it. createSubPages turns a page 0 that holds every
 * entry into numbered sub pages of a chosen size.
 */
package com.nornelix.main.dataobjects;

import android.os.Parcel;

import com.nornelix.main.cache.cacheobjects.Cachable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReducedPlaylist<T> extends Cachable {

    /**
     * Defaults to 20 and is replaced only when the constructor's first page is page 0.
     */
    private int mItemsPerPage = 20;
    private Map<Integer, List<T>> mPages;

    public ReducedPlaylist(String id) {
        super(id);
        mPages = new LinkedHashMap<>();
    }

    public ReducedPlaylist(String id, PaginationObject<T> page) {
        this(id);

        if (page.getPage() == 0) {
            mItemsPerPage = page.getItemsPerPage();
        }

        addPage(page, true);
    }

    public void addPage(PaginationObject<T> page, boolean overwrite) {
        // With overwrite, earlier entries for that page are discarded. Otherwise new entries are
        // appended; for example, page 2 holding 3 entries plus 2 more gives 5.
        List<T> pageEntries = mPages.get(page.getPage());
        if (overwrite || pageEntries == null) {
            pageEntries = new LinkedList<>();
        }
        for (T entry : page.getData()) {
            pageEntries.add(entry);
        }
        mPages.put(page.getPage(), pageEntries);
    }

    public List<T> getPage(int page) {
        return mPages.get(page);
    }

    /**
     * Returns the live map, so clearing or editing it changes this playlist.
     */
    public Map<Integer, List<T>> getMap() {
        return mPages;
    }

    public boolean hasPage(Integer page) {
        return mPages.containsKey(page);
    }


    @Override
    public void shrinkForCache() {

    }

    @Override
    public ReducedPlaylist restoreFromParcel(Parcel parcel) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public int getItemsPerPage() {
        return mItemsPerPage;
    }


    // Keeps all entries as page 0 and splits them into sub pages starting at page 1
    public static <T> ReducedPlaylist<T> createSubPages(ReducedPlaylist<T> playlist, int paginationSplitCount) {
        List<T> allEntries = playlist.getPage(0);
        if (allEntries == null)
            throw new RuntimeException("There is no first page, so why calling this function");
        // Clearing drops any earlier sub pages. Re-adding with overwrite copies the entries into a
        // fresh page 0 list.
        playlist.getMap().clear();
        playlist.addPage(new PaginationObject<>(allEntries, 0, 1, playlist.getItemsPerPage()), true);

        // Rounds up so a partial last page is kept. For example, 45 entries split by 20 give
        // ceil(2.25) = 3 pages: 0-19, 20-39 and 40-44. No entries give no sub pages.
        int totalPages = (int) Math.ceil(((float)allEntries.size()) / paginationSplitCount);

        for (int i = 0; i < totalPages; ++i) {
            List<T> newSubPage = new ArrayList<>(20);
            for (int j = i * paginationSplitCount; j < (i + 1) * paginationSplitCount && j < allEntries.size(); ++j) {
                newSubPage.add(allEntries.get(j));
            }
            // Sub pages pass 0 as itemsPerPage; addPage ignores that value.
            playlist.addPage(new PaginationObject<>(newSubPage, i + 1, totalPages, 0), true);
        }

        return playlist;
    }

}
