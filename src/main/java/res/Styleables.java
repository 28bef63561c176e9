/*
 * Holds ColorHorizontalScrollView's attribute array and the indexes of its itemColors and
 * itemDrawables attributes, valid only in a TypedArray obtained with that array.
 */
package res;

import com.bravolor.model.R;

/** Styleable arrays and indexes of ColorHorizontalScrollView. */
public final class Styleables {
    public static final int[] colorHorizontalScrollViewAttrs = R.styleable.ColorHorizontalScrollView;
    public static final int colorHorizontalScrollViewColors = R.styleable.ColorHorizontalScrollView_itemColors;
    public static final int colorHorizontalScrollViewDrawables = R.styleable.ColorHorizontalScrollView_itemDrawables;
}
