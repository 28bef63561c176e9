package flashcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.LayoutIds;

/**
 * The entry card of the single-card screen: title, category and the whole description. A swipe
 * up or down on it moves on (FlashcardFragment.CardListener of the activity).
 */
public class WordFragment extends CardFragment {
    private static final String ARG_ITEM_ID = "item_id";

    public static WordFragment newInstance(int itemId) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.SINGLE_WORD_CARD, container, false);
        bind(root, requireArguments().getInt(ARG_ITEM_ID));
        listenForSwipes(root);
        return root;
    }
}
