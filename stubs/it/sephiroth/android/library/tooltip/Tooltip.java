package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stands in for the tooltip library it.sephiroth.android.library.tooltip (not served), with only
 * the members this app calls. It shows the text in a small popup above (or below, for
 * Gravity.BOTTOM) its anchor, drawn with the given style (background, text colour, padding), at
 * most maxWidth pixels wide. With TOUCH_ANYWHERE_CONSUME a touch anywhere closes it (and is used
 * up); a timeout above 0 closes it after that many milliseconds. The arrow and the dimming overlay
 * of the real library are not drawn.
 */
public final class Tooltip {

    private Tooltip() {
    }

    public enum Gravity {TOP, BOTTOM}

    /** When the tooltip closes by touch; only the policy the app uses is here. */
    public static final class ClosePolicy {
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy();

        private ClosePolicy() {
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        long timeout;
        CharSequence text = "";
        int maxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            this.text = resources.getText(resId);
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** The arrow is not drawn by this stand-in. */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        /** The overlay is not drawn by this stand-in. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder builder;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            TextView textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    popup.dismiss();
                    return true;
                }
            });
        }

        public void show() {
            View anchor = builder.anchor;
            if (anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
            int y = builder.gravity == Gravity.BOTTOM ? 0
                    : -(anchor.getHeight() + content.getMeasuredHeight());
            popup.showAsDropDown(anchor, x, y);
            if (builder.timeout > 0) {
                anchor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                }, builder.timeout);
            }
        }
    }
}
