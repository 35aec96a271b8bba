/*
 * A Path that carries its own paint chosen from the tool, the recorded segment list and a
 * selection flag. Selection only changes the colour that getPaint returns, and hit testing uses
 * the padded bounding box rather than the stroke itself.
 */
package annotation;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

public class AnnotationPath extends Path {
    private int color;
    private Paint paint;
    public boolean selected = false;
    public ArrayList<PathSegment> segments = new ArrayList<>();

    /**
     * Copies src's geometry but not its segments, colour or selection, and
     * AnnotationDrawer.finishPath sets segments afterwards.
     */
    public AnnotationPath(AnnotationPath src, DrawTool tool) {
        super(src);
        initPaint(tool);
    }

    public AnnotationPath(DrawTool tool) {
        initPaint(tool);
    }

    private void initPaint(DrawTool tool) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        switch (tool) {
            case PENCIL:
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(5);
                break;
            case HIGHLIGHT:
                paint.setColor(Color.argb(153, 255, 255, 0));
                paint.setStrokeWidth(15);
                break;
            default:
                paint.setColor(Color.GREEN);
                paint.setStrokeWidth(12);
        }

        // Keeps the tool colour so getPaint can restore it after the selection highlight.
        this.color = paint.getColor();
    }

    public boolean containsPoint(float x, float y) {
        RectF tempRect = new RectF();
        this.computeBounds(tempRect, true);
        int padding = 10;
        int lf = (int)tempRect.left - padding;
        int to = (int)tempRect.top - padding;
        int rt = (int)tempRect.right + padding;
        int bm = (int)tempRect.bottom + padding;

        Log.i("AnnotationPath", "LT: " + Integer.toString(lf) + ", " + Integer.toString(to));
        Log.i("AnnotationPath", "RB: " + Integer.toString(rt) + ", " + Integer.toString(bm));

        // The box is widened by 10 on each side after truncating to int: a bounds left of 20.7
        // gives 10, so x = 10 still hits.
        return (x >= lf && x <= rt) && (y >= to && y <= bm);
    }

    public Paint getPaint() {
        // This changes the shared paint on every call, applying either the selected blue or the
        // stored colour.
        paint.setColor(selected ? Color.rgb(0, 183, 235) : color);
        return paint;
    }

    public void setColor(int newColor) {
        paint.setColor(newColor);
        this.color = newColor;
    }

    public void setStrokeWidth(float newWidth) {
        paint.setStrokeWidth(newWidth);
    }
}
