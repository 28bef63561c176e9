/*
 * Holds the WordleLetterItem attribute array and each attribute's index in it, for reading the
 * letter view's attributes from a TypedArray.
 */
package res;

import com.bravolor.model.R;

/** Styleable array and indexes of WordleLetterItem. */
public final class StyleableIds {
    public static final int[] WordleLetterItem = R.styleable.WordleLetterItem;
    /**
     * Each index is valid only in a TypedArray obtained with the array above; names drop the
     * attributes' letter prefix, e.g. textColor is letterTextColor.
     */
    public static final int textColor = R.styleable.WordleLetterItem_letterTextColor;
    public static final int backgroundColor = R.styleable.WordleLetterItem_letterBackgroundColor;
    public static final int itemType = R.styleable.WordleLetterItem_letterItemType;
    public static final int itemSizeType = R.styleable.WordleLetterItem_letterSizeType;
    public static final int text = R.styleable.WordleLetterItem_letterText;
    public static final int textSize = R.styleable.WordleLetterItem_letterTextSize;
    public static final int itemValue = R.styleable.WordleLetterItem_letterValue;
}
