/*
 * Lazily creates one shared holder whose public context field callers assign and read directly.
 */
package app.model;

import android.content.Context;

public class AppContextHolder {

    public Context context;

    private static AppContextHolder instance;

    public static AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

}
