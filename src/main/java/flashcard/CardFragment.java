package flashcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.Prefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

import ja.lingo.readers.dsl.DslConverter;
import ui.StringIds;
import ui.ViewIds;

/**
 * What the two cards of the single-card screen share: the entry read from the store, its title,
 * category and description put into the card's views, and the vertical swipe, which goes to the
 * hosting activity's CardListener.
 */
abstract class CardFragment extends Fragment {
    /** A fling shorter than this, in dp, is not a swipe. */
    private static final int MIN_SWIPE_DP = 60;

    DictItem item;
    TextView titleView, categoryView, descriptionView;
    View scrollView;

    /** Reads the entry and fills the card views of root; a missing entry gets a short notice. */
    void bind(View root, int itemId) {
        titleView = root.findViewById(ViewIds.CARD_TITLE);
        categoryView = root.findViewById(ViewIds.CARD_CATEGORY);
        descriptionView = root.findViewById(ViewIds.CARD_DESCRIPTION);
        scrollView = root.findViewById(ViewIds.CARD_SCROLL);

        item = DatabaseHelper.newInstance(requireContext(), null).getItem(itemId);
        if (item == null) {
            titleView.setText(StringIds.ITEM_NOT_FOUND);
            categoryView.setVisibility(View.GONE);
            descriptionView.setText("");
            return;
        }
        titleView.setText(item.title);
        if (item.categoryItem != null && item.categoryItem.title != null) {
            categoryView.setVisibility(View.VISIBLE);
            categoryView.setText(item.categoryItem.title);
        } else {
            categoryView.setVisibility(View.GONE);
        }
        descriptionView.setText(Html.fromHtml(description(requireContext(), item)));
    }

    /** The entry's body as HTML: unpacked when the store keeps it compressed, then converted from DSL. */
    static String description(Context context, DictItem item) {
        if (item.body == null) {
            return "";
        }
        String body = "";
        // Only bodies from the shipped data are compressed; edited and added ones are plain.
        if (Prefs.isCompressorSupported(context) && !item.isEdited && !item.isAdded) {
            try {
                body = Helper.decompress(item.body);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            body = new String(item.body, StandardCharsets.UTF_8);
        }
        return body.trim().isEmpty() ? "" : new DslConverter(context).convertBody(item.title, body);
    }

    /** Called on a tap on the card. */
    void onCardTapped() {
    }

    /**
     * Vertical flings on root go to the activity as swipes (up or down). Inside the scrolling
     * description a fling counts only once the text cannot scroll further that way, so reading
     * a long entry still works.
     */
    @SuppressLint("ClickableViewAccessibility")
    void listenForSwipes(View root) {
        final float minDistance = MIN_SWIPE_DP * getResources().getDisplayMetrics().density;
        final GestureDetector detector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onCardTapped();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) {
                    return false;
                }
                float dy = end.getY() - start.getY();
                float dx = end.getX() - start.getX();
                if (Math.abs(dy) < minDistance || Math.abs(dy) < Math.abs(dx)) {
                    return false;
                }
                boolean goUp = dy < 0;
                if (scrollView != null && scrollView.getVisibility() == View.VISIBLE
                        && scrollView.canScrollVertically(goUp ? 1 : -1)) {
                    return false;
                }
                if (getActivity() instanceof FlashcardFragment.CardListener) {
                    ((FlashcardFragment.CardListener) getActivity()).onCardSwiped(goUp);
                }
                return true;
            }
        });
        root.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        if (scrollView != null) {
            scrollView.setOnTouchListener((v, event) -> {
                detector.onTouchEvent(event);
                // the description keeps scrolling
                return false;
            });
        }
    }
}
