package ui;

import com.bravolor.model.R;

/** Animator ids of the card flip (a fragment replaced by its other side). */
public final class FlipAnimations {
    public static final int FLIP_ENTER = R.animator.card_flip_enter;
    public static final int FLIP_EXIT = R.animator.card_flip_exit;
    public static final int FLIP_POP_ENTER = R.animator.card_flip_pop_enter;
    public static final int FLIP_POP_EXIT = R.animator.card_flip_pop_exit;
}
