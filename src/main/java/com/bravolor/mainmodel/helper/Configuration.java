/*
 * Stores the app's settings as static calls, backed by Android SharedPreferences and build-time
 * resources. Persisted values live in four places: the default preference file, the
 * "filter_mode_preferences" file, the "database_config_preferences" file and a "shared_date" file,
 * so a key only matches when it is read from the same file it was written to. Feature switches
 * taken from resources are read once and kept in static nullable fields for the life of the
 * process, while user settings are read fresh on each call. Most methods treat a null Context or
 * Activity as a no-op or answer a fixed default instead of throwing. A few values pass through
 * RemoteConfigs, and the interval values among them are capped by local limits with Math.min.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.pages.DialogTextToSpeech;
import com.bravolor.mainmodel.utilities.RemoteConfigs;
import com.bravolor.model.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no instance state: apart from the four array helpers, every member is static, so cached
 * flags are shared by all callers in the process and outlive any single activity.
 */
public class Configuration {
    /**
     * Sentinel for "no value": it is the default for stored list positions, for the last category
     * and bookmark sources, and for unset slots in loadIntegerArray.
     */
    public final static int UNDEFINED = -1;
    /**
     * Name of the private preference file for filter flags, sort types, page visibility, start
     * page and other per-screen state; the mode 0 passed with it throughout is
     * Context.MODE_PRIVATE.
     */
    private final static String SHARED_PREFERENCES = "filter_mode_preferences";
    /**
     * A separate preference file for the database setup flag and status, and for the tab page
     * visibility set.
     */
    private final static String SHARED_PREFERENCES_DATABASE = "database_config_preferences";
    /**
     * Keys for the filter mode: CURRENT_FLAG holds the active mode, and LAST_FLAG holds the value
     * that isFilterModeChanged last saw.
     */
    public final static String CURRENT_FLAG = "current_flag";
    public final static String LAST_FLAG = "last_flag";
    /**
     * Relative path joined with File.separator, which gives bravolor/backup where the separator is
     * a slash.
     */
    public final static String BACKUP_FILE = "bravolor" + File.separator + "backup";
    public final static String BACKUP_FILE_EXT = ".backup";
    /**
     * Codes returned by getRotation; these are this class's own values, not the Surface rotation
     * constants.
     */
    public final static int SCREEN_ORIENTATION_LANDSCAPE = 1;
    public final static int SCREEN_ORIENTATION_PORTRAIT = 2;
    /**
     * String codes; getDescriptionPositionType falls back to "1", which equals LEFT_TO_RIGHT.
     */
    public final static String RIGHT_TO_LEFT = "2";
    public final static String LEFT_TO_RIGHT = "1";
    /**
     * Limits and per-query counts for the history, favorite, search and note lists; all eight
     * values are 100.
     */
    public final static int ASYSN_HISTORY_ITEMS_LIMIT = 100;
    public final static int ASYSN_HISTORY_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_FAVORITE_ITEMS_LIMIT = 100;
    public final static int ASYSN_FAVORITE_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_SEARCH_ITEMS_LIMIT = 100;
    public final static int ASYSN_SEARCH_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_NOTE_ITEMS_LIMIT = 100;
    public final static int ASYSN_NOTE_ITEMS_PER_QUERY = 100;
    /**
     * Sort codes: the date pair uses 0 and 1, while the name pair and the count pair both use 2
     * and 3.
     */
    public final static int SORT_BY_NAME_DESC = 2;
    public final static int SORT_BY_NAME_ASC = 3;
    public final static int SORT_BY_COUNT_DESC = 2;
    public final static int SORT_BY_COUNT_ASC = 3;
    public final static int SORT_BY_DATE_DESC = 0;
    public final static int SORT_BY_DATE_ASC = 1;
    /**
     * Filter mode 0 means no filter: isFilterModeEnabled is true only for a stored mode that
     * differs from it, and resetSearchFilter writes it to both filter keys.
     */
    private final static int DEFAULT_ENABLED_FILTER_FLAG = 0;
    public final static int FILTER_MATCH_CRITERIA_STARTWITH_FLAG = 0;
    public final static int FILTER_MATCH_CRITERIA_ENDSWITH_FLAG = 1;
    /**
     * Page identifiers; isPageLocked, getPageAvailability and getPageVisibility switch on them,
     * and the visibility and order helpers append them to keys, so page 3 uses page_visibility_3.
     * DESCRIPTION_PAGE_ID and BOOKMARK_DIALOG_ID appear in no switch, so they count as locked and
     * as available.
     */
    public final static int SEARCH_PAGE_ID = 1;
    public final static int HISTORY_PAGE_ID = 2;
    public final static int FAVORITE_PAGE_ID = 3;
    public final static int DESCRIPTION_PAGE_ID = 4;
    public final static int BOOKMARK_PAGE_ID = 5;
    public final static int BOOKMARK_DIALOG_ID = 6;
    public final static int APPS_PAGE_ID = 7;
    public final static int NOTE_PAGE_ID = 8;
    public final static int ID_HOME_PAGE_ID = 9;
    public final static int TRAINING_PAGE_ID = 10;
    public final static int REMINDER_PAGE_ID = 11;
    public final static int QUIZ_PAGE_ID = 12;
    /**
     * Key prefixes to which a language code is appended, so language "en" gives
     * key_language_state_en.
     */
    public final static String KEY_LANGUAGE_STATE = "key_language_state_";
    public final static String KEY_RECOGNIZE_STATE = "key_recognize_state_";
    /**
     * Stores the chosen primary color as a packed ARGB int rather than as an index;
     * getPrimaryColorIndex maps it back by searching the primarycolors array.
     */
    public final static String KEY_PRIMARY_COLOR = "key_primary_color";
    public final static String KEY_PRIMARY_COLOR_INDEX = "key_primary_color_index";
    public final static int PREVIOUS_COLOR = 1;
    public final static int NEXT_COLOR = 2;
    /**
     * Colors in effect just before the last setPrimaryColor call; they stay zero until that method
     * has run once.
     */
    public static int lastPrimaryColor;
    public static int lastPrimaryDarkColor;
    /**
     * Mutable, unlike the constants around it, so any caller can change it at run time.
     */
    public static int PAGE_SEARCH_INDEX = 0;
    /**
     * Values stored under primary_language; getPrimaryLanguageType answers PRIMARY_LANGUAGE_BOTH
     * when nothing is stored or the context is null.
     */
    public final static int PRIMARY_LANGUAGE_FIRST = 0;
    public final static int PRIMARY_LANGUAGE_SECOND = 1;
    public final static int PRIMARY_LANGUAGE_BOTH = 2;
    public static int SMART_SEARCH_MIN_SEARCH_WORD_LENGHT = 3;
    /**
     * Short preference key names; a flag stored under keys like these can be consumed with
     * isNeedContentUpdate, which reads and clears it in one call.
     */
    public final static String KEY_UPDATE_HISTORY_CONTENT = "key_up_his";
    public final static String KEY_UPDATE_FAVORITE_CONTENT = "key_up_fav";
    public final static String KEY_UPDATE_NOTE_CONTENT = "key_up_note";
    public final static String KEY_UPDATE_BOOKMARK_CONTENT = "key_up_book";
    public final static String KEY_UPDATE_BOOKMARK_ITEM_CONTENT = "key_up_book_itm";

