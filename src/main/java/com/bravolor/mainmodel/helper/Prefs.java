/*
 * Gives the app one static entry point for its settings: per-build values read from resources
 * through DictionaryConfiguration, and user choices kept in several SharedPreferences files.
 * Resource-backed getters pass a string key, a fallback and a reader to getTypedValue, which looks
 * the key up in the shared valueCache and calls the reader only on a miss with a non-null context,
 * so each value is read once per process until clearCache runs. User-choice getters and setters go
 * straight to a preferences file, either "filter_mode_preferences" or a file opened through
 * PreferenceStore, and most of them return a fixed fallback or do nothing when the context is
 * null. Some values, such as language codes, language titles, the colour index and the theme mode,
 * are derived from these raw settings, and applyTheme uses the colour index to pick an activity
 * theme.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.LanguageManager;

import resources.ArrayIds;
import resources.ColorIds;
import resources.DimenIds;
import resources.DrawableIds;
import resources.FlagIds;
import resources.IntegerIds;
import resources.StringIds;

import settings.SettingStore;

import com.bravolor.mainmodel.pages.DialogTextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Prefs {

    /**
     * Holds every resource-backed value read through getCachedValue. The key is the string each
     * getter passes, not the resource id, so two getters must never share a key, or the second
     * would get the first one's value and type. Entries stay until clearCache empties the map,
     * while clearDarkThemeCache removes a single key only. A stored null counts as present,
     * because lookup uses containsKey rather than a null check.
     */
    private static final Map<String, Object> valueCache = new HashMap<>();
    /**
     * Set once by isRunningEspressoTest, and null means the class lookup has not run yet.
     * clearCache leaves it untouched, so the answer lasts for the whole process.
     */
    private static AtomicBoolean espressoPresent;
    /**
     * Built lazily by getCharacterMap from the character_map array and handed out as the same
     * instance on every later call. Only clearCache sets it back to null.
     */
    private static Map<Character, Character> characterMapCache = null;
    /**
     * Holds the last result of isDarkTheme, and null means not yet computed. Both
     * clearDarkThemeCache and clearCache reset it, so the next isDarkTheme call recomputes it from
     * preferences.
     */
    private static Boolean categoryModeCache = null;
    /**
     * Keeps the first DateFormat answer of is24HourFormat for the life of the process. Neither
     * clearCache nor any other method here resets it, so a later change of the system clock format
     * is not picked up.
     */
    private static Boolean use24HourCache = null;

    public static int stateNone = 0;
    public static int stateMax = 3;

    /**
     * copyTypeDefault is what getToolbarCopyingType returns for a null context. These fields are
     * public and not final, so a reassignment anywhere also changes that fallback.
     */
    public static int copyTypeNone = 0;
    public static int copyTypeFull = 1;
    public static int copyTypeDefault = 2;

    public static int lastDialogType;
    public static int lastThemeId;

    private static LayoutMode layoutModeCache = null;

    /**
     * This is a relative path made with the platform separator, which is "bravolor/backup" on
     * Android.
     */
    public static final String backupDirectory = "bravolor" + File.separator + "backup";

    /**
     * Typed wrapper over getTypedValue. Like the other three wrappers, it only fixes the value
     * type, and all caching and exception handling happen in getTypedValue.
     */
    private static String getStringSetting(Context ctx, String key, String default_value, ValueSupplier<String> valueSupplier) {
        return (String) getTypedValue(ctx, key, default_value, String.class, valueSupplier);
    }

    /**
     * On every cache hit this returns the cached array object itself, so a caller that writes into
     * the array changes what every later caller sees.
     */
    private static String[] getStringArraySetting(
            Context ctx,
            String key,
            String[] default_value,
            ValueSupplier<String[]> value_supplier) {
        return getTypedValue(ctx, key, default_value, String[].class, value_supplier);
    }

    /**
     * Returns a boxed Boolean, and the public is... methods unbox it when they return a primitive
     * boolean.
     */
    private static Boolean getBooleanSetting(Context ctx, String key, Boolean default_value, ValueSupplier<Boolean> value_supplier) {
        return getTypedValue(ctx, key, default_value, Boolean.class, value_supplier);
    }

    /**
     * Passes int.class, which routes through the unboxing branch of getTypedValue. If the cached
     * value for the key is not an Integer, the cast fails, the exception is caught there, and
     * default_value is returned instead.
     */
    private static int getIntValue(Context ctx, String key, int default_value, ValueSupplier<Integer> valueSupplier) {
        return getTypedValue(ctx, key, default_value, int.class, valueSupplier);
    }

    /**
     * Every branch ends in getCachedValue, and only the int.class branch does extra work. Any
     * exception inside is printed and replaced by default_value, including one thrown by the
     * supplier while reading a resource. getCachedValue stores a value only after the supplier
     * returns, so nothing is cached on failure. For example, a supplier that throws for a missing
     * resource makes each call return default_value and retry the read. String[].class and
     * LayoutMode.class take the final else branch.
     */
    private static <T> T getTypedValue(Context ctx, String key, T default_value, Class<?> value_type, ValueSupplier<T> valueSupplier) {
        try {
            if (value_type == String.class) {
                return getCachedValue(ctx, key, default_value, valueSupplier);
            } else if (value_type == int.class) {
                // Casts to Integer and re-boxes. A null or non-Integer entry throws here, the
                // catch below handles it, and the caller gets default_value.
                return (T) Integer.valueOf(((Integer) getCachedValue(ctx, key, default_value, valueSupplier)).intValue());
            } else if (value_type == Boolean.class) {
                return getCachedValue(ctx, key, default_value, valueSupplier);
            } else {
                return getCachedValue(ctx, key, default_value, valueSupplier);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return default_value;
        }
    }

    /**
     * Reader for one resource-backed setting. getCachedValue calls it only on a cache miss and
     * only with a non-null context, so an implementation needs no null check of its own.
     */
    interface ValueSupplier<T> {
        T supply(Context ctx);
    }

    /**
     * There are three cases. A key already in valueCache returns the stored value and needs no
     * context. A miss with a context reads through the supplier and stores the result, even a null
     * one. A miss without a context returns default_value and stores nothing, so a later call with
     * a context still reads the real value. The unchecked cast relies on each key always being
     * read with the same type.
     */
    private static <T> T getCachedValue(Context ctx, String key, T default_value, ValueSupplier<T> valueSupplier) {
        if (valueCache.containsKey(key)) {
            return (T) valueCache.get(key);
        } else if (ctx != null) {
            T dv = valueSupplier.supply(ctx);
            valueCache.put(key, dv);
            return dv;
        } else {
            return default_value;
        }
    }

    /**
     * Cached under "random_support", like each feature-flag getter below under its own key. If the
     * activity is null and nothing is cached yet, the answer is false, and the flag is read on the
     * first later call that has a context.
     */
    public static boolean isRandomSupported(Activity act) {
        return getBooleanSetting(act, "random_support", false, Prefs::readRandomFlag);
    }

    private static Boolean readRandomFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.random_support);
    }

    /**
     * Starts from the configured default page, lets a value stored in "filter_mode_preferences"
     * override it, and falls back to the default when the stored page is no longer visible. For
     * example, with default 1, stored 5 and page 5 hidden by isPageVisible, it returns 1. The
     * default itself is never checked for visibility. A null context returns 1 without touching
     * resources.
     */
    public static int getDefaultStartPage(Context ctx) {
        if (ctx == null)
            return 1;
        int default_value = DictionaryConfiguration.getResource().getInteger(ctx, IntegerIds.default_start_page);
        int start_page = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getInt("default_start_page", default_value);

        if (!isPageVisible(ctx, start_page))
            start_page = default_value;

        return start_page;
    }

    /**
     * Stores the id as given, because visibility is checked only when getDefaultStartPage reads
     * the value. Storing a hidden page is therefore accepted but has no effect until that page
     * becomes visible again. apply() updates the in-memory values at once and writes to disk in
     * the background.
     */
    public static void setDefaultStartPage(Context ctx, int page_id) {
        if (ctx == null)
            return;
        SharedPreferences.Editor e = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putInt("default_start_page", page_id);
        e.apply();
    }

    public static boolean isSearchFilterSupported(Context ctx) {
        return getBooleanSetting(ctx, "search_filter_support", false, Prefs::readSearchFilterFlag);
    }

    private static Boolean readSearchFilterFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.search_filter_support);
    }

    public static boolean isSearchKeyboardSupported(Context ctx) {
        return getBooleanSetting(ctx, "search_keyboard_support", false, Prefs::readSearchKeyboardFlag);
    }

    private static Boolean readSearchKeyboardFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.search_keyboard_support);
    }

    /**
     * Cached under "search_keyboard_characters". The lambda reads through the captured ctx, which
     * is the same object getCachedValue passes in, so both context parameters of
     * readSearchKeyboardCharacters refer to one context.
     */
    public static String[] getSearchKeyboardCharacters(Context ctx) {
        return getStringArraySetting(
                ctx,
                "search_keyboard_characters",
                new String[0],
                (Context context) -> readSearchKeyboardCharacters(ctx, context)
        );
    }

    private static String[] readSearchKeyboardCharacters(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.search_keyboard_characters);
    }

    public static boolean isTtsSupported(Context ctx) {
        return getBooleanSetting(ctx, "tts_support", false, Prefs::readTtsFlag);
    }

    private static Boolean readTtsFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.tts_support);
    }

    public static boolean isTtsFirstLangSupported(Context ctx) {
        return getBooleanSetting(ctx, "tts_support_first_lang", false, Prefs::readTtsFlagFirst);
    }

    private static Boolean readTtsFlagFirst(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.tts_support_first_lang);
    }

    public static boolean isTtsSecondLangSupported(Context ctx) {
        return getBooleanSetting(ctx, "tts_support_second_lang", false, Prefs::readTtsSecondFlag);
    }

    private static Boolean readTtsSecondFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.tts_support_second_lang);
    }

    public static boolean isSrSupported(Context ctx) {
        return getBooleanSetting(ctx, "sr_support", false, (Context context) -> readSrSupport1Flag(ctx, context));
    }

    private static Boolean readSrSupport1Flag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.sr_support);
    }

    public static boolean isSrLanguage1Supported(Activity act) {
        return getBooleanSetting(act, "sr_support_lang_1", false, Prefs::readSrLang1Flag);
    }

    private static Boolean readSrLang1Flag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.sr_support_lang_1);
    }

    public static boolean isSrLanguage2Supported(Activity act) {
        return getBooleanSetting(act, "sr_support_lang_2", false, Prefs::readSrLang2Flag);
    }

    private static Boolean readSrLang2Flag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.sr_support_lang_2);
    }

    public static boolean isAddWordSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_add_new_word", false, Prefs::readSupportAddWordFlag);
    }

    private static Boolean readSupportAddWordFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_add_new_word);
    }

    public static boolean isEditWordSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_edit_word", false, Prefs::readEditWordFlag);
    }

    private static Boolean readEditWordFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_edit_word);
    }

    public static boolean isWidgetSupported(Activity act) {
        return getBooleanSetting(act, "widget_support", false, Prefs::readWidgetFlag);
    }

    private static Boolean readWidgetFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.widget_support);
    }

    public static Boolean isFacebookLinkSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_facebook_link", false, Prefs::readFacebookFlag);
    }

    private static Boolean readFacebookFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_facebook_link);
    }

    public static Boolean isVkLinkSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_vk_link", false, Prefs::readVkLinkFlag);
    }

    private static Boolean readVkLinkFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_vk_link);
    }

    public static boolean isDropboxBackupSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_dropbox_backup", false, Prefs::readDropboxFlag);
    }

    private static Boolean readDropboxFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_dropbox_backup);
    }

    public static boolean isBackupSupported(Context ctx) {
        return getBooleanSetting(ctx, "backup_support", false, Prefs::readBackupFlag);
    }

    private static Boolean readBackupFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.backup_support);
    }

    public static boolean isExportSupported(Context ctx) {
        return getBooleanSetting(ctx, "export_support", false, Prefs::readExportFlag);
    }

    private static Boolean readExportFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.export_support);
    }

    public static boolean isAuthSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_authentication", false, Prefs::readAuthFlag);
    }

    private static Boolean readAuthFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_authentication);
    }

    public static boolean isWritePermissionAdded(Context ctx) {
        return getBooleanSetting(ctx, "added_write_external_storage_permission", false, (Context context) -> readAddedWriteStorageFlag(ctx, context));
    }

    private static Boolean readAddedWriteStorageFlag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.added_write_external_storage_permission);
    }

    public static boolean isWordleFirstSupported(Context ctx) {
        return getBooleanSetting(ctx, "wordle_support_first_language", false, Prefs::readWordleFirstFlag);
    }

    private static Boolean readWordleFirstFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.wordle_support_first_language);
    }

    public static boolean isWordleSecondSupported(Context ctx) {
        return getBooleanSetting(ctx, "wordle_support_second_language", false, Prefs::readWordleSecondFlag);
    }

    private static Boolean readWordleSecondFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.wordle_support_second_language);
    }

    /**
     * Writes to the default preferences from PreferenceStore, not to "filter_mode_preferences".
     * isNightModeChanged reads the same file and key, and it gives false when the key is unset or
     * the context is null.
     */
    public static void setNightModeChanged(boolean night_mode, Context ctx) {
        if (ctx == null)
            return;
        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putBoolean("key_night_mode_changed", night_mode);
        e.apply();
    }

    public static boolean isNightModeChanged(Context ctx) {
        if (ctx == null)
            return false;
        return PreferenceStore.getDefaultPreferences(ctx).getBoolean("key_night_mode_changed", false);
    }

    /**
     * The stored key is "key_language_state_" followed by key_name, so "en" reads
     * "key_language_state_en". A writer must use that full name, for example through
     * setPreference, which targets the same file. A missing value or a null context gives 0.
     */
    public static int getKeyLanguageState(String key_name, Context ctx) {
        if (ctx == null)
            return 0;
        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getInt("key_language_state_" + key_name, 0);
    }

    /**
     * Defaults to true both when the key is unset and when the activity is null, so an unknown
     * state is treated as changed. setHasChanged writes the same key in the "shared_date" file.
     */
    public static boolean isDateChanged(Activity act) {
        if (act == null)
            return true;
        return act.getSharedPreferences("shared_date", Context.MODE_PRIVATE).getBoolean("is_changed", true);
    }

    public static void setHasChanged(Activity act, boolean has_changed) {
        if (act == null)
            return;
        SharedPreferences.Editor e = act.getSharedPreferences("shared_date", Context.MODE_PRIVATE).edit();
        e.putBoolean("is_changed", has_changed);
        e.apply();
    }

    /**
     * -1 marks that no size was saved. It is returned both when nothing is stored and for a null
     * activity, so callers must check for a negative value before using it as a size.
     */
    public static float getDescriptionTextSize(Activity act) {
        if (act == null)
            return -1f;
        return PreferenceStore.getDefaultPreferences(act).getFloat("description_text_size", -1f);
    }

    /**
     * Any exception from the preference write is swallowed, so a failed save keeps the previous
     * size and the caller gets no signal.
     */
    public static void setDescriptionTextSize(Activity act, float desc_size) {
        if (act == null)
            return;
        try {
            SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(act).edit();
            e.putFloat("description_text_size", desc_size);
            e.apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads the flag and then clears it: it returns the stored value and always writes false
     * afterwards. A flag set once is therefore reported true only by the first call after it was
     * set. For example, after storing true the first call returns true and the second returns
     * false. A missing key reads as false and is then written as false.
     */
    public static boolean consumeBooleanFlag(Activity act, String key) {
        if (act == null)
            return false;
        SharedPreferences sh = PreferenceStore.getDefaultPreferences(act);
        boolean result = sh.getBoolean(key, false);
        SharedPreferences.Editor e = sh.edit();
        e.putBoolean(key, false);
        e.apply();
        return result;
    }

    /**
     * A null context gets a fresh empty map that is not cached, so the next call with a context
     * still builds the real one. Once built, the map is reused for every later call, even with a
     * different context, until clearCache. An entry shorter than three characters makes charAt
     * throw StringIndexOutOfBoundsException. That exception is not caught here, and the map
     * assigned to characterMapCache before the loop stays cached holding only the entries added so
     * far.
     */
    public static Map<Character, Character> getCharacterMap(Context ctx) {
        if (ctx == null)
            return new HashMap<>();

        if (characterMapCache == null) {
            characterMapCache = new HashMap<>();
            String[] characters = DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.character_map);

            // each entry pairs the character at index 0 with the one at index 2
            for (String character : characters) {
                // For example, "a-b" or "a b" maps 'a' to 'b'. The middle character is never read,
                // and characters past index 2 are ignored. A later entry with the same first
                // character replaces the earlier mapping.
                characterMapCache.put(character.charAt(0), character.charAt(2));
            }
        }

        return characterMapCache;
    }

    /**
     * The fallback here is a fixed false, where the neighbouring keyboard and display checks fall
     * back to a resource flag. A null context answers true, as it does in the next four methods.
     */
    public static boolean isCustomKeyboardEnabled(Context ctx) {
        if (ctx == null)
            return true;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean(ctx.getString(StringIds.pref_key_custom_keyboard), false);
    }

    /**
     * A stored user choice under the pref_key_default_keyboard key wins, and otherwise the
     * per-build default_keyboard_on flag decides. setKeyBooleanFlag writes this same key.
     */
    public static boolean isDefaultKeyboardOn(Context ctx) {
        if (ctx == null)
            return true;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean(ctx.getString(StringIds.pref_key_default_keyboard), DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.default_keyboard_on));
    }

    public static boolean isSearchFlagEnabled(Context ctx) {
        if (ctx == null)
            return true;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean(ctx.getString(StringIds.pref_key_search_flag), DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.default_search_flag));
    }

    public static boolean isShowDictionaryEnabled(Context ctx) {
        if (ctx == null)
            return true;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean(ctx.getString(StringIds.pref_key_show_dictionary), DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.default_show_dictionary));
    }

    public static boolean isShowSuggestions(Context ctx) {
        if (ctx == null)
            return true;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean(ctx.getString(StringIds.pref_key_show_suggestions), DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.default_show_suggestions));
    }

    /**
     * Always writes the pref_key_default_keyboard entry, which is the one isDefaultKeyboardOn
     * reads.
     */
    public static void setKeyBooleanFlag(boolean value, Context ctx) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putBoolean(ctx.getString(StringIds.pref_key_default_keyboard), value);
        e.apply();
    }

    /**
     * Once markQuizHintShown has run, this returns true from then on. The only way back to false
     * through this class is removePreference with the full key name, since both use the same file.
     */
    public static boolean isQuizHintShown(Context ctx) {
        if (ctx == null)
            return false;

        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getBoolean("is_showed_quiz_next_question_hint", false);
    }

    public static void markQuizHintShown(Context ctx) {
        if (ctx == null)
            return;

        ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_showed_quiz_next_question_hint", true)
                .apply();
    }

    /**
     * history_status and keyboard_status default to false, and setHistoryStatus and
     * setKeyboardStatus write them in the same "filter_mode_preferences" file.
     */
    public static boolean isHistoryStatus(Context ctx) {
        if (ctx == null)
            return false;

        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getBoolean("history_status", false);
    }

    public static boolean isKeyboardStatus(Context ctx) {
        if (ctx == null)
            return false;

        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getBoolean("keyboard_status", false);
    }

    /**
     * Removes both keys together, so getFavoritePosition, which needs both values to be
     * non-negative, returns null afterwards.
     */
    public static void clearFavoritePosition(Context ctx) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.remove("favorite_list_first_visible_position");
        e.remove("favorite_list_startoffset");
        e.apply();
    }

    /**
     * Expects exactly {first visible position, start offset}. Any other length is ignored without
     * writing, and a null array throws NullPointerException at the length check.
     */
    public static void setFavoritePosition(Context ctx, int[] position_offset) {
        if (ctx == null)
            return;

        if (position_offset.length != 2)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putInt("favorite_list_first_visible_position", position_offset[0]);
        e.putInt("favorite_list_startoffset", position_offset[1]);
        e.apply();
    }

    /**
     * Returns null for a null context, when no position is saved, and whenever either stored
     * number is negative, because -1 is both the default and the missing marker. For example,
     * stored {12, -3} gives null and stored {12, 0} gives {12, 0}. The initial {-1, -1} array is
     * always overwritten or discarded.
     */
    public static int[] getFavoritePosition(Context ctx) {
        int[] position_offset = {-1, -1};
        if (ctx == null)
            return null;

        SharedPreferences sharedPreferences = PreferenceStore.getAppPreferences(ctx);

        position_offset[0] = sharedPreferences.getInt("favorite_list_first_visible_position", -1);
        position_offset[1] = sharedPreferences.getInt("favorite_list_startoffset", -1);

        if (position_offset[0] < 0 || position_offset[1] < 0)
            return null;
        else return position_offset;
    }

    public static void setKeyboardStatus(Context ctx, boolean isShow) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putBoolean("keyboard_status", isShow);
        e.apply();
    }

    public static void setHistoryStatus(Context ctx, boolean isShow) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putBoolean("history_status", isShow);
        e.apply();
    }

    /**
     * Fixed at 10, and the context is not consulted.
     */
    public static int getMaxHistorySize(Context ctx) {
        return 10;
    }

    /**
     * 300000 ms is 300 seconds, or 5 minutes, and the context is not consulted.
     */
    public static long getIntervalMillis(Context ctx) {
        return 300000L;
    }

    /**
     * Returns the raw replacer_json resource string, cached, and leaves parsing to callers. It
     * returns "" only when no context is given before the first successful read.
     */
    public static String getReplacerJson(Context ctx) {
        return getStringSetting(ctx, "replacer_json", "", Prefs::readReplacerJsonKey);
    }

    /**
     * LayoutMode.class routes through the generic branch of getTypedValue. The result is cached
     * under "app_type", so a different app_type integer shows up only after clearCache.
     */
    public static LayoutMode getAppType(Context ctx) {

        return getTypedValue(ctx, "app_type", LayoutMode.Separated, LayoutMode.class, Prefs::readLayoutTypeKind);
    }

    public static boolean isWhatsNewDialogOnStartup(Context ctx) {
        return getBooleanSetting(ctx, "show_whatsnew_dialog_on_startup", false, (Context context) -> readShowWhatsNewFlag(ctx, context));
    }

    public static boolean isWhatsNewOnUpdate(Context ctx) {
        return getBooleanSetting(ctx, "show_whatsnew_dialog_on_startup_update", false, (Context context) -> readWhatsNewUpdateFlag(ctx, context));
    }

    /**
     * Returns the int from resources, or 60 when no context is given before the first read,
     * widened to long on return.
     */
    public static long getAppOpenAdInterval(Context ctx) {
        return getIntValue(ctx, "app_open_ad_show_interval", 60, Prefs::readAppOpenAdIntervalFlag);
    }

    public static Boolean isShowInterstitialOnDescriptionClose(Context ctx) {
        return getBooleanSetting(ctx, "show_interstitial_ad_on_description_close", false, Prefs::readInterstitialFlag);
    }

    private static Boolean readSettingsAdditionalFlag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.settings_show_additional_title);
    }

    private static Boolean readAppOpenFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.app_open_ad_support);
    }

    private static Boolean readCompressorFlag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.compressor_support);
    }

    private static String readReplacerJsonKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.replacer_json);
    }

    /**
     * Reads app_type straight from the context's resources rather than through
     * DictionaryConfiguration. 1 gives Single, 2 gives Compact, and every other value, 0 included,
     * gives Separated.
     */
    private static LayoutMode readLayoutTypeKind(Context ctx) {
        int value = ctx.getResources()
                .getInteger(IntegerIds.app_type);
        if (value == 1)
            return LayoutMode.Single;
        if (value == 2)
            return LayoutMode.Compact;

        return LayoutMode.Separated;
    }

    /**
     * Category mode forces the alphabet off, whatever show_alphabet says. isCategoryModeEnabled is
     * checked first, and the flag resource is read only when category mode is off.
     */
    private static Boolean readShowAlphabetFlag(Context ctx, Context context) {
        return !isCategoryModeEnabled(ctx) && DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.show_alphabet);
    }

    private static Boolean readAdsFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.ads_support);
    }

    private static Boolean readInterstitialAdsFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.interstitial_ads_support);
    }

    private static Integer readAppOpenAdIntervalFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getInteger(ctx, IntegerIds.app_open_ad_show_interval);
    }

    private static Boolean readInterstitialFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.show_interstitial_ad_on_description_close);
    }

    private static Boolean readShowWhatsNewFlag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.show_whatsnew_dialog_on_startup);
    }

    private static Boolean readWhatsNewUpdateFlag(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.show_whatsnew_dialog_on_startup_update);
    }

    /**
     * Same rule as readShowAlphabetFlag: in category mode, recent searches are reported off
     * without reading show_recent_searches.
     */
    private static Boolean readShowRecentFlag(Context ctx, Context context) {
        return !isCategoryModeEnabled(ctx) && DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.show_recent_searches);
    }

    private static Boolean readIapFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.iap_support);
    }

    public static boolean isAdsSupported(Context ctx) {
        return getBooleanSetting(ctx, "ads_support", false, Prefs::readAdsFlag);
    }

    public static boolean isInterstitialAdsSupported(Context ctx) {
        return getBooleanSetting(ctx, "interstitial_ads_support", false, Prefs::readInterstitialAdsFlag);
    }

    public static boolean isIapSupported(Context ctx) {
        return getBooleanSetting(ctx, "iap_support", false, Prefs::readIapFlag);
    }

    /**
     * Works in two layers. The per-build flag, cached under its key, becomes the default for a
     * value of the same name in SettingStore, and that stored value can override it. The flag is
     * looked up before the null check, but with a null context the method returns false regardless
     * of the flag.
     */
    public static boolean isIapPermanentlyDisabled(Context ctx) {
        boolean result =  getBooleanSetting(ctx, "iap_support_permanently_disabled", false, Prefs::readIapPermanentFlag);
        if(ctx == null)
            return false;
        return SettingStore.getBoolean("iap_support_permanently_disabled", result, ctx);
    }

    private static Boolean readIapPermanentFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.iap_support_permanently_disabled);
    }

    private static Boolean readTwoLanguageFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.support_two_language);
    }

    private static Boolean readFulltextFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.is_fulltext_search_enabled);
    }

    private static Boolean readCategoryModeFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.is_category_mode_enabled);
    }

    private static Boolean readNormalizeFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.normalize_text);
    }

    private static Boolean readIncludeAppNameFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.include_app_name_on_share);
    }

    private static Boolean readIncludeTitleFlag(Context ctx) {
        return DictionaryConfiguration.getResource().getBoolean(ctx, FlagIds.include_title_on_share);
    }

    private static String readSrLanguageDefault(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.sr_language);
    }

    private static String readSrLang1Key(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.sr_lang_1);
    }

    private static String readSrLang2Key(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.sr_lang_2);
    }

    /**
     * All three speech-recognition locale getters fall back to "en_US" only when no activity is
     * passed before the first read. After that, the cached resource string is returned.
     */
    public static String getSrLanguage(Activity activity) {
        return getStringSetting(activity, "sr_language", "en_US", Prefs::readSrLanguageDefault);
    }

    public static String getSrLang1(Activity activity) {
        return getStringSetting(activity, "sr_lang_1", "en_US", Prefs::readSrLang1Key);
    }

    public static String getSrLang2(Activity activity) {
        return getStringSetting(activity, "sr_lang_2", "en_US", Prefs::readSrLang2Key);
    }

    public static boolean isAppOpenAdSupported(Context ctx) {
        return getBooleanSetting(ctx, "app_open_ad_support", false, Prefs::readAppOpenFlag);
    }

    public static boolean isCompressorSupported(Context ctx) {
        // Unlike most flags here, the fallback for a missing context is true.
        return getBooleanSetting(ctx, "compressor_support", true, (Context context) -> readCompressorFlag(ctx, context));
    }

    public static String getAdUnitId(Context ctx) {
        return getStringSetting(ctx, "ad_unit_id", "", Prefs::readAdUnitKey);
    }

    private static String readAdUnitKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.ad_unit_id);
    }


    public static String getAppodealApiKey(Context ctx) {
        return getStringSetting(ctx, "appodeal_api_key", "", Prefs::readAppodealKey);
    }

    private static String readAppodealKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.appodeal_api_key);
    }

    public static String getAppAdProvider(Context ctx) {
        return getStringSetting(ctx, "app_ad_provider", "admob", Prefs::readAppAdProviderKey);
    }

    private static String readAppAdProviderKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.app_ad_provider);
    }

    /**
     * The per-build default comes from an integer resource looked up by name, "page_order_id_"
     * followed by order_id, such as "page_order_id_3". A value stored under the same name in the
     * default preferences overrides it. setPageOrder writes that name, so setPageOrder(ctx, 3, 1)
     * makes getPageOrderId(ctx, 3) return 1. getIdentifier returns 0 when no resource of that name
     * exists.
     */
    public static int getPageOrderId(Context context, int order_id) {
        if (context == null)
            return 0;

        int key_id = context.getResources().getIdentifier("page_order_id_" + order_id, "integer", context.getPackageName());
        int default_id = DictionaryConfiguration.getResource().getInteger(context, key_id);
        return PreferenceStore.getDefaultPreferences(context).getInt("page_order_id_" + order_id, default_id);
    }

    public static void setPageOrder(Context context, int page_type, int order_id) {
        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(context).edit();
        e.putInt("page_order_id_" + page_type, order_id);
        e.apply();
    }

    /**
     * Maps a page id to its per-build support flag. Ids with no case here, such as 4, 6, 13 or 15,
     * leave result at -1 and count as supported. Any id also counts as supported when the context
     * is null.
     */
    public static boolean isPageSupported(Context context, int id) {

        int result = -1;
        switch (id) {
            case 1:
                result = FlagIds.page_support_1;
                break;
            case 2:
                result = FlagIds.page_support_2;
                break;
            case 3:
                result = FlagIds.page_support_3;
                break;
            case 5:
                result = FlagIds.page_support_5;
                break;
            case 7:
                result = FlagIds.page_support_7;
                break;
            case 8:
                result = FlagIds.page_support_8;
                break;
            case 9:
                result = FlagIds.page_support_9;
                break;
            case 10:
                result = FlagIds.page_support_10;
                break;
            case 11:
                result = FlagIds.page_support_11;
                break;
            case 12:
                result = FlagIds.page_support_12;
                break;
            case 14:
                result = FlagIds.page_support_14;
                break;
        }

        if (result != -1 && context != null)
            return DictionaryConfiguration.getResource().getBoolean(context, result);

        return true;
    }

    /**
     * Measures free space on the filesystem that holds the data directory. getAvailableBytes
     * counts only the space usable by applications, not blocks reserved for the system.
     */
    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * A page must first be supported by the build. Only then does the user's stored choice,
     * "page_visibility_" followed by the id, decide, and it defaults to the support result, which
     * is true at that point. A build-disabled page therefore stays hidden even if the user turned
     * it on. A null context yields true, because isPageSupported answers true for it.
     */
    public static boolean isPageVisible(Context context, int page_id) {

        if (!isPageSupported(context, page_id))
            return false;

        if (context == null)
            return true;

        return PreferenceStore.getPreferences("filter_mode_preferences", context).getBoolean("page_visibility_" + page_id, isPageSupported(context, page_id));
    }

    // every page is checked, no short-circuit
    public static boolean isAnyPageVisible(Context context) {
        // Checks pages 2, 3, 5 and 8, and the result is true if any of them is visible.
        boolean visible = isPageVisible(context, 5) | isPageVisible(context, 3) | isPageVisible(context, 8);
        return isPageVisible(context, 2) | visible;
    }

    /**
     * Writes through PreferenceStore.getPreferences, the same source isPageVisible reads. The
     * choice has no effect for pages the build does not support.
     */
    public static void setPageVisibility(Context context, int page_id, boolean is_visible) {
        if (context == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getPreferences("filter_mode_preferences", context).edit();
        e.putBoolean("page_visibility_" + page_id, is_visible);
        e.apply();
    }

    /**
     * Reads only the per-build bool resource named "description_toolbar_item_status_" followed by
     * order_id. Unlike item order and item state, this value has no stored override.
     */
    public static boolean isToolbarItemStatus(Activity activity, int order_id) {
        if (activity == null)
            return false;

        int key_id = activity.getResources()
                .getIdentifier(
                        "description_toolbar_item_status_" + order_id,
                        "bool", activity.getPackageName());
        return DictionaryConfiguration.getResource().getBoolean(activity, key_id);
    }

    /**
     * The per-build default comes from the integer resource of the same name, and the default
     * preferences can override it. removeToolbarItemOrder drops that override, so this returns the
     * resource value again.
     */
    public static int getToolbarItemOrder(Activity activity, int order_id) {
        if (activity == null)
            return 0;

        int key_id = activity.getResources()
                .getIdentifier(
                        "description_toolbar_item_order_id_" + order_id,
                        "integer", activity.getPackageName());
        int default_id = DictionaryConfiguration.getResource().getInteger(activity, key_id);
        return PreferenceStore.getDefaultPreferences(activity).getInt("description_toolbar_item_order_id_" + order_id, default_id);
    }

    public static void setToolbarItemOrder(Activity activity, int order_id, int order) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(activity).edit();
        e.putInt("description_toolbar_item_order_id_" + order_id, order);
        e.apply();
    }

    public static void removeToolbarItemOrder(Activity activity, int order_id) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(activity).edit();
        e.remove("description_toolbar_item_order_id_" + order_id);
        e.apply();
    }

    /**
     * State overrides live in the app preferences, not in the default preferences used for item
     * order, so clearing one file leaves the other untouched. removeToolbarItemState removes the
     * override, and the resource default applies again.
     */
    public static boolean isToolbarItemState(Activity activity, int order_id) {
        if (activity == null)
            return false;

        int key_id = activity.getResources()
                .getIdentifier(
                        "description_toolbar_item_state_" + order_id,
                        "bool", activity.getPackageName());
        boolean default_id = DictionaryConfiguration.getResource().getBoolean(activity, key_id);
        return PreferenceStore.getAppPreferences(activity).getBoolean("description_toolbar_item_state_" + order_id, default_id);
    }

    public static void setToolbarItemState(Activity activity, int order_id, boolean state) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(activity).edit();
        e.putBoolean("description_toolbar_item_state_" + order_id, state);
        e.apply();
    }

    public static void removeToolbarItemState(Activity activity, int order_id) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(activity).edit();
        e.remove("description_toolbar_item_state_" + order_id);
        e.apply();
    }

    /**
     * Returns false until setToolbarTooltipShown stores true for this order_id, and each item id
     * has its own key.
     */
    public static boolean isToolbarTooltipShown(Activity activity, int order_id) {
        if (activity == null)
            return false;

        return PreferenceStore.getDefaultPreferences(activity).getBoolean("description_toolbar_item_tooltip_showed_status_" + order_id, false);
    }

    public static void setToolbarTooltipShown(Activity activity, int order_id, boolean shown) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(activity).edit();
        e.putBoolean("description_toolbar_item_tooltip_showed_status_" + order_id, shown);
        e.apply();
    }

    /**
     * Uses the same id set and fallbacks as isPageSupported, but checks the page_item_support
     * flags. Unmapped ids and a null context count as supported.
     */
    public static boolean isItemSupported(Context context, int id) {
        int result = -1;
        switch (id) {
            case 1:
                result = FlagIds.page_item_support_1;
                break;
            case 2:
                result = FlagIds.page_item_support_2;
                break;
            case 3:
                result = FlagIds.page_item_support_3;
                break;
            case 5:
                result = FlagIds.page_item_support_5;
                break;
            case 7:
                result = FlagIds.page_item_support_7;
                break;
            case 8:
                result = FlagIds.page_item_support_8;
                break;
            case 9:
                result = FlagIds.page_item_support_9;
                break;
            case 10:
                result = FlagIds.page_item_support_10;
                break;
            case 11:
                result = FlagIds.page_item_support_11;
                break;
            case 12:
                result = FlagIds.page_item_support_12;
                break;
            case 14:
                result = FlagIds.page_item_support_14;
                break;
        }

        if (result != -1 && context != null)
            return DictionaryConfiguration.getResource().getBoolean(context, result);

        return true;
    }

    public static String getAppStoreUrl(Context ctx) {
        return getStringSetting(ctx, "app_store_app_url", "", Prefs::readAppStoreUrlKey);
    }

    private static String readAppStoreUrlKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.app_store_app_url);
    }

    public static String getAppUnitsFileUrl(Context ctx) {
        return getStringSetting(ctx, "app_units_file_url", "", Prefs::readAppUnitsUrlKey);
    }

    private static String readAppUnitsUrlKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.app_units_file_url);
    }

    public static String getAppUnitsListDataUrl(Context ctx) {
        return getStringSetting(ctx, "app_units_list_data_url", "", Prefs::readAppUnitsListDataKey);
    }

    private static String readAppUnitsListDataKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.app_units_list_data_url);
    }

    public static String getAppUnitsListVersionUrl(Context ctx) {
        return getStringSetting(ctx, "app_units_list_version_url", "", Prefs::readAppUnitsListVersionKey);
    }

    private static String readAppUnitsListVersionKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.app_units_list_version_url);
    }

    public static String getAppsListDataUrl(Context ctx) {
        return getStringSetting(ctx, "apps_list_data_url", "", Prefs::readAppsListDataKey);
    }

    private static String readAppsListDataKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.apps_list_data_url);
    }

    public static String getAppsListVersionUrl(Context ctx) {
        return getStringSetting(ctx, "apps_list_version_url", "", Prefs::readAppsListVersionKey);
    }

    private static String readAppsListVersionKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.apps_list_version_url);
    }

    /**
     * Both special-character getters read through the captured ctx and cache under their own keys.
     * "" is returned only when no context is given before the first read.
     */
    public static String getSpecialCharacter(Context ctx) {
        return getStringSetting(ctx, "special_character", "", (Context context) -> readSpecialCharKey(ctx, context));
    }

    private static String readSpecialCharKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.special_character);
    }

    public static String getSpecialCharacterBeginning(Context ctx) {
        return getStringSetting(ctx, "special_character_begining", "", (Context context) -> readSpecialCharBeginningKey(ctx, context));
    }

    private static String readSpecialCharBeginningKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.special_character_begining);
    }

    public static String getToolbarLangType1Short(Context ctx) {
        return getStringSetting(ctx, "toolbar_lang_type_1_short", "", (Context context) -> readToolbarLangType1Key(ctx, context));
    }

    private static String readToolbarLangType1Key(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.toolbar_lang_type_1_short);
    }

    public static String getToolbarLangType2Short(Context ctx) {
        return getStringSetting(ctx, "toolbar_lang_type_2_short", "", (Context context) -> readToolbarLangType2Key(ctx, context));
    }

    private static String readToolbarLangType2Key(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.toolbar_lang_type_2_short);
    }

    /**
     * The value is derived rather than read directly: readFirstLanguageTitle builds it from the
     * first TTS language. The result is cached, so it keeps the UI locale that was in force at the
     * first read until clearCache.
     */
    public static String getFirstLanguageTitle(Context ctx) {
        return getStringSetting(ctx, "first_language_title", "", (Context context) -> readFirstLanguageTitle(ctx, context));
    }

    /**
     * A value stored under "description_toolbar_copying_type" wins over the resource default.
     * Without a context the method returns copyTypeDefault (2) and reads nothing.
     */
    public static int getToolbarCopyingType(Context ctx) {
        if (ctx == null)
            return Prefs.copyTypeDefault;

        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .getInt("description_toolbar_copying_type",
                        DictionaryConfiguration.getResource().getInteger(ctx, IntegerIds.description_toolbar_copying_type));
    }

    public static void setToolbarCopyingType(int type, Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putInt("description_toolbar_copying_type", type);
        e.apply();
    }

    public static String[] getAlphaList(Context ctx) {
        return getStringArraySetting(ctx, "alpha_list", new String[]{}, (Context c) -> readAlphaListKey(ctx, c));
    }

    private static String[] readAlphaListKey(Context ctx, Context c) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.alpha_list);
    }

    public static String[] getUiAvailableLanguages(Context ctx) {
        return getStringArraySetting(ctx, "ui_available_languages_list", new String[]{}, (Context context) -> readUiAvailableLanguages(ctx, context));
    }

    private static String[] readUiAvailableLanguages(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.ui_available_languages_list);
    }

    public static String[] getUiLanguageCountry(Context ctx) {
        return getStringArraySetting(ctx, "ui_language_country", new String[]{}, (Context context) -> readUiLanguageCountry(ctx, context));
    }

    private static String[] readUiLanguageCountry(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.ui_language_country);
    }

    public static String[] getUiLanguageTitles(Context ctx) {
        return getStringArraySetting(ctx, "ui_language_titles", new String[]{}, (Context context) -> readUiLanguageTitles(ctx, context));
    }

    private static String[] readUiLanguageTitles(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.ui_language_titles);
    }

    public static String[] getAlphaListBothLang(Context ctx) {
        return getStringArraySetting(ctx, "alpha_list_both_lang", new String[]{}, (Context context) -> readAlphaBothKey(ctx, context));
    }

    private static String[] readAlphaBothKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.alpha_list_both_lang);
    }

    public static String[] getAlphaListSecondLang(Context ctx) {
        return getStringArraySetting(ctx, "alpha_list_second_lang", new String[]{}, (Context context) -> readAlphaSecondKey(ctx, context));
    }

    private static String[] readAlphaSecondKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.alpha_list_second_lang);
    }

    public static Boolean getShowAdditionalTitle(Context ctx) {
        return getBooleanSetting(ctx, "settings_show_additional_title", false, (Context c) -> readSettingsAdditionalFlag(ctx, c));
    }

    /**
     * Builds a new Locale on every call from the cached string, which is "en" when no context is
     * given before the first read. The whole string becomes the language, so a value such as
     * "en_US" is not split into language and country.
     */
    public static Locale getLocale(Context ctx) {
        return new Locale(getStringSetting(ctx, "locale", "en", (Context context) -> readLocaleKey(ctx, context)));
    }

    private static String readLocaleKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.locale);
    }

    public static String getFirstLanguageCode(Context ctx) {
        return getStringSetting(ctx, "first_language_code", "", (Context context) -> readFirstLanguageCode(ctx, context));
    }

    /**
     * Takes the part before the first separator of the first TTS language, trying '_' before '-'.
     * Both "en-GB" and "en_US" give "en", while a tag with neither separator, such as "en", gives
     * "" rather than "en".
     */
    private static String readFirstLanguageCode(Context ctx, Context context) {
        String locale = getFirstTtsLanguage(ctx);
        if (locale.contains("_"))
            return locale.split("_")[0];
        else if (locale.contains("-"))
            return locale.split("-")[0];
        else
            return "";
    }

    public static String getFirstLanguageCountryCode(Context ctx) {
        return getStringSetting(ctx, "first_language_country_code", "", (Context context) -> readFirstLanguageCountry(ctx, context));
    }

    /**
     * Takes the second part, lowercased with the English locale, so "en-GB" gives "gb" and
     * "zh-Hant-TW" gives "hant". A tag ending in its separator, such as "en-", splits into one
     * element, so index 1 throws. getTypedValue catches that and returns "" without caching.
     */
    private static String readFirstLanguageCountry(Context ctx, Context context) {
        String locale = getFirstTtsLanguage(ctx);
        if (locale.contains("_"))
            return locale.split("_")[1].toLowerCase(Locale.ENGLISH);
        else if (locale.contains("-"))
            return locale.split("-")[1].toLowerCase(Locale.ENGLISH);
        else
            return "";
    }

    public static String getSecondLanguageCode(Context ctx) {
        return getStringSetting(ctx, "second_language_code", "", (context) -> readSecondLanguageCode(ctx, context));
    }

    /**
     * Same rules as readFirstLanguageCode, applied to the second TTS language.
     */
    private static String readSecondLanguageCode(Context ctx, Context context) {
        String locale = getSecondTtsLanguage(ctx);
        if (locale.contains("_"))
            return locale.split("_")[0];
        else if (locale.contains("-"))
            return locale.split("-")[0];
        else
            return "";
    }

    public static String getSecondLanguageCountryCode(Context ctx) {
        return getStringSetting(ctx, "second_language_country_code", "", (Context context) -> readSecondLanguageCountry(ctx, context));
    }

    /**
     * Same rules as readFirstLanguageCountry, applied to the second TTS language.
     */
    private static String readSecondLanguageCountry(Context ctx, Context context) {
        String locale = getSecondTtsLanguage(ctx);
        if (locale.contains("_"))
            return locale.split("_")[1].toLowerCase(Locale.ENGLISH);
        else if (locale.contains("-"))
            return locale.split("-")[1].toLowerCase(Locale.ENGLISH);
        else
            return "";
    }

    /**
     * A language of 1 selects the second language code, and every other value selects the first.
     * The string resource is found by name, such as "keyboard_en" for code "en". If that lookup
     * returns an empty string, default_keyboard_characters is used, and this fallback needs a
     * non-null activity.
     */
    public static String getKeyboardCharacters(Activity activity, int language) {
        String characters = Helper.getStringByName(activity, "keyboard_" + (language == 1 ? getSecondLanguageCode(activity) : getFirstLanguageCode(activity)));
        return characters.isEmpty() ? activity.getString(StringIds.default_keyboard_characters) : characters;
    }

    /**
     * Appends a lowercase copy, lowered with the rules of the language's own locale, then strips
     * every '|', '+' and '-'. For example, the keyboard string "AB|C-" becomes "AB|C-ab|c-" and
     * then "ABCabc". Lowercasing by locale matters for letters such as the Turkish dotted and
     * dotless I.
     */
    public static String getCharacters(Activity activity, int language) {
        Log.v("salam", "salam: getCharacters: 1");
        String code = language == 1 ? getSecondLanguageCode(activity) : getFirstLanguageCode(activity);
        String characters = getKeyboardCharacters(activity, language);
        return (characters + characters.toLowerCase(new Locale(code))).replace("|", "").replace("+", "").replace("-", "");
    }

    private static String readFirstTtsKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.tts_first_lang);
    }

    private static String readSecondTtsKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.tts_second_lang);
    }

    /**
     * Falls back to "en-GB" when no context is given before the first read. Every derived language
     * code, country code and language title is computed from this value, so after clearCache they
     * all change together.
     */
    public static String getFirstTtsLanguage(Context ctx) {
        return getStringSetting(ctx, "tts_first_lang", "en-GB", (Context context) -> readFirstTtsKey(ctx));
    }

    public static String getSecondTtsLanguage(Context ctx) {
        return getStringSetting(ctx, "tts_second_lang", "en-GB", (Context context) -> readSecondTtsKey(ctx));
    }

    /**
     * Returns null both for a missing context and when no language has been stored.
     * setApplicationLanguage writes the same key.
     */
    public static String getApplicationLanguage(Context ctx) {
        if (ctx == null)
            return null;
        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getString("application_language", null);
    }

    /**
     * Returns 0 when unset. resetToolbarFlags writes 0 here and to "last_flag".
     */
    public static int getCurrentFlag(Context ctx) {
        if (ctx == null)
            return 0;
        return ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getInt("current_flag", 0);
    }

    /**
     * A null app_lang removes the entry, as putString with null does, so getApplicationLanguage
     * returns null again.
     */
    public static void setApplicationLanguage(Context ctx, String app_lang) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putString("application_language", app_lang);
        e.apply();
    }

    public static void resetToolbarFlags(Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putInt("current_flag", 0);
        e.putInt("last_flag", 0);
        e.apply();
    }

    /**
     * Stores the enum by its toString text, and a null speed throws NullPointerException at that
     * call.
     */
    public static void setTtsDialogSpeed(Activity activity, DialogTextToSpeech.Speed speed) {
        if (activity == null)
            return;

        SharedPreferences.Editor e = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.putString("tts_dialog_speed", speed.toString());
        e.apply();
    }

    /**
     * Speed.valueOf expects a constant's name, so reading back works only while Speed.toString
     * returns that name. Stored text that matches no constant makes valueOf throw
     * IllegalArgumentException, which is not caught here.
     */
    public static DialogTextToSpeech.Speed getTtsDialogSpeed(Context ctx) {
        if (ctx == null)
            return DialogTextToSpeech.Speed.NORMAL;

        return DialogTextToSpeech.Speed.valueOf(ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .getString("tts_dialog_speed", DialogTextToSpeech.Speed.NORMAL.toString()));
    }

    /**
     * Uses getColorIndex to pick from primary_color_values, which is a separate array from the
     * primary_colors list the index was found in. An index past the end of this array is caught
     * and leaves Color.GREEN. A malformed colour string makes Color.parseColor throw
     * IllegalArgumentException, which is not caught.
     */
    public static int getPrimaryColorValue(Activity activity) {

        if (activity == null)
            return Color.GREEN;

        int color = Color.GREEN;
        String[] primaryColorsValues = DictionaryConfiguration.getResource().getStringArray(activity, ArrayIds.primary_color_values);
        try {
            color = Color.parseColor(primaryColorsValues[getColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return color;

    }

    /**
     * The fallbacks differ from getPrimaryColorValue: white for a null context and dark grey when
     * the index is out of range.
     */
    public static int getPrimaryColor(Context ctx) {
        if (ctx == null)
            return Color.WHITE;

        int color = Color.DKGRAY;
        String[] primaryColorsNames = DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.primary_colors);
        try {
            color = Color.parseColor(primaryColorsNames[getColorIndex(ctx)]);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        return color;
    }

    /**
     * Returns 1 when the default display is rotated a quarter turn (90 or 270 degrees), and 2 for
     * 0 or 180 degrees or a null context. Any failure getting the window service or the display is
     * reported to Crashlytics and answered with 2.
     */
    public static int getScreenOrientation(Context ctx) {
        int orientation = 2;
        if (ctx == null)
            return orientation;

        int rotation;
        try {
            rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRotation();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return orientation;
        }
        if (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) {
            orientation = 1;
        } else {
            orientation = 2;
        }
        return orientation;
    }


    /**
     * readLayoutTypeKind maps 1 to Single, 2 to Compact and anything else to Separated. Separated
     * is also the fallback of getAppType.
     */
    public enum LayoutMode {
        Separated,
        Single,
        Compact
    }

    /**
     * Finds the position of the saved colour in primary_colors. The saved colour is an int under
     * "key_primary_color", and it defaults to the entry at default_color_index. Colours are
     * compared as parsed ints, so "#FF0000" and "#ff0000" match. For example, primary_colors
     * {"#FF0000", "#00FF00"} with a saved 0xFF00FF00 gives 1, and a saved colour not in the list
     * gives 0. A non-numeric default index, or one outside the array, throws and is not caught.
     */
    public static int getColorIndex(Context ctx) {
        int colorIndex = 0;
        if (ctx == null)
            return colorIndex;

        SharedPreferences sharedPreferences = PreferenceStore.getDefaultPreferences(ctx);

        String[] primaryColors = DictionaryConfiguration.getResource().getStringArray(ctx, ArrayIds.primary_colors);
        int primaryColorDefaultIndex = Integer.parseInt(DictionaryConfiguration.getResource().getString(ctx, StringIds.default_color_index));

        int selectedColor = Color.parseColor(primaryColors[primaryColorDefaultIndex]);

        int color = sharedPreferences.getInt("key_primary_color", selectedColor);

        for (int i = 0; i < primaryColors.length; i++) {
            String item = primaryColors[i];
            int color2 = Color.parseColor(item);
            if (color2 == color) {
                colorIndex = i;
                break;
            }
        }
        return colorIndex;
    }

    /**
     * The text-size preference is stored as a string, and its key name comes from a resource. "1"
     * maps to small, "3" to large, and anything else, including the default "2", to medium. A
     * non-numeric stored value makes parseInt throw NumberFormatException.
     */
    public static int getTextAppearance(Context ctx) {
        if (ctx == null)
            return android.R.style.TextAppearance_Medium;

        int text_size_state = Integer.parseInt(PreferenceStore.getDefaultPreferences(ctx)
                .getString(DictionaryConfiguration.getResource().getString(ctx, StringIds.pref_key_text_size), "2"));
        switch (text_size_state) {

            case 1:
                return android.R.style.TextAppearance_Small;
            case 3:
                return android.R.style.TextAppearance_Large;
            default:
                return android.R.style.TextAppearance_Medium;
        }
    }

    /**
     * Reads the theme preference as a string from the app preferences, with the key name taken
     * from a resource. "2" gives MODE_NIGHT_YES, "3" gives MODE_NIGHT_AUTO_BATTERY, and anything
     * else, including the default "1", gives MODE_NIGHT_NO. A non-numeric value throws
     * NumberFormatException.
     */
    public static int getThemeSetting(Context ctx) {
        if (ctx == null)
            return AppCompatDelegate.MODE_NIGHT_NO;

        SharedPreferences sharedPreferences = PreferenceStore.getAppPreferences(ctx);

        int auto_mode = Integer.parseInt(sharedPreferences.getString(DictionaryConfiguration.getResource().getString(ctx, StringIds.pref_key_theme), "1"));

        switch (auto_mode) {
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            case 3:
                return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
            default:
                return AppCompatDelegate.MODE_NIGHT_NO;
        }
    }

    /**
     * Cached under its own key, separately from the two flags it combines in readSearchSupport.
     */
    public static boolean isSearchSettingsSupported(Context ctx) {
        return getBooleanSetting(ctx, "is_support_search_settings", false, (Context c) -> readSearchSupport(ctx, c));
    }

    /**
     * Only the first call consults DateFormat. Later calls return the stored answer, whatever
     * context they pass.
     */
    public static boolean is24HourFormat(Context ctx) {
        if (use24HourCache == null)
            use24HourCache = DateFormat.is24HourFormat(ctx);

        return use24HourCache;
    }

    /**
     * True when either the search keyboard or the search filter is supported. When the keyboard
     * check is true, || stops there, so the filter flag may not have been read or cached yet.
     */
    private static Boolean readSearchSupport(Context ctx, Context context) {
        return isSearchKeyboardSupported(ctx) || isSearchFilterSupported(ctx);
    }

    /**
     * Both share-content flags fall back to true when no context is given before the first read,
     * unlike most flags here.
     */
    public static Boolean isIncludeAppNameOnShare(Context ctx) {
        return getBooleanSetting(ctx, "include_app_name_on_share", true, (Context context) -> readIncludeAppNameFlag(ctx));
    }

    public static Boolean isIncludeTitleOnShare(Context ctx) {
        return getBooleanSetting(ctx, "include_title_on_share", true, (Context context) -> readIncludeTitleFlag(ctx));
    }

    public static String getSecondLanguageTitle(Context ctx) {
        return getStringSetting(ctx, "second_language_title", "", (Context context) -> readSecondLanguageTitle(ctx, context));
    }

    /**
     * Turns the second TTS language into a display name in the UI locale taken from
     * LanguageManager. For example, "de-DE" gives "German" in an English UI and "Deutsch" in a
     * German one, with the first letter upper-cased. A tag without '_' or '-' leaves the code as
     * "", the display language is then empty, and "" is returned. Titles of one character are
     * returned unchanged.
     */
    private static String readSecondLanguageTitle(Context ctx, Context context) {
        String first_tts = getSecondTtsLanguage(ctx);
        String first_code = "";
        if (first_tts.contains("_"))
            first_code = first_tts.split("_")[0];
        else if (first_tts.contains("-"))
            first_code = first_tts.split("-")[0];
        Locale primaryLocale = new Locale(first_code);
        String language1 = primaryLocale.getDisplayLanguage(LanguageManager.getLocale(ctx));
        if (language1.length() > 1)
            language1 = language1.substring(0, 1).toUpperCase() + language1.substring(1);
        return language1;
    }

    /**
     * Same steps as readSecondLanguageTitle, applied to the first TTS language.
     */
    private static String readFirstLanguageTitle(Context ctx, Context context) {
        String first_tts = getFirstTtsLanguage(ctx);
        String first_code = "";
        if (first_tts.contains("_"))
            first_code = first_tts.split("_")[0];
        else if (first_tts.contains("-"))
            first_code = first_tts.split("-")[0];
        Locale primaryLocale = new Locale(first_code);
        String language1 = primaryLocale.getDisplayLanguage(LanguageManager.getLocale(ctx));
        if (language1.length() > 1)
            language1 = language1.substring(0, 1).toUpperCase() + language1.substring(1);
        return language1;
    }

    public static String getContactDeveloperEmail(Context ctx) {
        return getStringSetting(ctx, "contact_developer_email", "", (Context context) -> readContactEmailKey(ctx, context));
    }

    private static String readContactEmailKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.contact_developer_email);
    }

    public static String getFacebookPageId(Context ctx) {
        return getStringSetting(ctx, "facebook_page_id", "", (Context context) -> readFacebookPageKey(ctx, context));
    }

    private static String readFacebookPageKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.facebook_page_id);
    }

    public static String getVkPageId(Context ctx) {
        return getStringSetting(ctx, "vk_page_id", "", (Context context) -> readVkPageKey(ctx, context));
    }

    private static String readVkPageKey(Context ctx, Context context) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.vk_page_id);
    }

    public static String getInterstitialAdUnitId(Context ctx) {
        return getStringSetting(ctx, "interstitial_ad_unit_id", "", Prefs::readInterstitialAdUnitKey);
    }

    private static String readInterstitialAdUnitKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.interstitial_ad_unit_id);
    }

    public static String getRewardedAdUnitId(Context ctx) {
        return getStringSetting(ctx, "rewarded_ad_unit_id", "", Prefs::readRewardedKey);
    }

    private static String readRewardedKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.rewarded_ad_unit_id);
    }

    private static String readDefaultColorKey(Context ctx) {
        return DictionaryConfiguration.getResource().getString(ctx, StringIds.default_color_index);
    }

    /**
     * Returns the index as a string, or "0" when no context is given before the first read.
     * getColorIndex does not use this cached copy and reads the resource itself.
     */
    public static String getDefaultColorIndex(Context ctx) {
        return getStringSetting(ctx, "defaultColorIndex", "0", (Context context) -> readDefaultColorKey(ctx));
    }

    /**
     * readShowAlphabetFlag, readShowRecentFlag and isDarkTheme also consult this, so all of them
     * share this one cached answer.
     */
    public static Boolean isCategoryModeEnabled(Context ctx) {
        return getBooleanSetting(ctx, "is_category_mode_enabled", false, Prefs::readCategoryModeFlag);
    }

    public static Boolean isFulltextSearchEnabled(Context ctx) {
        return getBooleanSetting(ctx, "is_fulltext_search_enabled", false, Prefs::readFulltextFlag);
    }

    public static boolean isShowAlphabet(Context ctx) {
        return getBooleanSetting(ctx, "show_alphabet", false, (Context context) -> readShowAlphabetFlag(ctx, context));
    }

    public static boolean isShowRecentSearches(Context ctx) {
        return getBooleanSetting(ctx, "show_recent_searches", false, (Context context) -> readShowRecentFlag(ctx, context));
    }

    /**
     * Reads the stored number, adds one and stores it, so the first call on a fresh export store
     * returns 1 and the next returns 2. The counter lives in the separate export preferences file.
     * A null context returns 0 and stores nothing.
     */
    public static int incrementExportVersion(Context ctx) {
        if (ctx == null)
            return 0;

        SharedPreferences sharedPreferences = PreferenceStore.getExportPreferences(ctx);
        int version = sharedPreferences.getInt("export_ver", 0) + 1;
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt("export_ver", version);
        e.apply();
        return version;
    }

    /**
     * Counter under "i_c" in the default preferences. In this class only incrementLaunchCount and
     * resetLaunchCount change it.
     */
    public static int getLaunchCount(Context ctx) {
        if (ctx == null)
            return 0;

        SharedPreferences sharedPreferences = PreferenceStore.getDefaultPreferences(ctx);
        return sharedPreferences.getInt("i_c", 0);
    }

    public static void updateLaunchTime(Context ctx) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putLong("i_t", System.currentTimeMillis());
        e.apply();
    }

    /**
     * Reads, adds one and writes back "i_c", so the first call turns 0 into 1.
     */
    public static void incrementLaunchCount(Context ctx) {
        if (ctx == null)
            return;

        SharedPreferences sharedPreferences = PreferenceStore.getDefaultPreferences(ctx);
        int launch_count = sharedPreferences.getInt("i_c", 0) + 1;
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt("i_c", launch_count);
        e.apply();
    }

    public static void resetLaunchCount(Context ctx) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putInt("i_c", 0);
        e.apply();
    }

    /**
     * Records the time lazily. If "i_t" is 0 or missing, updateLaunchTime stores the current time,
     * and because apply() updates the in-memory preferences at once, the following getLong already
     * sees it. Any later updateLaunchTime call overwrites the value. A null context returns the
     * current time without storing anything.
     */
    public static long getInstallTime(Context ctx) {
        if (ctx == null)
            return System.currentTimeMillis();

        SharedPreferences sharedPreferences = PreferenceStore.getDefaultPreferences(ctx);

        if (sharedPreferences.getLong("i_t", 0) == 0)
            updateLaunchTime(ctx);

        return sharedPreferences.getLong("i_t", System
                .currentTimeMillis());
    }

    /**
     * Plain boolean in the default preferences that stays set until setRecreateActivity writes
     * false. isRecreateActivity reads it, and setAppRestored and isAppRestored below follow the
     * same pattern.
     */
    public static void setRecreateActivity(Activity ctx, boolean flag) {
        if (ctx == null)
            return;
        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putBoolean("recreate_activity", flag);
        e.apply();
    }

    public static boolean isRecreateActivity(Activity ctx) {
        if (ctx == null)
            return false;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean("recreate_activity", false);
    }

    public static void setAppRestored(Activity ctx, boolean restored) {
        if (ctx == null)
            return;
        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(ctx).edit();
        e.putBoolean("app_restored", restored);
        e.apply();
    }

    public static boolean isAppRestored(Activity ctx) {
        if (ctx == null)
            return false;

        return PreferenceStore.getDefaultPreferences(ctx).getBoolean("app_restored", false);
    }

    /**
     * Returns 2 when unset or when the context is null, and setPrimaryLanguage writes the same key
     * in the app preferences.
     */
    public static int getPrimaryLanguage(Context ctx) {
        if (ctx == null)
            return 2;

        return PreferenceStore.getAppPreferences(ctx).getInt("primary_language", 2);
    }

    public static void setPrimaryLanguage(Context ctx, int language) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putInt("primary_language", language);
        e.apply();
    }

    /**
     * Generic int read from the default preferences, unlike the generic helpers below, which use
     * "filter_mode_preferences". setIntPreference writes to the same default file.
     */
    public static int getIntSetting(Context mAppContext, String pKey, int defValue) {
        if (mAppContext == null)
            return defValue;

        SharedPreferences acDefaultPref = PreferenceStore.getDefaultPreferences(mAppContext);
        return acDefaultPref.getInt(pKey, defValue);
    }

    public static void setIntPreference(Context mAppContext, String pKey, int value) {
        if (mAppContext == null)
            return;

        SharedPreferences acDefaultPref = PreferenceStore.getDefaultPreferences(mAppContext);
        SharedPreferences.Editor editor = acDefaultPref.edit();
        editor.putInt(pKey, value);
        editor.apply();
    }

    /**
     * Writes one value to "filter_mode_preferences" through the context directly, where mode 0 is
     * MODE_PRIVATE. Only Boolean, Integer, String and Long are stored. Any other type, or null,
     * matches no branch, and apply() then commits an empty edit.
     */
    public static <T> void setPreference(Context ctx, String key, T value) {
        if (ctx == null)
            return;

        SharedPreferences sharedPreferences = ctx.getSharedPreferences("filter_mode_preferences", 0);
        SharedPreferences.Editor e = sharedPreferences.edit();

        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            e.putString(key, (String) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        }
        e.apply();
    }

    /**
     * Same type handling as setPreference, but opens the file through
     * PreferenceStore.getPreferences rather than through the context.
     */
    public static <T> void setFilterModeValue(Context ctx, String key, T value) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getPreferences("filter_mode_preferences", ctx).edit();

        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            e.putString(key, (String) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        }
        e.apply();
    }

    /**
     * The type of defaultValue chooses the getter, so the default must be a Boolean, Integer,
     * String or Long matching the stored type. A null default matches no branch, and null is
     * returned without reading. Reading a key stored with a different type makes SharedPreferences
     * throw ClassCastException.
     */
    public static <T> T getFilterModeValue(Context ctx, String key, T defaultValue) {
        if (ctx == null)
            return defaultValue;

        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(PreferenceStore.getPreferences("filter_mode_preferences", ctx)
                    .getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(PreferenceStore.getPreferences("filter_mode_preferences", ctx)
                    .getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof String) {
            return (T) PreferenceStore.getPreferences("filter_mode_preferences", ctx)
                    .getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(PreferenceStore.getPreferences("filter_mode_preferences", ctx).getLong(key, (Long) defaultValue));
        }

        return defaultValue;
    }

    /**
     * Same as getFilterModeValue, but opens the file through the context, which matches
     * setPreference and removePreference.
     */
    public static <T> T getFilterModePreference(Context ctx, String key, T defaultValue) {
        if (ctx == null)
            return defaultValue;

        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(ctx.getSharedPreferences("filter_mode_preferences", 0).getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(ctx.getSharedPreferences("filter_mode_preferences", 0)
                    .getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof String) {
            return (T) ctx.getSharedPreferences("filter_mode_preferences", 0).getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(ctx.getSharedPreferences("filter_mode_preferences", 0).getLong(key, (Long) defaultValue));
        }

        return defaultValue;
    }

    /**
     * After removal, getters of this file fall back to their own defaults for the key.
     */
    public static void removePreference(Context ctx, String key) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = ctx.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit();
        e.remove(key);
        e.apply();
    }

    /**
     * The defaults differ: 1 here, and -1 for the bookmark and category sources below.
     */
    public static int getLastDescriptionSource(Context ctx) {
        if (ctx == null)
            return 1;

        return PreferenceStore.getAppPreferences(ctx).getInt("last_description_source", 1);
    }

    public static void setLastDescriptionSource(Context ctx, int position) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putInt("last_description_source", position);
        e.apply();
    }

    public static int getLastBookmarkSource(Context ctx) {
        if (ctx == null)
            return -1;

        return PreferenceStore.getAppPreferences(ctx).getInt("last_bookmark_source", -1);
    }

    public static void setLastBookmarkSource(Context ctx, int position) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putInt("last_bookmark_source", position);
        e.apply();
    }

    public static int getLastCategorySource(Context ctx) {
        if (ctx == null)
            return -1;

        return PreferenceStore.getAppPreferences(ctx).getInt("last_category_source", -1);
    }

    public static void setLastCategorySource(Context ctx, int position) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putInt("last_category_source", position);
        e.apply();
    }

    /**
     * Stored in the app preferences. A null keyword removes the entry, as putString with null
     * does.
     */
    public static void setLastSearchKeyword(Context ctx, String keyword) {
        if (ctx == null)
            return;

        SharedPreferences.Editor e = PreferenceStore.getAppPreferences(ctx).edit();
        e.putString("last_search_keyword", keyword);
        e.apply();
    }

    /**
     * True when both TTS languages are the same tag ignoring case, such as "en-GB" and "EN-gb",
     * while "en-GB" and "en_GB" differ. The answer is cached under "is_monolingual", so it does
     * not follow later changes until clearCache.
     */
    public static boolean isMonolingual(Activity activity) {
        return getBooleanSetting(activity, "is_monolingual", false, (Context context) -> isMonolingualMatch(activity, context));
    }

    private static Boolean isMonolingualMatch(Activity activity, Context context) {
        String first = getFirstTtsLanguage(activity);
        String second = getSecondTtsLanguage(activity);
        return first.equalsIgnoreCase(second);
    }

    /**
     * Computed once and kept in categoryModeCache. The result is true only when
     * isShowRecentSearches is true, category mode is off, and the stored choice under
     * pref_key_show_recent_searches is true, with default_show_recent_searches as that choice's
     * default. While the cache is empty, a null context gives false and stores nothing.
     */
    public static boolean isDarkTheme(Context ctx) {
        if (categoryModeCache != null)
            return categoryModeCache;

        if (ctx == null)
            return false;

        boolean data = PreferenceStore.getDefaultPreferences(ctx)
                .getBoolean(ctx.getString(StringIds.pref_key_show_recent_searches), DictionaryConfiguration.getResource()
                        .getBoolean(ctx, FlagIds.default_show_recent_searches));
        categoryModeCache = isShowRecentSearches(ctx) && (!isCategoryModeEnabled(ctx)) && data;
        return categoryModeCache;
    }

    /**
     * Resets the isDarkTheme answer and drops the "sd" entry of valueCache, and every other cached
     * value stays.
     */
    public static void clearDarkThemeCache() {
        categoryModeCache = null;
        valueCache.remove("sd");
    }

    /**
     * Looks for the Espresso class once per process by reflection. The method is synchronized so
     * that concurrent first calls do not both run the lookup, and later calls only read the stored
     * answer.
     */
    public static synchronized boolean isRunningEspressoTest() {
        if (espressoPresent == null) {
            boolean present = false;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                present = true;
            } catch (ClassNotFoundException ignored) {
            }
            espressoPresent = new AtomicBoolean(present);
        }
        return espressoPresent.get();
    }

    /**
     * Forces every resource-backed getter, getCharacterMap and isDarkTheme to read again on next
     * use. The 24-hour and Espresso answers are kept.
     */
    public static void clearCache() {
        valueCache.clear();
        characterMapCache = null;
        categoryModeCache = null;
    }

    public static boolean isTwoLanguageSupported(Context ctx) {
        return getBooleanSetting(ctx, "support_two_language", false, Prefs::readTwoLanguageFlag);
    }

    public static boolean isNormalizeTextEnabled(Context ctx) {
        return getBooleanSetting(ctx, "normalize_text", false, Prefs::readNormalizeFlag);
    }

    /**
     * Picks one of fifteen dark or light themes by colour index 0 to 14, and uses that mode's
     * default theme for any other index. As with any Android activity, setTheme takes effect only
     * if it runs before the views are inflated. Afterwards the method sets the task description
     * from task_label and task_color. The activity must be non-null: getColorIndex tolerates null,
     * but setTheme does not.
     */
    public static void applyTheme(boolean isDarkTheme, Activity activity) {
        int colorIndex = getColorIndex(activity);

        if (isDarkTheme) {
            switch (colorIndex) {
                case 0:
                    activity.setTheme(DimenIds.theme_dark_0);
                    break;
                case 1:
                    activity.setTheme(DimenIds.theme_dark_1);
                    break;
                case 2:
                    activity.setTheme(DimenIds.theme_dark_2);
                    break;
                case 3:
                    activity.setTheme(DimenIds.theme_dark_3);
                    break;
                case 4:
                    activity.setTheme(DimenIds.theme_dark_4);
                    break;
                case 5:
                    activity.setTheme(DimenIds.theme_dark_5);
                    break;
                case 6:
                    activity.setTheme(DimenIds.theme_dark_6);
                    break;
                case 7:
                    activity.setTheme(DimenIds.theme_dark_7);
                    break;
                case 8:
                    activity.setTheme(DimenIds.theme_dark_8);
                    break;
                case 9:
                    activity.setTheme(DimenIds.theme_dark_9);
                    break;
                case 10:
                    activity.setTheme(DimenIds.theme_dark_10);
                    break;
                case 11:
                    activity.setTheme(DimenIds.theme_dark_11);
                    break;
                case 12:
                    activity.setTheme(DimenIds.theme_dark_12);
                    break;
                case 13:
                    activity.setTheme(DimenIds.theme_dark_13);
                    break;
                case 14:
                    activity.setTheme(DimenIds.theme_dark_14);
                    break;
                default:
                    activity.setTheme(DimenIds.theme_dark_default);
                    break;

            }

        } else {
            switch (colorIndex) {
                case 0:
                    activity.setTheme(DimenIds.theme_light_0);
                    break;
                case 1:
                    activity.setTheme(DimenIds.theme_light_1);
                    break;
                case 2:
                    activity.setTheme(DimenIds.theme_light_2);
                    break;
                case 3:
                    activity.setTheme(DimenIds.theme_light_3);
                    break;
                case 4:
                    activity.setTheme(DimenIds.theme_light_4);
                    break;
                case 5:
                    activity.setTheme(DimenIds.theme_light_5);
                    break;
                case 6:
                    activity.setTheme(DimenIds.theme_light_6);
                    break;
                case 7:
                    activity.setTheme(DimenIds.theme_light_7);
                    break;
                case 8:
                    activity.setTheme(DimenIds.theme_light_8);
                    break;
                case 9:
                    activity.setTheme(DimenIds.theme_light_9);
                    break;
                case 10:
                    activity.setTheme(DimenIds.theme_light_10);
                    break;
                case 11:
                    activity.setTheme(DimenIds.theme_light_11);
                    break;
                case 12:
                    activity.setTheme(DimenIds.theme_light_12);
                    break;
                case 13:
                    activity.setTheme(DimenIds.theme_light_13);
                    break;
                case 14:
                    activity.setTheme(DimenIds.theme_light_14);
                    break;
                default:
                    activity.setTheme(DimenIds.theme_light_default);
                    break;

            }

        }


        BitmapFactory.decodeResource(activity.getResources(),
                DrawableIds.task_icon);

        // The icon argument is null, so the system falls back to the activity's own icon for the
        // task entry.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(activity.getString(StringIds.task_label),
                null, Helper.getColor(activity, ColorIds.task_color));

        activity.setTaskDescription(taskDescription);
    }

    // wordle: the settings the Wordle page reads
    /** Rewarded ads need the ad support and a rewarded ad unit. */
    public static boolean isRewardedAdEnabled(Context ctx) {
        // When ads are off, && stops before the ad unit lookup, so getRewardedAdUnitId is then
        // neither read nor cached. An empty id, which is also what a missing context yields, turns
        // rewarded ads off.
        return isAdsSupported(ctx) && !getRewardedAdUnitId(ctx).isEmpty();
    }
}
