package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

import java.util.HashMap;
import java.util.Map;

/**
 * One text per language code (or per slot, "1" and "2" for a unit's languages).
 */
public class LocaleObj {
    /** Asked for a language it lacks, a text falls back to its English entry. */
    public static final String FALLBACK_KEY = "en";

    private final Map<String, String> data = new HashMap<>();

    public void put(String key, String value) {
        data.put(key, value);
    }

    /** The entry for key, else the English one, else null. */
    public String getData(String key) {
        String value = data.get(key);
        return value != null ? value : data.get(FALLBACK_KEY);
    }
}
