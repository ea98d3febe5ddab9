/*
 * Sizes caption text and draws it into bitmaps. A cell of fixed area is derived from an aspect
 * value, and padding fractions of that cell give the usable box. findFitWithin first raises and
 * then lowers a font size until measureTextBox reports that the unwrapped lines fit. renderAutoFit
 * converts that result into pixel padding and calls renderText, which wraps with fitLayout, paints
 * an optional background and draws centered lines through drawLayout. All size limits are the
 * static bases multiplied by scaleFactor.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quavovik.pocketvideo.model.DPTextInfo;

public class StickerTextRenderer {
    static float lineSpacing = 1.33f;

    // Scale applied to the base text sizes and the reference width
    static float scaleFactor            = 1.5f;
    /**
     * With the 1.5 scale this gives a 720-pixel reference side for computeCellSize.
     */
    static float referenceWidth         = 480f;
    /**
     * Once scaled, the min and max text sizes become 60 and 270.
     */
    static float minTextSizeBase        = 40f;
    static float maxTextSizeBase        = 180f;
    /**
     * Caps the character count in findFitWithin and renderAutoFit.
     */
    static int   maxCharCount           = 20;

    public static int getMaxTextSize() {
        return (int) (maxTextSizeBase*scaleFactor);
    }

    /**
     * Returns a width and height whose product is always (referenceWidth*scaleFactor)² and whose
     * ratio is canvasWidth, e.g. 4 gives sqrt(518400/4)=360, so 1440 by 360, and 1 gives 720 by
     * 720.
     */
    public static PointF computeCellSize(float canvasWidth){
        float screenSize = referenceWidth*scaleFactor;
        float cellSize = (float)Math.sqrt((double)(screenSize*screenSize)/(canvasWidth*1));
        return new PointF(canvasWidth*cellSize, 1*cellSize);
    }

    /**
     * Measures the text at size cellWidth, with lines split only at newlines because a max width
     * of 0 turns off wrapping. Returns (-1, -1) if either side exceeds its limit, else the
     * measured box; a cellWidth of 0 becomes the max text size.
     */
    static PointF measureTextBox(String text, Typeface face, float cellWidth, int charCount, int maxWidth, int maxHeight) {
        Paint p = new Paint();
        p.setTypeface(face);
        if(cellWidth == 0)  cellWidth = getMaxTextSize();

        String[] tokens = text.split("\n");
        TextLayout layout = new TextLayout(cellWidth);
        layout.layout(p, tokens, 0);

        float w = layout.maxLineWidth;
        float h = layout.totalHeight;

        return w > maxWidth || h > maxHeight ? new PointF(-1, -1) : new PointF(w, h);
    }

    /**
     * Tries sizes from max down to min+1 one at a time, wrapping to width, and stops at the first
     * layout whose height and widest line both fit. If none fits, the min+1 layout is returned; if
     * max is not above min, the loop never runs and null is returned.
     */
    private static TextLayout fitLayout(String[] tokens, int width, int height, int max, int min, Paint p){
        TextLayout layout = null;

        for(int tryWidth = max; tryWidth > min; tryWidth--){
            p.setTextSize(tryWidth);
            layout = new TextLayout(tryWidth);

            layout.layout(p, tokens, width);

            if(height >= layout.totalHeight && width >= layout.maxLineWidth) break;
        }

        return layout;
    }

    static FontFit findFit(String text, Typeface face, float cellWidth, RectF padding){
        return findFitWithin(text, face, cellWidth, padding, getMaxTextSize());
    }

    static FontFit findFitWithin(String text, Typeface face, float canvasWidth, RectF padding, int max){
        PointF cellSize = computeCellSize(canvasWidth);
        // Padding is given as fractions of the cell, so 0.1 on each side of a 720 cell leaves 0.8
        // of it, a 576-pixel limit.
        float usableW = 1 - padding.left - padding.right;
        float usableH = 1 - padding.top - padding.bottom;
        float maxW = cellSize.x*usableW;
        float maxH = cellSize.y*usableH;

        boolean bumping;

        int   fontSize = max;

        int    graphCount = characterCount(text);

        // characterCount delegates to countGraphemes, so the comparison always holds and any count
        // above 20 becomes 20.
        if(countGraphemes(text) == graphCount && graphCount > maxCharCount)
            graphCount = maxCharCount;
        bumping = true;
        while(bumping){
            // grow the font size while the text still fits
            if(!(measureTextBox(text, face, fontSize, graphCount, (int)maxW, (int)maxH).x <= 0)){
                fontSize = fontSize + 5;
                // The climb is capped at the max text size.
                if(fontSize >= getMaxTextSize()){
                    bumping = false;
                    fontSize = getMaxTextSize();
                }
            }else{
                bumping = false;
            }
        }

        // the size is lowered before each measurement
        while(--fontSize >= getMinTextSize()){
            PointF result = measureTextBox(text, face, fontSize, graphCount, (int)maxW, (int)maxH);


            if(result.x > 0 && result.y > 0){
                FontFit fit = new FontFit();
                fit.fontSize = fontSize;
                fit.bounds = result;

                return fit;
            }
        }

        // No size from the min upward fits, so a zero size and empty bounds tell renderAutoFit to
        // fall back.
        FontFit fit = new FontFit();
        fit.fontSize = 0;
        fit.bounds = new PointF(0f, 0f);
        return fit;
    }

    /**
     * Counts characters in UTF-16 text: a surrogate pair counts once, two regional indicators
     * (four chars) count as one flag, and lone low surrogates and U+20E3 add nothing. For example,
     * a flag followed by "ab" counts 3.
     */
    static Integer countGraphemes(String text) {
        int length = text.length();
        Integer count = 0;

        for (Integer curIndex = 0; curIndex < length; curIndex++) {
            char c1 = text.charAt(curIndex);

            if ('\uD83C' == c1) { // Lead surrogate of the regional indicator symbols; two of them form one flag

                // Looks ahead only within the text, so a lone lead surrogate or indicator at the end
                // counts as one.
                char c2 = curIndex + 1 < length ? text.charAt(curIndex + 1) : 0;

                if (('\uDDE6' <= c2 && c2 <= '\uDDFF') && curIndex + 3 < length && ('\uD83C' == text.charAt(curIndex + 2))) {

                    char c3 = text.charAt(curIndex + 3);
                    // When the second symbol is also a regional indicator, the index moves past
                    // all four chars; otherwise it skips only the first pair.
                    if ('\uDDE6' <= c3 && c3 <= '\uDDFF')
                        curIndex += 3;
                    else
                        curIndex += 1;

                } else
                    curIndex += 1;

                count++;
            } else if (('\uD800' <= c1 && c1 <= '\uDBFF')) {// Lead
                curIndex += 1;
                count++;
            } else if ('\uDC00' <= c1 && c1 <= '\uDFFF') {// Low surrogates
                // not counted
            } else if ('\u20E3' == c1) {
                // not counted
            } else {
                count++;
            }
        }

        return count;
    }


    /**
     * Drawing starts at the first baseline, top plus ascent, with each line centered in width; a
     * line as wide as width or wider falls back to its layout offset. Each later baseline sits one
     * lineSpacing lower.
     */
    private void drawLayout(Canvas canvas, int width, TextLayout layout, Paint paint, int fg, int bg, float top, float left){
        String[] lines = layout.getLines();
        float curY = top + layout.ascent;

        paint.setAntiAlias(true);
        paint.setTextSize(layout.textSize);

        float textSize = layout.textSize;

        for(int i = 0; i < lines.length; i++){
            String line = lines[i];

            float lineWidth = paint.measureText(line);
            float curX = layout.lineOffsets[i];
            curX = (width - lineWidth)/2;
            if(!(curX > 0f)) curX = layout.lineOffsets[i];

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fg);
            canvas.drawText(line, curX + left, curY, paint);

            curY += layout.lineSpacing;
        }
    }

    public static int getMinTextSize() {
        return (int) (minTextSizeBase*scaleFactor);
    }

    static int characterCount(String text){
        return countGraphemes(text);
    }
    public Bitmap renderText(String text, Typeface face, float cellWidth, int width, int height, RectF padding, int fg, int bg){
        // Odd dimensions are rounded up to even, e.g. 301 becomes 302.
        if(width%2 == 1) width++;
        if(height%2 == 1) height++;

        String[]    lines   = text.split("\n");
        Paint       paint = new Paint();
        paint.setTypeface(face);

        // fitLayout picks the font size here, wrapping the lines to width and height.
        TextLayout  layout = fitLayout(lines, width, height, getMaxTextSize(), getMinTextSize(), paint);

        // Padding is in pixels here and enlarges the bitmap around the text area.
        int texWidth = (int)(width + padding.left + padding.right);
        int texHeight = (int)(height + padding.top + padding.bottom);
        Bitmap tmp = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tmp);
        // A background rectangle is drawn only when bg is not transparent.
        if(bg != Color.TRANSPARENT) {
            Paint bgColor = new Paint();
            bgColor.setColor(bg);
            bgColor.setStyle(Paint.Style.FILL);
            c.drawRect(0, 0, texWidth, texHeight, bgColor);
        }
        drawLayout(c, width, layout, paint, fg, bg, padding.top, padding.left);

        return tmp;
    }

    /**
     * Finds the largest fitting size, converts fractional padding into pixels of the cell and
     * renders. info.fontSize gets the size found, or 0 when the fallback render was used.
     */
    public Bitmap renderAutoFit(String text, Typeface face, int color, int backgroundColor, float cellWidth, RectF padding, boolean isSticker, int maxTextSize, DPTextInfo info){
        if (maxTextSize <= 0) {
            maxTextSize = getMaxTextSize();
        }
        int     graphCount = characterCount(text);
        if(countGraphemes(text) == graphCount && graphCount > maxCharCount)
            graphCount = maxCharCount;

        Bitmap textFrame = null;
        int     fontSize;

        PointF  cellSize = computeCellSize(cellWidth);
        float usableW = 1 - padding.left - padding.right;
        float usableH = 1 - padding.top - padding.bottom;
        float maxW = cellSize.x*usableW;
        float maxH = cellSize.y*usableH;

        RectF cellPadding = new RectF();
        cellPadding.left   = cellSize.x*padding.left;
        cellPadding.right  = cellSize.x*padding.right;
        cellPadding.top    = cellSize.y*padding.top;
        cellPadding.bottom = cellSize.y*padding.bottom;

        FontFit fit        = findFitWithin(text, face, cellWidth, padding, maxTextSize);

        if(fit.fontSize > 0){
            int textHeight = (int)fit.bounds.y;
            fontSize    = fit.fontSize;
            float size = fontSize*1f;
            if(!isSticker) {
                // Centers the text block vertically by splitting the unused height, e.g. maxH 600
                // and textHeight 200 add 200 to both the top and bottom padding.
                cellPadding.top = cellPadding.top + (maxH - textHeight) / 2;
                cellPadding.bottom = cellPadding.bottom + (maxH - textHeight) / 2;
            }
            textFrame = renderText(text, face, size, (int)maxW, textHeight, cellPadding, color, backgroundColor);
        }

        // Reached when findFitWithin found no size; the whole cell is then rendered with its pixel
        // padding.
        if(textFrame == null) {
            textFrame = renderText(text, face, getMinTextSize(), (int)cellSize.x, (int)cellSize.y, cellPadding, color, backgroundColor);
        }

        info.fontSize = fit.fontSize;

        return textFrame;
    }
}
