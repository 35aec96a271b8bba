/*
 * Turns touch input into smoothed annotation strokes and draws finished strokes into an offscreen
 * bitmap. onTouchDown starts the shared working path, onTouchMove appends quadratic curves, and
 * finishPath closes the stroke, draws it, and returns an AnnotationPath with a copy of the
 * recorded segments before resetting both. A stroke must run down, then moves, then finish, and
 * createBitmap must come first because finishPath draws into its canvas.
 */
package annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class AnnotationDrawer {
    private AnnotationPath path;

    private float lastX;
    private float lastY;
    private DrawTool tool = DrawTool.NONE;
    private Canvas canvas;
    private Paint strokePaint;
    public float scale = 1.0f;
    public float offsetX;
    public float offsetY;
    /**
     * Records each command applied to path as a serializable segment; only finishPath clears it.
     */
    public ArrayList<PathSegment> segments = new ArrayList<>();
    private Bitmap bitmap;
    private Path circlePath;
    private Paint linePaint;

    public AnnotationDrawer(DrawTool newTool) {
        path = new AnnotationPath(newTool);
        strokePaint = new Paint(Paint.DITHER_FLAG);
        linePaint = new Paint();
        circlePath = new Path();

        linePaint.setAntiAlias(true);
        linePaint.setColor(0xff0000ff);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStrokeWidth(4f);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        setTool(newTool);
    }

    public Paint getStrokePaint() {
        return this.strokePaint;
    }

    public Path getPath() {
        return this.path;
    }

    public void createBitmap(int width, int height, int mScrollX, int mScrollY) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public void setTool(DrawTool newTool) {
        tool = newTool;

        // NONE, TEXT and DEBUG get the green default, while SELECT leaves the paint as it was.
        switch(tool) {
            case HIGHLIGHT:
                strokePaint.setColor(Color.argb(153, 255, 255, 0));
                strokePaint.setStrokeWidth(15);
                break;
            case PENCIL:
                strokePaint.setColor(Color.BLACK);
                strokePaint.setStrokeWidth(5);
                break;
            case SELECT:
                break;
            default:
                strokePaint.setColor(Color.GREEN);
                strokePaint.setStrokeWidth(12);
        }
    }

    public void onTouchMove(float x, float y) {
        final float TOUCH_TOLERANCE = 4;

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are skipped without updating lastX/lastY, so small moves
        // add up until one axis reaches 4.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end point: from
            // (0,0) to (10,2) this adds quadTo(0,0,5,1), recorded as Q [0,0,5,1].
            path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            float xTmp = lastX;
            float yTmp = lastY;
            lastX = x;
            lastY = y;

            PathSegment ps = new PathSegment();
            ps.type = "Q";
            ps.values.add(xTmp);
            ps.values.add(yTmp);
            ps.values.add((x + xTmp) / 2);
            ps.values.add((y + yTmp) / 2);
            segments.add(ps);

            circlePath.reset();
            circlePath.addCircle(lastX, lastY, 30, android.graphics.Path.Direction.CW);
        }
    }

    public void onTouchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;

        PathSegment ps = new PathSegment();
        ps.type = "M";
        ps.values.add(x);
        ps.values.add(y);
        segments.add(ps);
    }

    public AnnotationPath finishPath() {
        AnnotationPath ap;

        // The path ends at the last curve midpoint, so this line reaches the final touch point.
        path.lineTo(lastX, lastY);

        PathSegment ps = new PathSegment();
        ps.type = "L";
        ps.values.add(lastX);
        ps.values.add(lastY);
        segments.add(ps);

        circlePath.reset();
        canvas.drawPath(path, strokePaint);

        // Geometry and segments are copied before path.reset and segments.clear, so the returned
        // path keeps this stroke.
        ap = new AnnotationPath(path, this.tool);
        ap.segments = new ArrayList<>(segments);
        path.reset();
        segments.clear();

        return ap;
    }
}
