package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart's PieChart (the chart library is not served): a pie of the data
 * set's entries drawn on the canvas, with a hole holding the centre text, the formatted values on
 * the slices, entry labels when enabled and a legend row of colours and labels underneath. The
 * animation grows the slices from nothing. No touch handling.
 */
public class PieChart extends View {
    private static final float HOLE_RADIUS = 0.5f;

    private PieData data;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private boolean drawEntryLabels = true;
    private final Description description = new Description();
    private float phase = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    /** Centre text size in sp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
        invalidate();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /**
     * The description is kept but never drawn in this stub, unlike MPAndroidChart, which draws its
     * description text in a corner by default.
     */
    public Description getDescription() {
        return description;
    }

    /** Grows the slices from nothing over the longer of the two durations (ms). */
    public void animateXY(int durationX, int durationY) {
        // A single phase covers both axes here, whereas MPAndroidChart animates its X and Y phases
        // separately, each over its own duration.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws a blank view, while MPAndroidChart draws its no-data text.
        if (data == null || data.getDataSet() == null) return;
        PieDataSet set = data.getDataSet();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getValue());

        float legendHeight = px(TypedValue.COMPLEX_UNIT_SP, 14f) * 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight;
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float gap = px(TypedValue.COMPLEX_UNIT_DIP, set.getSliceSpace());
        float gapAngle = (float) Math.toDegrees(gap / radius);
        float angle = 270f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f * phase;
            if (sweep <= 0f) continue;
            slicePaint.setColor(set.getColor(i));
            float drawn = sweep > gapAngle * 2 && sweep < 360f ? sweep - gapAngle : sweep;
            canvas.drawArc(oval, angle, drawn, true, slicePaint);

            double middle = Math.toRadians(angle + sweep / 2f);
            float textRadius = radius * (1f + HOLE_RADIUS) / 2f;
            float tx = cx + (float) (textRadius * Math.cos(middle));
            float ty = cy + (float) (textRadius * Math.sin(middle));
            textPaint.setColor(data.getValueTextColor());
            textPaint.setTextSize(px(TypedValue.COMPLEX_UNIT_DIP, data.getValueTextSize()));
            canvas.drawText(data.getValueFormatter().getFormattedValue(entry.getValue()), tx, ty, textPaint);
            if (drawEntryLabels && entry.getLabel() != null)
                canvas.drawText(entry.getLabel(), tx, ty + textPaint.getTextSize(), textPaint);
            angle += sweep;
        }

        slicePaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * HOLE_RADIUS, slicePaint);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(px(TypedValue.COMPLEX_UNIT_SP, centerTextSize));
        canvas.drawText(centerText.toString(), cx, cy + textPaint.getTextSize() / 3f, textPaint);

        // legend: a colour square and the label of each entry, in one row under the pie
        float legendTextSize = px(TypedValue.COMPLEX_UNIT_SP, 12f);
        textPaint.setTextSize(legendTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.DKGRAY);
        float x = getPaddingLeft();
        float y = getHeight() - getPaddingBottom() - legendHeight / 3f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            if (label == null) continue;
            slicePaint.setColor(set.getColor(i));
            canvas.drawRect(x, y - legendTextSize, x + legendTextSize, y, slicePaint);
            x += legendTextSize * 1.5f;
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + legendTextSize * 2;
        }
    }
}
