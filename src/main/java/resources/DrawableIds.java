package resources;

import com.bravolor.model.R;

/** Drawable resource ids Prefs reads. */
public final class DrawableIds {
    public static final int task_icon = R.drawable.ic_launcher;

    private DrawableIds() {
    }
}
