/*
 * Describes one swipe button by its text, text size, colours and padding, built through Builder
 * and fixed afterwards. getWidth tells the swipe code how much room the button needs. draw paints
 * the background and centred text into whatever rectangle it is given. A new Paint is made on each
 * measure and draw.
 */
package swipe;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** One button shown under a swiped list row. */
public class ButtonLabel {
    private final String text;
    private final float textSize;
    private final int textColor;
    private final int backgroundColor;
    private final int padding;

    /**
     * The builder values are copied, so later builder changes do not affect a built label. Unset
     * values stay 0, which means a text size of 0 and transparent colours.
     */
    private ButtonLabel(Builder builder) {
        this.text = builder.text;
        this.textSize = builder.textSize;
        this.textColor = builder.textColor;
        this.backgroundColor = builder.backgroundColor;
        this.padding = builder.padding;
    }

    private Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /** Text width plus the padding on both sides, in pixels. */
    float getWidth() {
        // Example: text measuring 60 px with padding 12 gives 84. A null text measures as empty,
        // giving just 24.
        return textPaint().measureText(text == null ? "" : text) + 2 * padding;
    }

    void draw(Canvas canvas, RectF rect) {
        Paint background = new Paint();
        background.setColor(backgroundColor);
        canvas.drawRect(rect, background);
        // A null text still gets its background drawn.
        if (text != null) {
            Paint paint = textPaint();
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their mean puts the middle
            // of the glyphs on the rectangle's centre line.
            float baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, rect.centerX(), baseline, paint);
        }
    }

    public static class Builder {
        private String text;
        private float textSize;
        private int textColor;
        private int backgroundColor;
        private int padding;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /** In pixels. */
        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /** Horizontal padding on each side of the text, in pixels. */
        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public ButtonLabel build() {
            return new ButtonLabel(this);
        }
    }
}
