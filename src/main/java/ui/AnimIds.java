package ui;

import com.bravolor.model.R;

/** Slide animations of the single-card screen, under the names their users import. */
public final class AnimIds {
    public static final int SLIDE_IN_FROM_RIGHT = R.anim.enter_from_right;
    public static final int SLIDE_IN_FROM_LEFT = R.anim.enter_from_left;
    public static final int SLIDE_OUT_TO_LEFT = R.anim.slide_out_to_left;
    public static final int SLIDE_OUT_TO_RIGHT = R.anim.slide_out_to_right;
    public static final int SLIDE_OUT_TO_UP = R.anim.slide_out_to_up;
    public static final int SLIDE_OUT_TO_DOWN = R.anim.slide_out_to_down;
}
