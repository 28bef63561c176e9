package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the chart library is not served): turns a slice's
 * value into the text drawn on it.
 */
public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
