/*
 * Holds one bookmark or bookmark-list action entry: its id, its type, its display fields and its
 * item count. Two Bookmarks are equal when their ids match, whatever their other fields hold, and
 * hashCode uses only the id to stay consistent with that.
 */
package com.bravolor.mainmodel.helper;

public class Bookmark {
    public int id;
    public int type;
    public static final int ACTION_TYPE_BOOKMARK = 2;
    public static final int ACTION_TYPE_SELECT_BOOKMARK = 3;
    public static final int ACTION_TYPE_NEW_BOOKMARK = 4;

    public int color;
    public String title;
    public String label;
    public int createDate;
    public int updateDate;

    public int itemsCount;

    public Bookmark () {
        this.type = ACTION_TYPE_BOOKMARK;
    }

    /**
     * Action entries get id -1, so they never equal a stored bookmark with a non-negative id.
     */
    public Bookmark (int type) {
        this.type = type;
        this.id = -1;
    }

    /**
     * The fractional part is dropped, so 3.9f gives id 3. The type stays 0, not
     * ACTION_TYPE_BOOKMARK.
     */
    public Bookmark (float id) {
        this.id = (int) id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Bookmark.class != obj.getClass()) {
            return false;
        }
        Bookmark other = (Bookmark) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This gives 31 + id, for example 36 for id 5.
        result = prime * result + id;
        return result;
    }
}