    /**
     * Set lazily inside a block synchronized on the class, so the classpath probe runs once even
     * when first calls happen at the same time.
     */
    private static AtomicBoolean isRunningTest;
    /**
     * Cached flags: null means not loaded yet. The first getter call with a usable context fills
     * one from a bool, integer or string resource, and later calls return the cached value without
     * reading resources again.
     */
    private static Boolean isSpeechRecognizeSupport = null;
    private static Boolean isNormalizeText = null;
    private static Boolean isSpeechRecognizeSupportFirstLang = null;
    private static Boolean isSpeechRecognizeSupportSecondLang = null;
    private static Boolean isSearchListExpandable = null;
    private static Boolean isCategoryModeEnabled = null;
    private static Boolean includeAppLinkOnShareData = null;
    private static Boolean includeTitleOnShareData = null;
    private static Boolean isFulltextSearchEnabled = null;
    private static Boolean isBecomeTesterEnabled = null;
    private static Boolean isTwoLanguageSupport = null;
    private static String speechRecognizeLanguage = null;
    private static Boolean isSupportSearchFilter = null;
    private static Boolean isKeyboardForSearch = null;
    private static Boolean isShowKeyboardForSearch = null;
    private static Boolean isSupportSearchSettings = null;
    private static String[] keyboardCharacters = null;
    private static Boolean isSupportBackup = null;
    private static Boolean isSupportAddNewWord = null;
    private static Boolean isSupportEditWord = null;
    private static Boolean isSupportDropboxBackup = null;
    private static Boolean isSupportFacebookPageLink = null;
    private static Boolean isSupportVKPageLink = null;
    private static Boolean isSupportIAP = null;
    private static Boolean isSupportIAPPermanentlyDisabled = null;
    private static Boolean isSupportAds = null;
    private static Boolean isSupportInterstitialAds = null;
    private static Boolean isSupportRemoveAdsWithReward = null;
    private static Integer getAdsDisabledIntervalWithReward = null;
    private static String adUnitId = null;
    private static String rewardedAdUnitId = null;
    private static String adAppId = null;
    private static String iApPublicKey = null;
    private static Boolean randomSupport = null;
    private static Boolean donateSupport = null;
    private static Boolean donateSupportWithAds = null;
    private static Boolean exportSupport = null;
    private static Boolean ttsSupport = null;
    private static Boolean ttsSupportFirstLang = null;
    private static Boolean ttsSupportSecondLang = null;
    private static Boolean isMonolingual = null;
    /**
     * Built once from the local_lang resource by getLocale.
     */
    private static Locale locale = null;
    /**
     * Built once from the replacer_maps array; the same map instance is returned on every call, so
     * a caller that modifies it changes it for all callers.
     */
    private static Map<Character, Character> replacerMaps = null;
    /**
     * Cached price text, filled from preferences by getRemoveAdsPrice or set directly by
     * setRemoveAdsPrice.
     */
    private static String mRemoveAdsPrice = null;
    /**
     * Public and mutable; filled lazily by getSpecialCharacter and getSpecialCharacterBegining.
     */
    public static String specialCharacter, specialCharacterBegining;
    private static Boolean showAlphabet = null;
    private static Boolean showRecentSearches = null;
    private static Boolean isSupportRecentSearches = null;
    private static Boolean isAddedWriteExternalStoragePermission = null;
    private static Boolean showWhatsNewDialog = null;
    private static Boolean showWhatsNewDialogOnUpdate = null;
    /**
     * Upper bound for the interstitial time gap in milliseconds: 300000 ms is 300 seconds.
     */
    private static final long showTimeInterval = 300000;
    /**
     * Upper bound for the interstitial count gap.
     */
    private final static int showCountInterval = 10;
    /**
     * Cached on the first call, so the format in effect then is kept for the rest of the process.
     */
    private static Boolean is24HourFormat = null;
    public final static String KEY_TRAINING_TTS_STATE = "key_training_tts_state";
    public final static String KEY_QUIZ_AUTO_NEXT_QUESTION_STATE = "key_quiz_auto_next_question_state";
    public final static String KEY_FLASHCARD_HISTORY_TYPE = "last_flashcard_history_type";
    public final static String KEY_FLASHCARD_SHOW_FIRST_TITLE = "last_flashcard_show_first_title_value";
    public final static String KEY_FLASHCARD_SHOW_FIRST_DESCRIPTION = "last_flashcard_show_first_description_value";
    public final static String KEY_FLASHCARD_ORDER_RANDOM = "last_flashcard_order_random";
    public final static String KEY_FLASHCARD_ORDER_TOP_DOWN = "last_flashcard_order_top_down";
    public final static String KEY_FLASHCARD_COUNT = "last_flashcard_count";
    public final static String KEY_FLASHCARD_LANGUAGE = "last_flashcard_language";
    public final static String KEY_HISTORY_SORT_COLUMN_STATE = "last_history_sort_column";
    public final static String KEY_HISTORY_SORT_TYPE_STATE = "last_history_sort_type";
    public final static String KEY_FAVORITE_SORT_COLUMN_STATE = "last_favorite_sort_column";
    public final static String KEY_FAVORITE_SORT_TYPE_STATE = "last_favorite_sort_type";
    public final static String KEY_BOOKMARK_SORT_COLUMN_STATE = "last_bookmark_sort_column";
    public final static String KEY_BOOKMARK_SORT_TYPE_STATE = "last_bookmark_sort_type";
    public final static String KEY_NOTE_SORT_COLUMN_STATE = "last_note_sort_column";
    public final static String KEY_NOTE_SORT_TYPE_STATE = "last_note_sort_type";
    /**
     * Copy modes; DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH is the answer for a null context in
     * getDescriptionToolbarCopyingType. These three are mutable statics, unlike the final
     * constants.
     */
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE = 0;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_DESCRIPTION = 1;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH = 2;
    /**
     * Caches only a true result; see isShowedQuizNextQuestionHint.
     */
    private static Boolean isShowedQuizNextQuestionHint = null;

