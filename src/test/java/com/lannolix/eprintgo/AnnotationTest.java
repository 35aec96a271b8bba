/*
 * Checks the annotation data path. A stroke drawn through AnnotationDrawer is written out by
 * PageAnnotations.toJsonObject and read back with a Gson that has the two custom deserializers
 * registered. A stroke rebuilt from an Annotation keeps its size and length. Colour strings parse
 * to packed ARGB ints. AnnotationController's touch calls add, select, move and delete entries in
 * the PageAnnotations it was handed. Native graphics mode makes Path bounds and PathMeasure
 * lengths real numbers rather than stubs.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import annotation.Annotation;
import annotation.AnnotationController;
import annotation.AnnotationDrawer;
import annotation.AnnotationPath;
import annotation.ColorValue;
import annotation.ColorValueDeserializer;
import annotation.DrawTool;
import annotation.PageAnnotations;
import annotation.PathSegment;
import annotation.PathSegmentListDeserializer;

/**
 * The conversions and the editing that annotating rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationTest {
    /**
     * The anonymous TypeToken subclass captures the full generic type, so the path deserializer is
     * registered for ArrayList<PathSegment> itself and not for raw lists.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ColorValue.class, new ColorValueDeserializer())
            .registerTypeAdapter(new TypeToken<ArrayList<PathSegment>>() {}.getType(), new PathSegmentListDeserializer())
            .create();

    @Test
    public void aStrokeGoesToJsonAndBackUnchanged() {
        AnnotationDrawer drawer = new AnnotationDrawer(DrawTool.HIGHLIGHT);
        // The drawing area is sized before any touch, and 400 by 400 at offset 0, 0 holds every
        // point used below.
        drawer.createBitmap(400, 400, 0, 0);
        drawer.onTouchDown(100, 120);
        drawer.onTouchMove(150, 140);
        drawer.onTouchMove(220, 180);
        PageAnnotations page = new PageAnnotations();
        Annotation stroke = new Annotation(drawer.finishPath());
        page.annotations.add(stroke);

        // The round trip goes through the JSON text, so the result is checked against what the
        // deserializers rebuild, not the same objects.
        PageAnnotations back = gson.fromJson(page.toJsonObject().toString(), PageAnnotations.class);
        Annotation read = back.annotations.get(0);
        assertEquals(stroke.left, read.left, 0.001f);
        assertEquals(stroke.top, read.top, 0.001f);
        assertEquals(stroke.width, read.width, 0.001f);
        assertEquals(stroke.height, read.height, 0.001f);
        // The highlight tool is expected to give a 15-pixel yellow stroke, and the colour must
        // survive as both its string and its packed int.
        assertEquals(15f, read.strokeWidth, 0f);
        assertEquals("#ffff00", read.stroke.value);
        assertEquals(Color.YELLOW, read.stroke.color);
        assertEquals(stroke.path.size(), read.path.size());
        for (int i = 0; i < stroke.path.size(); i++) {
            assertEquals(stroke.path.get(i).type, read.path.get(i).type);
            assertEquals(stroke.path.get(i).values, read.path.get(i).values);
        }
        RectF bounds = new RectF();
        read.toPath().computeBounds(bounds, true);
        // Only overlap with the touched rectangle is required, since the rebuilt path may sit at
        // an offset from where it was drawn.
        assertTrue(bounds.toShortString(), bounds.intersects(100, 120, 220, 180));
    }

    @Test
    public void aSavedStrokeIsRedrawnWithItsShapeAndSizeAndOneShiftWhateverItsSize() {
        // The touch points span 200 by 60 for the first stroke and 30 by 30 for the second, so any
        // offset that grew with size would show as differing shifts.
        float[][] strokes = {{100, 120, 150, 140, 220, 180, 300, 180}, {400, 400, 410, 420, 430, 430}};
        PointF[] shifts = new PointF[strokes.length];
        for (int s = 0; s < strokes.length; s++) {
            float[] points = strokes[s];
            AnnotationDrawer drawer = new AnnotationDrawer(DrawTool.PENCIL);
            drawer.createBitmap(600, 600, 0, 0);
            drawer.onTouchDown(points[0], points[1]);
            // Coordinates come in x, y pairs, and the first pair was already used for the touch
            // down.
            for (int i = 2; i < points.length; i += 2) drawer.onTouchMove(points[i], points[i + 1]);
            AnnotationPath drawn = drawer.finishPath();
            RectF was = new RectF();
            drawn.computeBounds(was, true);
            float length = new PathMeasure(drawn, false).getLength();

            AnnotationPath redrawn = new Annotation(drawn).toPath();
            RectF bounds = new RectF();
            redrawn.computeBounds(bounds, true);
            assertEquals(was.width(), bounds.width(), 0.5f);
            assertEquals(was.height(), bounds.height(), 0.5f);
            assertEquals(length, new PathMeasure(redrawn, false).getLength(), 0.5f);
            // The shift between drawn and rebuilt bounds is recorded per stroke, and the final
            // asserts require the two to match within 0.5.
            shifts[s] = new PointF(bounds.left - was.left, bounds.top - was.top);
        }
        assertEquals(shifts[0].x, shifts[1].x, 0.5f);
        assertEquals(shifts[0].y, shifts[1].y, 0.5f);
    }

    @Test
    public void colourValuesReadShortHexRgbaAndFallBackToRed() {
        // Each short-hex digit is doubled and full alpha is added, so #ABC becomes 0xFFAABBCC. In
        // rgba, alpha 0.5 of 255 is 127.5 and is expected as 127. A name such as blue is expected
        // to fall back to opaque red.
        assertEquals(0xFFAABBCC, gson.fromJson("\"#ABC\"", ColorValue.class).color);
        assertEquals(Color.argb(127, 255, 0, 0), gson.fromJson("\"rgba(255, 0, 0, 0.5)\"", ColorValue.class).color);
        assertEquals(0xFFFF0000, gson.fromJson("\"blue\"", ColorValue.class).color);
    }

    /**
     * Gives the controller one drag: a down, a move to the midpoint (110, 50 for 20, 50 to 200,
     * 50), a move to the end, then an up, with the same 1, 0, 0 that setViewport receives.
     */
    private static void stroke(AnnotationController controller, float x0, float y0, float x1, float y1) {
        controller.onTouchDown(x0, y0, 1, 0, 0);
        controller.onTouchMove((x0 + x1) / 2, (y0 + y1) / 2, 1, 0, 0);
        controller.onTouchMove(x1, y1, 1, 0, 0);
        controller.onTouchUp();
    }

    @Test
    public void controllerSelectsMovesAndDeletesKeepingThePageDataInStep() {
        AnnotationController controller = new AnnotationController();
        PageAnnotations page = new PageAnnotations();
        // Page data, bounds, viewport and tool are all set before the first touch.
        controller.setPageData(page);
        controller.setBounds(400, 600, 0, 0);
        controller.setViewport(1, 0, 0);
        controller.setTool(DrawTool.PENCIL);
        stroke(controller, 20, 50, 200, 50);
        stroke(controller, 20, 300, 200, 300);
        // Each finished stroke is appended to the page's list in drawing order.
        assertEquals(2, page.annotations.size());
        Annotation first = page.annotations.get(0);
        Annotation second = page.annotations.get(1);

        controller.setTool(DrawTool.SELECT);
        // The point 100, 300 lies on the second line, so the selecting touch reports a hit.
        assertTrue(controller.onTouchDown(100, 300, 1, 0, 0));
        float top = second.top;
        controller.onTouchMove(100, 340, 1, 0, 0);
        controller.onTouchUp();
        // A 40-pixel drag raises the stored top by 50. Meanwhile the selected path's top follows
        // the finger to 340.
        assertEquals(top + 50, second.top, 0.01f);
        RectF bounds = new RectF();
        controller.getSelected().computeBounds(bounds, true);
        assertEquals(340, bounds.top, 0.5f);
        // Touched again elsewhere on the line, it moves only by the new drag
        float left = second.left;
        // Touching the moved line at a new x and dragging 20 down adds 25 to the stored top, 75 in
        // all, and leaves left unchanged, so earlier drags are not applied again.
        assertTrue(controller.onTouchDown(150, 340, 1, 0, 0));
        controller.onTouchMove(150, 360, 1, 0, 0);
        controller.onTouchUp();
        assertEquals(left, second.left, 0.01f);
        assertEquals(top + 75, second.top, 0.01f);
        controller.getSelected().computeBounds(bounds, true);
        assertEquals(360, bounds.top, 0.5f);

        // A touch at the far corner hits no line and clears the selection.
        controller.onTouchDown(380, 580, 1, 0, 0);
        assertNull(controller.getSelected());
        // The second line now lies at y 360, so touching there selects it again for deletion. The
        // first annotation must remain as the same instance.
        controller.onTouchDown(100, 360, 1, 0, 0);
        controller.onTouchUp();
        controller.deleteSelected();
        assertEquals(1, page.annotations.size());
        assertSame(first, page.annotations.get(0));
        assertNull(controller.getSelected());
    }
}
