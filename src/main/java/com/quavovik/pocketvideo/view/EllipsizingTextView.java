package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that does its own ellipsizing: the full text is kept aside and trimmed at word
 * boundaries to fit the last set max lines, ending with "...".
 */
public class EllipsizingTextView extends TextView {
    private final List<EllipsisListener> listeners = new ArrayList<EllipsisListener>();

    private boolean needsEllipsize;
    private boolean ellipsized;
    /**
     * True only while ellipsize() calls setText, so onTextChanged does not overwrite fullText with
     * the shortened text.
     */
    private boolean settingText;

    /**
     * -1 means setMaxLines was never called; ellipsize() then shows the full text unchanged.
     */
    private int maxLines = -1;
    private String fullText;
    private float lineSpacingMultiplier = 1.0F;
    private float lineSpacingExtra = 0.0F;

    public interface EllipsisListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The fields' initializers ran after the super constructor applied the layout's
        // attributes, so the values it set are read back.
        maxLines = super.getMaxLines();
        lineSpacingMultiplier = getLineSpacingMultiplier();
        lineSpacingExtra = getLineSpacingExtra();
    }

    /**
     * Lays the text out at the content width, with the same line spacing as the view, so the line
     * count matches what gets drawn.
     */
    private Layout createLayout(String text) {
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra,
                false);
    }

    private void ellipsize() {
        final int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Cuts at the end of the last allowed line, e.g. with 2 max lines it keeps text up
                // to getLineEnd(1).
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops whole words until the text plus "..." fits; a single word with no space is
                // kept and the loop stops.
                while (createLayout(workingText + "...").getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + "...";
                ellipsized = true;
            }
        }
        // Skipping an unchanged setText avoids another text change and redraw on every draw.
        if (!workingText.equals(getText())) {
            settingText = true;
            try {
                setText(workingText);
            } finally {
                settingText = false;
            }
        }
        needsEllipsize = false;
        // Listeners hear only when the ellipsized state flips, not on every pass.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (EllipsisListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    /**
     * Ellipsizing is done by this view itself, so the requested mode is ignored. If setMaxLines
     * hasn't been called, no ellipsizing is done.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // The super call keeps TextView's own line limit in step; the copy here is what
        // ellipsize() reads.
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        needsEllipsize = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Kept here because createLayout needs the same values TextView uses for drawing.
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;
        super.setLineSpacing(add, mult);
    }

    /**
     * Ellipsizes here, when the view has its width, before the text is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsize) {
            // Turn off the standard ellipsis so only our own is shown
            super.setEllipsize(null);

            ellipsize();
        }

        super.onDraw(canvas);
    }

    /**
     * Set "needsEllipsize" to true when the text changed so
     * ellipsis is performed again.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!settingText) {
            // Keep the full text; changes made by ellipsize() itself are skipped
            fullText = text.toString();
            needsEllipsize = true;
        }
    }
}
