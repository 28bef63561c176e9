/*
 * Holds only R.style theme ids: fifteen numbered dark themes, fifteen numbered light themes and
 * one unnumbered default of each, copied from the generated R class.
 */
package resources;

import com.bravolor.model.R;

/** Theme style ids for Prefs.applyTheme: colour N in dark or light. */
public final class DimenIds {
    /**
     * Dark theme N maps to AppThemeDark_N for N from 0 to 14; a colour index outside that range
     * has no constant here.
     */
    public static final int theme_dark_0 = R.style.AppThemeDark_0;
    public static final int theme_dark_1 = R.style.AppThemeDark_1;
    public static final int theme_dark_2 = R.style.AppThemeDark_2;
    public static final int theme_dark_3 = R.style.AppThemeDark_3;
    public static final int theme_dark_4 = R.style.AppThemeDark_4;
    public static final int theme_dark_5 = R.style.AppThemeDark_5;
    public static final int theme_dark_6 = R.style.AppThemeDark_6;
    public static final int theme_dark_7 = R.style.AppThemeDark_7;
    public static final int theme_dark_8 = R.style.AppThemeDark_8;
    public static final int theme_dark_9 = R.style.AppThemeDark_9;
    public static final int theme_dark_10 = R.style.AppThemeDark_10;
    public static final int theme_dark_11 = R.style.AppThemeDark_11;
    public static final int theme_dark_12 = R.style.AppThemeDark_12;
    public static final int theme_dark_13 = R.style.AppThemeDark_13;
    public static final int theme_dark_14 = R.style.AppThemeDark_14;
    /**
     * The unnumbered AppThemeDark style, kept apart from the fifteen numbered ones.
     */
    public static final int theme_dark_default = R.style.AppThemeDark;
    /**
     * Light theme N maps to AppTheme_N, with the same numbers 0 to 14 as the dark list.
     */
    public static final int theme_light_0 = R.style.AppTheme_0;
    public static final int theme_light_1 = R.style.AppTheme_1;
    public static final int theme_light_2 = R.style.AppTheme_2;
    public static final int theme_light_3 = R.style.AppTheme_3;
    public static final int theme_light_4 = R.style.AppTheme_4;
    public static final int theme_light_5 = R.style.AppTheme_5;
    public static final int theme_light_6 = R.style.AppTheme_6;
    public static final int theme_light_7 = R.style.AppTheme_7;
    public static final int theme_light_8 = R.style.AppTheme_8;
    public static final int theme_light_9 = R.style.AppTheme_9;
    public static final int theme_light_10 = R.style.AppTheme_10;
    public static final int theme_light_11 = R.style.AppTheme_11;
    public static final int theme_light_12 = R.style.AppTheme_12;
    public static final int theme_light_13 = R.style.AppTheme_13;
    public static final int theme_light_14 = R.style.AppTheme_14;
    /**
     * The unnumbered AppTheme style.
     */
    public static final int theme_light_default = R.style.AppTheme;

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private DimenIds() {
    }
}
