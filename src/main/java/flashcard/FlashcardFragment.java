package flashcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.LayoutIds;
import ui.ViewIds;

/**
 * The entry of the single-card screen as a flashcard on the given card background: the front
 * shows the title, a tap turns it over to the category and description, another tap back. The
 * entry is the activity's current one when the card is made; it and the side shown are kept
 * across recreation.
 */
public class FlashcardFragment extends CardFragment {
    private static final String ARG_BACKGROUND = "background";
    private static final String STATE_ITEM_ID = "item_id";
    private static final String STATE_SHOW_BACK = "show_back";

    private int itemId;
    private boolean showBack;
    private View hintView;

    /** Implemented by the activity that hosts the cards. */
    public interface CardListener {
        /** A swipe on a card: up when goUp, else down. */
        void onCardSwiped(boolean goUp);

        /** The entry the cards are to show. */
        int getCurrentWordId();
    }

    public static FlashcardFragment newInstance(int backgroundDrawableId) {
        FlashcardFragment fragment = new FlashcardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BACKGROUND, backgroundDrawableId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt(STATE_ITEM_ID);
            showBack = savedInstanceState.getBoolean(STATE_SHOW_BACK);
        } else if (getActivity() instanceof CardListener) {
            itemId = ((CardListener) getActivity()).getCurrentWordId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.SINGLE_FLASHCARD, container, false);
        View card = root.findViewById(ViewIds.CARD);
        card.setBackgroundResource(requireArguments().getInt(ARG_BACKGROUND));
        hintView = root.findViewById(ViewIds.CARD_HINT);
        bind(root, itemId);
        showSide();
        listenForSwipes(card);
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ITEM_ID, itemId);
        outState.putBoolean(STATE_SHOW_BACK, showBack);
    }

    @Override
    void onCardTapped() {
        if (item == null) {
            return;
        }
        showBack = !showBack;
        showSide();
    }

    private void showSide() {
        boolean back = showBack && item != null;
        titleView.setVisibility(back ? View.GONE : View.VISIBLE);
        scrollView.setVisibility(back ? View.VISIBLE : View.GONE);
        hintView.setVisibility(item != null && !back ? View.VISIBLE : View.GONE);
    }
}
