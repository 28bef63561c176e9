/*
 * Represents a history entry built on a base item, adding a count, a timestamp and flags. copyFrom
 * pulls the shared base fields across, and equality and hashing depend only on id, so two entries
 * with the same id match whatever their other fields hold.
 */
package app.model;

public class HistoryItem extends BaseItem {

    public int count;
    public int timestamp;
    public int flags;


    public void copyFrom(BaseItem baseItem){
        this.id = baseItem.id;
        this.name = baseItem.name;
        this.hasBadge = baseItem.hasBadge;
        this.pinned = baseItem.pinned;
        this.locked = baseItem.locked;
        this.extra = baseItem.extra;
        this.type = baseItem.type;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryItem that = (HistoryItem) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return 31 + id;
    }
    /**
     * Both constructors start count at 1 and set state to STATE_HISTORY.
     */
    public HistoryItem (int id) {
        this.id = id;
        count = 1;
        state = STATE_HISTORY;
    }
    public HistoryItem(){
        count = 1;
        state = STATE_HISTORY;
    }
}
