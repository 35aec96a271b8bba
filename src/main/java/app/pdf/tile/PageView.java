/*
 * Shows one page of a PageSet and its annotations. onSizeChanged renders the page into a bitmap
 * sized to the view and allocates a transparent layer for the AnnotationController. onDraw draws
 * the page bitmap, then redraws every annotation into the cleared layer. Touches reach the
 * controller only while a tool other than NONE is chosen and a layer exists. A finished touch, or
 * a deletion of the selection, is reported to the listener. release drops the bitmaps; it is
 * called before each new render and by whoever removes the view.
 */
package app.pdf.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.BMP;

import annotation.AnnotationController;
import annotation.DrawTool;
import annotation.PageAnnotations;

/**
 * One page of a PageSet on the screen: its PageSlot, drawn to fit the view, and then the page's
 * annotations through an AnnotationController, which takes the touches while a tool is chosen. The
 * controller, given with the page's annotations already set, may outlive the view.
 */
@SuppressLint("ViewConstructor")
public class PageView extends View {
    /**
     * AnnotationController's matrix puts what it draws this far below the point that was touched,
     * so its layer is drawn this much higher.
     */
    private static final int CONTROLLER_OFFSET_Y = 200;

    /**
     * The view itself is passed, so the listener can read its index and its annotations.
     */
    public interface OnAnnotationsChangedListener {
        void onAnnotationsChanged(PageView view);
    }

    private final PageSet pageSet;
    private final int index;
    private final float pageWidth;
    private final float pageHeight;
    private final AnnotationController controller;
    private final OnAnnotationsChangedListener listener;
    private PageAnnotations pageAnnotations;
    private PageSlot slot;
    private Bitmap pageBitmap;
    private BMP pageBmp;
    private Bitmap layer;
    private Canvas layerCanvas;

    public PageView(Context context, PageSet pageSet, int index, float pageWidth, float pageHeight,
                    PageAnnotations pageAnnotations, AnnotationController controller, DrawTool tool,
                    OnAnnotationsChangedListener listener) {
        super(context);
        this.pageSet = pageSet;
        this.index = index;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.listener = listener;
        this.pageAnnotations = pageAnnotations;
        this.controller = controller;
        setBackgroundColor(Color.WHITE);
        // The controller may outlive this view, so the tool given here replaces whatever tool it
        // held before.
        setTool(tool);
    }

    public int getIndex() {
        return index;
    }

    public PageAnnotations getPageAnnotations() {
        return pageAnnotations;
    }

    public void setPageAnnotations(PageAnnotations pageAnnotations) {
        this.pageAnnotations = pageAnnotations;
        // The controller gets the new data too; otherwise it would go on drawing and editing the
        // old annotations.
        controller.setPageData(pageAnnotations);
        invalidate();
    }

    public void setTool(DrawTool tool) {
        controller.setTool(tool);
    }

    public void deleteSelected() {
        // Nothing is selected, so nothing changes and the listener is not told.
        if (controller.getSelected() != null) {
            controller.deleteSelected();
            invalidate();
            listener.onAnnotationsChanged(this);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The old slot and bitmaps are released before new ones are made. At zero size none are
        // made, so onDraw draws nothing and touches are refused.
        release();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The page is fitted inside the view and keeps its aspect ratio. For example, a 600 by 800
        // page in a 1200 by 1200 view gets min(2, 1.5) = 1.5 and is drawn 900 by 1200.
        float scale = Math.min(width / pageWidth, height / pageHeight);
        slot = new PageSlot(pageSet, index, scale, 0, 0, width, height);
        slot.startRender();
        // The slot is rendered before it is drawn into the BMP that wraps pageBitmap.
        slot.render();
        pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pageBmp = new BMP(pageBitmap);
        slot.drawAt(pageBmp, 0, 0);
        // The layer is CONTROLLER_OFFSET_Y taller, so strokes drawn that far low still fit. A
        // 1000-high view gets a 1200-high layer, drawn at -200 so that rows 200 to 1199 cover the
        // view.
        layer = Bitmap.createBitmap(width, height + CONTROLLER_OFFSET_Y, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
        // Scale 1 and zero offsets let the controller work in view pixels, which match the raw
        // touch coordinates passed in onTouchEvent.
        controller.setBounds(width, height, 0, 0);
        controller.setViewport(1, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap == null) {
            return;
        }
        canvas.drawBitmap(pageBitmap, 0, 0, null);
        // The controller redraws all strokes each frame, so the layer is cleared first or moved
        // and deleted strokes would stay visible.
        layer.eraseColor(Color.TRANSPARENT);
        controller.draw(layerCanvas, 1, 0, 0, getResources().getDisplayMetrics().density);
        canvas.drawBitmap(layer, 0, -CONTROLLER_OFFSET_Y, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent take the gesture, so swiping between pages works while
        // no tool is chosen.
        if (controller.getTool() == DrawTool.NONE || layer == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Once a stroke starts, the parent may no longer take the gesture over as a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                controller.onTouchDown(event.getX(), event.getY(), 1, 0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                controller.onTouchMove(event.getX(), event.getY(), 1, 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                controller.onTouchUp();
                // Every ACTION_UP is reported, so each finished stroke or selection change gets
                // saved.
                listener.onAnnotationsChanged(this);
                break;
            default:
                break;
        }
        // Redrawing on every handled event shows a stroke while it is being drawn.
        invalidate();
        return true;
    }

    /**
     * Frees the page's bitmaps.
     */
    public void release() {
        // Clearing layer also makes onTouchEvent refuse touches until the next size change.
        if (slot != null) {
            slot.releaseBitmap();
            slot = null;
        }
        pageBitmap = null;
        layer = null;
    }
}
