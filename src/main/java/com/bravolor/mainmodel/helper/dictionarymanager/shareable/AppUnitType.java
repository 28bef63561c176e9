package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/** What an app unit is: another app or a dictionary database this app opens. */
public final class AppUnitType {
    public static final int AndroidApplication = 1;
    public static final int IosApplication = 2;
    public static final int DictionaryDatabase = 3;

    private AppUnitType() {
    }
}
