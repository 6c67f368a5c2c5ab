/*
 * One page of results: its entries, page index, total page count and items per page, all fixed at
 * construction. ReducedPlaylist uses the page index as its map key and reads itemsPerPage only
 * from a page 0 passed to its constructor.
 */
package com.nornelix.main.dataobjects;

import java.util.List;

public class PaginationObject<T> {

    private List<T> data;
    private int page;
    private int totalPages;

    private int itemsPerPage;

    public PaginationObject(List<T> data, int page, int totalPages, int itemsPerPage) {
        this.data = data;
        this.page = page;
        this.totalPages = totalPages;
        this.itemsPerPage = itemsPerPage;
    }

    public List<T> getData() {
        return data;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    /**
     * itemsPerPage is left out of this text.
     */
    @Override
    public String toString() {
        return "PaginationObject{" +
                "data=" + data +
                ", page=" + page +
                ", totalPages=" + totalPages +
                '}';
    }
}
