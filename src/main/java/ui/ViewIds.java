package ui;

import com.bravolor.model.R;

/** View ids under the names their users import. */
public final class ViewIds {
    public static final int SPLASH_CONTAINER = R.id.splash_container;
}
