/*
 * Sends app events and user properties to Firebase Analytics, using lowercase text keys taken from
 * three enums. CATEGORY names the screen or feature, and ACTION (or any object) names what
 * happened. logEvent sends them as a SELECT_CONTENT event, and setUserProperty stores a PROPERTY
 * key with a caller-supplied value. Both methods do nothing when given a null Context.
 */
package com.bravolor.mainmodel.fb;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class AnalyticHelper {

    public enum CATEGORY {
        page_search,
        page_favorite,

        PAGE_DESCRIPTION,
        PAGE_BOOKMARK,
        PAGE_NOTE,
        PAGE_HISTORY,
        PAGE_QUIZ,
        PAGE_TRAINING,
        PAGE_APPS,
        PAGE_REMINDER,

        EXPORT_DIALOG,
        NATIVE_AD,
        EDIT_MANAGER,
        BOOKMARK,
        BOOKMARK_MANAGER,
        EXPORT,
        TTS_PLAYER,
        DONATE,
        DONATE_MANAGER,
        NOTE_MANAGER,
        EDIT,

        HOME,
        MAIN,
        DESCRIPTION,
        WHATS_NEW,
        HISTORY_MANAGER,
        RATE_THIS_APP,
        REWARD,
        NOTE,
        APPS,
        TTS,

        TOOLBAR_MANAGER,
        SHARING,
        FAVORITE,
        HISTORY,
        LIVE_CONTROLLER,
        QUIZ,
        SEARCH,
        SPEECH_RECOGNIZE,
        INTENT,
        TRAINING,
        SEARCH_SETTINGS,
        WORD_GENERATOR,
        SETTINGS,

        ERROR,

        TAB_VISIBILITY,

        STRING_TWO;

        /**
         * Holds the reported text. Constants declared without an argument use the no-argument
         * constructor, which fills this with the lowercase constant name.
         */
        private String text = null;

        CATEGORY () {
            // This runs after the field initializer has set text to null, so toString falls back
            // to the constant name. For PAGE_DESCRIPTION it stores "page_description".
            text = this.toString().toLowerCase(Locale.ENGLISH);
        }

        CATEGORY (String s) {
            text = s;
        }

        @Override
        public String toString () {
            // Lowercases again on output, so text given through the String constructor is also
            // reported in lowercase.
            return ((text == null) ? super.toString() : text).toLowerCase(Locale.ENGLISH);
        }
    }

    public enum ACTION {
        OPEN_NOTIFICATION,
        RESUME,
        RESET,
        SHARE_APP,
        TTS_PLAYER,
        TRAINING,
        QUIZ,
        TTS,
        TTS_FROM_TLBR,
        EXPORT_DLG,
        SPEECH_RECOGNIZE_DLG,
        FAVORITE,
        BOOKMARK_MANAGER,
        FAV_DELETE,
        FAV_ADD,
        SEARCH,
        ADD,
        TOOLBAR_MANAGER,
        NOTE_MANAGER,
        COPYING_MANAGER,
        COPY,
        SPEED,
        BACKUP,
        INSTALL,
        UNINSTALL,
        UPDATE,
        SKIP,
        PLAY,
        PAUSE,
        PREVIOUS,
        STOP,
        TEXT,
        FILE,
        OPEN,
        LIKE,
        NEXT,
        TRY_AGAIN,
        TRY_OTHERS,
        FINISH,
        BOOKMARK,
        RANDOM,
        BTN_RANDOM,
        BTN_NEXT,
        BTN_PREVIOUS,
        HISTORY,
        OPEN_WEB,
        RATE_LINK,
        CLOSE,
        CONSUME,
        RENAME,
        NEW,
        ADD_ITEMS,
        ADD_ITEM,
        CLICK,
        PURCHASE,
        SUCCESS,
        RESTORE,
        SHOWED,
        DELETED,
        RESTORED,
        ADDED,
        UPDATED,
        EDITED,
        OPEN_FB,
        OPEN_VK,
        RATE,
        OPEN_LINK,
        SHARE,
        SHARE_TEXT,
        BTN_SHARE_TEXT,
        SHARE_FILE,
        CONTACT,
        YES,
        NO,
        SHOW,
        OPENED,
        CANCEL,
        START,
        EXTERNAL_SEARCH,
        WATCH,
        INCOME,
        SUBMIT_IDEA,
        REFRESH,
        LAUNCH,
        REMOVE,
        CLEAR_ITEMS,
        REMOVED,
        DELETE,
        CHANGED,
        OPEN_DIALOG,
        SAVE,
        CLEAR_HISTORY,
        CLEAR_FAVORITE,
        CLEAR_NOTE,
        CLEAR_BOOKMARK,
        CLEAR_BOOKMARK_ITEM,
        CREDITS,
        ABOUT,
        BACKUP_DROPBOX,
        BACKUP_FILE,
        BACKUP_FAIL,
        BACKUP_SUCCESS,
        RESTORE_FILE,
        RESTORE_DROPBOX,
        RESTORE_SUCCESS,
        RESTORE_FAIL,
        RESTORE_ERROR,
        RESTORE_ERROR_1,
        RESTORE_ERROR_2,
        REVOKE,
        TAB_VISIBILITY,
        NIGHT_MODE_ENABLED,
        NIGHT_MODE_DISABLED,
        ADD_NEW_WORD,

        STRING_TWO;

        private String text = null;

        ACTION () {
            // Same scheme as CATEGORY: for example, TTS_FROM_TLBR is stored and reported as
            // "tts_from_tlbr".
            text = this.toString().toLowerCase(Locale.ENGLISH);
        }

        ACTION (String s) {
            text = s;
        }

        @Override
        public String toString () {
            return ((text == null) ? super.toString() : text).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * The generic parameter accepts an ACTION value or any object whose toString gives the action
     * text. The object is converted before the context check, so a null object throws even when
     * the context is null.
     */
    public static <T> void logEvent(CATEGORY category, T object, Context context) {
        String action = object.toString().toLowerCase(Locale.ENGLISH);
        String label = category.toString().toLowerCase(Locale.ENGLISH);

        if (context == null) {
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The action goes in ITEM_ID and the category in CONTENT_TYPE. For example, (PAGE_QUIZ,
        // ACTION.START) logs item_id "start" with content_type "page_quiz".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public enum PROPERTY {
        /**
         * Every PROPERTY constant passes its own key, so the key strings written here are sent
         * exactly as written, only lowercased.
         */
        NIGHT_MODE ("night_mode_enabled"),
        ADS_REMOVED ("ads_removed"),
        APP_COLOR ("app_color"),
        DEFAULT_START_PAGE ("default_start_page"),
        BANNER_AD_CLICKED ("banner_ad_clicked"),
        INTERSTITIAL_AD_CLICKED ("insterstitial_ad_clicked"),
        RECENT_SEARCH_ENABLED ("recent_search_enabled"),
        APP_LANGUAGE ("app_language"),
        DONATED ("donated");

        private String text = null;

        PROPERTY() {
            text = this.toString().toLowerCase(Locale.ENGLISH);
        }

        PROPERTY(String s) {
            this.text = s;
        }

        @Override
        public String toString () {
            return ((text == null) ? super.toString() : text).toLowerCase(Locale.ENGLISH);
        }
    }

    public static void setUserProperty (Context context, PROPERTY property, String value) {
        if (context == null) {
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The key is the property's text, and the value is passed through unchanged.
        mFirebaseAnalytics.setUserProperty(property.toString(), value);
    }
}
