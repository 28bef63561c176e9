package com.bravolor.mainmodel.thirdparty;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.LineBackgroundSpan;
import android.widget.TextView;

/**
 * Line background span that draws a rounded badge behind the characters start..end of the text
 * shown by textView (the "NEW" / "UPDATED" label of a category row). It may be spanned over the
 * whole text: only the part of each line that falls inside start..end gets the badge.
 */
public class LBS implements LineBackgroundSpan {

    private final TextView textView;
    private final int start;
    private final int end;
    private final int color;
    private final RectF rect = new RectF();

    public LBS(TextView textView, int start, int end, int color) {
        this.textView = textView;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        Layout layout = textView.getLayout();
        int from = Math.max(start, lineStart);
        int to = Math.min(end, lineEnd);
        if (layout == null || from >= to) {
            return;
        }
        float x1 = layout.getPrimaryHorizontal(from);
        float x2 = to < lineEnd ? layout.getPrimaryHorizontal(to) : layout.getLineRight(lineNumber);
        float radius = (bottom - top) / 4f;
        rect.set(Math.min(x1, x2), top, Math.max(x1, x2), bottom);
        int oldColor = paint.getColor();
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(oldColor);
    }
}
