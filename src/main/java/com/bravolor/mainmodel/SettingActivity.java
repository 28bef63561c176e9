/*
 * Runs the settings screen: the activity hosts a preference fragment that inflates the preference
 * XML, prunes entries for hidden pages or unsupported features, and sends preference clicks back
 * to public activity methods. Those methods confirm and clear stored data on background tasks,
 * show info dialogs, require a FirebaseUI sign-in before opening the backup page, and export or
 * restore gzip-compressed JSON backup files. The static instance and appContext fields are shared
 * by the activity, the fragment, dialogs and background tasks, so onCreate must set them before
 * any of those run. The fragment's activity field is set before its commit, and every click route
 * depends on it.
 */
package com.bravolor.mainmodel;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import app.backup.BackupDialogFragment;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.Prefs;
import dialogs.ProgressDialogFragment;
import app.model.LanguageManager;
import model.LocaleContextWrapper;
import filepicker.DirectoryPickListener;
import filepicker.FilePicker;
import com.bravolor.model.R;
import app.alarm.ui.TabVisibilityDialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.alarm.ui.TabVisibilityDialog.OnApplyListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the system's 24-hour clock setting; it is static, so it is readable
     * without a reference to the activity.
     */
    public static boolean is24Hour = false;
    /**
     * Assigned in onCreate. Dialog builders, permission requests and AsyncTask callbacks in this
     * class use it as their context and fragment manager, so it must be set before any of them
     * run.
     */
    public static SettingActivity instance = null;
    /**
     * Written twice: onCreate sets it to the activity, then the fragment's onCreate overwrites it
     * with the activity's base context. Prefs lookups and analytics calls in both classes read it.
     */
    public static Context appContext = null;
    /**
     * Created and committed in onCreate. onResume dereferences it, so it relies on onCreate having
     * run first.
     */
    SettingsFragment settingsFragment;
    View rootView;
    private Toolbar toolbar;
    /**
     * Export target that request code 1990 in onRequestPermissionsResult hands to pickDirectory
     * once the permission is granted.
     */
    ExportTarget pendingExportTarget;
    /**
     * Written by the restore chooser's click handler just before restoreFromFile reads it, so the
     * chooser must run first.
     */
    ExportTarget restoreSource;

    /**
     * Request code that tags both FirebaseUI sign-in launches, so onActivityResult can tell their
     * results apart from others.
     */
    private static int REQUEST_SIGN_IN = 1223;

    /**
     * Seeds the display-colour preference once: a stored 0 is read as "not set yet", and the
     * default palette index from Prefs is then turned into a colour and saved. Only an
     * out-of-range index is caught; it falls back to dark gray. A non-numeric index string would
     * throw from parseInt.
     */
    private void initBackupColor() {
        SharedPreferences sharedPref = PreferenceStore.getSettingsPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        final String sp_key = getResources().getString(R.string.prefs_key_display_color);
        int color = sharedPref.getInt(sp_key, 0);
        if (color == 0) {
            // The default index comes back as a string and is parsed. For example, "2" picks the
            // third entry of the colors_pref array, which parseColor then converts to an ARGB int.
            int colorIndex = Integer.parseInt(Prefs.getDefaultColorIndex(this));
            String[] colors = getResources().getStringArray(R.array.colors_pref);
            int colorValue;
            try {
                colorValue = Color.parseColor(colors[colorIndex]);
            } catch (ArrayIndexOutOfBoundsException e) {
                colorValue = Color.DKGRAY;
            }
            editor.putInt(sp_key, colorValue);
            editor.apply();
        }
    }

    /**
     * Dispatches on restoreSource, which the chooser sets. Only FILE leads anywhere here, by
     * opening the backup-file picker.
     */
    private void restoreFromFile() {
        ExportTarget target = restoreSource;

        if (target == ExportTarget.DROPBOX) {
            // Dropbox restore is not handled here
        } else if (target == ExportTarget.FILE) {
            pickBackupFile();
        }
    }

    /**
     * Wired to the OK button of the "sign-in needed" notice in showBackupPage. It reopens the
     * provider chooser, so the user can only leave that notice by going on to sign in.
     */
    private void onSignInDialogCancelled(DialogInterface dialog, int which) {
        showSignInDialog();
    }

    /**
     * Dismisses the chooser first so it does not stay behind the FirebaseUI screen. Then it
     * launches sign-in with the email provider as the only option. The dark sign-in theme is
     * chosen by the same isCustomKeyboardEnabled flag that onCreate uses to pick the activity
     * theme. The result arrives in onActivityResult under REQUEST_SIGN_IN.
     */
    private void signInWithEmail(AlertDialog dialog, View view) {
        if (dialog != null) {
            dialog.dismiss();
        }

        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build()))
                        .setTheme(Prefs.isCustomKeyboardEnabled(getApplicationContext()) ? R.style.SignInThemeDark : R.style.SignInTheme)
                        .build(),
                REQUEST_SIGN_IN);
    }

    /**
     * Same flow as signInWithEmail, with Google as the only provider, so both paths end in the
     * same onActivityResult branch.
     */
    private void signInWithGoogle(AlertDialog dialog, View view) {
        if (dialog != null) {
            dialog.dismiss();
        }

        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.GoogleBuilder().build()))
                        .setTheme(Prefs.isCustomKeyboardEnabled(getApplicationContext()) ? R.style.SignInThemeDark : R.style.SignInTheme)
                        .build(),
                REQUEST_SIGN_IN);
    }

    /**
     * Shown when a permission was denied and the system says no rationale should be offered. OK
     * opens this app's system details page, where the user can grant storage access by hand.
     */
    private void showSettingsPermissionDialog() {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
        materialAlertDialogBuilder.setTitle(R.string.dialog_title_how_to_enable_storage_permissions)
                .setMessage(R.string.dialog_message_how_to_enable_storage_permissions)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a "package:" URI from instance's package name, which is the URI
                        // form the application-details settings action expects.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + instance.getPackageName())));
                    }
                });
        AlertDialog dlg = materialAlertDialogBuilder.create();
        dlg.show();
    }

    /**
     * The dialog is created before the button listeners are attached so that both lambdas can
     * capture it and dismiss it. Cancel only closes it, with no follow-up.
     */
    private void showSignInDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.sign_in_required_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        final View view = getLayoutInflater().inflate(R.layout.layout_sign_in_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Each button passes the dialog itself, so the sign-in method can dismiss it before
        // starting the sign-in activity.
        view.findViewById(R.id.buttonSignInWithEmail).setOnClickListener(v -> signInWithEmail(dialog, v));
        view.findViewById(R.id.buttonSignInWithGoogle).setOnClickListener(v -> signInWithGoogle(dialog, v));
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow behaves exactly like the back button, since onCreate enables it
        // as the home button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since every request made in this class asks for a
        // single permission. An empty result array, as when a request is interrupted, takes
        // neither branch and nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // 1989 is the code showBackupRestoreChooser requests with, so a grant resumes the
                // restore it started.
                case 1989:
                    restoreFromFile();
                    break;
                // Resumes an export with the target saved in pendingExportTarget before the
                // request.
                case 1990:
                    pickDirectory(pendingExportTarget);
                    break;
                // Goes straight to the backup-file picker without passing through restoreSource.
                case 1991:
                    pickBackupFile();
                    break;

            }
        } else if (grantResults.length > 0) {
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                showPermissionRationale(permissions[0], requestCode);
            } else {
                showSettingsPermissionDialog();
            }
        }
    }

    /**
     * Preference screen that inflates R.xml.preferences in onCreate, removes entries for hidden
     * pages or unsupported features, keeps summaries in step with stored values, and forwards
     * clicks to the host activity. The host must set the activity field before the fragment is
     * used: the shared-preference listener reads it without a null check.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Assigned by SettingActivity.onCreate right after newInstance. Click handling checks it
         * for null, but onSharedPreferenceChanged does not.
         */
        SettingActivity activity;
        Preference loginPref;
        Preference restorePref;
        /**
         * Looked up in onCreate. disableRevoke and the activity's revokeAccess use it directly, so
         * the revoke key must exist in the preference XML.
         */
        Preference revokePref;

        /**
         * Shows the installed version as "Version name(code)". For example, versionName 2.1 with
         * versionCode 45 gives "Version 2.1(45)". If the screen entry is absent, nothing is done;
         * a failed package lookup is only logged and the summary is left as it was.
         */
        private void updateVersionSummary() {
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.prefs_key_version));
            if (screen != null) {
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String version = pInfo.versionName;
                    int versionCode = pInfo.versionCode;
                    screen.setSummary("Version " + version + "(" + versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        public static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        /**
         * Opens a web page in whatever app handles ACTION_VIEW. It is reached only through the
         * extra last entry of the language list.
         */
        private void openTranslationPage() {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("http://translate.example"));
            startActivity(webIntent);
        }

        /**
         * Sets a summary that matches the preference type. Other types, and a null argument
         * (instanceof is false for null), are left untouched, so callers may pass the result of
         * findPreference without checking it.
         */
        private void updateSummary(Preference preference) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }

            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // The match drops the first letter so that both "Password" and "password" titles
                // are masked with asterisks instead of showing the stored text.
                if (preference.getTitle().toString().contains("assword")) {
                    preference.setSummary("******");
                } else {
                    preference.setSummary(editTextPreference.getText());
                }
            }

            // Joins the labels of all selected values. Walking the entry-value array keeps the
            // summary in list order, not the set's order. For example, entries A, B, C with values
            // a, b, c and selection {c, a} give "A;\nC". An empty selection shows the placeholder
            // string.
            if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                Set<String> selected = multiSelectListPreference.getValues();
                List<String> selectedValues = new ArrayList<>();
                for (String val : selected) {
                    selectedValues.add(val);
                }
                String summary = "";
                for (int i = 0; i < multiSelectListPreference.getEntryValues().length; i++) {
                    if (selectedValues.contains(multiSelectListPreference.getEntryValues()[i])) {
                        // Adds the separator only when something has already been written, so the
                        // first label has no leading ";\n".
                        summary += summary.equals("") ? "" : ";\n";
                        summary += multiSelectListPreference.getEntries()[i];
                    }
                }
                if (summary.isEmpty()) {
                    summary = getActivity().getResources().getString(R.string.summary_text_preference_empty);
                }
                multiSelectListPreference.setSummary(summary);

            }
        }

        /**
         * Rebuilds the default start page choices from the pages that are currently visible. It
         * runs from onCreate and again after the tab visibility dialog applies changes. The "1"
         * settings entry is added unconditionally, so the list is never empty. Each label is
         * paired with the id string that Prefs.isPageVisible was asked about.
         */
        private void setupDictionaryPrefs() {
            ListPreference wordListPreference = (ListPreference) findPreference(getString(R.string.prefs_key_dictionary_defaultPage));
            List<String> labels = new ArrayList<>();
            List<String> values = new ArrayList<>();

            if (Prefs.isPageVisible(appContext, 9)) {
                labels.add(getString(R.string.word_list_preference_title));
                values.add("9");
            }

            labels.add(getString(R.string.settings_list_preference_title));
            values.add("1");

            if (Prefs.isPageVisible(appContext, 3)) {
                labels.add(getString(R.string.title_favorites));
                values.add("3");
            }
            if (Prefs.isPageVisible(appContext, 5)) {
                labels.add(getString(R.string.title_book_marks));
                values.add("5");
            }
            if (Prefs.isPageVisible(appContext, 8)) {
                labels.add(getString(R.string.prefs_bookmark_categories));
                values.add("8");
            }
            if (Prefs.isPageVisible(appContext, 2)) {
                labels.add(getString(R.string.title_history));
                values.add("2");
            }
            if (Prefs.isPageVisible(appContext, 10)) {
                labels.add(getString(R.string.title_notes));
                values.add("10");
            }
            if (Prefs.isPageVisible(appContext, 12)) {
                labels.add(getString(R.string.title_awl));
                values.add("12");
            }
            if (Prefs.isPageVisible(appContext, 11)) {
                labels.add(getString(R.string.title_gevade_sual));
                values.add("11");
            }
            if (Prefs.isPageVisible(appContext, 7)) {
                labels.add(getString(R.string.title_extra_tab));
                values.add("7");
            }

            // Both lists grow in step (every branch adds one label and one value), so the arrays
            // always have equal length and the check below always passes.
            String[] labelArray = new String[labels.size()];
            int i;
            String[] valueArray = new String[values.size()];
            for (i = 0; i < labels.size(); i++) {
                labelArray[i] = labels.get(i);
            }
            for (i = 0; i < values.size(); i++) {
                valueArray[i] = values.get(i);
            }


            if (labelArray.length == valueArray.length) {
                wordListPreference.setEntries(labelArray);
                wordListPreference.setEntryValues(valueArray);
                // Selects the stored start page. If that page has since been hidden, its value is
                // not among the entries, getEntry returns null, and the summary shows no label.
                int selectedValue = Prefs.getDefaultStartPage(appContext);
                wordListPreference.setDefaultValue(selectedValue + "");
                wordListPreference.setValue(selectedValue + "");
                wordListPreference.setSummary(wordListPreference.getEntry());
            }

            // Saves the choice to Prefs as an int. A value that cannot be parsed falls back to 9.
            // Returning true also lets the ListPreference keep its own string copy.
            wordListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int value;
                    try {
                        value = Integer.valueOf((String) newValue);
                    } catch (Exception e) {
                        value = 9;
                    }
                    Prefs.setDefaultStartPage(appContext, value);
                    return true;
                }
            });

        }

        /**
         * Fills the language list from LanguageManager and appends one extra entry that opens the
         * translation page. With no languages at all, the whole preference is removed from
         * category_1 and nothing else is set up.
         */
        private void setupLanguagePrefs() {
            ListPreference lngPreference = (ListPreference) findPreference(getString(R.string.prefs_key_general_language));

            if (LanguageManager.getLanguages().size() == 0) {
                PreferenceCategory category = (PreferenceCategory) findPreference("category_1");
                category.removePreference(lngPreference);
                return;
            }

            // The arrays are sized languages + 1. For example, with 3 languages, indexes 0 to 2
            // hold the languages and index 3 holds the translate entry with value "-1".
            String[] labels = new String[LanguageManager.getLanguages().size() + 1];
            String[] values = new String[LanguageManager.getLanguages().size() + 1];
            for (int i = 0; i < LanguageManager.getLanguages().size(); i++) {
                LanguageManager.LanguageEntry entry = (LanguageManager.LanguageEntry) LanguageManager.getLanguages().get(i);

                {
                    labels[i] = entry.title;
                    values[i] = entry.key;
                }
            }
            // last entry opens the translation page instead of selecting a language
            labels[labels.length - 1] = getString(R.string.translate_this_app);
            values[values.length - 1] = "-1";


            lngPreference.setEntries(labels);
            lngPreference.setEntryValues(values);
            String selectedLanguage = LanguageManager.getLanguage3(appContext);


            // Finds the current language through LanguageEntry's equality, using an entry built
            // from the key alone. If it is not found, the preference keeps its XML default value
            // and summary.
            if (LanguageManager.getLanguages().contains(new LanguageManager.LanguageEntry(selectedLanguage))) {
                lngPreference.setValue(selectedLanguage);
                int i = LanguageManager.getLanguages().indexOf(new LanguageManager.LanguageEntry(selectedLanguage));
                LanguageManager.LanguageEntry entry = (LanguageManager.LanguageEntry) LanguageManager.getLanguages().get(i);

                lngPreference.setSummary(entry.title);
            }
            // Choosing "-1" opens the translation page and returns false, so the stored language
            // is not changed. Any other key saves the language, marks other screens for
            // recreation, and recreates this activity so that attachBaseContext wraps the new
            // locale.
            lngPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = String.valueOf(newValue);
                    if (value.equals("-1")) {
                        openTranslationPage();
                        return false;
                    }

                    LanguageManager.setLanguage(appContext, value);
                    Prefs.setRecreateActivity(instance, true);
                    activity.recreate();
                    return true;
                }
            });
        }

        /**
         * Walks groups depth-first and updates only the leaf preferences; groups themselves get no
         * summary.
         */
        private void updateSummaries(Preference preference) {
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                    updateSummaries(preferenceGroup.getPreference(i));
                }
            } else {
                updateSummary(preference);
            }
        }

        /**
         * Preferences are inflated here instead of in onCreatePreferences. With readAgain false,
         * setDefaultValues writes XML defaults only the first time it runs. Summaries are filled
         * before the dynamic setup, which then overwrites them for the start page and language
         * lists.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int theme = R.xml.preferences;
            addPreferencesFromResource(theme);

            PreferenceManager.setDefaultValues(getActivity(), theme, false);

            updateSummaries(getPreferenceScreen());

            Resources resource = getActivity().getBaseContext().getResources();
            // Replaces the activity's appContext with its base context; everything after this line
            // in both classes reads the new value.
            appContext = getActivity().getBaseContext();
            loginPref = findPreference(resource.getString(R.string.prefs_key_backup));
            restorePref = findPreference(resource.getString(R.string.prefs_key_restore));
            revokePref = findPreference(resource.getString(R.string.prefs_key_revoke));

            if (loginPref != null) {
                // Capitalises only the first letter. For example, "SIGN IN" becomes "sign in" and
                // then "Sign in". The resource must not be empty, because charAt(0) would throw.
                String text = getString(R.string.sign_in).toLowerCase();
                String sign_in = ("" + text.charAt(0)).toUpperCase() + text.substring(1);
                loginPref.setTitle(sign_in);
            }

            Preference contact_preference = findPreference(resource.getString(R.string.prefs_key_devMessage));
            // Titles the contact entry with the address from Prefs. There is no null check, so the
            // devMessage key must exist in the XML.
            contact_preference.setTitle(Prefs.getContactDeveloperEmail(appContext));

            Preference displayStylePref = (ListPreference) findPreference(resource.getString(R.string.prefs_key_display_style));
            if (displayStylePref != null) {
                // A display style change only flags other screens for recreation; returning true
                // lets the new value be stored.
                displayStylePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Prefs.setRecreateActivity(instance, true);
                        return true;
                    }
                });
            }

            setupDictionaryPrefs();

            setupLanguagePrefs();
            updateVersionSummary();

            // Revoke starts disabled on every fragment creation, and the activity's onResume
            // disables it again.
            disableRevoke();

            // The removals below look up categories by the literal keys "category_1",
            // "category_2", "category_backup" and "main_preference_screen". Each must exist in the
            // XML whenever its branch runs, or removePreference is called on null.
            if (!Prefs.isSearchSettingsSupported(appContext)) {
                Preference preference = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_search_desktopMode));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_1");
                category.removePreference(preference);
            }

            // Each hidden page removes its matching clear-data entries from category_2. Page 5
            // removes both bookmark entries, 3 favorites, 8 notes and 2 history.
            if (!Prefs.isPageVisible(appContext, 5)) {
                Preference pref_del_bm = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_cleardata_clearbookmark));
                Preference pref_del_bm_itm = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_cleardata_clearbookmarkitems));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(pref_del_bm);
                category.removePreference(pref_del_bm_itm);
            }

            if (!Prefs.isPageVisible(appContext, 3)) {
                Preference pref_del_fav = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_cleardata_clearfavorites));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(pref_del_fav);
            }

            if (!Prefs.isPageVisible(appContext, 8)) {
                Preference pref_del_note = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_cleardata_clearnotes));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(pref_del_note);
            }

            if (!Prefs.isPageVisible(appContext, 2)) {
                Preference pref_del_his = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_cleardata_clearhistory));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(pref_del_his);
            }

            // With no page visible, the whole clear-data category is dropped from the main screen,
            // after the per-page removals above have already run on it.
            if (!Prefs.isAnyPageVisible(appContext)) {
                PreferenceScreen category2 = (PreferenceScreen) findPreference("main_preference_screen");
                category2.removePreference((PreferenceCategory) findPreference("category_2"));
            }

            // The revoke entry is removed when Prefs says isDropboxBackupSupported is false.
            // revokePref still holds the detached object, so later setEnabled calls on it do not
            // fail.
            if (!Prefs.isDropboxBackupSupported(appContext)) {
                Preference revokePreference = getPreferenceManager().findPreference(resource.getString(R.string.prefs_key_revoke));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_backup");
                category.removePreference(revokePreference);
            }

            // With backup unsupported, the entire backup category leaves the screen, and the login
            // and restore entries go with it.
            if (!Prefs.isBackupSupported(appContext)) {
                PreferenceCategory backupCategory = (PreferenceCategory) findPreference("category_backup");
                PreferenceScreen screen = (PreferenceScreen) findPreference("main_preference_screen");
                screen.removePreference(backupCategory);
            } else {
                File backupDir = new File(Environment.getExternalStorageDirectory(), Prefs.backupDirectory + File.separator + appContext.getPackageName() + ".backup");
                // Reads the same "last_backup_file_path" key that exportBackup's onPostExecute
                // writes after a successful save.
                String backupFile = (String) Prefs.getFilterModePreference(appContext, "last_backup_file_path", "");
                if (backupFile.trim().isEmpty()) {
                    backupDir.exists();
                }
            }

        }

        /**
         * Called from the fragment's onCreate and from the activity's onResume, so revoke becomes
         * enabled only if other code enables it after those calls.
         */
        public void disableRevoke() {
            revokePref.setEnabled(false);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String str) {
        }

        /**
         * Maps the clicked key to an activity action. Each action is guarded by a null check on
         * activity. The call always falls through to super, so the default handling of the clicked
         * preference, such as opening a list dialog, still happens.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Resources resource = appContext.getResources();
            String key = preference.getKey();
            // Keys are compared with contentEquals against resource strings, so an action is tied
            // to the key in strings.xml, not to the preference's title.
            if (key.contentEquals(resource.getString(R.string.prefs_key_cleardata_clearhistory))) {
                if (activity != null)
                    activity.confirmClearHistory();

            } else if (preference.getKey().contentEquals(resource.getString(R.string.prefs_key_cleardata_clearfavorites))) {
                if (activity != null)
                    activity.confirmClearFavorites();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_cleardata_clearnotes))) {
                if (activity != null)
                    activity.confirmClearNotes();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_cleardata_clearbookmarkitems))) {
                if (activity != null)
                    activity.confirmClearBookmarkItems();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_cleardata_clearbookmark))) {
                if (activity != null)
                    activity.confirmClearBookmarks();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_devMessage))) {
                if (activity != null)
                    Helper.sendFeedback(activity, "Settings");


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_app_credits))) {
                if (activity != null)
                    activity.showAboutDialog();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_appinfo_section))) {
                if (activity != null)
                    activity.showAppInfo();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_credits))) {
                if (activity != null)
                    activity.showCredits();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_rateus))) {
                // Launches the rating flow and then records the analytics event; both run only
                // when activity is set.
                if (activity != null) {
                    Helper.rateApp(activity);
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RATE, appContext);
                }

            } else if (key.contentEquals(resource.getString(R.string.prefs_key_backup))) {
                if (activity != null)
                    activity.showBackupPage();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_restore))) {
                if (activity != null)
                    activity.showBackupRestoreChooser();


            } else if (key.contentEquals(resource.getString(R.string.prefs_key_revoke))) {
                // Records the event before revokeAccess changes the entry's summary and disables
                // it.
                if (activity != null) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.REVOKE, appContext);
                    activity.revokeAccess();
                }
            } else if (key.contentEquals(resource.getString(R.string.prefs_key_dict_tab_visibility))) {
                if (activity != null) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.TAB_VISIBILITY, appContext);
                    activity.showTabVisibilityManager();
                }
            }

            key.contentEquals(resource.getString(R.string.prefs_key_display_nightmode));
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onPause() {
            // Paired with onResume, so preference changes are handled only while the fragment is
            // in the foreground. The two calls reach the store through different getters, and both
            // resolve to the preference manager's shared preferences.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        /**
         * Handles every stored change with a set of independent checks, so one key can match
         * several of them. Almost every matched key flags other screens for recreation. Every
         * change also sets the has-changed flag and refreshes its own summary. activity is read
         * without a null check at the first test.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Night-mode changes are logged as enabled or disabled according to
            // isCustomKeyboardEnabled, the same flag that picks the theme, and then recreate this
            // screen so the new theme takes effect at once.
            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_display_nightmode))) {
                Prefs.setNightModeChanged(true, activity);
                if (Prefs.isCustomKeyboardEnabled(activity)) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.NIGHT_MODE_ENABLED, appContext);
                } else {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.NIGHT_MODE_DISABLED, appContext);
                }
                activity.recreate();
            }

            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_search_desktopMode))) {
                // Desktop-mode changes clear the cached dark-theme value in Prefs before marking
                // screens for recreation.
                Prefs.clearDarkThemeCache();
                Prefs.setRecreateActivity(instance, true);
            }

            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_keyboardFlag))) {
                Prefs.setRecreateActivity(instance, true);
            }
            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_keyboard_alphabetical))) {
                Prefs.setRecreateActivity(instance, true);
            }
            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_keyboard_phoneticKeyboard))) {
                Prefs.setRecreateActivity(instance, true);
            }
            if (key.contentEquals(activity.getResources().getString(R.string.prefs_key_keyboard_alphabetical_default))) {
                Prefs.setRecreateActivity(instance, true);
            }

            // The primary colour is applied to the toolbar and status bar straight away. The
            // cached theme and dialog ids in Prefs are reset to -1 so the next theme lookup
            // recomputes them instead of reusing stale values.
            if (key.contentEquals("key_primary_color")) {

                if (activity != null)
                    activity.toolbar.setBackground(new ColorDrawable(prefs.getInt(key, Color.BLACK)));
                Prefs.lastThemeId = -1;
                Prefs.lastDialogType = -1;
                if (activity != null)
                    activity.getWindow().setStatusBarColor(Prefs.getPrimaryColorValue(activity));

                Prefs.setRecreateActivity(instance, true);
            }

            // Runs for every key, including ones that matched none of the checks above.
            Prefs.setHasChanged(instance, true);

            // findPreference returns null for keys that are not on this screen. updateSummary
            // ignores null, so flag writes to other stores cause no error.
            updateSummary(findPreference(key));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list lookup is skipped when the layout has no view with that id; scrollbars are
            // hidden only while Prefs reports an Espresso test run.
            ListView listView = view.findViewById(android.R.id.list);
            if (listView != null && Prefs.isRunningEspressoTest()) {
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
            }
        }

        /**
         * Called by exportBackup after a successful save with the exported JSON, the file path and
         * true; the JSONException it declares is caught there and turns the result into the
         * generic error message.
         */
        public void applyBackup(JSONObject preference_objs, String filePath, boolean completeBackup) throws JSONException {
        }
    }

    /**
     * Requires a signed-in Firebase user. With none, it shows a non-cancelable notice whose OK
     * button opens the sign-in chooser, and a successful sign-in calls this method again from
     * onActivityResult. Before showing the backup fragment, the activity is stored in its static
     * currentActivity. A failure to show, for example after state has been saved, is sent to
     * Crashlytics instead of crashing.
     */
    public void showBackupPage() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            SettingActivity ma = this;

            new MaterialAlertDialogBuilder(instance)
                    .setMessage(R.string.backup_restore_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ma.onSignInDialogCancelled(dialog, which))
                    .create().show();
            return;
        }
        BackupDialogFragment.currentActivity = this;
        DialogFragment backupPage = BackupDialogFragment.newInstance();
        try {
            backupPage.show(getSupportFragmentManager(), "page_backup");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks for confirmation, then clears bookmark items off the UI thread. A count of -1 or lower
     * is treated as failure. On success the "key_up_book_itm" flag is set; onCreate resets the
     * five such flags each time, so they record what was cleared during this visit. The snackbar's
     * dismiss action only closes it.
     */
    public void confirmClearBookmarkItems() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // Each confirmation gets its own DatabaseHelper, created on the UI thread
                        // and used only from doInBackground.
                        final DatabaseHelper dataManager = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            // Written in doInBackground and read in onPostExecute; AsyncTask makes
                            // the background write visible on the UI thread.
                            long count;

                            @Override
                            protected String doInBackground(String... params) {
                                count = dataManager.clearBookmarkItems();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int messageId;
                                if (count > -1) {
                                    messageId = R.string.message_clearBookmarkItems;
                                    setPrefBoolean("key_up_book_itm", true);
                                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CLEAR_BOOKMARK_ITEM, appContext);
                                } else {
                                    messageId = R.string.message_processFailed;
                                }
                                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        }.execute("");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.confirm_clearBookmarkItems).setPositiveButton(android.R.string.yes, dialogClickListener)

                .setNegativeButton(android.R.string.no, dialogClickListener).show();

    }

    /**
     * Same flow as confirmClearBookmarkItems, but it calls clearBookmarks and sets the
     * "key_up_book" flag when the count is -1 or higher.
     */
    public void confirmClearBookmarks() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper dataManager = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long count;

                            @Override
                            protected String doInBackground(String... params) {
                                count = dataManager.clearBookmarks();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int messageId;
                                if (count > -1) {
                                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CLEAR_BOOKMARK, appContext);
                                    messageId = R.string.message_clearBookmark;
                                    setPrefBoolean("key_up_book", true);

                                } else {
                                    messageId = R.string.message_processFailed;
                                }
                                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        }.execute("");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.confirm_clearBookmarks).setPositiveButton(android.R.string.yes, dialogClickListener)

                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same flow for favorites, with one extra step: the saved favorite position in Prefs is
     * cleared on the background thread, right after the table. It sets "key_up_fav" on success.
     */
    public void confirmClearFavorites() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper dataManager = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long count;

                            @Override
                            protected String doInBackground(String... params) {
                                count = dataManager.clearFavorities();
                                Prefs.clearFavoritePosition(appContext);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int messageId;
                                if (count > -1) {
                                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CLEAR_FAVORITE, appContext);
                                    messageId = R.string.message_clearFavorite;
                                    setPrefBoolean("key_up_fav", true);
                                } else {
                                    messageId = R.string.message_processFailed;
                                }
                                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        }.execute("");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.confirm_clearFavorite).setPositiveButton(android.R.string.yes, dialogClickListener)

                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same flow for history; success sets "key_up_his" and shows the history-cleared message.
     */
    public void confirmClearHistory() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper dataManager = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long count;

                            @Override
                            protected String doInBackground(String... params) {
                                count = dataManager.clearHistory();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int messageId;
                                if (count > -1) {
                                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CLEAR_HISTORY, appContext);
                                    messageId = R.string.message_clearHistory;
                                    setPrefBoolean("key_up_his", true);
                                } else {
                                    messageId = R.string.message_processFailed;
                                }
                                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        }.execute("");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.confirm_clearHistory).setPositiveButton(android.R.string.yes, dialogClickListener)

                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same flow for notes; success sets "key_up_note".
     */
    public void confirmClearNotes() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper dataManager = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long count;

                            @Override
                            protected String doInBackground(String... params) {
                                count = dataManager.clearNotes();
                                return null;
                            }


                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int messageId;
                                if (count > -1) {
                                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CLEAR_NOTE, appContext);
                                    messageId = R.string.message_clearNote;
                                    setPrefBoolean("key_up_note", true);
                                } else {
                                    messageId = R.string.message_processFailed;
                                }
                                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();
                            }
                        }.execute("");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.confirm_clearNote).setPositiveButton(android.R.string.yes, dialogClickListener)

                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Shows the credits resource as HTML. The message TextView exists only after show, so the link
     * movement method is attached after it, which makes the HTML anchors tappable.
     */
    public void showCredits() {
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.CREDITS, appContext);
        String credits = getApplicationContext().getResources().getString(R.string.credit_text);
        Spannable dlg_text = new SpannableString(credits);
        Linkify.addLinks(dlg_text, Linkify.ALL);
        AlertDialog dlg = new MaterialAlertDialogBuilder(this).setMessage(Html.fromHtml(credits)).create();

        dlg.show();
        if (dlg.findViewById(android.R.id.message) != null)
            ((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //makes link clickable
    }

    /**
     * Runs before onCreate: it initialises LanguageManager with the raw context and wraps that
     * context in the chosen locale, so all resources in this activity resolve in that language.
     * This is why a language change calls recreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        LanguageManager.init(newBase);
        String lbcp47 = LanguageManager.getLanguage3(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, lbcp47));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme variant is picked from isCustomKeyboardEnabled, the same flag the sign-in
        // theme and the night-mode analytics read.
        if (Prefs.isCustomKeyboardEnabled(getApplicationContext())) {
            Prefs.applyTheme(true, this);
        } else {
            Prefs.applyTheme(false, this);
        }
        setContentView(R.layout.activity_setting);
        rootView = findViewById(R.id.settings);
        is24Hour = DateFormat.is24HourFormat(this);
        // Both statics are set before the fragment is created. The fragment's onCreate later
        // replaces appContext with the base context.
        this.instance = this;
        this.appContext = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Clears the five "data was cleared" flags on each creation; the clear confirmations set
        // them back to true after a successful deletion.
        setPrefBoolean("key_up_book", false);
        setPrefBoolean("key_up_book_itm", false);
        setPrefBoolean("key_up_fav", false);
        setPrefBoolean("key_up_note", false);
        setPrefBoolean("key_up_his", false);

        int theme = Prefs.getPrimaryColor(this);
        toolbar.setBackgroundColor(theme);
        int colorId = Prefs.getPrimaryColorValue(this);
        Window window = this.getWindow();
        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // translucent status flag is cleared, so both flags are set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colorId);

        // Runs before the fragment transaction, so the display colour preference already holds a
        // value when the preference screen is built.
        initBackupColor();
        settingsFragment = SettingsFragment.newInstance();
        // The back-reference is set before commit so that click and change callbacks can reach the
        // activity. The commit is asynchronous, so the fragment's onCreate runs after this method
        // returns.
        settingsFragment.activity = this;
        // replace also removes any fragment the framework restored into the frame on recreation;
        // that restored instance never had its activity field set.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_frame, settingsFragment).commit();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume on every return to the screen, so revoke is disabled again
        // even if it had been enabled.
        settingsFragment.disableRevoke();
        super.onResume();
    }

    /**
     * Opens a picker limited to the "backup" extension. The listener checks again that the
     * selection is a file whose text after the last dot is "backup". For example, "a.b.backup" is
     * accepted, while "backup" (no dot) and ".backup" (dot at index 0) are ignored. On a rejected
     * pick the picker stays open.
     */
    public void pickBackupFile() {
        FilePicker picker = FilePicker.Companion.create(this);
        picker.setExtension("backup");

        picker.setMode(FilePicker.PickerMode.CUSTOM_EXTENSION);
        picker.setListener(new DirectoryPickListener() {
            @Override
            public void onSelected(File file, String directory_name) {
                if (file.isFile()) {
                    if (directory_name.lastIndexOf(".") > 0) {
                        String ext = directory_name.subSequence(directory_name.lastIndexOf(".") + 1, directory_name.length()).toString();
                        String allowedExt = "backup";

                        if (allowedExt.equals(ext)) {
                            // The picker is dismissed before the restore task starts, so its
                            // progress dialog is not shown under it.
                            picker.dismiss();
                            restoreFromBackupFile(file);
                        }
                    }
                }
            }
        });
        picker.show();
    }

    /**
     * Destinations shared by export and restore: SHARE makes exportBackup open a share chooser
     * after saving, and restoreFromFile branches on FILE and DROPBOX.
     */
    private enum ExportTarget {
        FILE,
        SHARE,
        DROPBOX,
        GDRIVE
    }

    /**
     * Writes a backup into the chosen directory. Without external storage it shows a snackbar,
     * logs the failure and returns. Otherwise a task shows a progress dialog, builds a timestamped
     * name, writes the gzip-compressed UTF-8 JSON, then dismisses the dialog, records the path
     * and, for SHARE, offers the file to other apps.
     */
    private void exportBackup(ExportTarget target, File directory) {
        if (!Helper.isExternalStorageAvailable()) {
            Snackbar.make(rootView, "NO EXTERNAL STORAGE FOUND", Snackbar.LENGTH_LONG)
                    .setAction(R.string.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_FAIL, appContext);

            return;
        }

        new AsyncTask<String, String, Integer>() {
            JSONObject exportData;
            File file;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // Waits half a second before the work starts; an interruption is only logged
                    // and the export goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());

                // The pattern follows the app's 24-hour setting and the result is lowercased. For
                // example, the 12-hour form ends "-02.07 PM", which becomes "-02.07 pm", and the
                // replace below turns the space into "-pm".
                SimpleDateFormat df = new SimpleDateFormat(Prefs.is24HourFormat(appContext) ?
                        "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a");
                String dateStr = df.format(c.getTime()).toLowerCase(Locale.ENGLISH);
                // Name layout: package, "_", date, "_", tag from Helper, then ".backup", with
                // every space turned into "-". The ".backup" ending is what pickBackupFile later
                // accepts.
                String backupFilename = (instance.getPackageName() + "_" + dateStr + "_" + Helper.getBackupFileTag()
                        + ".backup").replace(" ", "-");

                file = new File(directory, backupFilename);
                try {
                    DatabaseHelper dm = DatabaseHelper.newInstance(getApplicationContext(), null);
                    exportData = dm.exportData(true);
                    FileOutputStream fileOut = new FileOutputStream(file);
                    try {
                        // The gzip stream is closed first so its trailer is written. The finally
                        // block still closes the file stream if the write throws.
                        OutputStream os = new GZIPOutputStream(fileOut);
                        os.write(exportData.toString().getBytes(Charset.forName("UTF-8")));
                        os.close();
                    } finally {
                        fileOut.close();
                    }

                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_SUCCESS, appContext);
                    return R.string.message_backup_save_success;

                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    file.delete();

                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_FAIL, appContext);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    return R.string.message_backup_save_failed;

                } catch (Exception e) {
                    return R.string.message_backup_save_failed;
                }
            }

            @Override
            protected void onPostExecute(Integer resMsg) {
                super.onPostExecute(resMsg);

                // Finds the progress dialog by the tag used in onPreExecute. It is dismissed only
                // while the activity is not finishing. If dismiss throws, the fragment is removed
                // with commitAllowingStateLoss, which is allowed after state has been saved.
                Fragment dialog = instance.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
                if (dialog != null) {
                    if (!instance.isFinishing()) {
                        DialogFragment dlg = (DialogFragment) dialog;
                        try {
                            dlg.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                            getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
                        }
                    }
                }

                // On success the path is saved and applyBackup is called; a JSONException from
                // applyBackup changes the message to the generic error, but the share step still
                // runs.
                if (resMsg == R.string.message_backup_save_success) {
                    try {
                        Prefs.setPreference(instance, "last_backup_file_path", file.getAbsolutePath());
                        settingsFragment.applyBackup(exportData, file.getAbsolutePath(), true);
                    } catch (JSONException e) {
                        resMsg = R.string.message_error;
                        e.printStackTrace();
                    }
                    if (target == ExportTarget.SHARE) {
                        // The file goes out as application/gzip through a FileProvider URI with
                        // authority "<package>.provider", so a provider with that authority must
                        // be declared. The read-permission flag lets the receiving app open the
                        // URI.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/gzip");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri fileUri = FileProvider.getUriForFile(instance.getApplicationContext(), instance.getPackageName() + ".provider", file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        try {
                            startActivity(Intent.createChooser(shareIntent, instance.getString(R.string.share_backup_via)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The snackbar shows whichever message resource the steps above produced.
                Snackbar.make(instance.rootView, resMsg, Snackbar.LENGTH_LONG)
                        .setAction(R.string.dismiss, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(R.string.dialog_please_wait, R.string.dialog_message_processing_data);
                final Handler handler = new Handler();
                // The show is posted through a Handler on the UI thread's looper, so the fragment
                // transaction runs after the current UI work, under the tag onPostExecute looks
                // for.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.show(instance.getSupportFragmentManager(), "progress_dialog_fragment");
                    }
                });
            }
        }.execute("");
    }

    /**
     * Restores from a picked file on a background task. The file is gunzipped and its first line
     * parsed as JSON. The import runs only if the "name" field equals this app's package. Results
     * map to messages: import ok, import failed, missing or foreign name, unreadable file
     * (IOException) and bad JSON (JSONException). A blocking spinner covers the work.
     */
    private void restoreFromBackupFile(File backupFile) {
        new AsyncTask<String, String, Integer>() {
            protected android.app.ProgressDialog progressDialog;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // Waits half a second before reading; an interruption is only logged.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DatabaseHelper dm = null;
                try {
                    InputStream fileStream = new FileInputStream(backupFile);
                    String backup;
                    try {
                        InputStream bufferedStream = new BufferedInputStream(fileStream);
                        // A file that is not gzip data fails here when its header is read, which
                        // lands in the IOException branch and shows the open-failed message.
                        InputStream gzipStream = new GZIPInputStream(bufferedStream);
                        Reader decoder = new InputStreamReader(gzipStream);
                        BufferedReader buffered = new BufferedReader(decoder);
                        // Only one line is read. This is enough for backups written by
                        // exportBackup, because JSONObject.toString escapes newlines and so
                        // produces a single line.
                        backup = buffered.readLine();

                        buffered.close();
                    } finally {
                        // Closing the BufferedReader closes the whole chain; this finally block
                        // still closes the raw file stream when the gzip header check throws
                        // first.
                        fileStream.close();
                    }
                    JSONObject jsonObject = new JSONObject(backup);
                    String packageName = "";
                    if (jsonObject.has("name")) {
                        packageName = jsonObject.getString("name");
                        // The package name must match exactly. A backup from another package skips
                        // the import and falls through to the error after this block.
                        if (packageName.equals(getPackageName())) {
                            dm = DatabaseHelper.newInstance(getApplicationContext(), null);
                            if (dm.importData(jsonObject)) {
                                // Marks the app as restored in Prefs before logging the success
                                // event and returning the success message.
                                Prefs.setAppRestored(SettingActivity.this, true);
                                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_SUCCESS, appContext);
                                return R.string.message_restore_success;
                            } else {
                                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_ERROR_1, appContext);
                                return R.string.message_restore_error;
                            }
                        }
                    }
                    // missing name or backup of another app
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_FAIL, appContext);
                    return R.string.message_restore_error_msg;
                } catch (IOException fileEx) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_FAIL, appContext);
                    return R.string.message_backup_open_failed;
                } catch (JSONException e) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_ERROR_2, appContext);
                    return R.string.message_error;
                }
            }

            @Override
            protected void onPostExecute(Integer resMsg) {
                super.onPostExecute(resMsg);
                SettingActivity ctx = SettingActivity.this;
                if (ctx != null) {
                    Snackbar.make(ctx.rootView, resMsg, Snackbar.LENGTH_LONG)
                            .setAction(R.string.dismiss, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                // The spinner is dismissed after the snackbar is queued, so the result appears as
                // soon as the blocking dialog goes away.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable spinner blocks the screen until onPostExecute dismisses it, so
                // no second restore can start meanwhile.
                progressDialog = new android.app.ProgressDialog(SettingActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.dialog_please_wait));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }.execute("");
    }

    /**
     * Lists restore sources. "From file" is always at index 0, and the second item appears only
     * when isDropboxBackupSupported is true, so index 1 can only mean that source. After the
     * source is chosen, API 23 and later need the storage permission at runtime, requested with
     * code 1989; earlier versions go straight to restoreFromFile.
     */
    public void showBackupRestoreChooser() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.backup_and_restore_title);

        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.restore_from_file));
        if (Prefs.isDropboxBackupSupported(this)) {
            items.add(getString(R.string.restore_from_dropbox));
        }

        dialogBuilder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // FILE is set as the default before the index check; both branches then set the
                // source again explicitly.
                restoreSource = ExportTarget.FILE;
                if (i == 1) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_DROPBOX, appContext);
                    // restore from dropbox
                    restoreSource = ExportTarget.DROPBOX;
                } else {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.RESTORE_FILE, appContext);
                    // restore from file
                    restoreSource = ExportTarget.FILE;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // The request result comes back in onRequestPermissionsResult, whose case
                        // 1989 calls restoreFromFile.
                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1989);
                    } else {
                        restoreFromFile();
                    }
                } else {
                    restoreFromFile();
                }
            }
        });
        AlertDialog dlg = dialogBuilder.create();

        dlg.show();

    }

    /**
     * Opens a directory-only picker; selecting a directory runs exportBackup with the given target
     * and that directory.
     */
    public void pickDirectory(ExportTarget target) {
        FilePicker picker = FilePicker.Companion.create(this);
        picker.setMode(FilePicker.PickerMode.DIRECTORY_ONLY);
        picker.setListener(new DirectoryPickListener() {
            @Override
            public void onSelected(File file, String directory_name) {
                exportBackup(target, file);
            }
        });
        picker.show();
    }

    /**
     * Shows the in-progress summary and disables the entry so it cannot be pressed again.
     */
    public void revokeAccess() {
        settingsFragment.revokePref.setSummary(R.string.prefs_key_revoke_in_progress);
        settingsFragment.revokePref.setEnabled(false);
    }

    /**
     * Writes to the flag preference store, which is not the settings store used by
     * initBackupColor. apply() saves asynchronously, so the value is in memory at once and on disk
     * later.
     */
    public void setPrefBoolean(String key, boolean value) {
        SharedPreferences sharedPref = PreferenceStore.getFlagPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The negative button asks again for the same permission with the same request code, so a
     * grant ends in the matching case of onRequestPermissionsResult, and another denial can bring
     * this dialog back.
     */
    public void showPermissionRationale(final String permission, final int requestCode) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_title_permission_rationale)
                .setMessage(R.string.dialog_message_permission_rationale)
                .setPositiveButton(R.string.dialog_message_permission_rationale_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setNegativeButton(R.string.dialog_message_permission_rationale_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(instance, new String[]{permission}, requestCode);
                    }
                });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * app_info is formatted with four arguments in the order company, app, company, app, so its
     * placeholders must take them in that order unless they use explicit positions. The text is
     * shown as HTML with tappable links, and the same ABOUT event as the about dialog is logged.
     */
    public void showAppInfo() {

        String companyName = appContext.getString(R.string.company_name);
        String appName = appContext.getString(R.string.app_name);
        String info = appContext.getString(R.string.app_info);
        String formattedInfo = String.format(info, companyName, appName, companyName, appName);
        Spannable dlg_text = new SpannableString(formattedInfo);
        Linkify.addLinks(dlg_text, Linkify.ALL);
        AlertDialog dlg = new MaterialAlertDialogBuilder(this).setMessage(Html.fromHtml(formattedInfo)).create();

        dlg.show();
        if (dlg.findViewById(android.R.id.message) != null)
            ((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //makes link clickable
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.ABOUT, appContext);
    }

    /**
     * Builds a bold app name and a "Version %s" line, and fills %s with "name(code)", for example
     * "2.1(45)". If the package lookup fails, the literal "%s" stays in the text. about_text is
     * appended only after formatting, so any '%' in it is never read as a format code.
     */
    public void showAboutDialog() {
        String aboutInfo = "<b>" + appContext.getString(R.string.app_name) + "</b>" + "<br/>Version %s<br/><br/>";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

            String version = pInfo.versionName;
            final int versionCode = pInfo.versionCode;

            aboutInfo = String.format(aboutInfo, version + "(" + versionCode + ")");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aboutInfo += getApplicationContext().getResources().getString(R.string.about_text);

        Spannable dlg_text = new SpannableString(aboutInfo);
        Linkify.addLinks(dlg_text, Linkify.ALL);
        AlertDialog dlg = new MaterialAlertDialogBuilder(this).setMessage(Html.fromHtml(aboutInfo)).create();

        dlg.show();
        if (dlg.findViewById(android.R.id.message) != null)
            ((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //makes link clickable
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.ABOUT, appContext);
    }

    /**
     * Handles only sign-in results. RESULT_OK shows a toast and calls showBackupPage again, which
     * now finds a current user. Otherwise a null response (the user backed out) or one without an
     * error gives the plain error toast; with an error, its message is appended after "Error:".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(SettingActivity.this, R.string.sign_in_success, Toast.LENGTH_SHORT).show();
                showBackupPage();
            } else {
                if (response == null || response.getError() == null) {
                    Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
                } else {
                    String msg = getString(R.string.message_error) + "\n" + "Error:" + response.getError().getMessage();
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The dialog's listener rebuilds the start page list after changes are applied, so hidden
     * pages leave the choices at once. Nothing is shown while the activity is finishing, and a
     * failure to show is sent to Crashlytics.
     */
    public void showTabVisibilityManager() {
        final TabVisibilityDialog dialog = new TabVisibilityDialog();

        OnApplyListener listener = new OnApplyListener() {
            @Override
            public void onApplied() {
                settingsFragment.setupDictionaryPrefs();
            }
        };

        dialog.setListener(listener);
        if (!isFinishing()) {
            try {
                dialog.show(getSupportFragmentManager(), "tab_visibility_manager");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
