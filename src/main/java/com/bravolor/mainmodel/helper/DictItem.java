package com.bravolor.mainmodel.helper;

import java.util.List;

/**
 * A dictionary entry as the lists and the description show it. Equality and hash use the id
 * alone, so a probe built as new DictItem(id) finds an entry of any subclass in a list.
 */
public class DictItem {
    /** View types of the search list. */
    public static final int TYPE_FROMDB = 0;
    public static final int TYPE_ALPHA = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_HISTORY = 3;

    public int id;
    public int type = TYPE_FROMDB;
    /** 0 first language, 1 second language. */
    public int lang;
    /** 1 when the entry is a favorite. */
    public int favorite;
    /** Seconds since the epoch. */
    public int favoriteDate;
    public int bookmarkItemId;
    public int bookmarkDate;
    public int bookmarkCount;
    public int bookmarkColor;
    public String title;
    public String description;
    public String rawDescription;
    public byte[] body;
    public boolean isEdited;
    public boolean isAdded;
    public boolean hasNote;
    public List<Bookmark> bookmarkList;
    public CategoryItem categoryItem;

    public DictItem() {
    }

    public DictItem(int id) {
        this.id = id;
    }

    public DictItem(int id, String title, int lang, int favorite) {
        this.id = id;
        this.title = title;
        this.lang = lang;
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictItem)) return false;
        return id == ((DictItem) o).id;
    }

    @Override
    public int hashCode() {
        return 31 + id;
    }
}
