package com.quavovik.pocketvideo.sticker;

import android.graphics.Paint;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *  Class to perform text layout over multiple lines.
 *
 */
public class TextLayout {

    /** Locale to use for line breaking. */
    private static Locale locale = Locale.US;

    /** Line breaker to perform text wrapping where needed */
    private final BreakIterator lineBreaker = BreakIterator.getLineInstance(locale);

    /** The lines of text that this layout consists of. */
    List<String> lines = new ArrayList<String>();

    /** Stores the horizontal line offset of each line */
    float[] lineOffsets;

    /** The computed height of the entire text layout when drawn */
    float totalHeight;

    /** The width of the longest line */
    float maxLineWidth;

    /** The computed line height for lines in this layout */
    float lineHeight;

    /** The leading to use between lines in this layout */
    float lineSpacing;

    /** The computed ascent for text in this layout */
    float ascent;

    /** The computed descent for text in this layout */
    float descent;

    /** The size of the text in this layout */
    float textSize;

    TextLayout(float textSize){
        this.textSize = textSize;
    }

    /** Private buffer to use when a segment fits on a line without being split */
    private String[] singleLineBuffer = new String[1];

    /**
     * Top of a line: the first line starts at 0, the second at one lineHeight, later ones add
     * lineSpacing each; with lineCount passed in this gives the total height.
     */
    private float lineTop(int line, Paint p){
        if(line == 0){
            return 0;
        } else{
            return lineHeight + (line - 1)*lineSpacing;
        }
    }

    // computes the width of each line and the maximum line width
    private float measureLines(Paint p){
        int lineCount = lines.size();
        float[] lineWidths = new float[lineCount];
        // Offsets are sized to the current line list, so measureLines must run after all wrapping.
        lineOffsets = new float[lineCount];

        float maxWidth = 0;
        for(int l = 0; l < lineCount; l++){
            float w = measureWidth(lines.get(l), p);
            lineWidths[l] = w;
            if(w > maxWidth) maxWidth = w;
        }

        // compute reference offset -- that will horizontally center the text
        for(int l = 0; l < lineCount; l++){
            // Center offset: with max 100 and a line of 60, the line starts at 20.
            lineOffsets[l] = (maxWidth - lineWidths[l]) * 0.5f;
        }

        return maxWidth;
    }

    private float measureWidth(String line, Paint p){
        return p.measureText(line);
    }

    // Text wrapping process works as follows:
    // First current portion of the text is split into logical units, for the Latin script
    // these correspond to words.
    // Next these units are broken up into smaller pieces if they exceed the maximum
    // allowable size for the line. For the Latin script this implies that words
    // are split when they are too large, for scripts such as Chinese this implies
    // that text is broken when there are no spaces, at the level of individual
    // characters.
    // In at least some cases a unit that was not originally wider than the maximum line
    // size can still trigger word wrapping. This is valid behavior for the Latin
    // script.
    private void wrapLine(Paint p, String line, float maxLineWidth){

        // maxLineWidth of 0 means that this call is used to split each line into a new line,
        // without doing any wrapping
        if(maxLineWidth == 0f){
            lines.add(line);
            return;
        }

        StringBuilder unwrapped     = new StringBuilder();
        StringBuilder wrapped       = new StringBuilder();
        lineBreaker.setText(line);

        // Walks break opportunities, so each segment is a word with its trailing space.
        int start   = lineBreaker.first();
        int end     = lineBreaker.next();

        while(end != BreakIterator.DONE){
            String segment = line.substring(start, end);
            start = end;

            float segmentWidth = measureWidth(segment, p);

            String[] units;
            // A segment wider than a whole line is split into single chars so it can break
            // mid-word.
            if(segmentWidth > maxLineWidth){
                units = splitChars(segment);
            }else{
                // Reuses one array to avoid allocating per segment; its contents change on every
                // pass.
                singleLineBuffer[0] = segment;
                units = singleLineBuffer;
            }

            for(String unit : units){
                unwrapped.append(unit);

                // When adding the unit overflows, the text so far becomes a line and the unit
                // starts the next one.
                if(measureWidth(unwrapped.toString(), p) > maxLineWidth){
                    String contents = wrapped.toString();
                    lines.add(contents);
                    unwrapped = new StringBuilder();
                    wrapped = new StringBuilder();
                    unwrapped.append(unit);
                }

                wrapped.append(unit);
            }

            end = lineBreaker.next();
        }

        if(wrapped.length() > 0){
            String contents = wrapped.toString();
            lines.add(contents);
        }
    }

    private String[] splitChars(String text){
        char[] chars = text.toCharArray();
        String[] result = new String[chars.length];

        for(int i = 0; i < result.length; i++)
            result[i] = String.valueOf(chars[i]);

        return result;
    }

    /**
     * Lines accumulate across calls, so each layout should use a fresh TextLayout.
     */
    void layout(Paint p, String[] pieces, float maxWidth){
        p.setTextSize(textSize);

        for(int i = 0; i < pieces.length; i++)
            wrapLine(p, pieces[i], maxWidth);

        Paint.FontMetrics metrics = p.getFontMetrics();
        ascent      = Math.abs(metrics.ascent);
        descent     = Math.abs(metrics.descent);
        lineHeight  = ascent + descent;
        // Spacing equals line height, so N lines take N*lineHeight total.
        lineSpacing = 1*lineHeight;

        maxLineWidth   = measureLines(p);
        totalHeight = lineTop(lines.size(), p);
    }

    String[] getLines(){
        return lines.toArray(new String[lines.size()]);
    }
}
