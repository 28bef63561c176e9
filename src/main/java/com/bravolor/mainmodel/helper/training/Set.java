/*
 * Describes a training set and passes it between screens as a Parcelable. The abstract base holds
 * the common run settings. Each nested subclass fixes type 1 and its own negative source code in
 * its constructors. Each subclass also writes its own fields to the parcel after the base fields.
 * The copy constructors take the common settings from any set, but the subclass fields only from a
 * set of the same subclass. Reading must mirror writing field by field, because a Parcel keeps no
 * field names.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A flashcard or quiz set: where its words come from (getSource: -1 favourites, -2 bookmarks,
 * -3 history, -4 random) and how it runs (count, order 1 random / 2 newest first, showFirst
 * 1 title / 2 description, automatic speech). Type 1 is a dynamic set built from a source, type 2 a
 * custom set. Each source has its own subclass; the dialog copies a set into its subclass before a
 * run, and the players take it back from their arguments.
 */
public abstract class Set implements Parcelable {

    /**
     * Public fields that can also be changed through the setters below; the copy constructor and
     * the parcel carry all three.
     */
    public int count = 10;
    public int order = 2;
    public int showFirst = 1;

    private int type;
    private int source;
    private String title = "";
    private boolean automaticallyTTS;
    /**
     * Read through getVariableBundle, which replaces a null bundle with an empty one.
     */
    private Bundle variableBundle = new Bundle();

    Set(int type, int source) {
        this.type = type;
        this.source = source;
    }

    /** Copies the common settings of another set; type and source are the caller's. */
    Set(int type, int source, Set set) {
        this(type, source);
        // With a null set, the field initializers stand: count 10, order 2, showFirst 1, empty
        // title, speech off and an empty bundle.
        if (set == null) return;
        count = set.count;
        order = set.order;
        showFirst = set.showFirst;
        title = set.title;
        automaticallyTTS = set.automaticallyTTS;
        // A new Bundle with the same mappings, so keys later put into this set's bundle do not
        // appear in the other set's.
        variableBundle = new Bundle(set.getVariableBundle());
    }

