/*
 * Holds one bookmarked dictionary entry with its id, the entry, a list of entries and its owning
 * Bookmark; equality and hashing use only the id.
 */
package com.bravolor.mainmodel.helper;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItem {
    public int id;
    public DictItem item;
    public List<DictItem> items;
    public Bookmark bookmark;
    public BookmarkItem(){
        item = new DictItem();
        items = new ArrayList<>();
        bookmark = new Bookmark();
    }
    /**
     * Leaves item, items and bookmark null, unlike the no-argument constructor.
     */
    public BookmarkItem(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != BookmarkItem.class)
            return false;
        BookmarkItem bmi = (BookmarkItem) obj;
        return (this.id == bmi.id);
    }
    @Override
    public int hashCode() {
        return id;
    }
}
