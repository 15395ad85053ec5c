/*
 * Before each measure pass, it steps the text size down one pixel at a time from the inflated size
 * until the whole text, measured as a single line, fits the width left after compound padding. It
 * never goes below 8sp, and TextView then measures with the chosen size.
 */
package mts.beecoded.domaingame.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down from the size it was given, until the text fits its
 * width.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private final float maxTextSize;
    private final float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize is in pixels, so the ceiling is the inflated size in px; later setTextSize
        // calls never change this field.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // When the parent sets no width limit, or padding leaves no width, the current size is
        // kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            String text = getText().toString();
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            paint.setTextSize(size);
            // Example: ceiling 48px, floor 24px (8sp at density 3), text too wide until 40px: the
            // loop tries 47, 46 … 40 and stops at 40.
            while (size > minTextSize && paint.measureText(text) > width) {
                size = Math.max(minTextSize, size - 1);
                paint.setTextSize(size);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
