/*
 * Draws a battery icon scaled from a 216 by 99 design grid onto the view's current width and
 * height. The body outline and the terminal cap come first. A fill bar follows, with its length
 * and colour set by batteryLevel. On top of that sits either a charging bolt, when the level is
 * negative, or an optional percent label. Every draw step shares one Paint and one RectF, so each
 * step sets the colour and style it needs before drawing. setBatteryLevel stores the value and
 * posts a redraw.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dralebex.dralebex.StyleableAttributes;

public class BatteryLevelView extends View {
    private int trackColor = -10066330;
    private int lowColor = -131072;
    private int midColor = -33024;
    private int highColor = -16711935;
    private int boltColor = -16777216;
    private int outlineColor = -1;
    private int textColor = -1;
    /**
     * A negative level selects the charging look. The initial -0.0f does not count as negative,
     * because -0.0f < 0 is false, so by default the bar is drawn at zero length.
     */
    private float batteryLevel = -0.0f;
    private boolean showText = false;
    /**
     * Levels at or below lowThreshold use lowColor, levels up to midThreshold use midColor, and
     * anything above uses highColor.
     */
    private float lowThreshold = 0.1f;
    private float midThreshold = 0.2f;
    private RectF bounds;
    private Paint paint;

    public BatteryLevelView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The label is the level times 100, truncated, so 0.456 shows "45". It is centred over the
     * body only, not the cap. The baseline is shifted by half of descent plus ascent so the glyphs
     * sit vertically centred.
     */
    private void drawPercentText(Canvas canvas, float level) {
        String levelText = String.valueOf((int) (level * 100f));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(this.textColor);
        paint.setTextSize(this.getHeight() * 80 / 99f);
        // This uses integer arithmetic: a width of 216 gives 203 / 2 = 101.
        int x = this.getWidth() * 203 / 216 / 2;
        int y = (int) ((this.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(levelText, x, y, paint);
    }

    /**
     * Builds a six-point bolt on the design grid. It first strokes thick round-capped edges in
     * outlineColor, then fills the same polygon in boltColor over them, so only the outer half of
     * each stroke stays visible as a border. The Paint is left in FILL style afterwards.
     */
    private void drawBolt(Canvas canvas) {
        paint.setStrokeWidth(this.getHeight() * 12f / 99f);
        paint.setColor(this.outlineColor);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Outline paths
        Point p1 = new Point(this.getWidth() * 115 / 216, this.getHeight() * 5 / 99);
        Point p2 = new Point(this.getWidth() * 105 / 216, this.getHeight() * 43 / 99);
        Point p3 = new Point(this.getWidth() * 134 / 216, this.getHeight() * 43 / 99);
        Point p4 = new Point(this.getWidth() * 89 / 216, this.getHeight() * 94 / 99);
        Point p5 = new Point(this.getWidth() * 99 / 216, this.getHeight() * 56 / 99);
        Point p6 = new Point(this.getWidth() * 70 / 216, this.getHeight() * 56 / 99);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        canvas.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
        canvas.drawLine(p3.x, p3.y, p4.x, p4.y, paint);
        canvas.drawLine(p4.x, p4.y, p5.x, p5.y, paint);
        canvas.drawLine(p5.x, p5.y, p6.x, p6.y, paint);
        canvas.drawLine(p6.x, p6.y, p1.x, p1.y, paint);

        // Body path
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.boltColor);
        paint.setStrokeWidth(this.getHeight() * 6f / 99f);
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p4.x, p4.y);
        path.lineTo(p5.x, p5.y);
        path.lineTo(p6.x, p6.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Only values above 1 are clamped; draw never passes a negative value here. The bar is inset
     * on every side by 14/99 of the height. For a 216 by 99 view the inset is 14, the usable width
     * is 203 - 28 = 175, and a level of 0.5 gives right = 14 + 87.5 = 101.5.
     */
    private void drawLevel(Canvas canvas, float level) {
        paint.setStyle(Paint.Style.FILL);
        if (level > 1) {
            level = 1;
        }

        if (level <= this.lowThreshold) {
            paint.setColor(this.lowColor);
        } else if (level <= this.midThreshold) {
            paint.setColor(this.midColor);
        } else {
            paint.setColor(this.highColor);
        }

        float radius = this.getHeight() * 14f / 99f;
        float innerRadius = radius;
        float width = ((this.getWidth() * 203f / 216f) - radius) - innerRadius;

        float right = innerRadius + (width * level);
        this.bounds.set(innerRadius, radius, right, this.getHeight() - radius);
        float rx = this.getHeight() * 8f / 99f;
        float ry = this.getHeight() * 8f / 99f;
        canvas.drawRoundRect(this.bounds, rx, ry, paint);
    }

    /**
     * The stroked body rectangle is inset by half the stroke width so the whole stroke stays
     * inside the view. It ends at 203/216 of the width. The cap is a filled arc from -55 to +55
     * degrees, centred on the rightmost 42/216 of the width and the middle 42/99 of the height.
     * Because useCenter is false, it fills as a segment in trackColor.
     */
    private void drawOutline(Canvas canvas) {
        float outlineWidth = this.getHeight() * 8f / 99f;
        float rx = this.getHeight() * 14f / 99f;
        float ry = this.getHeight() * 14f / 99f;
        paint.setStrokeWidth(outlineWidth);
        paint.setColor(this.trackColor);
        paint.setStyle(Paint.Style.STROKE);

        this.bounds.set(outlineWidth / 2f, outlineWidth / 2f, this.getWidth() * 203 / 216f - (outlineWidth / 2f), (float) this.getHeight() - (outlineWidth / 2f));
        canvas.drawRoundRect(this.bounds, rx, ry, paint);

        paint.setStyle(Paint.Style.FILL);
        float arcWidth = (float) this.getWidth() * 42f / 216f;
        float arcHeight = this.getHeight() * 42f / 99f;
        this.bounds.set((float) this.getWidth() - arcWidth, ((float) this.getHeight() - arcHeight) / 2f, (float) this.getWidth(), (float) this.getHeight() - (((float) this.getHeight() - arcHeight) / 2f));
        canvas.drawArc(this.bounds, -55f, 110f, false, paint);
    }

    /**
     * Both the Paint and the RectF must exist before any draw method runs, so the constructor
     * calls this.
     */
    private void initPaints() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.bounds = new RectF();
    }

    /**
     * Later steps paint over earlier ones. A negative level draws a full bar and then the bolt.
     * Otherwise it draws the real level and, if enabled, the label.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        this.drawOutline(canvas);
        if (this.batteryLevel < 0) {
            this.drawLevel(canvas, 1f);
            this.drawBolt(canvas);
        } else {
            this.drawLevel(canvas, this.batteryLevel);
            if (this.showText) {
                this.drawPercentText(canvas, this.batteryLevel);
            }
        }
    }

    /**
     * postInvalidate lets this be called from a non-UI thread. Values above 1 fill the bar fully,
     * while the label still shows the raw value, so 1.2 shows "120".
     */
    public void setBatteryLevel(float level) {
        this.batteryLevel = level;
        this.postInvalidate();
    }

    /**
     * Reads attributes by index from attrsGroup21. The defaults match the field initialisers,
     * except that textColor falls back to the track colour value and batteryLevel falls back to 0.
     * initPaints runs last.
     */
    public BatteryLevelView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, StyleableAttributes.attrsGroup21, n, 0);
        this.trackColor = typedArray.getInt(7, -10066330);
        this.highColor = typedArray.getInt(4, -16711935);
        this.midColor = typedArray.getInt(6, -33024);
        this.lowColor = typedArray.getInt(5, -131072);
        this.boltColor = typedArray.getInt(2, -16777216);
        this.outlineColor = typedArray.getInt(3, -1);
        this.textColor = typedArray.getInt(1, -10066330);
        this.batteryLevel = typedArray.getFloat(0, 0f);
        // The fallback is the field's current value, which is false.
        this.showText = typedArray.getBoolean(8, showText);
        typedArray.recycle();
        this.initPaints();
    }
}
