package ui;

import com.bravolor.model.R;

/** Layout resource ids under the names their users import. */
public final class LayoutIds {
    public static final int ACTIVITY_SPLASH = R.layout.activity_splash;
}
