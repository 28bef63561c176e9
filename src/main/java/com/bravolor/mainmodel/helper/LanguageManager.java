/*
 * Holds app-wide language state in static fields, so every caller shares one copy. init must run
 * first: it reads resource string arrays once into a list of Language entries (id and title) and a
 * language-to-country map, both parsed from "key-value" strings split on "-". getLanguage then
 * resolves and caches the current language: the stored app setting if it is listed, otherwise the
 * device locale's language if listed, otherwise the resource default. setLanguage stores a new
 * choice and clears the cache, so the next getLanguage resolves it again.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private static final String TAG = LanguageManager.class.getSimpleName();
    private static String EN = "en";
    private static List<Language> languages;
    public static String currentLanguage;
    private static String defaultLanguage;
    public static String userInputCountry;
    private static HashMap<String, String> languageCountry;

    /**
     * Falls back to "US" when init has not filled the map or the id has no entry; for example, an
     * unlisted id "xx" gives "US".
     */
    public static String getCountry(String languageId){
        if (languageCountry == null || languageCountry.size() == 0 || !languageCountry.containsKey(languageId)){
            return "US";
        }
        return languageCountry.get(languageId);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getCurrentLocale(Context context) {
        Locale locale = null;

        // On API 24 and up, the first entry of the locale list is taken; older versions read the
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    public static String getLanguage(Context context){
        // The device country is captured only on the first call and kept afterwards, even if the
        // locale later changes.
        if (userInputCountry == null){
            userInputCountry = getCurrentLocale(context).getCountry();
        }
        // The cached value is returned until setLanguage resets it to null.
        if (currentLanguage != null){
            return currentLanguage;
        }

        String appLanguage = Configuration.getApplicationLanguage(context);
        // These contains checks work because Language.equals compares ids only, so a Language
        // built from just an id matches a listed one that has a title.
        if (appLanguage != null && !appLanguage.isEmpty() && languages.contains(new Language(appLanguage))){
            if (languages.contains(new Language(appLanguage))){
                currentLanguage = appLanguage;
            }else{
                currentLanguage = EN;
            }
        }else{

            String deviceLanguage = getCurrentLocale(context).getLanguage();
            if (languages.contains(new Language(deviceLanguage))){
                currentLanguage = deviceLanguage;
            }else{
                // The resource default is used as is and is not checked against the list.
                currentLanguage = defaultLanguage;
            }
        }
        return currentLanguage;
    }

    public static List<Language> getLanguages(){
        return languages;
    }

    public static void init(Context context){
        // The null check makes the parsing happen once per process; later calls do nothing.
        if (languages == null){
            String[] availableLanguages = context.getResources().getStringArray(R.array.available_languages_list);
            String[] languageTitles = context.getResources().getStringArray(R.array.language_titles);
            String[] languagePacks = context.getResources().getStringArray(R.array.default_languages);
            String[] sLanguageCountry = context.getResources().getStringArray(R.array.language_country);
            defaultLanguage = context.getResources().getString(R.string.default_language);

            languageCountry = new HashMap<>();
            for (String lang : sLanguageCountry){
                // An entry like "de-DE" maps "de" to "DE"; entries without "-" are skipped, and
                // only the first two parts are kept, so "a-b-c" stores "b".
                String[] langArray = lang.split("-");
                if (langArray.length > 1){
                    languageCountry.put(langArray[0], langArray[1]);
                }
            }

            HashMap<String, String> languageTitlesMap = new HashMap<>();

            for (String lTitle: languageTitles) {
                String[] titleKeyValue = lTitle.split("-");
                if (titleKeyValue.length > 1){
                    languageTitlesMap.put(titleKeyValue[0], titleKeyValue[1]);
                }
            }

            languages = new ArrayList<>();
            // The list keeps the order of available_languages_list, and ids with no title entry
            // are left out.
            for (String lang : availableLanguages) {

                if (languageTitlesMap.containsKey(lang)){
                    languages.add(new Language(lang, languageTitlesMap.get(lang)));
                }
            }

        }
    }

    public static void setLanguage(Context context, String id) {
        Configuration.setApplicationLanguage(context, id);
        currentLanguage = null;
    }

    public static class Language{
        public String id;
        public String title;
        public Language(){}

        public Language(String id) {
            this.id = id;
        }

        public Language(String id, String title){
            this.id = id;
            this.title = title;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Language))
                return false;
            Language dictItem = (Language) obj;
            // Only id decides equality, so two null ids are equal and the title is ignored;
            // hashCode follows the same rule.
            return (id != null ? id.equals(dictItem.id) : dictItem.id == null);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "key: " + id + ";" + " \t title: " + title;
        }
    }

}
