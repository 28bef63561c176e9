package com.bravolor.mainmodel.helper.admanagment;

/**
 * Splits a language tag as the app's unit and app lists give it ("en-US", "de_DE", "tr"): the
 * part before the separator is the language code, the part after it the country code.
 */
public final class AppLanguage {

    private AppLanguage() {
    }

    /** "en-US" gives "en"; null gives "". */
    public static String getLanguageCode(String tag) {
        if (tag == null) {
            return "";
        }
        return tag.split("[-_]", 2)[0].trim();
    }

    /** "en-US" gives "US"; a tag without a country, or null, gives "". */
    public static String getCountryCode(String tag) {
        if (tag == null) {
            return "";
        }
        String[] parts = tag.split("[-_]", 2);
        return parts.length > 1 ? parts[1].trim() : "";
    }
}
