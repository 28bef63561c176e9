/*
 * Groups a ListItem, a list of ListItems and a TimedItem under one int id. Equality and hash
 * depend only on id, so two groups with the same id match in sets, maps and contains checks
 * whatever their contents.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ResultGroup {
    public int id;
    public ListItem unit = new ListItem();
    public List<ListItem> units = new ArrayList<>();
    public TimedItem stats = new TimedItem();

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
        ResultGroup that = (ResultGroup) o;
        // Subclasses never equal this class, because getClass must match exactly.
        return id == that.id ? true : false;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