    /**
     * Subclass Parcel constructors call this first and then read their own fields, matching the
     * order of their writeToParcel.
     */
    Set(Parcel in) {
        type = in.readInt();
        source = in.readInt();
        count = in.readInt();
        order = in.readInt();
        showFirst = in.readInt();
        title = in.readString();
        automaticallyTTS = in.readInt() == 1;
        // The class loader of the runtime subclass is used to unmarshal the values stored in the
        // bundle.
        variableBundle = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(source);
        dest.writeInt(count);
        dest.writeInt(order);
        dest.writeInt(showFirst);
        dest.writeString(title);
        dest.writeInt(automaticallyTTS ? 1 : 0);
        // Written through the getter, so a null field goes out as an empty bundle.
        dest.writeBundle(getVariableBundle());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // A null title is stored as "", so the title written to the parcel is never null.
        this.title = title == null ? "" : title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setShowFirst(int showFirst) {
        this.showFirst = showFirst;
    }

    public boolean isAutomaticallyTTSEnabled() {
        return automaticallyTTS;
    }

    public void setAutomaticallyTTS(boolean automaticallyTTS) {
        this.automaticallyTTS = automaticallyTTS;
    }

    /** Extra run options (e.g. the quiz's "auto_next_question"), carried with the set. */
    public Bundle getVariableBundle() {
        if (variableBundle == null) variableBundle = new Bundle();
        return variableBundle;
    }

    /**
     * A leading 0 means the list was null; 1 means a list follows. This keeps null apart from
     * empty: writeIds(null) writes only 0 and reads back as null, while an empty list writes 1 and
     * then reads back as an empty list.
     */
    static List<Integer> readIds(Parcel in) {
        if (in.readInt() == 0) return null;
        List<Integer> ids = new ArrayList<>();
        in.readList(ids, Integer.class.getClassLoader());
        return ids;
    }

    static void writeIds(Parcel dest, List<Integer> ids) {
        dest.writeInt(ids == null ? 0 : 1);
        if (ids != null) dest.writeList(ids);
    }

    /** All favourites. */
    public static class FavoriteSet extends Set {
        public FavoriteSet() {
            // No extra fields, so the base writeToParcel and Parcel constructor are enough.
            super(1, -1);
        }

        FavoriteSet(Parcel in) {
            super(in);
        }

        /**
         * Each concrete subclass needs its own static CREATOR, because unparcelling looks one up
         * on the exact class and the abstract base has none.
         */
        public static final Creator<FavoriteSet> CREATOR = new Creator<FavoriteSet>() {
            @Override
            public FavoriteSet createFromParcel(Parcel in) {
                return new FavoriteSet(in);
            }

            @Override
            public FavoriteSet[] newArray(int size) {
                return new FavoriteSet[size];
            }
        };
    }

    /** The words of some bookmark folders; null or empty bookmarks means every folder. */
    public static class BookmarkSet extends Set {
        public List<Integer> bookmarks;

        public BookmarkSet() {
            super(1, -2);
        }

        public BookmarkSet(Set set) {
            super(1, -2, set);
            // From any other kind of set, bookmarks stays null, which means every folder; the list
            // is copied, not shared.
            if (set instanceof BookmarkSet && ((BookmarkSet) set).bookmarks != null)
                bookmarks = new ArrayList<>(((BookmarkSet) set).bookmarks);
        }

        BookmarkSet(Parcel in) {
            super(in);
            // Read after the base fields, matching writeToParcel.
            bookmarks = readIds(in);
        }

        public void addBookmarkId(int id) {
            if (bookmarks == null) bookmarks = new ArrayList<>();
            // contains compares the boxed id by value, so adding the same folder id twice keeps
            // one entry.
            if (!bookmarks.contains(id)) bookmarks.add(id);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            writeIds(dest, bookmarks);
        }

        public static final Creator<BookmarkSet> CREATOR = new Creator<BookmarkSet>() {
            @Override
            public BookmarkSet createFromParcel(Parcel in) {
                return new BookmarkSet(in);
            }

            @Override
            public BookmarkSet[] newArray(int size) {
                return new BookmarkSet[size];
            }
        };
    }

    /**
     * Words looked up in a period: historyType 1 day, 2 week, 3 month, 4 all; timeInterval is the
     * cutoff in epoch seconds (-1 for no cutoff).
     */
    public static class HistorySet extends Set {
        public int historyType;
        /**
         * Stays -1 unless it is set or copied.
         */
        public int timeInterval = -1;

        public HistorySet() {
            super(1, -3);
        }

        public HistorySet(Set set) {
            super(1, -3, set);
            // From another kind of set, historyType keeps its default of 0 and timeInterval keeps
            // -1.
            if (set instanceof HistorySet) {
                historyType = ((HistorySet) set).historyType;
                timeInterval = ((HistorySet) set).timeInterval;
            }
        }

        HistorySet(Parcel in) {
            super(in);
            historyType = in.readInt();
            // Same order as writeToParcel: historyType, then timeInterval.
            timeInterval = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(historyType);
            dest.writeInt(timeInterval);
        }

        public static final Creator<HistorySet> CREATOR = new Creator<HistorySet>() {
            @Override
            public HistorySet createFromParcel(Parcel in) {
                return new HistorySet(in);
            }

            @Override
            public HistorySet[] newArray(int size) {
                return new HistorySet[size];
            }
        };
    }

    /**
     * Random words of the dictionary: language 0 first, 1 second, 2 both; categories limits them
     * to those categories (null or empty: all).
     */
    public static class RandomSet extends Set {
        /**
         * The default 2 takes words from both languages.
         */
        public int language = 2;
        public List<Integer> categories;

        public RandomSet() {
            super(1, -4);
        }

        public RandomSet(Set set) {
            super(1, -4, set);
            // Only a RandomSet source passes on language and categories; any other source keeps
            // language 2 and categories null (all).
            if (set instanceof RandomSet) {
                language = ((RandomSet) set).language;
                if (((RandomSet) set).categories != null)
                    categories = new ArrayList<>(((RandomSet) set).categories);
            }
        }

        RandomSet(Parcel in) {
            super(in);
            language = in.readInt();
            categories = readIds(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(language);
            // After language, matching the Parcel constructor, which reads language and then calls
            // readIds.
            writeIds(dest, categories);
        }

        public static final Creator<RandomSet> CREATOR = new Creator<RandomSet>() {
            @Override
            public RandomSet createFromParcel(Parcel in) {
                return new RandomSet(in);
            }

            @Override
            public RandomSet[] newArray(int size) {
                return new RandomSet[size];
            }
        };
    }
}
