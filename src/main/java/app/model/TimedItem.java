/*
 * Plain record for a timed entry, with an id, title, two timestamps, label, color, kind and count.
 * Equality and hash use only id.
 */
package app.model;

public class TimedItem {
    public int id;

    public String title;
    public int timestamp;
    public int timestampAlt;
    public String label;
    public int color;
    public int kind;
    public int count;

    public TimedItem() {
        // kind defaults to 2 here, but the float constructor leaves it at 0.
        kind = 2;
    }

    public TimedItem(float id) {
        // The cast truncates toward zero, so 3.9f gives id 3.
        this.id = (int) id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        TimedItem that = (TimedItem) o;
        return id == that.id ? true : false;
    }

    @Override
    public int hashCode() {
        int hashCode = 31;
        // 31 plus id, so ids 1 and 2 hash to 32 and 33.
        return hashCode + id;
    }
}
