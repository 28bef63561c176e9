package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/** How many languages a dictionary unit has. */
public final class DictionaryType {
    public static final int Monolingual = 1;
    public static final int Multilingual = 2;

    private DictionaryType() {
    }
}
