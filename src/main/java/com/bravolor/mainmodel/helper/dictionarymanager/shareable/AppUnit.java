package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/**
 * One dictionary (or app) the app can list and open. uid names its database file
 * ("&lt;uid&gt;.db"); an empty uid means the unit has no database of its own.
 */
public class AppUnit {
    public String uid = "";
    public String package_id;
    public int orderId;
    public String external_url;
    public Integer type = AppUnitType.DictionaryDatabase;
    public int dictionaryType = DictionaryType.Multilingual;
    public boolean featured;
    public LocaleObj title = new LocaleObj();
    public LocaleObj information;
    public LocaleObj icon;
    /** Slot "1" holds the first language tag, slot "2" the second. */
    public LocaleObj language;

    public String getUid() {
        return uid;
    }

    public String getPackageId() {
        return package_id;
    }

    public LocaleObj getTitle() {
        return title;
    }

    public LocaleObj getInformation() {
        return information;
    }

    public int getType() {
        return type != null ? type : AppUnitType.DictionaryDatabase;
    }

    public boolean isFeatured() {
        return featured;
    }

    public int getDictionaryType() {
        return dictionaryType;
    }
}