    /**
     * Writes to the default preference file with apply(), which updates the in-memory copy at once
     * and saves to disk in the background; every setter in this class writes with apply() the same
     * way.
     */
    public static void setAppRestored(Activity activity, boolean isRestored) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("app_restored", isRestored);
        editor.apply();
    }

    /**
     * Reads the flag written by setAppRestored; false when unset or when the activity is null.
     */
    public static boolean isAppRestored(Activity activity) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("app_restored", false);
    }


    /**
     * Expects exactly two values, first visible position then offset; any other length, or a null
     * context, stores nothing. A null array throws on pos.length.
     */
    public static void saveFavoriteListPosition(Context context, int[] pos) {
        if (context == null)
            return;

        if (pos.length != 2)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("favorite_list_first_visible_position", pos[0]);
        editor.putInt("favorite_list_startoffset", pos[1]);
        editor.apply();
    }

    /**
     * Removes both keys, after which getFavoriteListPosition returns null.
     */
    public static void clearFavoriteListPosition(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("favorite_list_first_visible_position");
        editor.remove("favorite_list_startoffset");
        editor.apply();
    }

    /**
     * Returns a position only when both values are stored and non-negative: stored values 5 and
     * 120 give {5, 120}, while a missing offset reads as UNDEFINED (-1) and yields null.
     */
    public static int[] getFavoriteListPosition(Context context) {
        if (context == null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] pos = new int[]{UNDEFINED, UNDEFINED};
        pos[0] = prefs.getInt("favorite_list_first_visible_position", UNDEFINED);
        pos[1] = prefs.getInt("favorite_list_startoffset", UNDEFINED);

        if (pos[0] < 0 || pos[1] < 0)
            return null;

        return pos;
    }

    /**
     * The favorite sort type lives in the filter_mode_preferences file, not the default one, and
     * defaults to 0, the value of SORT_BY_DATE_DESC.
     */
    public static int getFavoriteSortType(Context context) {
        if (context == null)
            return 0;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("favorite_sort_type", 0);
    }

    /**
     * Writes to the same filter_mode_preferences key that getFavoriteSortType reads.
     */
    public static void setFavoriteSortType(Context context, int sortType) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
        editor.putInt("favorite_sort_type", sortType);
        editor.apply();
    }

    /**
     * Stores the active filter mode; LAST_FLAG is left alone, so isFilterModeChanged reports the
     * switch on its next call.
     */
    public static void saveFilterModes(Activity activity, int flag) {

        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(
                    SHARED_PREFERENCES, 0).edit();
            editor.putInt(CURRENT_FLAG, flag);
            editor.apply();
        }
    }

    /**
     * Writes the no-filter value to both keys, so afterwards isFilterModeEnabled is false and
     * isFilterModeChanged sees no change.
     */
    public static void resetSearchFilter(Activity activity) {

        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(
                    SHARED_PREFERENCES, 0).edit();
            editor.putInt(CURRENT_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
            editor.putInt(LAST_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
            editor.apply();
        }
    }

    /**
     * Both the null-context answer and the stored default are 0, the no-filter value.
     */
    public static int getFilterMode(Context context) {
        if (context == null)
            return 0;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0)
                .getInt(CURRENT_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
    }

    /**
     * Empty string when nothing is saved or when the context is null.
     */
    public static String getLastSearchKeyword(Context context) {
        if (context == null)
            return "";

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getString("last_search_keyword", "");
    }

    /**
     * Stored in the filter_mode_preferences file, so the generic getString, which reads the
     * default file, does not see it.
     */
    public static void setLastSearchKeyword(Context context, String keyword) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putString("last_search_keyword", keyword);
        editor.apply();
    }

    /**
     * True only for a stored mode other than DEFAULT_ENABLED_FILTER_FLAG: mode 2 gives true, while
     * mode 0 or a missing value gives false.
     */
    public static boolean isFilterModeEnabled(Activity activity) {
        if (activity == null)
            return false;

        boolean isEnabled = false;

        if (getFilterMode(activity) != DEFAULT_ENABLED_FILTER_FLAG)
            isEnabled = true;

        return isEnabled;
    }

    /**
     * Detects a change once: with CURRENT_FLAG 2 and LAST_FLAG 0 the call returns true and copies
     * 2 into LAST_FLAG, so the next call returns false until the mode changes again. A null
     * activity gives false.
     */
    public static boolean isFilterModeChanged(Activity activity) {

        boolean isChanged = false;

        if (activity != null) {
            SharedPreferences sharedPreferences = activity
                    .getSharedPreferences(SHARED_PREFERENCES, 0);
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(SHARED_PREFERENCES, 0).edit();

            int current_flag = Configuration.getFilterMode(activity);
            // LAST_FLAG defaults to 0, so a first-ever nonzero mode counts as a change.
            int last_flag = sharedPreferences.getInt(LAST_FLAG, 0);

            if (last_flag != current_flag) {
                isChanged = true;
                editor.putInt(LAST_FLAG, current_flag);
                editor.apply();
            }
        }

        return isChanged;
    }

    /**
     * Generic writers and readers over the default preference file; they do not see keys kept in
     * the filter_mode_preferences or database files.
     */
    public static void putInt(Context context, String key, int value) {

        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        e.putInt(key, value);
        e.apply();

    }

    public static void putBoolean(Context context, String key, boolean value) {

        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        e.putBoolean(key, value);
        e.apply();

    }

    public static void putString(Context context, String key, String value) {

        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        e.putString(key, value);
        e.apply();

    }

    /**
     * Removes a value of any type under the key; removeString below has the same effect.
     */
    public static void remove(Context context, String key) {

        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        e.remove(key);
        e.apply();

    }

    /**
     * Returns the caller's default both for a null context and for a missing key.
     */
    public static String getString(Context context, String key, String defaultValue) {

        if (context == null)
            return defaultValue;

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);

        return pref.getString(key, defaultValue);
    }

    public static void removeString(Context context, String key) {

        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        e.remove(key);
        e.apply();
    }

    /**
     * Same pattern as getString: a null context or missing key yields defaultValue.
     */
    public static int getInt(Context context, String key, int defaultValue) {

        if (context == null)
            return defaultValue;

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);

        return pref.getInt(key, defaultValue);
    }

    /**
     * Same pattern for booleans; a key holding a value of another type makes SharedPreferences
     * throw ClassCastException.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {

        if (context == null)
            return defaultValue;

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);

        return pref.getBoolean(key, defaultValue);
    }

    /**
     * History and keyboard status flags are kept in the filter_mode_preferences file and default
     * to false.
     */
    public static boolean getHistoryStatus(Context context) {

        if (context == null)
            return false;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean(
                "history_status", false);
    }

    public static void setHistoryStatus(Context context, boolean status) {

        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putBoolean("history_status", status);
        editor.apply();
    }

    /**
     * Key keyboard_status here is separate from is_keyboard_shown used by isKeyboardShown, and
     * lives in a different file.
     */
    public static boolean getKeyboardStatus(Context context) {

        if (context == null)
            return false;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean(
                "keyboard_status", false);
    }

    public static void setKeyboardStatus(Context context, boolean isShown) {

        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putBoolean("keyboard_status", isShown);
        editor.apply();
    }

    /**
     * Defaults to true: a missing value or a null activity counts as changed. The "shared_date"
     * file is used only by this pair of methods.
     */
    public static boolean isSharedDataChanged(Activity activity) {

        if (activity == null)
            return true;

        return activity.getSharedPreferences("shared_date", 0).getBoolean(
                "is_changed", true);
    }

    public static void setSharedDataChanged(Activity activity,
                                            boolean isChanged) {

        if (activity == null)
            return;

        SharedPreferences.Editor editor = activity.getSharedPreferences(
                "shared_date", 0).edit();
        editor.putBoolean("is_changed", isChanged);
        editor.apply();
    }

    /**
     * Reads the is_configured flag written by setDatabaseConfigured in the database preference
     * file; false when unset.
     */
    public static boolean isDatabaseCopied(Context context) {

        if (context == null)
            return false;

        return context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, 0)
                .getBoolean("is_configured", false);
    }

    public static void setDatabaseConfigured(Context context, boolean b) {

        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES_DATABASE, 0).edit();
        editor.putBoolean("is_configured", b);
        editor.apply();
    }

    /**
     * Maps the display rotation to this class's two codes: 90 and 270 degrees give
     * SCREEN_ORIENTATION_LANDSCAPE, and 0 and 180 degrees fall to the default branch and give
     * SCREEN_ORIENTATION_PORTRAIT.
     */
    public static int getRotation(Context context) {

        if (context == null)
            return SCREEN_ORIENTATION_PORTRAIT;

        int rotation;
        try {
            rotation = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        } catch (Exception e) {
            // Any failure while reading the display is logged to Crashlytics and then answered as
            // portrait, so callers always get one of the two codes.
            Crashlytics.logException(e);
            return SCREEN_ORIENTATION_PORTRAIT;
        }

        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return SCREEN_ORIENTATION_LANDSCAPE;
            default:
                return SCREEN_ORIENTATION_PORTRAIT;
        }

    }

    /**
     * Per-language integer state stored under key_language_state_ plus the language; a null
     * activity stores nothing.
     */
    public static void saveLanguageState(int languageState, String language, Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
            editor.putInt(KEY_LANGUAGE_STATE + language, languageState);
            editor.apply();
        }
    }

    /**
     * Answers 0 both when the key is missing and for a null context.
     */
    public static int getLanguageState(String language, Context context) {
        int languageState = 0;

        if (context == null)
            return languageState;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt(KEY_LANGUAGE_STATE + language, 0);
    }

    /**
     * The Boolean argument is unboxed by putBoolean, so it must be non-null.
     */
    public static void saveRecognizeState(String language, Boolean isEnablde, Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
            editor.putBoolean(KEY_RECOGNIZE_STATE + language, isEnablde);
            editor.apply();
        }
    }

    /**
     * Defaults to true, both when the key is missing and for a null context, so recognition counts
     * as enabled until it is switched off.
     */
    public static boolean getRecognizeState(String language, Context context) {
        boolean isEnablde = true;

        if (context == null) {
            return isEnablde;
        }

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean(KEY_RECOGNIZE_STATE + language, true);
    }

    /**
     * No null check here, so the context must be non-null; the status defaults to 0.
     */
    public static int getDatabaseStatus(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, 0).getInt("database_status", 0);
    }

    /**
     * Also requires a non-null context; writes the value getDatabaseStatus reads.
     */
    public static void setDatabaseStatus(int status, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, 0).edit();
        editor.putInt("database_status", status);
        editor.apply();
    }

    /**
     * Chooses one of fifteen numbered styles from the stored primary color index, dark or light by
     * isDarkMode; an index outside 0 to 14 falls back to the unnumbered base theme. The activity
     * must be non-null, and as with any setTheme call the style applies to views inflated
     * afterwards.
     */
    public static void setTheme(boolean isDarkMode, Activity activity) {
        final int index = getPrimaryColorIndex(activity);

        if (isDarkMode) {
            switch (index) {
                case 0:
                    activity.setTheme(R.style.AppThemeDark_0);
                    break;
                case 1:
                    activity.setTheme(R.style.AppThemeDark_1);
                    break;
                case 2:
                    activity.setTheme(R.style.AppThemeDark_2);
                    break;
                case 3:
                    activity.setTheme(R.style.AppThemeDark_3);
                    break;
                case 4:
                    activity.setTheme(R.style.AppThemeDark_4);
                    break;
                case 5:
                    activity.setTheme(R.style.AppThemeDark_5);
                    break;
                case 6:
                    activity.setTheme(R.style.AppThemeDark_6);
                    break;
                case 7:
                    activity.setTheme(R.style.AppThemeDark_7);
                    break;
                case 8:
                    activity.setTheme(R.style.AppThemeDark_8);
                    break;
                case 9:
                    activity.setTheme(R.style.AppThemeDark_9);
                    break;
                case 10:
                    activity.setTheme(R.style.AppThemeDark_10);
                    break;
                case 11:
                    activity.setTheme(R.style.AppThemeDark_11);
                    break;
                case 12:
                    activity.setTheme(R.style.AppThemeDark_12);
                    break;
                case 13:
                    activity.setTheme(R.style.AppThemeDark_13);
                    break;
                case 14:
                    activity.setTheme(R.style.AppThemeDark_14);
                    break;
                default:
                    activity.setTheme(R.style.AppThemeDark);
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    activity.setTheme(R.style.AppTheme_0);
                    break;
                case 1:
                    activity.setTheme(R.style.AppTheme_1);
                    break;
                case 2:
                    activity.setTheme(R.style.AppTheme_2);
                    break;
                case 3:
                    activity.setTheme(R.style.AppTheme_3);
                    break;
                case 4:
                    activity.setTheme(R.style.AppTheme_4);
                    break;
                case 5:
                    activity.setTheme(R.style.AppTheme_5);
                    break;
                case 6:
                    activity.setTheme(R.style.AppTheme_6);
                    break;
                case 7:
                    activity.setTheme(R.style.AppTheme_7);
                    break;
                case 8:
                    activity.setTheme(R.style.AppTheme_8);
                    break;
                case 9:
                    activity.setTheme(R.style.AppTheme_9);
                    break;
                case 10:
                    activity.setTheme(R.style.AppTheme_10);
                    break;
                case 11:
                    activity.setTheme(R.style.AppTheme_11);
                    break;
                case 12:
                    activity.setTheme(R.style.AppTheme_12);
                    break;
                case 13:
                    activity.setTheme(R.style.AppTheme_13);
                    break;
                case 14:
                    activity.setTheme(R.style.AppTheme_14);
                    break;
                default:
                    activity.setTheme(R.style.AppTheme);
                    break;
            }
        }

        // On API 21 and up the recents-screen entry gets the app name, launcher icon and the
        // colorPrimary value from Helper.getColorFromAttr; that value is read after setTheme so it
        // comes from the style just applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            int color = Helper.getColorFromAttr(activity, R.attr.colorPrimary);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(activity.getString(R.string.app_name), icon, color);
            activity.setTaskDescription(taskDesc);
        }
    }

    /**
     * Arrays are stored as a key_size count plus one entry per index: key ids with {4, 7} is saved
     * as ids_size=2, ids_0=4, ids_1=7. Reading uses the count, so with no count stored it returns
     * an empty array, and a missing slot reads as UNDEFINED.
     */
    public int[] loadIntegerArray(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, 0);

        int size = prefs.getInt(key + "_size", 0);
        int array[] = new int[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getInt(key + "_" + i, UNDEFINED);
        return array;
    }

    /**
     * String variant of the same layout; a missing slot reads as null.
     */
    public String[] loadStringArray(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, 0);

        int size = prefs.getInt(key + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(key + "_" + i, null);
        return array;
    }

    /**
     * Writing a shorter array updates the count but leaves older higher-index entries in place;
     * loads stop at the count, so they never read them.
     */
    public void saveArray(int[] array, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();

        editor.putInt(key + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putInt(key + "_" + i, array[i]);
        }

        editor.apply();
    }

    /**
     * Same layout as the int variant; all four array helpers are instance methods and use the
     * filter_mode_preferences file.
     */
    public void saveArray(String[] array, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();

        editor.putInt(key + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(key + "_" + i, array[i]);
        }

        editor.apply();
    }

    /**
     * Checks the cache before the context, so after one load even a null context gets the resource
     * value; before any load, a null context yields true and nothing is cached.
     */
    public static Boolean includeAppLinkOnShareData(Context context) {

        if (includeAppLinkOnShareData != null) {
            return includeAppLinkOnShareData;
        }

        if (context == null)
            return true;

        includeAppLinkOnShareData = context.getResources().getBoolean(R.bool.include_app_name_on_share);
        return includeAppLinkOnShareData;
    }

    /**
     * Same cache-first order as includeAppLinkOnShareData, with true for a null context before the
     * first load.
     */
    public static Boolean includeTitleOnShareData(Context context) {

        if (includeTitleOnShareData != null) {
            return includeTitleOnShareData;
        }

        if (context == null)
            return true;

        includeTitleOnShareData = context.getResources().getBoolean(R.bool.include_title_on_share);
        return includeTitleOnShareData;
    }

    /**
     * Checks the context before the cache, so a null context returns false even after the value
     * has been cached.
     */
    public static Boolean isFulltextSearchEnabled(Context context) {

        if (context == null)
            return false;

        if (isFulltextSearchEnabled == null)
            isFulltextSearchEnabled = context.getResources().getBoolean(R.bool.is_fulltext_search_enabled);

        return isFulltextSearchEnabled;
    }

    /**
     * Cache-first order: once loaded, the value is returned for any context, and before that a
     * null context gives false. showAlphabet, showRecentSearches and isSupportRecentSearches all
     * depend on it.
     */
    public static Boolean isCategoryModeEnabled(Context context) {

        if (isCategoryModeEnabled != null) {
            return isCategoryModeEnabled;
        }

        if (context == null)
            return false;

        isCategoryModeEnabled = context.getResources().getBoolean(R.bool.is_category_mode_enabled);
        return isCategoryModeEnabled;
    }

    /**
     * User setting read fresh on each call from the default file, with the resource default used
     * until the user changes it; a null context gives true.
     */
    public static boolean showTab(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_tab), context.getResources().getBoolean(R.bool.preference_show_tab_default_value));
    }

    /**
     * Context-first order: a null context gives false even after the value has been cached.
     */
    public static Boolean isSearchListExpandable(Context context) {

        if (context == null)
            return false;

        if (isSearchListExpandable == null)
            isSearchListExpandable = context.getResources().getBoolean(R.bool.is_search_list_expandable);

        return isSearchListExpandable;
    }

    private static void resetTabMenusConfiguration() {
    }

    /**
     * Stored in the database preference file rather than the filter file, with the set passed to
     * putStringSet as given.
     */
    public static void setTabPagesVisibility(Context context, Set<String> values) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, 0).edit();
        editor.putStringSet("tab_pages_visibility", values);
        editor.apply();

        resetTabMenusConfiguration();
    }

    /**
     * Same scheme as showTab: stored user choice, else the resource default, and true for a null
     * context.
     */
    public static boolean showPagesInNavigationMenu(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_pages_on_navbar), context.getResources().getBoolean(R.bool.preference_show_page_in_navigation_menu_default_value));
    }

    /**
     * Stored in the default file under is_tab_minimized; false when unset.
     */
    public static boolean isTabMinimized(Activity activity) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_tab_minimized", false);
    }

    public static void setTabMinimized(Activity activity, boolean isMinimized) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("is_tab_minimized", isMinimized);
        editor.apply();
    }

    /**
     * Cached from the support_two_language resource on the first call with a context.
     */
    public static boolean isTwoLanguageSupport(Context context) {

        if (context == null)
            return false;

        if (isTwoLanguageSupport == null)
            isTwoLanguageSupport = context.getResources().getBoolean(R.bool.support_two_language);

        return isTwoLanguageSupport;
    }

    /**
     * Context-first cached flag, false for a null context.
     */
    public static Boolean isBecomeTesterEnabled(Context context) {

        if (context == null)
            return false;

        if (isBecomeTesterEnabled == null)
            isBecomeTesterEnabled = context.getResources().getBoolean(R.bool.is_become_tester_enabled);

        return isBecomeTesterEnabled;
    }

    /**
     * Context-first cached flag from the sr_support resource.
     */
    public static boolean isSpeechRecognizeSupport(Context context) {

        if (context == null)
            return false;

        if (isSpeechRecognizeSupport == null)
            isSpeechRecognizeSupport = context.getResources().getBoolean(R.bool.sr_support);

        return isSpeechRecognizeSupport;
    }

    /**
     * A null activity gives en_US without touching the cache; otherwise the sr_language resource
     * is read once and cached.
     */
    public static String getSpeechRecognizeLanguage(Activity activity) {

        if (activity == null)
            return "en_US";

        if (speechRecognizeLanguage == null) {
            speechRecognizeLanguage = activity.getResources().getString(R.string.sr_language);
        }

        return speechRecognizeLanguage;
    }

    /**
     * Font size is kept as a string preference from 1 to 3, default "2". Each call raises it by
     * one: "2" becomes "3" and the call returns true, while a call at 3 writes nothing and returns
     * false. A stored value that is not an integer makes parseInt throw.
     */
    public static boolean increaseTextAppereance(Activity activity) {
        boolean isChanged = false;

        if (activity == null)
            return false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int font_size = Integer.parseInt(pref.getString(activity.getResources()
                .getString(R.string.key_font_size), "2"));

        if (font_size < 3) {
            isChanged = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(activity.getResources().getString(R.string.key_font_size),
                    String.valueOf(font_size + 1));
            editor.apply();
        }
        return isChanged;
    }

    /**
     * Mirror of increaseTextAppereance: "2" becomes "1", and at 1 nothing is written and false is
     * returned.
     */
    public static boolean decreaseTextAppereance(Activity activity) {
        boolean isChanged = false;

        if (activity == null)
            return false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int font_size = Integer.parseInt(pref.getString(activity.getResources()
                .getString(R.string.key_font_size), "2"));

        if (font_size > 1) {
            isChanged = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(activity.getResources().getString(R.string.key_font_size),
                    String.valueOf(font_size - 1));
            editor.apply();
        }
        return isChanged;
    }

    /**
     * Maps stored size 1, 2 and 3 to the platform Small, Medium and Large text appearances; any
     * other number falls back to Medium.
     */
    public static int getTextAppearance(Context context) {
        if (context == null)
            return android.R.style.TextAppearance_Medium;

        int n = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.key_font_size), "2"));

        switch (n) {
            case 1:
                return android.R.style.TextAppearance_Small;
            case 3:
                return android.R.style.TextAppearance_Large;
            case 2:
            default:
                return android.R.style.TextAppearance_Medium;
        }
    }

    /**
     * Returns the stored string as it is, defaulting to "1", the value of LEFT_TO_RIGHT.
     */
    public static String getDescriptionPositionType(Activity activity) {

        if (activity == null)
            return "1";

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String descPosType = pref.getString(activity.getResources()
                .getString(R.string.key_desc_pos_type), "1");

        return descPosType;
    }

    /**
     * The integer resource is the default when nothing is stored, while a null context gives
     * DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH.
     */
    public static int getDescriptionToolbarCopyingType(Context context) {
        if (context == null)
            return DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("description_toolbar_copying_type", context.getResources().getInteger(R.integer.description_toolbar_clipboard_types_default_value));
    }

    public static void setDescriptionToolbarCopyingType(int type, Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
            editor.putInt("description_toolbar_copying_type", type);
            editor.apply();
        }
    }

    /**
     * Stores a page id under last_category_source; getLastCategorySource gives UNDEFINED when
     * unset or for a null context.
     */
    public static void setLastCategorySource(Context context, int sourcePageId) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putInt("last_category_source", sourcePageId);
        editor.apply();
    }

    public static int getLastCategorySource(Context context) {
        if (context == null)
            return UNDEFINED;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("last_category_source", UNDEFINED);
    }

    /**
     * Same scheme under last_bookmark_source, read back by getLastBookmarkSource.
     */
    public static void setLastBookmarkSource(Context context, int sourcePageId) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putInt("last_bookmark_source", sourcePageId);
        editor.apply();
    }

    public static int getLastBookmarkSource(Context context) {
        if (context == null)
            return UNDEFINED;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("last_bookmark_source", UNDEFINED);
    }

    /**
     * Order type per bookmark id: bookmark 12 uses key ORDER_TYPE_12 in the default file,
     * defaulting to 0.
     */
    public static int getBookmarkOrderType(int bookmarkId, Context context) {
        if (context == null)
            return 0;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ORDER_TYPE_" + bookmarkId, 0);
    }

    public static void setBookmarkOrderType(int bookmarkId, int orderType, Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("ORDER_TYPE_" + bookmarkId, orderType);
            editor.apply();
        }
    }

    /**
     * Remembers a page id; getLastDescriptionSource defaults to SEARCH_PAGE_ID when unset or for a
     * null context.
     */
    public static void setLastDescriptionSource(Context context, int page_id) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putInt("last_description_source", page_id);
        editor.apply();
    }

    public static int getLastDescriptionSource(Context context) {
        if (context == null)
            return Configuration.SEARCH_PAGE_ID;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("last_description_source", Configuration.SEARCH_PAGE_ID);
    }

    /**
     * Stored choice from the default file, else the resource default; a null context gives true.
     */
    public static boolean isDisplayConfirmationDialogEnabled(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_confirmation_dialog), context.getResources().getBoolean(R.bool.preference_confirmation_dialog_default_value));
    }

    /**
     * Writes under the same resource-named key that isDisplayConfirmationDialogEnabled reads.
     */
    public static void setDisplayConfirmationDialogEnable(boolean isEnable, Context context) {
        if (context != null) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            e.putBoolean(context.getResources().getString(R.string.key_confirmation_dialog), isEnable);
            e.apply();
        }
    }

    /**
     * Same scheme with its own key and default resource; a null context gives true.
     */
    public static boolean isSearchInClipboardEnabled(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_search_in_clipboard), context.getResources().getBoolean(R.bool.preference_search_in_clipboard_default_value));
    }

    /**
     * Context-first cached flag for the first language; a null activity gives false.
     */
    public static boolean isSpeechRecognizeSupportFirstLang(Activity activity) {

        if (activity == null)
            return false;

        if (isSpeechRecognizeSupportFirstLang == null)
            isSpeechRecognizeSupportFirstLang = activity.getResources().getBoolean(R.bool.sr_support_lang_1);

        return isSpeechRecognizeSupportFirstLang;
    }

    public static boolean isSpeechRecognizeSupportSecondLang(Activity activity) {

        if (activity == null)
            return false;

        if (isSpeechRecognizeSupportSecondLang == null)
            isSpeechRecognizeSupportSecondLang = activity.getResources().getBoolean(R.bool.sr_support_lang_2);

        return isSpeechRecognizeSupportSecondLang;
    }

    /**
     * Unlike getSpeechRecognizeLanguage this is not cached and reads the resource on every call; a
     * null activity gives en_US.
     */
    public static String getSpeechRecognizeLanguageFirst(Activity activity) {

        if (activity == null)
            return "en_US";

        return activity.getResources().getString(R.string.sr_lang_1);
    }

    public static String getSpeechRecognizeLanguageSecond(Activity activity) {

        if (activity == null)
            return "en_US";

        return activity.getResources().getString(R.string.sr_lang_2);
    }

    /**
     * Reads primary_language from the default file.
     */
    public static int getPrimaryLanguageType(Context context) {
        if (context == null)
            return Configuration.PRIMARY_LANGUAGE_BOTH;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("primary_language", Configuration.PRIMARY_LANGUAGE_BOTH);
    }

    public static void setPrimaryLanguageType(Context context, int type) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("primary_language", type);
            editor.apply();
        }
    }

    /**
     * Returns the flag without clearing it; it stays set until setActivityRecreate stores false.
     */
    public static boolean recreateActivity(Activity activity) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("recreate_activity", false);
    }

    public static void setActivityRecreate(Activity activity, boolean recreate) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("recreate_activity", recreate);
            editor.apply();
        }
    }

    /**
     * Stores speed.toString(); getTtsSpeed passes that text to valueOf, so the round trip holds
     * only while toString returns the constant's name.
     */
    public static void saveTtsSpeed(Activity activity, DialogTextToSpeech.Speed speed) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = activity.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();
        editor.putString("tts_dialog_speed", speed.toString());
        editor.apply();
    }

    /**
     * Defaults to NORMAL when unset or for a null context; a stored text that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static DialogTextToSpeech.Speed getTtsSpeed(Context context) {
        if (context == null)
            return DialogTextToSpeech.Speed.NORMAL;

        return DialogTextToSpeech.Speed.valueOf(context.getSharedPreferences(SHARED_PREFERENCES, 0).getString("tts_dialog_speed", DialogTextToSpeech.Speed.NORMAL.toString()));
    }

    /**
     * en-us for a null activity; this hyphenated form differs from the en_US used by the
     * recognition getters.
     */
    public static String getTtsFirstLang(Activity activity) {

        if (activity == null)
            return "en-us";

        return activity.getResources().getString(R.string.tts_first_lang);
    }

    public static String getTtsSecondLang(Activity activity) {

        if (activity == null)
            return "en-us";

        return activity.getResources().getString(R.string.tts_second_lang);
    }

    /**
     * Context-first cached flag; isSupportSearchSettings builds on it.
     */
    public static boolean isSupportSearchFilter(Context context) {

        if (context == null)
            return false;

        if (isSupportSearchFilter == null)
            isSupportSearchFilter = context.getResources().getBoolean(R.bool.search_filter_support);

        return isSupportSearchFilter;
    }

    /**
     * Context-first cached flag; also feeds isSupportSearchSettings.
     */
    public static boolean isSupportKeyboardForSearch(Context context) {

        if (context == null)
            return false;

        if (isKeyboardForSearch == null)
            isKeyboardForSearch = context.getResources().getBoolean(R.bool.search_keyboard_support);

        return isKeyboardForSearch;
    }

    /**
     * Context-first cached flag from show_search_keyboard.
     */
    public static boolean isShowKeyboardForSearch(Context context) {

        if (context == null)
            return false;

        if (isShowKeyboardForSearch == null)
            isShowKeyboardForSearch = context.getResources().getBoolean(R.bool.show_search_keyboard);

        return isShowKeyboardForSearch;
    }

    /**
     * True when either the search keyboard or the search filter is supported; the combined result
     * is cached separately from the two flags it reads.
     */
    public static boolean isSupportSearchSettings(Context context) {

        if (context == null)
            return false;

        if (isSupportSearchSettings == null) {
            isSupportSearchSettings = isSupportKeyboardForSearch(context);
            isSupportSearchSettings |= isSupportSearchFilter(context);
        }

        return isSupportSearchSettings;
    }

    /**
     * A null context returns whatever is cached, which is null before the first load.
     */
    public static String[] getKeyboardCharacters(Context context) {

        if (context == null)
            return keyboardCharacters;

        if (keyboardCharacters == null) {
            keyboardCharacters = context.getResources().getStringArray(R.array.search_keyboard_characters);
        }

        return keyboardCharacters;
    }

    /**
     * Context-first cached flag from the normalize_text resource.
     */
    public static boolean isNormalizeText(Context context) {

        if (context == null)
            return false;

        if (isNormalizeText == null)
            isNormalizeText = context.getResources().getBoolean(R.bool.normalize_text);

        return isNormalizeText;
    }

    public static boolean isSupportBackup(Context context) {

        if (context == null)
            return false;

        if (isSupportBackup == null)
            isSupportBackup = context.getResources().getBoolean(R.bool.backup_support);

        return isSupportBackup;
    }

    /**
     * Defaults to false from preferences, but a null context answers true.
     */
    public static boolean isNightModeEnabled(Context context) {

        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_night_mode), false);
    }

    /**
     * The Boolean argument is unboxed by putBoolean, so it must be non-null.
     */
    public static void setNightModeEnabled(Boolean enabled, Context context) {

        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(context.getResources().getString(R.string.key_night_mode), enabled);
            editor.apply();
        }
    }

    /**
     * A flag separate from the night mode value itself; it stays set until it is written false.
     */
    public static void setNightModeChanged(boolean isChanged, Context context) {

        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("key_night_mode_changed", isChanged);
            editor.apply();
        }
    }

    public static boolean isNightModeChanged(Context context) {

        if (context == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_night_mode_changed", false);
    }

    /**
     * Context-first cached flag from support_add_new_word.
     */
    public static boolean isSupportAddWord(Context context) {

        if (context == null)
            return false;

        if (isSupportAddNewWord == null)
            isSupportAddNewWord = context.getResources().getBoolean(R.bool.support_add_new_word);

        return isSupportAddNewWord;
    }

    public static boolean isSupportEditWord(Context context) {

        if (context == null)
            return false;

        if (isSupportEditWord == null)
            isSupportEditWord = context.getResources().getBoolean(R.bool.support_edit_word);

        return isSupportEditWord;
    }

    public static boolean isSupportDropboxBackup(Context context) {

        if (context == null)
            return false;

        if (isSupportDropboxBackup == null)
            isSupportDropboxBackup = context.getResources().getBoolean(R.bool.support_dropbox_backup);

        return isSupportDropboxBackup;
    }

    public static Boolean isSupportFacebookPageLink(Context context) {

        if (context == null)
            return false;

        if (isSupportFacebookPageLink == null)
            isSupportFacebookPageLink = context.getResources().getBoolean(R.bool.support_facebook_link);

        return isSupportFacebookPageLink;
    }

    public static Boolean isSupportVKPageLink(Context context) {

        if (context == null)
            return false;

        if (isSupportVKPageLink == null)
            isSupportVKPageLink = context.getResources().getBoolean(R.bool.support_vk_link);

        return isSupportVKPageLink;
    }

    /**
     * Context-first cached flag from iap_support.
     */
    public static boolean isSupportIAP(Context context) {

        if (context == null)
            return false;

        if (isSupportIAP == null)
            isSupportIAP = context.getResources().getBoolean(R.bool.iap_support);

        return isSupportIAP;
    }

    /**
     * Caches the resource value, then passes it to RemoteConfigs as the default argument for
     * iap_support_permanently_disabled; the RemoteConfigs call runs on every call, and only the
     * resource read is cached.
     */
    public static boolean isIAPPermanentlyDisabled(Context context) {

        if (context == null)
            return false;

        if (isSupportIAPPermanentlyDisabled == null)
            isSupportIAPPermanentlyDisabled = context.getResources().getBoolean(R.bool.iap_support_permanently_disabled);

        return RemoteConfigs.getBoolean("iap_support_permanently_disabled", isSupportIAPPermanentlyDisabled, context);
    }

    /**
     * Context-first cached flag from interstitial_ads_support.
     */
    public static boolean isSupportInterstitialAds(Context context) {

        if (context == null)
            return false;

        if (isSupportInterstitialAds == null)
            isSupportInterstitialAds = context.getResources().getBoolean(R.bool.interstitial_ads_support);

        return isSupportInterstitialAds;
    }

    /**
     * Context-first cached flag from ads_support.
     */
    public static boolean isSupportAds(Context context) {

        if (context == null)
            return false;

        if (isSupportAds == null)
            isSupportAds = context.getResources().getBoolean(R.bool.ads_support);

        return isSupportAds;
    }

    /**
     * Same shape as isIAPPermanentlyDisabled: the cached resource value is the default argument
     * for the rewarded_ad lookup made on each call.
     */
    public static boolean isSupportRemoveAdsWithReward(Context context) {

        if (context == null)
            return false;

        if (isSupportRemoveAdsWithReward == null)
            isSupportRemoveAdsWithReward = context.getResources().getBoolean(R.bool.remove_ads_with_reward);

        return RemoteConfigs.getBoolean("rewarded_ad", isSupportRemoveAdsWithReward, context);
    }

    /**
     * Gives 43200 for a null context. Otherwise the resource value is both the default passed to
     * RemoteConfigs and an upper cap: with resource 43200, a remote 86400 gives 43200 and a remote
     * 3600 gives 3600.
     */
    public static int getAdsDisabledIntervalWithReward(Context context) {

        if (context == null)
            return 43200;

        if (getAdsDisabledIntervalWithReward == null)
            getAdsDisabledIntervalWithReward = context.getResources().getInteger(R.integer.ads_disable_interval);

        return Math.min(RemoteConfigs.getInt("rewarded_ad_time_interval", getAdsDisabledIntervalWithReward, context), getAdsDisabledIntervalWithReward);
    }

    /**
     * The volume buttons preference is a string set, and this checks for member "1"; when the user
     * has never set it, the default set comes from the resource array.
     */
    public static boolean isChangeableFontSizeOnVolumeKey(final Activity activity) {

        if (activity == null)
            return false;

        final String key = activity.getResources().getString(R.string.key_volume_buttons);
        final String[] arr = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);
        final Set<String> defaultValues = new HashSet<>(Arrays.asList(arr));

        return PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, defaultValues).contains("1");
    }

    /**
     * Same preference, checking for member "2"; both members can be present at once.
     */
    public static boolean isChangeableThemeColorOnVolumeKey(final Activity activity) {

        if (activity == null)
            return false;

        final String key = activity.getResources().getString(R.string.key_volume_buttons);
        final String[] arr = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);
        final Set<String> defaultValues = new HashSet<>(Arrays.asList(arr));

        return PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, defaultValues).contains("2");
    }

    /**
     * Empty string for a null context; otherwise the resource text is read once and cached.
     */
    public static String getAdUnitId(Context context) {

        if (context == null)
            return "";

        if (adUnitId == null)
            adUnitId = context.getResources().getString(R.string.ad_unit_id);

        return adUnitId;
    }

    /**
     * Same caching scheme as getAdUnitId for its own resource.
     */
    public static String getRewardedAdUnitId(Context context) {

        if (context == null)
            return "";

        if (rewardedAdUnitId == null)
            rewardedAdUnitId = context.getResources().getString(R.string.rewarded_ad_unit_id);

        return rewardedAdUnitId;
    }

    public static String getAdAppId(Context context) {

        if (context == null)
            return "";

        if (adAppId == null)
            adAppId = context.getResources().getString(R.string.ad_app_id);

        return adAppId;
    }

    public static String getIapPublicKey(Context context) {

        if (context == null)
            return "";

        if (iApPublicKey == null)
            iApPublicKey = context.getResources().getString(R.string.iap_public_key);

        return iApPublicKey;
    }

    /**
     * Context-first cached flag from random_support.
     */
    public static boolean isRandomSupport(Activity activity) {

        if (activity == null)
            return false;

        if (randomSupport == null)
            randomSupport = activity.getResources().getBoolean(R.bool.random_support);

        return randomSupport;
    }

    public static boolean isDonateSupport(Activity activity) {

        if (activity == null)
            return false;

        if (donateSupport == null)
            donateSupport = activity.getResources().getBoolean(R.bool.donate_support);

        return donateSupport;
    }

    public static boolean isDonateSupportWithAds(Activity activity) {

        if (activity == null)
            return false;

        if (donateSupportWithAds == null)
            donateSupportWithAds = activity.getResources().getBoolean(R.bool.donate_support_with_ads);

        return donateSupportWithAds;
    }

    /**
     * Context-first cached flag from export_support.
     */
    public static boolean isExportSupport(Context context) {

        if (context == null)
            return false;

        if (exportSupport == null)
            exportSupport = context.getResources().getBoolean(R.bool.export_support);

        return exportSupport;
    }

    /**
     * Context-first cached flag from tts_support.
     */
    public static boolean isTtsSupport(Context context) {

        if (context == null)
            return false;

        if (ttsSupport == null)
            ttsSupport = context.getResources().getBoolean(R.bool.tts_support);

        return ttsSupport;
    }

    public static boolean isTtsSupportFirstLang(Activity activity) {

        if (activity == null)
            return false;

        if (ttsSupportFirstLang == null)
            ttsSupportFirstLang = activity.getResources().getBoolean(R.bool.tts_support_first_lang);

        return ttsSupportFirstLang;
    }

    public static boolean isTtsSupportSecondLang(Activity activity) {

        if (activity == null)
            return false;

        if (ttsSupportSecondLang == null)
            ttsSupportSecondLang = activity.getResources().getBoolean(R.bool.tts_support_second_lang);

        return ttsSupportSecondLang;
    }

    /**
     * Compares the two TTS language resources after toLowerCase, so "en-US" and "en-us" count as
     * the same; the result is cached after the first call.
     */
    public static boolean isMonolingual(Activity activity) {

        if (activity == null)
            return false;

        if (isMonolingual == null) {
            final String tts1 = activity.getString(R.string.tts_first_lang).toLowerCase();
            final String tts2 = activity.getString(R.string.tts_second_lang).toLowerCase();

            isMonolingual = tts1.equals(tts2);
        }

        return isMonolingual;
    }

    /**
     * The default order comes from an integer resource named by the button id, so button 3 needs
     * description_toolbar_item_order_id_3, and a stored preference of the same name overrides it.
     * If no such resource exists, getIdentifier gives 0 and getInteger throws.
     */
    public static int getOrderId(Activity activity, int buttonId) {

        if (activity == null)
            return 0;

        int id = activity.getResources().getIdentifier("description_toolbar_item_order_id_" + buttonId, "integer", activity.getPackageName());
        int defValue = activity.getResources().getInteger(id);

        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("description_toolbar_item_order_id_" + buttonId, defValue);
    }

    /**
     * Same scheme with a bool resource named description_toolbar_item_state_ plus the id; the
     * stored preference of the same name overrides it.
     */
    public static boolean getToolbarItemState(Activity activity, int buttonId) {

        if (activity == null)
            return false;

        int id = activity.getResources().getIdentifier("description_toolbar_item_state_" + buttonId, "bool", activity.getPackageName());
        boolean defValue = activity.getResources().getBoolean(id);

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("description_toolbar_item_state_" + buttonId, defValue);
    }

    /**
     * Reads only the bool resource; nothing is stored for this status, so it cannot change at run
     * time.
     */
    public static boolean getToolbarItemStatus(Activity activity, int buttonId) {

        if (activity == null)
            return false;

        int id = activity.getResources().getIdentifier("description_toolbar_item_status_" + buttonId, "bool", activity.getPackageName());
        boolean defValue = activity.getResources().getBoolean(id);

        return defValue;
    }

    /**
     * Defaults to false until setToolbarItemTooltipShowedState stores a value for the button.
     */
    public static boolean getToolbarItemTooltipShowedState(Activity activity, int buttonId) {

        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("description_toolbar_item_tooltip_showed_status_" + buttonId, false);
    }

    /**
     * Removing the key makes getOrderId fall back to the resource default again.
     */
    public static void restoreOrderId(Activity activity, int buttonId) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.remove("description_toolbar_item_order_id_" + buttonId);
        e.apply();
    }

    /**
     * Removing the key makes getToolbarItemState fall back to its bool resource.
     */
    public static void restoreToolbarItemState(Activity activity, int buttonId) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.remove("description_toolbar_item_state_" + buttonId);
        e.apply();
    }

    public static void setOrderId(Activity activity, int buttonId, int order) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putInt("description_toolbar_item_order_id_" + buttonId, order);
        e.apply();
    }

    public static void setToolbarItemState(Activity activity, int buttonId, boolean status) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putBoolean("description_toolbar_item_state_" + buttonId, status);
        e.apply();
    }

    public static void setToolbarItemTooltipShowedState(Activity activity, int buttonId, boolean status) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putBoolean("description_toolbar_item_tooltip_showed_status_" + buttonId, status);
        e.apply();
    }

    /**
     * -1 means no size has been stored yet, and is also the answer for a null activity.
     */
    public static float getDescriptionTextSize(Activity activity) {
        if (activity == null)
            return -1;

        return PreferenceManager.getDefaultSharedPreferences(activity).getFloat("description_text_size", -1);
    }

    public static void updateDescriptionTextSize(Activity activity, float size) {
        if (activity == null)
            return;

        // Exceptions from the write are caught and ignored.
        try {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            e.putFloat("description_text_size", size);
            e.apply();
        } catch (Exception e) {
            //no need to handle
        }
    }

    /**
     * Maps a page id to its locked bool resource; ids with no resource, such as
     * DESCRIPTION_PAGE_ID, and a null context both answer true.
     */
    public static boolean isPageLocked(Context context, int pageID) {
        int pageLocked;

        switch (pageID) {
            case APPS_PAGE_ID:
                pageLocked = R.bool.apps_page_locked;
                break;
            case QUIZ_PAGE_ID:
                pageLocked = R.bool.quiz_page_locked;
                break;
            case TRAINING_PAGE_ID:
                pageLocked = R.bool.training_page_locked;
                break;
            case REMINDER_PAGE_ID:
                pageLocked = R.bool.reminder_page_locked;
                break;
            case NOTE_PAGE_ID:
                pageLocked = R.bool.note_page_locked;
                break;
            case BOOKMARK_PAGE_ID:
                pageLocked = R.bool.bookmark_page_locked;
                break;
            case FAVORITE_PAGE_ID:
                pageLocked = R.bool.favorite_page_locked;
                break;
            case HISTORY_PAGE_ID:
                pageLocked = R.bool.history_page_locked;
                break;
            case ID_HOME_PAGE_ID:
                pageLocked = R.bool.home_page_locked;
                break;
            case SEARCH_PAGE_ID:
                pageLocked = R.bool.search_page_locked;
                break;
            default:
                pageLocked = -1;
                break;
        }

        if (pageLocked != -1 && context != null)
            return context.getResources().getBoolean(pageLocked);

        return true;
    }

    /**
     * Maps a page id to its availability resource; unknown ids and a null context answer true here
     * too.
     */
    public static boolean getPageAvailability(Context context, int pageID) {
        int pageAvailability = -1;

        switch (pageID) {
            case REMINDER_PAGE_ID:
                pageAvailability = R.bool.reminder_page_availability;
                break;
            case APPS_PAGE_ID:
                pageAvailability = R.bool.apps_page_availability;
                break;
            case QUIZ_PAGE_ID:
                pageAvailability = R.bool.quiz_page_availability;
                break;
            case TRAINING_PAGE_ID:
                pageAvailability = R.bool.training_page_availability;
                break;
            case NOTE_PAGE_ID:
                pageAvailability = R.bool.note_page_availability;
                break;
            case BOOKMARK_PAGE_ID:
                pageAvailability = R.bool.bookmark_page_availability;
                break;
            case FAVORITE_PAGE_ID:
                pageAvailability = R.bool.favorite_page_availability;
                break;
            case HISTORY_PAGE_ID:
                pageAvailability = R.bool.history_page_availability;
                break;
            case ID_HOME_PAGE_ID:
                pageAvailability = R.bool.home_page_availability;
                break;
            case SEARCH_PAGE_ID:
                pageAvailability = R.bool.search_page_availability;
                break;
        }

        if (pageAvailability == -1 || context == null)
            return true;

        return context.getResources().getBoolean(pageAvailability);
    }

    /**
     * A page is visible only if it is available; then the stored choice under page_visibility_
     * plus the id decides, defaulting to visible. For page 5 with bookmark_page_availability false
     * the result is false whatever is stored.
     */
    public static boolean getPageVisibility(Context context, int pageID) {

        if (!getPageAvailability(context, pageID))
            return false;

        if (context == null)
            return true;

        // The default argument calls getPageAvailability again, which is true at this point
        // because a false answer already returned above.
        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean("page_visibility_" + pageID, getPageAvailability(context, pageID));
    }

    public static void setPageVisibility(Context context, int pageID, boolean isVisible) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
        editor.putBoolean("page_visibility_" + pageID, isVisible);
        editor.apply();
    }

    /**
     * Returns the stored start page only if that page is visible now; otherwise it returns the
     * resource default, which is not itself checked for visibility.
     */
    public static int getDefaultStartPage(Context context) {
        if (context == null)
            return Configuration.SEARCH_PAGE_ID;

        final int defValue = context.getResources().getInteger(R.integer.default_start_page_id);
        final int pID = context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt("default_start_page", defValue);

        return getPageVisibility(context, pID) ? pID : defValue;
    }

    public static void setDefaultStartPage(Context context, int pageID) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
        editor.putInt("default_start_page", pageID);
        editor.apply();
    }

    /**
     * The default order comes from the page_order_id_ plus page id integer resource and the
     * preference of the same name overrides it; a page id without such a resource makes getInteger
     * throw.
     */
    public static int getPageOrderId(Context context, int pageID) {
        if (context == null)
            return 0;

        int id = context.getResources().getIdentifier("page_order_id_" + pageID, "integer", context.getPackageName());
        int defValue = context.getResources().getInteger(id);

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("page_order_id_" + pageID, defValue);
    }

    public static void setPageOrderId(Context context, int pageID, int order) {
        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt("page_order_id_" + pageID, order);
        e.apply();
    }

    /**
     * Stored in the filter_mode_preferences file; getApplicationLanguage answers null when nothing
     * is stored or the context is null.
     */
    public static void setApplicationLanguage(Context context, String lang) {
        if (context == null)
            return;

        SharedPreferences.Editor e = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
        e.putString("application_language", lang);
        e.apply();
    }

    public static String getApplicationLanguage(Context context) {
        if (context == null)
            return null;

        return context.getSharedPreferences(SHARED_PREFERENCES, 0).getString("application_language", null);
    }

    /**
     * True if at least one of the bookmark, favorite, note and history pages is visible.
     */
    public static boolean isSupportHistoryCategoryV2(Context context) {

        boolean isSupport = false;
        isSupport |= getPageVisibility(context, BOOKMARK_PAGE_ID);
        isSupport |= getPageVisibility(context, FAVORITE_PAGE_ID);
        isSupport |= getPageVisibility(context, NOTE_PAGE_ID);
        isSupport |= getPageVisibility(context, HISTORY_PAGE_ID);

        return isSupport;
    }

    /**
     * Reads export_ver from the default file; 0 when unset.
     */
    public static int getExportVersion(Context context) {
        if (context == null)
            return 0;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("export_ver", 0);
    }

    /**
     * Reads, adds one and stores: a first call stores and returns 1. Because apply() updates the
     * in-memory copy at once, an immediate next call returns 2.
     */
    public static int increaseExportVersion(Context context) {
        if (context == null)
            return 0;

        final SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        int version = data.getInt("export_ver", 0) + 1;

        SharedPreferences.Editor editor = data.edit();
        editor.putInt("export_ver", version);
        editor.apply();

        return version;
    }

    /**
     * Overwrites the counter that increaseExportVersion advances.
     */
    public static void setExportVersion(Context context, int version) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("export_ver", version);
            editor.apply();
        }
    }

    /**
     * Free bytes on the data partition, available blocks times block size; the long accessors
     * exist from API 18, and older devices use the int ones.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize;
        long availableBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    /**
     * Caches only a non-null price, so while none is stored each call reads preferences again.
     */
    public static String getRemoveAdsPrice(Context context) {
        if (context == null)
            return null;

        if (mRemoveAdsPrice == null)
            mRemoveAdsPrice = PreferenceManager.getDefaultSharedPreferences(context).getString("remove_ads_price", null);

        return mRemoveAdsPrice;
    }

    /**
     * Updates the cache even for a null context, in which case only the in-memory copy changes.
     */
    public static void setRemoveAdsPrice(Context context, String removeAdsPrice) {
        mRemoveAdsPrice = removeAdsPrice;

        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("remove_ads_price", removeAdsPrice);
            editor.apply();
        }
    }

    /**
     * Each replacer_maps entry maps its first character to its third, ignoring the middle one: a
     * hypothetical entry x-y maps x to y. Entries shorter than three characters make charAt throw.
     * A null context gets a new empty map and leaves the cache unset.
     */
    public static Map<Character, Character> getReplacerMaps(Context context) {
        if (context == null)
            return new HashMap<>();

        if (replacerMaps == null) {
            replacerMaps = new HashMap<>();
            final String[] chars = context.getResources().getStringArray(R.array.replacer_maps);

            for (String str : chars) {
                replacerMaps.put(str.charAt(0), str.charAt(2));
            }

        }

        return replacerMaps;
    }

    /**
     * Fills the listed caches ahead of use by calling their getters for the side effect; with a
     * null context none of them loads anything.
     */
    public static void initStaticConfigurationVariables(Context context) {
        isCategoryModeEnabled(context);
        showAlphabet(context);
        isAddedWriteExternalStoragePermission(context);
        showWhatsNewDialogOnInstallStartup(context);
        showWhatsNewDialogOnUpdateStartup(context);
        isTwoLanguageSupport(context);

        isSupportSearchFilter(context);
        isSupportIAP(context);
        isSupportEditWord(context);
        isSupportAddWord(context);
        isSupportDropboxBackup(context);
        isSupportInterstitialAds(context);
        isSpeechRecognizeSupport(context);
        isTtsSupport(context);
    }

    /**
     * The locale is built from local_lang only once; a null context gets Locale.ENGLISH.
     */
    public static Locale getLocale(Context context) {

        if (context == null)
            return Locale.ENGLISH;

        if (locale == null) {
            final String language = context.getResources().getString(R.string.local_lang);
            locale = new Locale(language);
        }

        return locale;
    }

    /**
     * No null check: the first call needs a context, and once the text is cached later calls never
     * touch it.
     */
    public static String getSpecialCharacter(Context context) {
        if (specialCharacter == null)
            specialCharacter = context.getResources().getString(R.string.special_character);

        return specialCharacter;
    }

    /**
     * Same lazy scheme as getSpecialCharacter for its own resource.
     */
    public static String getSpecialCharacterBegining(Context context) {
        if (specialCharacterBegining == null)
            specialCharacterBegining = context.getResources().getString(R.string.special_character_begining);

        return specialCharacterBegining;
    }

    /**
     * Finds the stored color's index and parses that entry of primarycolors; an index outside the
     * array gives DKGRAY, and a null context gives WHITE.
     */
    public static int getPrimaryColor(Context context) {
        if (context == null)
            return Color.WHITE;

        final String[] primaryColors = context.getResources().getStringArray(R.array.primarycolors);
        int primaryColor;

        try {
            primaryColor = Color.parseColor(primaryColors[Configuration.getPrimaryColorIndex(context)]);
        } catch (ArrayIndexOutOfBoundsException e) {
            primaryColor = Color.DKGRAY;
        }

        return primaryColor;
    }

    /**
     * Uses the index found in primarycolors to read primarydarkcolors; an index outside this array
     * yields GREEN, as does a null activity.
     */
    public static int getPrimaryDarkColor(Activity activity) {
        if (activity == null)
            return Color.GREEN;

        final String[] primaryDarkColors = activity.getResources().getStringArray(R.array.primarydarkcolors);
        int primaryColor;

        try {
            primaryColor = Color.parseColor(primaryDarkColors[Configuration.getPrimaryColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException e) {
            primaryColor = Color.GREEN;
        }

        return primaryColor;
    }

    public static int getLastPrimaryColor() {
        return lastPrimaryColor;
    }

    public static int getLastPrimaryDarkColor() {
        return lastPrimaryDarkColor;
    }

    /**
     * Records the colors in effect now, then stores the packed color of primarycolors[index];
     * index must lie within the array or the lookup throws. Only the color is stored, not the
     * index.
     */
    public static void setPrimaryColor(Activity activity, int index) {
        if (activity == null)
            return;

        final String[] primaryColors = activity.getResources().getStringArray(R.array.primarycolors);
        final String[] primaryDarkColors = activity.getResources().getStringArray(R.array.primarydarkcolors);
        final int len = primaryColors.length;
        int index2 = Configuration.getPrimaryColorIndex(activity);

        // Saved before the write, so getLastPrimaryColor and getLastPrimaryDarkColor give the
        // colors that were replaced.
        lastPrimaryColor = Color.parseColor(primaryColors[index2]);
        lastPrimaryDarkColor = Color.parseColor(primaryDarkColors[index2]);

        int previousIndex = --index2 < 0 ? len - 1 : index2;

        previousIndex %= len;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(Configuration.KEY_PRIMARY_COLOR, Color.parseColor(primaryColors[index]));
        editor.apply();
    }

    /**
     * Reverse lookup: reads the stored packed color, whose default is the entry at
     * defaultcolorindex, and returns the first position whose parsed color equals it, so a stored
     * color equal to entry 4 gives 4. A color not in the array gives 0.
     */
    public static int getPrimaryColorIndex(Context context) {
        if (context == null)
            return 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String[] colors = context.getResources().getStringArray(R.array.primarycolors);
        final int defIndex = Integer.parseInt(context.getResources().getString(R.string.defaultcolorindex));
        final int primaryColor = prefs.getInt(KEY_PRIMARY_COLOR, Color.parseColor(colors[defIndex]));

        for (int i = 0, len = colors.length; i < len; ++i) {
            if (Color.parseColor(colors[i]) == primaryColor)
                return i;
        }

        return 0;
    }

    /**
     * Shown only when category mode is off and the show_alphabet resource is true; cached after
     * the first load.
     */
    public static boolean showAlphabet(Context context) {

        if (showAlphabet != null) {
            return showAlphabet;
        }

        if (context == null) {
            return false;
        }

        showAlphabet = !isCategoryModeEnabled(context);
        showAlphabet &= context.getResources().getBoolean(R.bool.show_alphabet);

        return showAlphabet;
    }

    /**
     * Combines support, category mode being off, and the user's preference; the result is cached
     * until resetRecentSearchesStatus clears it, so a preference change is seen only after that
     * reset.
     */
    public static boolean showRecentSearches(Context context) {

        if (showRecentSearches != null) {
            return showRecentSearches;
        }

        if (context == null) {
            return false;
        }

        final boolean showRecentSearchesFromPreferences = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_recent_searches), context.getResources().getBoolean(R.bool.preference_recent_searches_default_value));

        showRecentSearches = isSupportRecentSearches(context);
        showRecentSearches &= !isCategoryModeEnabled(context);
        showRecentSearches &= showRecentSearchesFromPreferences;

        return showRecentSearches;
    }

    /**
     * Cached and never cleared; unlike showRecentSearches it does not look at the user preference.
     */
    public static boolean isSupportRecentSearches(Context context) {

        if (isSupportRecentSearches != null) {
            return isSupportRecentSearches;
        }

        if (context == null) {
            return false;
        }

        isSupportRecentSearches = !isCategoryModeEnabled(context);
        isSupportRecentSearches &= context.getResources().getBoolean(R.bool.show_recent_searches);

        return isSupportRecentSearches;
    }

    /**
     * Clears only the showRecentSearches cache, so the next showRecentSearches call reads the
     * preference again.
     */
    public static void resetRecentSearchesStatus() {
        showRecentSearches = null;
    }

    /**
     * Context-first cached flag from added_write_external_storage_permission.
     */
    public static boolean isAddedWriteExternalStoragePermission(Context context) {

        if (context == null)
            return false;

        if (isAddedWriteExternalStoragePermission == null)
            isAddedWriteExternalStoragePermission = context.getResources().getBoolean(R.bool.added_write_external_storage_permission);

        return isAddedWriteExternalStoragePermission;
    }

    /**
     * Stores the current wall-clock time in milliseconds under i_t.
     */
    public static void updateInterstitialRequestLastTime(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putLong("i_t", System.currentTimeMillis());
        e.apply();
    }

    /**
     * Reads, adds one and writes under i_c: 3 becomes 4, and a missing value becomes 1.
     */
    public static void updateInterstitialRequestCount(Context context) {
        if (context == null)
            return;

        final SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        int count = data.getInt("i_c", 0);

        SharedPreferences.Editor e = data.edit();
        e.putInt("i_c", ++count);
        e.apply();
    }

    /**
     * Sets i_c back to 0.
     */
    public static void resetInterstitialRequestCount(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt("i_c", 0);
        e.apply();
    }

    /**
     * Reads i_c; 0 when unset or for a null context.
     */
    public static int getInterstitialRequestCount(Context context) {
        if (context == null)
            return 0;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("i_c", 0);
    }

    /**
     * If i_t is missing or zero it is first set to now, so the first call starts the clock rather
     * than measuring from time zero. apply() updates the in-memory copy at once, so the read below
     * sees the new time. A null context returns the current time.
     */
    public static long getInterstitialLastShowedTime(Context context) {
        if (context == null)
            return System.currentTimeMillis();

        final SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        if (data.getLong("i_t", 0) == 0) {
            updateInterstitialRequestLastTime(context);
        }

        return data.getLong("i_t", System.currentTimeMillis());
    }

    /**
     * A remote value of 600 gives 600000 ms, capped to 300000; a remote value of 60 gives 60000.
     */
    public static long getInterstitialShowTimeInterval(Context context) {
        //received in second and we need ms.
        return Math.min(RemoteConfigs.getInt("interstitial_show_time_interval", (int) (showTimeInterval / 1000), context) * 1000L, showTimeInterval);
    }

    /**
     * The remote count is capped at 10: remote 20 gives 10, remote 5 gives 5.
     */
    public static int getInterstitialShowCountInterval(Context context) {
        return Math.min(RemoteConfigs.getInt("interstitial_show_count_interval", showCountInterval, context), showCountInterval);
    }

    /**
     * Context-first cached flag from show_whatsnew_dialog_on_startup.
     */
    public static boolean showWhatsNewDialogOnInstallStartup(Context context) {

        if (context == null)
            return false;

        if (showWhatsNewDialog == null)
            showWhatsNewDialog = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup);

        return showWhatsNewDialog;
    }

    /**
     * Context-first cached flag from show_whatsnew_dialog_on_startup_update.
     */
    public static boolean showWhatsNewDialogOnUpdateStartup(Context context) {

        if (context == null)
            return false;

        if (showWhatsNewDialogOnUpdate == null)
            showWhatsNewDialogOnUpdate = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup_update);

        return showWhatsNewDialogOnUpdate;
    }

    /**
     * No null check: a context is needed on the first call only.
     */
    public static boolean is24HourFormat(Context context) {
        if (is24HourFormat == null) {
            is24HourFormat = DateFormat.is24HourFormat(context);
        }

        return is24HourFormat;
    }

    /**
     * Reports whether the Espresso class is on the classpath; the probe runs once and its answer
     * is reused.
     */
    public static boolean isRunningTest() {
        synchronized (Configuration.class) {
            if (isRunningTest == null) {
                boolean istest;

                try {
                    Class.forName("androidx.test.espresso.Espresso");
                    istest = true;
                } catch (ClassNotFoundException e) {
                    istest = false;
                }

                isRunningTest = new AtomicBoolean(istest);
            }
            return isRunningTest.get();
        }
    }

    /**
     * Read and clear: returns the stored flag and writes false, so a flag set once is reported
     * true on the first call only. A missing key or a null activity gives false.
     */
    public static boolean isNeedContentUpdate(Activity activity, String whatToShow) {

        if (activity == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean _value = prefs.getBoolean(whatToShow, false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(whatToShow, false);
        editor.apply();

        return _value;
    }

    /**
     * No null check, so the context must be non-null; the key differs from keyboard_status used by
     * setKeyboardStatus and lives in the default file.
     */
    public static void setKeyboardShown(Context context, boolean shown) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean("is_keyboard_shown", shown);
        e.apply();
    }

    /**
     * Defaults to true when unset; also requires a non-null context.
     */
    public static boolean isKeyboardShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_keyboard_shown", true);
    }

    /**
     * Only a true result is cached, so once true no more reads happen, while a false result makes
     * each call read the preference again and pick up a later setShowedQuizNextQuestionHint.
     */
    public static boolean isShowedQuizNextQuestionHint(Context context) {
        if (isShowedQuizNextQuestionHint != null && isShowedQuizNextQuestionHint)
            return true;

        if (context == null)
            return false;

        isShowedQuizNextQuestionHint = context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean("is_showed_quiz_next_question_hint", false);

        return isShowedQuizNextQuestionHint;
    }

    /**
     * Can only set the flag to true; nothing in this class clears it.
     */
    public static void setShowedQuizNextQuestionHint(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, 0).edit();
        editor.putBoolean("is_showed_quiz_next_question_hint", true);
        editor.apply();
    }

    /**
     * Writes to the filter_mode_preferences file, choosing the typed put by the runtime type of
     * value; a value of any other type, or null, writes nothing.
     */
    public static <T> void setLastValue(Context context, String KEY, T value) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, 0).edit();

        if (value instanceof Boolean)
            editor.putBoolean(KEY, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(KEY, (Integer) value);
        else if (value instanceof String)
            editor.putString(KEY, (String) value);

        editor.apply();
    }

    /**
     * The runtime type of defValue picks the getter, so it must match the stored type: reading a
     * stored int with a Boolean default makes SharedPreferences throw ClassCastException. A null
     * defValue or another type returns defValue without reading.
     */
    public static <T> T getLastValue(Context context, String KEY, T defValue) {
        if (context == null)
            return defValue;

        if (defValue instanceof Boolean)
            return (T) Boolean.valueOf(context.getSharedPreferences(SHARED_PREFERENCES, 0).getBoolean(KEY, (Boolean) defValue));
        else if (defValue instanceof Integer)
            return (T) Integer.valueOf(context.getSharedPreferences(SHARED_PREFERENCES, 0).getInt(KEY, (Integer) defValue));
        else if (defValue instanceof String)
            return (T) context.getSharedPreferences(SHARED_PREFERENCES, 0).getString(KEY, (String) defValue);

        return defValue;
    }
}
