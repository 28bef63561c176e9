package resources;

import com.bravolor.model.R;

/** Colour resource ids Prefs reads. */
public final class ColorIds {
    public static final int task_color = R.color.task_color;

    private ColorIds() {
    }
}
