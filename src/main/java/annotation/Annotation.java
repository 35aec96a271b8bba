/*
 * Turns a drawn AnnotationPath into a serializable record whose fields mirror a JSON path object,
 * and turns that record back into a drawable path. The path constructor reads the path's bounds,
 * colour and stroke width. It rewrites each segment relative to the bounds' top-left, scaled by
 * 1.25, and stores left and top as the scaled centre plus fixed offsets. toPath reverses this by
 * replaying the segments, shifting by left and top less half the size, and scaling by 0.8 and
 * translating by 70. toJsonObject writes every field, plus four keys that are always null.
 */
package annotation;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

// Represents a path annotation and its JSON form

public class Annotation implements Serializable {

    public String backgroundColor;

    /**
     * Each PathSegment holds a command letter in type and its numbers in values: two for M and L,
     * and four for Q (control point, then end point).
     */
    @SerializedName("path")
    public ArrayList<PathSegment> path;
    /**
     * toJsonObject writes this as x and y under pathOffset, and no other code in this class reads
     * it.
     */
    public FloatPoint pathOffset;
    /**
     * toPath draws with its color, while toJsonObject writes its value string.
     */
    public ColorValue stroke;
    public String type;

    public float angle;
    public boolean flipX, flipY;
    public float height, left, top, width;
    public float scaleX, scaleY;
    public float opacity;
    public String originX, originY;
    public String strokeLineCap, strokeLineJoin;
    public float strokeMiterLimit, strokeWidth;
    public boolean visible;

    /**
     * Defaults match the path constructor, except that strokeWidth is fixed at 15 and path,
     * pathOffset and stroke stay null. toPath and toJsonObject dereference these, so they must be
     * filled in, for example by Gson, before either is called.
     */
    public Annotation() {
        this.angle = 0;
        this.backgroundColor = "";
        this.flipX = false;
        this.flipY = false;
        this.height = 0;
        this.left = 0;
        this.opacity = 1;
        this.originX = "center";
        this.originY = "center";
        this.scaleX = 1;
        this.scaleY = 1;
        this.strokeLineCap = "round";
        this.strokeLineJoin = "round";
        this.strokeMiterLimit = 10;
        this.strokeWidth = 15f;
        this.top = 0;
        this.type = "path";
        this.visible = true;
        this.width = 0;
    }

    // Fixes offsetting issues and converts into more acceptable format
    public Annotation(AnnotationPath path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        Log.i("Annotation", bounds.toShortString());

        this.angle = 0;
        this.backgroundColor = "";
        this.flipX = false;
        this.flipY = false;
        this.height = bounds.height();
        this.left = bounds.left;
        // The list is shared, not copied, so the loop below also rewrites the source path's
        // segment values.
        this.path = path.segments;
        this.pathOffset = new FloatPoint();
        this.opacity = 1;
        this.originX = "center";
        this.originY = "center";
        this.scaleX = 1;
        this.scaleY = 1;
        this.stroke = new ColorValue();
        int color = path.getPaint().getColor();
        // Alpha is dropped and 24-bit RGB kept. Example: 0x80FF0000 becomes "#ff0000", opaque red.
        this.stroke.setValue(String.format("#%06X", (0xFFFFFF & color)));
        this.strokeLineCap = "round";
        this.strokeLineJoin = "round";
        this.strokeMiterLimit = 10;
        // Stroke width is copied unscaled, although the geometry is scaled by 1.25.
        this.strokeWidth = path.getPaint().getStrokeWidth();
        this.top = bounds.top;
        this.type = "path";
        this.visible = true;
        this.width = bounds.width();

        // Taken from left and top before scaling; toPath adds 70 back after its 0.8 scale.
        float offsetX = 70;
        float offsetY = 70;

        // Make segment coordinates relative to the bounds' top-left, scaled like left and top
        for (PathSegment segment : this.path) {

            // Segments of any other type are left unchanged.
            switch (segment.type) {
                case "M":
                case "L":
                    float x = segment.values.get(0);
                    float y = segment.values.get(1);
                    // Subtract top-left
                    x -= this.left;
                    y -= this.top;
                    // Example: point (150, 130) with bounds left 100, top 100 becomes (62.5, 37.5).
                    x *= 1.25;
                    y *= 1.25;
                    segment.values.set(0, x);
                    segment.values.set(1, y);

                    break;
                // Both the control point and the end point are shifted and scaled the same way as
                // M and L points.
                case "Q":
                    float cx = segment.values.get(0);
                    float cy = segment.values.get(1);
                    float px = segment.values.get(2);
                    float py = segment.values.get(3);

                    cx -= this.left;
                    cx *= 1.25;
                    cy -= this.top;
                    cy *= 1.25;
                    px -= this.left;
                    px *= 1.25;
                    py -= this.top;
                    py *= 1.25;

                    segment.values.set(0, cx);
                    segment.values.set(1, cy);
                    segment.values.set(2, px);
                    segment.values.set(3, py);

                    break;
            }
        }
        this.top -= offsetY;
        this.left -= offsetX;

        // Width and height scale with the segment coordinates, so the half-size added below falls
        // inside the rescaled box.
        this.top = top * 1.25f;
        this.left = left * 1.25f;
        this.height = height * 1.25f;
        this.width = width * 1.25f;

        float offX = 8;
        float offY = -20;


        // Offset after conversion: left and top name the centre, as toPath reads them
        this.top += (this.height / 2.0);
        this.left += (this.width / 2.0);

        // Example: bounds left 100, top 100, width 80, height 40 give left (100 - 70) * 1.25 + 50
        // + 8 = 95.5 and top (100 - 70) * 1.25 + 25 - 20 = 42.5.
        this.left += offX;
        this.top += offY;
    }

