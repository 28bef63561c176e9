package com.bravolor.mainmodel.others;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Renders the tags of the description markup that Html.fromHtml leaves to a TagHandler: lists
 * (ul/ol/li; newer systems draw ul/li themselves and pass only ol here), definition lists
 * (dl/dt/dd), code/pre, hr and simple tables (tr/td/th). Other unknown tags are ignored, their
 * text kept. One handler serves one fromHtml call.
 */
public class MyTagHandler implements Html.TagHandler {

    /** Indent per list or definition level, in pixels. */
    private static final int INDENT = 40;

    private static class ListLevel {
        final boolean ordered;
        int count;

        ListLevel(boolean ordered) {
            this.ordered = ordered;
        }
    }

    /** Marks where an open tag began until its closing tag turns it into a real span. */
    private static class Mark {
        final String tag;

        Mark(String tag) {
            this.tag = tag;
        }
    }

    private final Deque<ListLevel> lists = new ArrayDeque<>();
    private int definitionDepth = 0;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase(Locale.ENGLISH)) {
            case "ul":
            case "ol":
                if (opening) {
                    lists.push(new ListLevel(tag.equalsIgnoreCase("ol")));
                } else if (!lists.isEmpty()) {
                    lists.pop();
                }
                startLine(output);
                break;
            case "li":
                if (opening) {
                    startLine(output);
                    ListLevel level = lists.peek();
                    open(output, "li");
                    output.append(level != null && level.ordered ? (++level.count) + ". " : "\u2022 ");
                } else {
                    // A paragraph span has to end at a line end, so the line is ended first.
                    startLine(output);
                    close(output, "li", new LeadingMarginSpan.Standard(INDENT));
                }
                break;
            case "dl":
                startLine(output);
                break;
            case "dt":
                if (opening) {
                    startLine(output);
                    open(output, "dt");
                } else {
                    close(output, "dt", new StyleSpan(Typeface.BOLD));
                    startLine(output);
                }
                break;
            case "dd":
                if (opening) {
                    definitionDepth++;
                    startLine(output);
                    open(output, "dd");
                } else {
                    startLine(output);
                    close(output, "dd", new LeadingMarginSpan.Standard(INDENT * definitionDepth));
                    definitionDepth = Math.max(0, definitionDepth - 1);
                }
                break;
            case "code":
            case "pre":
                boolean block = tag.equalsIgnoreCase("pre");
                if (opening) {
                    if (block) {
                        startLine(output);
                    }
                    open(output, "code");
                } else {
                    close(output, "code", new TypefaceSpan("monospace"));
                    if (block) {
                        startLine(output);
                    }
                }
                break;
            case "hr":
                if (opening) {
                    startLine(output);
                    output.append("\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\n");
                }
                break;
            case "tr":
                startLine(output);
                break;
            case "td":
            case "th":
                boolean header = tag.equalsIgnoreCase("th");
                if (opening) {
                    // Cells after the first of a row are set apart by a tab.
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append('\t');
                    }
                    if (header) {
                        open(output, "th");
                    }
                } else if (header) {
                    close(output, "th", new StyleSpan(Typeface.BOLD));
                }
                break;
            default:
                break;
        }
    }

    /** Starts a new line unless the text is empty or already at the start of one. */
    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private static void open(Editable output, String tag) {
        int len = output.length();
        output.setSpan(new Mark(tag), len, len, Spanned.SPAN_MARK_MARK);
    }

    /** Replaces the latest open mark of tag by span over the text written since. */
    private static void close(Editable output, String tag, Object span) {
        Mark[] marks = output.getSpans(0, output.length(), Mark.class);
        for (int i = marks.length - 1; i >= 0; i--) {
            if (marks[i].tag.equals(tag)) {
                int start = output.getSpanStart(marks[i]);
                output.removeSpan(marks[i]);
                int end = output.length();
                if (end > start) {
                    output.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return;
            }
        }
    }
}
