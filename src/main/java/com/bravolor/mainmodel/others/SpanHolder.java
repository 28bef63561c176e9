package com.bravolor.mainmodel.others;

/**
 * One span of a text as it was attached: its range, its flags and the span object itself.
 */
public class SpanHolder {
    public int start;
    public int end;
    public int flags;
    public Object span;

    public SpanHolder(int start, int end, int flags, Object span) {
        this.start = start;
        this.end = end;
        this.flags = flags;
        this.span = span;
    }
}
