/*
 * Draws the drawer arrow, then a red circle with centred white text over its top right corner. The
 * badge is drawn only while it is enabled and the text is non-null and non-empty. Both setters
 * invalidate the drawable so the change is redrawn.
 */
package com.lannolix.eprintgo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;

/**
 * The toolbar's drawer arrow with a round count badge in its top right corner.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private boolean enabled = true;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.md_red_700));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!enabled || text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // The radius is a quarter of the width, so the circle touches the top and right edges.
        // With 48-wide bounds the radius is 12 and the centre is at (right - 12, top + 12).
        float radius = bounds.width() / 4f;
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        canvas.drawCircle(x, y, radius, backgroundPaint);
        // Text size follows the radius: 16.8 for a radius of 12.
        textPaint.setTextSize(radius * 1.4f);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text is centred vertically on the circle.
        canvas.drawText(text, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateSelf();
    }
}
