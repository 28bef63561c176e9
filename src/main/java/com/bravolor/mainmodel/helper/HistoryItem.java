/*
 * A dictionary entry held in the history list, typed TYPE_HISTORY and with a view count that
 * starts at 1; two entries are equal when their ids match.
 */
package com.bravolor.mainmodel.helper;

public class HistoryItem extends DictItem {
    public int viewCount;
    public int historyId;
    public int createdDate;

    public HistoryItem() {
        super();
        this.viewCount = 1;
        this.type = TYPE_HISTORY;
    }

    public HistoryItem(int id) {
        super();
        this.id = id;
        this.viewCount = 1;
        this.type = TYPE_HISTORY;
    }

    /**
     * Copies the dictionary fields only; viewCount, historyId, createdDate and type keep their own
     * values.
     */
    public void copyFrom(DictItem dictItem) {
        this.id = dictItem.id;
        this.title = dictItem.title;
        this.hasNote = dictItem.hasNote;
        this.isEdited = dictItem.isEdited;
        this.isAdded = dictItem.isAdded;
        this.categoryItem = dictItem.categoryItem;
        this.lang = dictItem.lang;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || HistoryItem.class != o.getClass()) return false;
        HistoryItem that = (HistoryItem) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return 31 + id;
    }
}
