package com.bravolor.mainmodel.appads;

/**
 * One of the maker's other apps as AppAds keeps it: texts in the app's language, an icon address
 * Picasso can load (or null), and either a web address in url or, with url empty, a store app
 * found by packageId.
 */
public class AppItem {

    /** The app's languages as "en-US" tags; locale2 is null for a one-language app. */
    public static class Language {
        public String locale1;
        public String locale2;
    }

    public String packageId;
    public String title;
    public String description;
    public String icon;
    public String url = "";
    public Boolean isFeatured;
    public Language language;
}
