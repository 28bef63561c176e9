/*
 * Picks the UI language code, keeping the language list and the chosen code in static fields
 * shared by every caller. loadLanguages, or init, must run before getLanguage3, because
 * getLanguage3 reads the list that loadLanguages builds from the code and title arrays read
 * through Prefs. getLanguage3 caches its answer, trying the stored preference, then the device
 * locale, then a default from resources. setLanguage stores a new code and clears that cache, so
 * the next getLanguage3 call works the answer out again.
 */
package app.model;

import android.content.Context;
import android.os.Build;

import com.bravolor.mainmodel.helper.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import resources.StringIds;

public class LanguageManager {

    private static List<LanguageEntry> languages;
    private static String fallbackLanguage = "en";
    private static String defaultLanguage;
    private static HashMap<String, String> languageNames;

    public static String currentLanguage;
    public static String currentCountry;

    /**
     * Pairs a language code with a display title. Equality and hash use only the key, so a
     * key-only entry can test whether a code is in the list.
     */
    public static class LanguageEntry {
        public String key;
        public String title;
        public LanguageEntry(){

        }
        public LanguageEntry(String key, String title){
            this.key = key;
            this.title = title;
        }

        public LanguageEntry(String key){
            this.key = key;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LanguageEntry)) return false;

            LanguageEntry that = (LanguageEntry) o;

            return key != null ? key.equals(that.key) : that.key == null;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "key: " +key + "; \t title: " + title;
        }
    }

    /**
     * On API 24 and above this reads the first entry of the configuration's locale list; older
     * versions only have the single locale field.
     */
    public static Locale getLocale(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale =   context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * The country is cached from the device locale on the first call, whether or not a language is
     * already cached. Once currentLanguage is set, later calls return it without reading
     * preferences again.
     */
    public static String getLanguage3(Context context){
        if(currentCountry == null) {
            currentCountry = getLocale(context).getCountry();
        }

        if(currentLanguage != null){
            return currentLanguage;
        }

        String language = Prefs.getApplicationLanguage(context);
        // A stored code is used only if it is non-empty and in the loaded list. Otherwise the
        // device locale's language is tried, then defaultLanguage.
        if(language != null  && !language.isEmpty() && languages.contains(new LanguageEntry(language))){
            if(languages.contains(new LanguageEntry(language))){

                currentLanguage = language;
            }else{
                currentLanguage = fallbackLanguage;
            }
        }else {
            language = getLocale(context).getLanguage();

            if (languages.contains(new LanguageEntry(language))) {
                currentLanguage = language;
            } else {
                currentLanguage = defaultLanguage;
            }
        }
        return currentLanguage;
    }
    public static List<LanguageEntry> getLanguages(){
        return languages;
    }
    /**
     * Clearing currentLanguage makes the next getLanguage3 call pick up the new preference.
     * currentCountry stays cached.
     */
    public static void setLanguage(Context context, String l){
        Prefs.setApplicationLanguage(context, l);
        currentLanguage = null;
    }

    /**
     * Same job as loadLanguages, under the name SettingActivity calls.
     */
    public static void init(Context context){
        loadLanguages(context);
    }

    /**
     * Loads only once: while the list is non-null, later calls return at once and keep the first
     * list.
     */
    public static void loadLanguages(Context context){

        if(languages != null){
            return;
        }

        String[] codes = Prefs.getUiAvailableLanguages(context);
        String[] titles = Prefs.getUiLanguageTitles(context);
        String[] countries = Prefs.getUiLanguageCountry(context);

        defaultLanguage = context.getResources().getString(StringIds.defaultLanguage);
        languageNames = new HashMap<>();

        // Each entry is split on '-', and the first two parts are kept as a key and value. For
        // example "fr-FR" maps fr to FR. Entries without a dash are skipped.
        for (String country : countries) {
            String[] parts = country.split("-");
            if (parts.length > 1) {
                languageNames.put(parts[0], parts[1]);
            }
        }

        // Titles use the same code-dash-title form, so "de-Deutsch" maps de to Deutsch. A title
        // holding a further dash keeps only the text before that dash.
        HashMap<String, String> hashMap = new HashMap<>();
        for (String title : titles) {
            String[] parts = title.split("-");
            if (parts.length > 1) {
                hashMap.put(parts[0], parts[1]);
            }
        }

        languages = new ArrayList<>();
        // The list keeps the order of the available codes and drops any code that has no title.
        for (String code : codes) {
                if(!hashMap.containsKey(code)){
                    continue;
                }
            LanguageEntry lang = new LanguageEntry(code, hashMap.get(code));
            languages.add(lang);
        }
    }

}
