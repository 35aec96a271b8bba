package annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public class AnnotationController {
    /*
    Handler for annotation-related touch motion events
     */

    // Reference to currently selected drawing tool
    private DrawTool tool = DrawTool.NONE;

    // Current page data
    private PageAnnotations pageData;

    // Drawable paths of the page's annotations
    private ArrayList<AnnotationPath> annotations = new ArrayList<>();

    // Paint controller
    private AnnotationDrawer renderer;

    // Touch state flags
    private boolean selectionMade = false;
    public boolean enabled = true;
    private boolean suppressNextUp = false;
    private boolean dragged = false;

    // Store last touch position
    private float lastX = 0;
    private float lastY = 0;

    public AnnotationController() {

        pageData = new PageAnnotations();

        renderer = new AnnotationDrawer(tool);
    }

    /**
     * Uses the ratio to renderer.scale, not the raw scale. The x translation is -viewportX,
     * unscaled. Example: ratio 2 and viewportY 0 give a y offset of -59*2+200 = 82; ratio 1 gives
     * 200.
     */
    private Matrix createMatrix(float scale, float viewportX, float viewportY) {
        // Scaling relative to default, rather than scaling from default
        float matrixScale = scale / renderer.scale;

        float matrixOffsetY = -viewportY;
        // This is an exact float comparison; a ratio merely near 1 takes the -59 branch.
        float offset = matrixScale == 1 ? 0 : -59;
        matrixOffsetY += offset * matrixScale;
        matrixOffsetY += 200;

        // Scale the Matrix
        float matrixValues[] = {
            matrixScale, 0, -viewportX,
            0, matrixScale, matrixOffsetY,
            0, 0, 1
        };

        // Apply Matrix
        Matrix matrix = new Matrix();
        matrix.setValues(matrixValues);

        return matrix;
    }

    /**
     * Relies on annotations and pageData.annotations staying index-aligned. setPageData and
     * onTouchUp add to both in the same order.
     */
    public void deleteSelected() {
        AnnotationPath path = getSelected();
        if (path != null) {
            int i = annotations.indexOf(path);
            annotations.remove(path);
            pageData.annotations.remove(i);
        }
    }

    public DrawTool getTool() {
        return tool;
    }

    public void setBounds(int width, int height, int left, int top) {
        renderer.createBitmap(width, height, left, top);
    }

    public void draw(Canvas canvas, float scale, float viewportX, float viewportY, float density) {

        // When disabled, neither the active path nor the saved annotations are drawn.
        if (!enabled)
            return;

        // Apply Matrix
        Matrix matrix = createMatrix(scale, viewportX, viewportY);
        // This replaces the canvas's current matrix rather than concatenating onto it.
        canvas.setMatrix(matrix);

        // Draw Current Active Path
        Path path = renderer.getPath();
        // The active path is drawn first, so saved annotations paint over it.
        canvas.drawPath(path, renderer.getStrokePaint());

        // Draw all annotations currently applied
        for (AnnotationPath p : annotations) {
            canvas.drawPath(p, p.getPaint());
        }
    }

    public AnnotationPath getSelected() {
        AnnotationPath selected = null;
        // Several paths can be selected at once. The first one in list order is returned.
        for (AnnotationPath p : annotations) {
            if (p.selected) {
                selected = p;
                break;
            }
        }
        return selected;
    }

    public void setPageData(PageAnnotations pageData) {
        // Refresh
        this.pageData = pageData;
        annotations.clear(); // Clear current annotations to avoid duplicates

        // Load parsed annotations
        for (Annotation annotation : pageData.annotations) {
            // Each parsed annotation needs stroke and path set, or toPath throws.
            AnnotationPath p = annotation.toPath();
            annotations.add(p);
        }
    }

    public void setViewport(float scale, float viewportX, float viewportY) {

        // createMatrix divides by this scale, so it must not be zero.
        renderer.scale = scale;

        renderer.offsetX = viewportX;
        renderer.offsetY = viewportY;
    }

    public void setTool(DrawTool tool) {
        this.tool = tool;
        renderer.setTool(tool);
    }

    /**
     * Maps the screen point back with the inverse of the draw matrix, then applies the same y
     * correction as onTouchDown.
     */
    public void onTouchMove(float x, float y, float scale, float viewportX, float viewportY) {

        Matrix matrix = createMatrix(scale, viewportX, viewportY);
        Matrix invMatrix = new Matrix();
        // A singular matrix, as at scale 0, makes invert return false and leaves invMatrix as
        // identity.
        matrix.invert(invMatrix);

        float yOffset = scale / renderer.scale;

        // Basic translation
        float[] poly = { x, y };
        invMatrix.mapPoints(poly);
        x = poly[0];
        y = poly[1];
        double yScale = (double) yOffset;
        // The ratio range picks a fixed y shift, and this table must match onTouchDown's. A ratio
        // of exactly 1 adds 200; below 1 or from 4 up adds 59.
        if (yScale > 1 && yScale < 1.5)
            y += 170;
        else if (yScale >= 1.5 && yScale < 2)
            y += 120;
        else if (yScale >= 2 && yScale < 2.5)
            y += 100;
        else if (yScale >= 2.5 && yScale < 3)
            y += 80;
        else if (yScale >= 3 && yScale < 3.5)
            y += 70;
        else if (yScale >= 3.5 && yScale < 4)
            y += 65;
        else if (yScale == 1)
            y += 200;
        else
            y += 59;

        if (this.tool == DrawTool.SELECT) {
            Log.i("AnnotationController", "MOVE");

            AnnotationPath selected = getSelected();
            if (selected != null) {

                // Calculate Offset
                float dx = x - this.lastX;
                float dy = y - this.lastY;
                this.lastX = x;
                this.lastY = y;

                // This makes the next onTouchUp commit nothing and clear the flag.
                this.dragged = true;
                selected.offset(dx, dy);
                // The page data moves with it; toPath draws left and top at 0.8 of their size.
                Annotation moved = pageData.annotations.get(annotations.indexOf(selected));
                moved.left += dx * 1.25f;
                moved.top += dy * 1.25f;
            }
        } else if (this.tool == DrawTool.PENCIL || this.tool == DrawTool.HIGHLIGHT) {
            renderer.onTouchMove(x, y);
        }
    }

    public boolean onTouchDown(float x, float y, float scale, float viewportX, float viewportY) {

        Log.i("AnnotationController", "Start");
        Log.i("AnnotationController", "("+Float.toString(x)+", "+Float.toString(y)+")");

        // Reset selection status; a suppressed up holds only for the touch that set it
        selectionMade = false;
        suppressNextUp = false;

        Matrix matrix = createMatrix(scale, viewportX, viewportY);
        Matrix invMatrix = new Matrix();
        matrix.invert(invMatrix);

        float yOffset = scale / renderer.scale;

        // Basic translation
        float[] poly = { x, y };
        invMatrix.mapPoints(poly);
        x = poly[0];
        y = poly[1];
        double yDouble = (double) yOffset;
        if (yDouble > 1 && yDouble < 1.5)
            y += 170;
        else if (yDouble >= 1.5 && yDouble < 2)
            y += 120;
        else if (yDouble >= 2 && yDouble < 2.5)
            y += 100;
        else if (yDouble >= 2.5 && yDouble < 3)
            y += 80;
        else if (yDouble >= 3 && yDouble < 3.5)
            y += 70;
        else if (yDouble >= 3.5 && yDouble < 4)
            y += 65;
        else if (yDouble == 1)
            y += 200;
        else
            y += 59;

        // Touching the selected item keeps it selected, and a drag moves it from this point
        AnnotationPath selected = getSelected();
        if (selected != null && selected.containsPoint(x, y)) {
            this.lastX = x;
            this.lastY = y;
            return true;
        }

        // The selection is recorded before the loop below clears it.
        boolean selectedItem = (getSelected() != null);

        // Clear selection
        for (AnnotationPath p : annotations)
            p.selected = false;

        // A touch outside the selected item only clears the selection
        if (selectedItem) {
            // This touch's up must not commit the renderer's path; the next down clears the flag.
            suppressNextUp = true;
            return true;
        }

        if (this.tool == DrawTool.SELECT) {
            for (AnnotationPath p : annotations) {
                // Every path containing the point is selected, not only the topmost one.
                if (p.containsPoint(x, y)) {
                    Log.i("AnnotationController", "INTERSECT");

                    p.selected = true;
                    selectionMade = true;
                    this.lastX = x;
                    this.lastY = y;
                }
            }
            return true;
        } else if (this.tool == DrawTool.PENCIL || this.tool == DrawTool.HIGHLIGHT) {
            // Allow draw if no selection made
            if (!selectionMade) {
                renderer.onTouchDown(x, y);
            }
            return true;
        }
        // Tools that neither select nor draw leave the touch unhandled.
        return false;
    }

    public void onTouchUp() {
        // An up that ends a selection or a drag commits nothing. dragged is reset here, while
        // selectionMade is reset on the next down.
        if (selectionMade || dragged) {
            dragged = false;
            return;
        }

        if (this.tool == DrawTool.PENCIL || this.tool == DrawTool.HIGHLIGHT) {
            // Prevent drawing on top of existing item
            AnnotationPath selected = getSelected();
            if (selected != null || suppressNextUp) {
                suppressNextUp = false;
                return;
            }
            Log.i("AnnotationController", "UP");
            // Finish last path
            AnnotationPath finalPath = renderer.finishPath();
            // The path is added to both lists here, keeping their indices aligned.
            annotations.add(finalPath);

            // Keep the serializable form in the page data
            Annotation an = new Annotation(finalPath);
            pageData.annotations.add(an);
        }
    }
}