    // Converts this annotation into a drawable path object
    public AnnotationPath toPath() {
        // Only the stroke colour and width come from the stored fields; the tool is always NONE.
        AnnotationPath drawPath = new AnnotationPath(DrawTool.NONE);

        // Set Properties
        drawPath.setColor(this.stroke.color);
        drawPath.setStrokeWidth(this.strokeWidth);

        // Draw Segments
        for (PathSegment segment: path) {
            // Unknown commands are logged and skipped, so the other segments still draw.
            switch (segment.type) {
                case "M":
                    // MOVE ABSOLUTE (M)
                    drawPath.moveTo(segment.values.get(0), segment.values.get(1));
                    break;
                case "L":
                    // LINE ABSOLUTE (L)
                    drawPath.lineTo(segment.values.get(0), segment.values.get(1));
                    break;
                case "Q":
                    // Quadratic curve ABSOLUTE
                    drawPath.quadTo(segment.values.get(0), segment.values.get(1),
                            segment.values.get(2), segment.values.get(3));
                    break;
                default:
                    Log.e("Annotation", "Unknown command: " + segment.type);
            }
        }

        // left and top hold the stored centre, so subtracting half the width and height puts the
        // box's top-left at that point before the scale.
        drawPath.offset(this.left, this.top);

        // Shift by half the width and height
        drawPath.offset(-(this.width / 2), -(this.height / 2));

        // The scale by 0.8 about the origin comes first, then the move of 70 right and down.
        // Tracing the constructor's values, a point (x, y) of the source path ends at about (x +
        // 6.4, y - 16).
        Matrix matrix = new Matrix();
        matrix.setScale(0.8f, 0.8f);
        matrix.postTranslate(70, 70);
        drawPath.transform(matrix);

        return drawPath;
    }

    /**
     * Each segment becomes an array of its command letter followed by its numbers, such as ["Q",
     * cx, cy, px, py]. Needs path, pathOffset and stroke to be non-null.
     */
    public JsonObject toJsonObject() {
        JsonObject object = new JsonObject();

        object.addProperty("angle", this.angle);
        object.addProperty("backgroundColor", this.backgroundColor);
        object.add("clipTo", JsonNull.INSTANCE);
        object.add("fill", JsonNull.INSTANCE);
        object.addProperty("flipX", this.flipX);
        object.addProperty("flipY", this.flipY);
        object.addProperty("height", this.height);
        object.addProperty("left", this.left);

        // Process path segments
        JsonArray pathArray = new JsonArray();
        for (PathSegment p : this.path) {
            JsonArray segment = new JsonArray();

            // Add type (Path Command)
            segment.add(p.type);
            // Add path values
            for (Float value : p.values) {
                segment.add(value);
            }

            pathArray.add(segment);
        }
        object.add("path", pathArray);

        // Process Path Offset
        JsonObject pathOffset = new JsonObject();
        pathOffset.addProperty("x", this.pathOffset.x);
        pathOffset.addProperty("y", this.pathOffset.y);
        object.add("pathOffset", pathOffset);

        object.addProperty("opacity", this.opacity);
        object.addProperty("originX", this.originX);
        object.addProperty("originY", this.originY);
        object.addProperty("scaleX", this.scaleX);
        object.addProperty("scaleY", this.scaleY);


        object.add("shadow", JsonNull.INSTANCE);

        // Process stroke
        object.addProperty("stroke", this.stroke.value);

        // Stroke Dash Array
        object.add("strokeDashArray", JsonNull.INSTANCE);

        object.addProperty("strokeLineCap", this.strokeLineCap);
        object.addProperty("strokeLineJoin", this.strokeLineJoin);
        object.addProperty("strokeMiterLimit", this.strokeMiterLimit);
        object.addProperty("strokeWidth", this.strokeWidth);
        object.addProperty("top", this.top);
        object.addProperty("type", this.type);
        object.addProperty("visible", this.visible);
        object.addProperty("width", this.width);


        return object;
    }
}
