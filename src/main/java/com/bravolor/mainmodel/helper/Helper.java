package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bravolor.model.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import logging.Logger;

/**
 * Static helpers the screens and the data layer share.
 */
public final class Helper {

    private Helper() {
    }

    /** The theme's primary text colour. */
    public static int getTextColorPrimary(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /** Resolves a colour attribute of the context's theme. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }

    // ---------------------------------------------------------------------------------------
    // Search text and SQL
    // ---------------------------------------------------------------------------------------

    // The dictionary's own settings (replacer_maps, local_lang, special_character...) are read
    // from the same resources as Configuration reads them, so that Helper does not depend on
    // Configuration.

    /** Cached char-for-char replacements from the "replacer_maps" array ("x:y" maps x to y). */
    private static Map<Character, Character> replaceMap = null;
    /** Cached LIKE wildcards put before and after the search text (see likePattern). */
    private static String likeBeginning = null, likeEnd = null;
    /** Cached language of the dictionary's text. */
    private static Locale dictionaryLocale = null;

    /**
     * Replaces every character that the dictionary's "replacer_maps" array maps (an entry "x:y"
     * maps x to y, as Configuration.getReplacerMaps reads it). Characters without an entry, and
     * the case of the text, stay as they are.
     */
    public static String clearTextWithReplaceMap(String text, Context context) {
        if (text == null) {
            return "";
        }
        Map<Character, Character> map = getReplaceMap(context);
        if (map.isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character replacement = map.get(c);
            sb.append(replacement != null ? replacement : c);
        }
        return sb.toString();
    }

    /**
     * The search key stored for a title (items_from_user.iu_s_title, and the form the dictionary's
     * own ii_col_text_1 keys and search_items titles take): see searchKey. A typed search text
     * goes through the same steps in clearSearhText, so the two compare directly.
     */
    public static String generateSearchTitle(Context context, String title) {
        return searchKey(context, title);
    }

    /**
     * Cleans a typed search text into the search-key form (see searchKey). For example
     * "  Well-Known " gives "well known", and "?!" gives "" (the callers then search nothing).
     */
    public static String clearSearhText(String text, Context context) {
        return searchKey(context, text);
    }

    /**
     * Turns every character that is not a letter (or a mark that belongs to the letter before it)
     * into a space, keeping the case and the length. "cat, dog" gives "cat  dog". The context is
     * not needed for this and may be null.
     */
    public static String clearNonAlpa(String text, Context context) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(isLetterOrMark(c) ? c : ' ');
        }
        return sb.toString();
    }

    /**
     * Lower-cases with the dictionary's locale, applies the replace map, drops apostrophes,
     * turns every other character that is neither a letter, a mark nor a digit into a space,
     * collapses runs of spaces and trims.
     */
    private static String searchKey(Context context, String text) {
        if (text == null) {
            return "";
        }
        String lower = clearTextWithReplaceMap(text.toLowerCase(getDictionaryLocale(context)), context);
        StringBuilder sb = new StringBuilder(lower.length());
        boolean space = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '\'' || c == '\u2019' || c == '\u02bc') {
                continue;
            }
            if (isLetterOrMark(c) || Character.isDigit(c)) {
                sb.append(c);
                space = false;
            } else if (!space) {
                sb.append(' ');
                space = true;
            }
        }
        return sb.toString().trim();
    }

    private static boolean isLetterOrMark(char c) {
        int type = Character.getType(c);
        return Character.isLetter(c) || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * Fills the %s of sql (written as "column LIKE %s") with a quoted LIKE pattern for query:
     * the dictionary's "special_character_begining" and "special_character" strings (LIKE
     * wildcards; by default nothing and "%", a prefix search) around the text. Single quotes are
     * doubled.
     * For example "... LIKE %s" with "cat" gives "... LIKE 'cat%'".
     */
    public static String getQuery(Context context, String sql, String query) {
        return sql.replace("%s", "'" + likePattern(context, query.replace("'", "''")) + "'");
    }

    /**
     * Like getQuery, but LIKE's own wildcards in the text ('%', '_') are escaped, so they match
     * literally: "... LIKE %s" with "50%" gives "... LIKE '50\%%' ESCAPE '\'".
     */
    public static String getQuery_v2(Context context, String sql, String query) {
        String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                .replace("'", "''");
        return sql.replace("%s", "'" + likePattern(context, escaped) + "' ESCAPE '\\'");
    }

    /**
     * Fills the %s of sql (written as "column MATCH %s") with an FTS3 query in which every word
     * must occur and the last one may be the start of a word: "big ca" gives 'big ca*'. Full-text
     * syntax characters are dropped from the words, so a typed text cannot break the query.
     */
    public static String getQueryFts3(Context context, String sql, String query) {
        return sql.replace("%s", "'" + ftsTerms(query) + "'");
    }

    /**
     * Like getQueryFts3, but the words must occur together in this order (an FTS3 phrase), the
     * last one again as a word start: "big ca" gives '"big ca*"'.
     */
    public static String getQueryFts3_v2(Context context, String sql, String query) {
        String terms = ftsTerms(query);
        return sql.replace("%s", "'" + (terms.isEmpty() ? "" : "\"" + terms + "\"") + "'");
    }

    private static String likePattern(Context context, String text) {
        if (likeEnd == null && context != null) {
            // Only LIKE wildcards are taken; anything else keeps the prefix search.
            String beginning = context.getString(R.string.special_character_begining);
            String end = context.getString(R.string.special_character);
            likeBeginning = beginning.matches("[%_]*") ? beginning : "";
            likeEnd = end.matches("[%_]+") ? end : "%";
        }
        return (likeBeginning == null ? "" : likeBeginning) + text + (likeEnd == null ? "%" : likeEnd);
    }

    /** The words of query without FTS3 syntax, the last one with a trailing '*'. */
    private static String ftsTerms(String query) {
        List<String> words = new ArrayList<>();
        if (query != null) {
            for (String word : query.trim().split("\\s+")) {
                word = word.replaceAll("[\"*()^:]", "");
                while (word.startsWith("-")) {
                    word = word.substring(1);
                }
                if (word.isEmpty()) {
                    continue;
                }
                // Upper-case AND, OR, NOT and NEAR are operators in FTS3 queries.
                if (word.equals("AND") || word.equals("OR") || word.equals("NOT") || word.startsWith("NEAR")) {
                    word = word.toLowerCase(Locale.ENGLISH);
                }
                words.add(word.replace("'", "''"));
            }
        }
        if (words.isEmpty()) {
            return "";
        }
        return TextUtils.join(" ", words) + "*";
    }

    private static Map<Character, Character> getReplaceMap(Context context) {
        if (replaceMap == null) {
            if (context == null) {
                return new HashMap<>();
            }
            Map<Character, Character> map = new HashMap<>();
            for (String entry : context.getResources().getStringArray(R.array.replacer_maps)) {
                if (entry.length() >= 3) {
                    map.put(entry.charAt(0), entry.charAt(2));
                }
            }
            replaceMap = map;
        }
        return replaceMap;
    }

    /** The dictionary's language ("local_lang", as Configuration.getLocale), else English. */
    private static Locale getDictionaryLocale(Context context) {
        if (dictionaryLocale == null) {
            if (context == null) {
                return Locale.ENGLISH;
            }
            String language = context.getString(R.string.local_lang);
            dictionaryLocale = language.isEmpty() ? Locale.ENGLISH : new Locale(language);
        }
        return dictionaryLocale;
    }

    /** A string resource looked up by name, or "" when there is none. */
    public static String getStringByName(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    // ---------------------------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------------------------

    /** Unzips a gzip body and reads it as UTF-8 text, line breaks included. */
    public static String decompress(byte[] gzip) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(gzip.length * 4);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Orders bookmark items as PageBookmark's sort menu does: 0 newest first, 1 oldest first (by
     * bookmarkItemId, the order they were added), 2 title Z-A, 3 title A-Z (ignoring case).
     * Any other value orders newest first.
     */
    public static Comparator<DictItem> getComparator(final int orderType) {
        return new Comparator<DictItem>() {
            @Override
            public int compare(DictItem i1, DictItem i2) {
                switch (orderType) {
                    case 3:
                        return compareTitles(i1, i2);
                    case 2:
                        return compareTitles(i2, i1);
                    case 1:
                        return Integer.compare(i1.bookmarkItemId, i2.bookmarkItemId);
                    default:
                        return Integer.compare(i2.bookmarkItemId, i1.bookmarkItemId);
                }
            }
        };
    }

    private static int compareTitles(DictItem i1, DictItem i2) {
        String t1 = i1.title == null ? "" : i1.title;
        String t2 = i2.title == null ? "" : i2.title;
        return t1.compareToIgnoreCase(t2);
    }

    /** "Samsung SM-G950F" style: the maker (capitalised) and the model, the maker once only. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return capitalize(model);
        }
        return (capitalize(manufacturer) + " " + model).trim();
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Marks a backup file with the device that wrote it; characters not allowed in names go. */
    public static String getBackupFileTag() {
        return getDeviceName().replaceAll("[\\\\/:*?\"<>|]", "");
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The package a backup made by this app is marked with. */
    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** True when the device has a network connection that can reach the internet. */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Date and time of epoch milliseconds, in the user's format (12 or 24 hours). */
    public static String formatDate(long millis, Context context) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** A byte count for people: "512 B", "1.5 KB", "12.0 MB" (steps of 1024). */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /** Logs a usage event; category, action and label name it, value counts it. */
    public static void trackEvent(String category, String action, String label, int value) {
        Logger.log("event " + category + "/" + action + "/" + label + " = " + value);
    }

    // ---------------------------------------------------------------------------------------
    // Resources and theme
    // ---------------------------------------------------------------------------------------

    public static int getColor(Activity activity, int colorResId) {
        return ContextCompat.getColor(activity, colorResId);
    }

    /** The resource id a theme attribute points at (for example a drawable), 0 when none. */
    public static int getAttrItem(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** False when the user (or a test device) has switched animator durations off. */
    public static boolean areSystemAnimationsDurationEnabled(Context context) {
        if (context == null) {
            return true;
        }
        float scale = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return scale != 0f;
    }

    /** HTML text as styled text; null gives an empty text. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null) {
            html = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    // ---------------------------------------------------------------------------------------
    // Links in descriptions
    // ---------------------------------------------------------------------------------------

    /** Receives the target of a tapped link: a web address or a headword of the dictionary. */
    public interface ClickSpanListener {
        void onClickUrlSpan(String url);
    }

    /**
     * Copies spanned and turns each of its links (URLSpans, from &lt;a href&gt; in the markup)
     * into a ClickableSpan drawn in color that hands the link's target to listener instead of
     * opening it. Runs off the UI thread: textView, the view the text is meant for, is not
     * touched; its owner sets a LinkMovementMethod so the spans react to taps.
     */
    public static SpannableString clickify(TextView textView, Spanned spanned, final int color,
                                           final ClickSpanListener listener) {
        SpannableString result = new SpannableString(spanned);
        for (URLSpan urlSpan : result.getSpans(0, result.length(), URLSpan.class)) {
            int start = result.getSpanStart(urlSpan);
            int end = result.getSpanEnd(urlSpan);
            int flags = result.getSpanFlags(urlSpan);
            final String url = urlSpan.getURL();
            result.removeSpan(urlSpan);
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null && url != null) {
                        listener.onClickUrlSpan(url);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                }
            }, start, end, flags);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Messages and dialogs
    // ---------------------------------------------------------------------------------------

    /** Told when a message shown by showSnackMessage has gone. */
    public interface HelperCallback {
        void onDone();
    }

    public static void showSnackMessage(View view, int messageResId, HelperCallback callback) {
        if (view == null) {
            return;
        }
        showSnackMessage(view, view.getContext().getString(messageResId), callback);
    }

    /**
     * Shows message in a long snackbar at the bottom of view's screen, or as a toast when view
     * has no parent a snackbar can sit in. A null view shows nothing.
     */
    public static void showSnackMessage(View view, String message, final HelperCallback callback) {
        if (view == null || message == null) {
            return;
        }
        try {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            if (callback != null) {
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        callback.onDone();
                    }
                });
            }
            snackbar.show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Asks "yes or no" and runs onConfirmed (with BUTTON_POSITIVE) on yes. titleResId 0 means no
     * title. The user can turn confirmations off in the settings (the preference that
     * Configuration.isDisplayConfirmationDialogEnabled reads); then
     * onConfirmed runs at once with a null dialog, unless alwaysAsk is set. With
     * noConfirmationNeeded set (a harmless step, such as adding rather than removing) it always
     * runs at once.
     */
    public static void promptConfirmationDialog(int messageResId, int titleResId, Context context,
                                                boolean alwaysAsk, boolean noConfirmationNeeded,
                                                DialogInterface.OnClickListener onConfirmed) {
        if (context == null) {
            return;
        }
        if (noConfirmationNeeded || (!alwaysAsk && !isConfirmationDialogEnabled(context))) {
            if (onConfirmed != null) {
                onConfirmed.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.yes, onConfirmed)
                .setNegativeButton(android.R.string.no, null);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        try {
            builder.show();
        } catch (RuntimeException e) {
            // A context that cannot host a window (finishing activity, application context).
            Logger.warn("confirmation dialog not shown: " + e);
        }
    }

    private static boolean isConfirmationDialogEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.key_confirmation_dialog),
                context.getResources().getBoolean(R.bool.preference_confirmation_dialog_default_value));
    }

    /** Makes a popup menu draw its items' icons, which popup menus leave out by default. */
    @SuppressLint("RestrictedApi")
    public static void setForceShowIcon(PopupMenu popupMenu) {
        if (popupMenu != null && popupMenu.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Other apps: sharing, links, mail, store, settings
    // ---------------------------------------------------------------------------------------

    /**
     * Shares text[start, end) (the whole text when start or end is negative; the ends may come
     * in either order, as a text selection gives them) followed by the app's name and store link.
     */
    public static void share(String text, int start, int end, Activity activity) {
        if (text == null) {
            return;
        }
        if (start >= 0 && end >= 0) {
            int from = Math.min(Math.min(start, end), text.length());
            int to = Math.min(Math.max(start, end), text.length());
            text = text.substring(from, to);
        }
        share(text, activity);
    }

    /** Shares text followed by the app's name and its store link. */
    public static void share(String text, Activity activity) {
        if (activity == null || text == null) {
            return;
        }
        shareText(text + "\n\n" + activity.getString(R.string.app_name) + "\n" + storeLink(activity), activity);
    }

    /** Offers text to the apps that take plain text (a chooser). Callable from any thread. */
    public static void shareText(String text, final Context context) {
        if (context == null || text == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        final Intent chooser = Intent.createChooser(send, context.getString(R.string.helperlib_share_via));
        startOnMainThread(context, chooser);
    }

    /** Opens url in a browser; an address without a scheme gets "http://". */
    public static void openLink(String url, Context context) {
        if (context == null || url == null || url.trim().isEmpty()) {
            return;
        }
        url = url.trim();
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            url = "http://" + url;
        }
        startOnMainThread(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openLink(Activity activity, String url) {
        openLink(url, activity);
    }

    /**
     * Opens the app's page (the dictionary's "app_store_app_url") in the store app, or its web
     * page in the browser when there is no store app.
     */
    public static void rateApp(Activity activity) {
        if (activity == null) {
            return;
        }
        String url = activity.getString(R.string.app_store_app_url);
        if (url.isEmpty()) {
            url = "market://details?id=" + activity.getPackageName();
        }
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(market);
        } catch (ActivityNotFoundException e) {
            openLink(storeLink(activity), activity);
        }
    }

    /** Writes a mail to the developer, naming where it was sent from and the device. */
    public static void sendFeedback(Activity activity, String source) {
        if (activity == null) {
            return;
        }
        String appName = activity.getString(R.string.app_name);
        mailDeveloper(activity, activity.getString(R.string.helperlib_feedback_subject, appName, source),
                deviceInfo(activity));
    }

    /** Writes a mail to the developer with an idea for the app. */
    public static void submitIdea(Context context) {
        if (context == null) {
            return;
        }
        String appName = context.getString(R.string.helperlib_idea_subject, context.getString(R.string.app_name));
        mailDeveloper(context, appName, deviceInfo(context));
    }

    /**
     * Opens the system's notification settings of this app, or of its channel channelId when
     * one is given (Android 8 and later); older systems show the app's details page.
     */
    public static void goToNotificationSettings(String channelId, Context context) {
        if (context == null) {
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId != null) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        startOnMainThread(context, intent);
    }

    private static String storeLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** Mail to the dictionary's contact address. */
    private static void mailDeveloper(Context context, String subject, String body) {
        String address = context.getString(R.string.contact_developer_email);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address, "@")));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        startOnMainThread(context, Intent.createChooser(mail, context.getString(R.string.helperlib_send_mail_via)));
    }

    private static String deviceInfo(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("no package info: " + e);
        }
        return "\n\n" + context.getString(R.string.helperlib_device_info, getDeviceName(),
                Build.VERSION.RELEASE, version);
    }

    /** Starts intent on the main thread; says so in a toast when no app can handle it. */
    private static void startOnMainThread(final Context context, final Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.helperlib_no_app, Toast.LENGTH_LONG).show();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }

    /** Whether a package with this id is installed. */
    public static boolean isPackageInstalled(String packageId, android.content.pm.PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageId, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // apps: flag emoji of a language tag's country
    /** The flag of the locale's country ("US" gives 🇺🇸); "" when it has no two-letter country. */
    public static String getFlagEmoji(Locale locale) {
        String country = locale.getCountry().toUpperCase(Locale.ENGLISH);
        if (!country.matches("[A-Z]{2}")) {
            return "";
        }
        int base = 0x1F1E6 - 'A';
        return new String(Character.toChars(base + country.charAt(0))) + new String(Character.toChars(base + country.charAt(1)));
    }
}
