/*
 * Opens Settings from MainActivity's menu before every test and checks the remaining preferences:
 * language, about texts, contact, rating, version, display and keyboard options, and primary
 * colour. Settings that need a recreation are checked by leaving Settings and comparing
 * MainActivity instances, and the language test also follows SettingActivity being recreated in
 * place. Preference lookup and the latest dialog come from SettingActivityTest. After each test
 * the statically held language is cleared so the next test starts from the default.
 */
package com.bravolor.mainmodel;

import static com.bravolor.mainmodel.SettingActivityTest.latestAlert;
import static com.bravolor.mainmodel.SettingActivityTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model.LanguageManager;

/** The settings screen's other jobs (language, info, contact, rating, version, display options), from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    ActivityController<MainActivity> main;
    /**
     * Reassigned by each openSettings call; settings.get() also changes when SettingActivity
     * recreates itself, as it does after a language change.
     */
    ActivityController<SettingActivity> settings;

    @Before
    public void startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup();
        openSettings();
    }

    void openSettings() {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Stopping main mirrors it being covered and allows the later restart() in
        // backToMainRecreates.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    @After
    public void forgetLanguage() {
        // The resolved language is kept in a static; the stored one goes with the test's preferences.
        LanguageManager.currentLanguage = null;
    }

    /**
     * Asks the current SettingActivity each time, since a recreated one has a new settings
     * fragment.
     */
    Preference pref(int keyId) {
        return SettingActivityTest.pref(settings.get(), keyId);
    }

    /** Leaves Settings; returns whether MainActivity was recreated on its return. */
    boolean backToMainRecreates() {
        MainActivity before = main.get();
        settings.get().finish();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Identity comparison: true only when resuming MainActivity replaced it with a new
        // instance.
        return before != main.get();
    }

    static void choose(ListPreference list, String value) {
        // The listener is asked first and may refuse, in which case nothing is stored; idling then
        // runs any work it posted, such as a recreation.
        if (list.callChangeListener(value)) list.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedLanguageIsStoredAndTheAppComesBackInIt() {
        SettingActivity before = settings.get();
        choose((ListPreference) pref(R.string.prefs_key_general_language), "de");
        assertEquals("de", Prefs.getApplicationLanguage(before));
        // SettingActivity was recreated by the change, and its new resources are in German, as the
        // title and locale checks show.
        assertNotSame(before, settings.get());
        assertEquals("Deutsch", pref(R.string.prefs_key_general_language).getSummary());
        assertEquals("de", settings.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("App-Sprache", pref(R.string.prefs_key_general_language).getTitle());

        assertTrue(backToMainRecreates());
        assertEquals("de", main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Titles are joined with '|' on both sides, so contains() checks two neighbouring tabs in
        // order; the joined titles are printed when it fails.
        assertTrue(tabTitles(), tabTitles().contains("|Suche|Favoriten|"));

        openSettings();
        // Opening Settings again, since the earlier instance was left; switching back to English
        // must recreate MainActivity once more.
        choose((ListPreference) pref(R.string.prefs_key_general_language), "en");
        assertEquals("App language", pref(R.string.prefs_key_general_language).getTitle());
        assertTrue(backToMainRecreates());
        assertTrue(tabTitles(), tabTitles().contains("|Search|Favorites|"));
    }

    String tabTitles() {
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("|");
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append('|');
        return titles.toString();
    }

    @Test
    public void translateThisAppOpensItsPageAndKeepsTheLanguage() {
        ListPreference language = (ListPreference) pref(R.string.prefs_key_general_language);
        // The last list entry is the translate item, not a language.
        int last = language.getEntries().length - 1;
        assertEquals(settings.get().getString(R.string.translate_this_app), language.getEntries()[last]);
        choose(language, language.getEntryValues()[last].toString());
        Intent web = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://translate.example", web.getDataString());
        // Picking it opens a web page and stores no language.
        assertNull(Prefs.getApplicationLanguage(settings.get()));
    }

    @Test
    public void aboutAppInfoAndCreditsShowTheirTexts() {
        int[] keys = {R.string.prefs_key_app_credits, R.string.prefs_key_appinfo_section, R.string.prefs_key_credits};
        // Version texts use "Version name(code)" with no space before the parenthesis.
        String[] texts = {"English Dictionary\nVersion " + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")",
                "English Dictionary is made by Bravolor.", "Material Design"};
        for (int i = 0; i < keys.length; i++) {
            pref(keys[i]).performClick();
            TextView message = latestAlert().findViewById(android.R.id.message);
            assertTrue(message.getText().toString(), message.getText().toString().contains(texts[i]));
            // Dismissed so that the next iteration's latestAlert is the new dialog.
            latestAlert().dismiss();
        }
    }

    @Test
    public void contactTheDeveloperWritesAMailToTheContactAddress() {
        Preference contact = pref(R.string.prefs_key_devMessage);
        assertEquals("feedback@example.com", contact.getTitle());
        contact.performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; subject
        // and address are checked on that inner intent.
        Intent mail = shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("English Dictionary: feedback (Settings)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateUsOpensTheStorePage() {
        // Must start a view intent at the store page.
        pref(R.string.prefs_key_rateus).performClick();
        Intent store = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bravolor.english", store.getDataString());
    }

    @Test
    public void versionSummaryShowsTheAppsVersion() {
        assertEquals("Version " + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")",
                pref(R.string.prefs_key_version).getSummary());
    }

    @Test
    public void displayStyleIsStoredAndTheAppRecreated() {
        // List values are stored as strings, so "2" is read back with getString.
        choose((ListPreference) pref(R.string.prefs_key_display_style), "2");
        assertEquals("2", PreferenceStore.getDefaultPreferences(settings.get())
                .getString(settings.get().getString(R.string.prefs_key_display_style), null));
        assertTrue(backToMainRecreates());
    }

    @Test
    public void desktopModeIsStoredAndTheAppRecreated() {
        // A click flips the switch and stores the new value at once.
        pref(R.string.prefs_key_search_desktopMode).performClick();
        assertTrue(PreferenceStore.getDefaultPreferences(settings.get())
                .getBoolean(settings.get().getString(R.string.prefs_key_search_desktopMode), false));
        assertTrue(backToMainRecreates());
    }

    @Test
    public void eachKeyboardOptionIsStoredAndAsksForRecreation() {
        int[] keys = {R.string.prefs_key_keyboard_alphabetical_default, R.string.prefs_key_keyboardFlag,
                R.string.prefs_key_keyboard_alphabetical, R.string.prefs_key_keyboard_phoneticKeyboard};
        for (int key : keys) {
            // The recreate flag is cleared before each option, so every option must set it again
            // on its own.
            Configuration.setActivityRecreate(settings.get(), false);
            // The current value is read with false as default, so an option that was never stored
            // counts as off.
            boolean was = PreferenceStore.getDefaultPreferences(settings.get()).getBoolean(settings.get().getString(key), false);
            pref(key).performClick();
            // Reading with the old value as default means the check fails unless a new value was
            // written.
            assertEquals(!was, PreferenceStore.getDefaultPreferences(settings.get()).getBoolean(settings.get().getString(key), was));
            assertTrue(Configuration.recreateActivity(settings.get()));
        }
        assertTrue(backToMainRecreates());
    }

    @Test
    public void primaryColourIsStoredAndMainActivityComesBackInIt() {
        // Opens the colour picker dialog that the preference shows under the tag "color_" plus its
        // key.
        settings.get().settingsFragment.findPreference("key_primary_color").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("color_key_primary_color");
        GridView presets = picker.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // getView(5, …) builds the preset at position 5 fresh instead of taking a laid-out grid
        // child; clicking its panel selects that colour.
        presets.getAdapter().getView(5, null, presets).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores the chosen colour as an int under the preference key.
        assertEquals(0xFF2196F3, PreferenceStore.getDefaultPreferences(settings.get()).getInt("key_primary_color", 0));

        assertTrue(backToMainRecreates());
        TypedValue primary = new TypedValue();
        main.get().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // The recreated MainActivity's theme must resolve colorPrimary to the stored colour.
        assertEquals(0xFF2196F3, primary.data);
    }
}
