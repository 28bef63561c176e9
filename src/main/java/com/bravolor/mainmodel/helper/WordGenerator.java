/*
 * Holds the settings that decide where the next word id comes from, and asks the database for that
 * id. Nested SourceItem subclasses each describe one kind of source. A process-wide static
 * generator type and source list are kept here, and SearchSourceGenerator keeps a separate static
 * list of its own. In AUTO mode, get() ignores the shared list and builds a single source from the
 * last source stored in Configuration. In MANUAL mode, get() passes on whatever addSourceItem has
 * collected. reset() brings the AUTO state back.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.mainmodel.dialogs.WordGeneratorManager;

import java.util.ArrayList;
import java.util.List;

public class WordGenerator {

    public static final String TAG = "Generator";
    static public enum GENERATOR_TYPE {
        AUTO, MANUAL;
    }

    static public enum SOURCE_TYPE {
        ALL, SEARCH, FAVORITE, BOOKMARK, HISTORY, NOTE, CATEGORY, FILTER, KEYBOARD
    }


    static public enum HISTORY_SELECT_TYPE {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL
    }


    /**
     * Base description of one word source; the subclasses add the extra filter data for their
     * kind.
     */
    static public class SourceItem {
        public int language;
        public SOURCE_TYPE sourceType;

        public SourceItem() {
            language = 2;
        }

        public SourceItem(SOURCE_TYPE newSourceType) {
            sourceType = newSourceType;
            language = 2;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SourceItem)) return false;
            SourceItem source = (SourceItem) other;
            // Equality looks only at sourceType, not at language or subclass fields. So a
            // HistorySourceItem with HOUR equals one with ALL, and also equals a plain
            // SourceItem(HISTORY); list contains and remove calls treat them as the same source.
            return sourceType == source.sourceType;
        }

        @Override
        public int hashCode() {
            return sourceType.hashCode();
        }
    }

    static public class HistorySourceItem extends SourceItem {
        public HISTORY_SELECT_TYPE historySelectType;

        public HistorySourceItem() {
            super();
            sourceType = SOURCE_TYPE.HISTORY;
            historySelectType = HISTORY_SELECT_TYPE.ALL;
        }

        /**
         * The passed type goes to the superclass but is then replaced by HISTORY, so both
         * constructors give a history source with the ALL range.
         */
        public HistorySourceItem(SOURCE_TYPE newSourceType) {
            super(newSourceType);
            sourceType = SOURCE_TYPE.HISTORY;
            historySelectType = HISTORY_SELECT_TYPE.ALL;
        }
    }

    static public class SearchSourceItem extends SourceItem {
        public String searchKeyword;
        public boolean isCategoryModeEnabled;
        public List<Integer> set;

        public SearchSourceItem() {
            super();
            set = new ArrayList<>();
            sourceType = SOURCE_TYPE.SEARCH;
            searchKeyword = "";
            isCategoryModeEnabled = false;
        }

        public SearchSourceItem(String newSearchKeyword) {
            super();
            set = new ArrayList<>();
            sourceType = SOURCE_TYPE.SEARCH;
            searchKeyword = newSearchKeyword;
            isCategoryModeEnabled = false;
        }
    }

    static public class FilterSourceItem extends SourceItem {
        /**
         * This is a final per-instance field, so every FilterSourceItem carries START_WITH here
         * whatever matchCriteriaType is set to.
         */
        public final SearchSourceGenerator.MATCH_CRITERIA_TYPE defaultMatchCriteriaType = SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH;
        public SearchSourceGenerator.MATCH_CRITERIA_TYPE matchCriteriaType;

        public FilterSourceItem() {
            super();
            sourceType = SOURCE_TYPE.FILTER;
            matchCriteriaType = SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH;
        }

        public FilterSourceItem(SearchSourceGenerator.MATCH_CRITERIA_TYPE newMatchCriteriaType) {
            super();
            sourceType = SOURCE_TYPE.FILTER;
            matchCriteriaType = newMatchCriteriaType;
        }
    }

    static public class CustomSourceItem extends SourceItem {
        public List<Integer> set;

        public CustomSourceItem(SOURCE_TYPE newSourceType) {
            super(newSourceType);
            set = new ArrayList<>();
        }
    }

    /**
     * These constructors rely on the implicit super(), which sets language the same way as the
     * other items. load and save read and write isShown through Configuration.
     */
    static public class KeyboardSourceItem extends SourceItem {
        public boolean isShown;

        public KeyboardSourceItem() {
            sourceType = SOURCE_TYPE.KEYBOARD;
            isShown = false;
        }

        public KeyboardSourceItem(boolean newKeyboardStatus) {
            sourceType = SOURCE_TYPE.KEYBOARD;
            isShown = newKeyboardStatus;
        }

        public void load(Context context) {
            isShown = Configuration.getKeyboardStatus(context);
        }

        public void save(Context context) {
            Configuration.setKeyboardStatus(context, isShown);
        }
    }

    /**
     * Its static sourceItems hides the outer field of the same name, so this list and
     * WordGenerator.sourceItems never share entries, and get() below never reads this one.
     */
    static public class SearchSourceGenerator extends WordGenerator {
        public static final String TAG = "SearchSource";

        static public enum MATCH_CRITERIA_TYPE {
            START_WITH, END_WITH
        }

        public static List<SourceItem> sourceItems;

        /**
         * This does not run init, so if it is called before getSourceItems, the list already
         * exists and the keyboard item is never added.
         */
        public static void addSourceItem(SourceItem sourceItem) {
            if (sourceItems == null) {
                sourceItems = new ArrayList<>();
            }
            sourceItems.add(sourceItem);
        }

        /**
         * The list is built once, on first use; later calls return it unchanged until reset() sets
         * it back to null.
         */
        private static void init(Context context) {
            if (sourceItems == null) {
                sourceItems = new ArrayList<>();
                if (Configuration.isSupportKeyboardForSearch(context)) {
                    sourceItems.add(new KeyboardSourceItem(Configuration.getKeyboardStatus(context)));
                }
            }
        }

        public static List<SourceItem> getSourceItems(Context context) {
            init(context);
            return sourceItems;
        }

        /**
         * Clearing before dropping the reference also empties any list a caller got earlier from
         * getSourceItems.
         */
        public static void reset() {
            if (sourceItems != null) {
                sourceItems.clear();
                sourceItems = null;
            }
        }

    }

    /**
     * Static, so one mode is shared across the whole process until setGeneratorType or reset
     * changes it.
     */
    public static GENERATOR_TYPE generatorType = GENERATOR_TYPE.AUTO;

    public static List<SourceItem> sourceItems;

    public static void addSourceItem(SourceItem sourceItem) {
        if (sourceItems == null) {
            sourceItems = new ArrayList<>();
        }
        sourceItems.add(sourceItem);
    }

    /**
     * Hands the sources, action and current id to DatabaseHelper.generateId and returns its result
     * unchanged.
     */
    public static int get(Context context, int currentId, WordGeneratorManager.ACTION_TYPE actionType) {

        // AUTO uses a fresh one-item list, so items added through addSourceItem matter only in
        // MANUAL mode, where the shared list is passed as it is.
        List<SourceItem> sources = WordGenerator.generatorType == GENERATOR_TYPE.AUTO ? new ArrayList<SourceItem>() : WordGenerator.sourceItems;

        if (WordGenerator.generatorType == GENERATOR_TYPE.AUTO) {

            // The stored value is mapped as follows: 3 gives FAVORITE, 5 gives BOOKMARK with the
            // last bookmark source, 2 gives HISTORY over ALL, 8 gives NOTE, and 1 or any other
            // value gives ALL.
            int lastDirection = Configuration.getLastDescriptionSource(context);

            if (lastDirection == 3) {

                sources.add(new SourceItem(SOURCE_TYPE.FAVORITE));

            } else if (lastDirection == 5) {

                CustomSourceItem sourceItem = new CustomSourceItem(SOURCE_TYPE.BOOKMARK);
                sourceItem.set.add(Configuration.getLastBookmarkSource(context));
                sources.add(sourceItem);

            } else if (lastDirection == 2) {

                sources.add(new HistorySourceItem());

            } else if (lastDirection == 1) {

                sources.add(new SourceItem(SOURCE_TYPE.ALL));

            } else if (lastDirection == 8) {

                sources.add(new SourceItem(SOURCE_TYPE.NOTE));

            } else {

                sources.add(new SourceItem(SOURCE_TYPE.ALL));
            }
        }

        DatabaseHelper helper = DatabaseHelper.newInstance(context, null);

        return helper.generateId(
                sources,
                actionType,
                currentId);
    }

    public static GENERATOR_TYPE getGeneratorType() {
        return generatorType;
    }

    /**
     * Restores AUTO and drops the manual list. Clearing first also empties any reference to it
     * held elsewhere.
     */
    public static void reset() {
        generatorType = GENERATOR_TYPE.AUTO;
        if (sourceItems != null) {
            sourceItems.clear();
            sourceItems = null;
        }
    }

    public static void setGeneratorType(GENERATOR_TYPE generatorType) {
        WordGenerator.generatorType = generatorType;
    }

}
