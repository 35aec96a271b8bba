package app.pdf.tile;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PageSlot {//AKA tile
    private int index;//corresponds with index of page in document
    public Page page;//corresponds with PDF page
    private PageSet pages;//page set of the document
    private boolean active;
    /**
     * 0 means idle or started, -1 means cancelled, 1 means rendered.
     */
    private int state;
    private DIB bitmap;//used to draw page to canvas, i.e. the screen
    private int width;//width of tile container for page
    private int height;//height of tile container for page
    private int originY;//vertical offset of the page on the canvas
    private int originX;//horizontal offset of the page on the canvas
    private float scale;//pdf-to-screen scale

    protected PageSlot(PageSet set, int index, float scale, int offsetY, int offsetX, int tileWidth, int tileHeight) {
        pages = set;
        this.index = index;
        page = null;
        this.scale = scale;
        originY = offsetY;
        originX = offsetX;
        width = tileWidth;
        height = tileHeight;
        bitmap = null;
        state = 0;
        active = false;
    }

    /**
     * Copies placement only; the copy starts with no page, no bitmap and state 0.
     */
    @Override
    protected final PageSlot clone() {
        return new PageSlot(pages, index, scale, originY, originX, width, height);
    }

    protected void releaseBitmap() {
        if( bitmap != null ) bitmap.Free();
        state = 0;
        bitmap = null;
        page = null;
        active = false;
    }

    protected final void drawAt(BMP bmp, int origX, int origY )
    {
        // Without a rendered bitmap, the tile area is filled with opaque white.
        if( active && bitmap != null ) bitmap.DrawToBmp(bmp, origX, origY);
        else bmp.DrawRect(0xffffffff, origX, origY, width, height, 0x01);
    }

    protected final void drawScaled(BMP bmp, int x, int y, int w, int h)
    {
        if( active && bitmap != null ) bitmap.DrawToBmp2(bmp, x, y, w, h);
        else bmp.DrawRect(0xffffffff, x, y, w, h, 0x01);
    }

    protected final boolean cancelRender()
    {
        if( active )
        {
            active = false;
            // A finished render (state 1) keeps its state. Otherwise render sees -1 and stops.
            if( state <= 0 )
                state = -1;
            if( page != null ) page.RenderCancel();
            return true;
        }
        return false;
    }

    protected final boolean isReady()
    {
        // True when the slot was never started, or was started and finished.
        return (!active && state == 0) || (active && state > 0);
    }

    @Override
    protected void finalize() throws Throwable
    {
        releaseBitmap();
        super.finalize();
    }

    protected final int getHeight()
    {
        return height;
    }

    public final int getIndex()
    {
        return index;
    }

    protected final int getWidth()
    {
        return width;
    }

    protected final int getOffsetY()
    {
        return originY;
    }

    protected final int getOffsetX()
    {
        return originX;
    }

    protected final boolean isBusy()
    {
        // Any held bitmap counts as busy, even after cancelRender; releaseBitmap clears it.
        return active || state != 0 || bitmap != null;
    }

    protected void render()
    {
        DIB tmp_bmp = new DIB();//bitmap container for the tile
        PageInfo pageInfo = pages.infos.get(index);
        int targetPgWidth = (int) Float.parseFloat(pageInfo.width);
        int targetPgHeight = (int) Float.parseFloat(pageInfo.height);

        tmp_bmp.CreateOrResize(width, height);

        // State is rechecked after each step, so a cancel between steps ends the render. From the
        // second check on, the bitmap stays held until releaseBitmap.
        if( state < 0 )//negative state means rendering was cancelled
        {
            tmp_bmp.Free();//free the bitmap
            return;
        }

        page = pages.pages.get(index);
        page.RenderPrepare(tmp_bmp);
        bitmap = tmp_bmp;

        if( state < 0 )
        {
            return;
        }

        //position the page at its horizontal offset
        float off_x = pages.offsets.get(index) - (targetPgWidth / 2);
        // off_x halves the width with integer division: offset 500 and width 301 give 500 - 150 =
        // 350. The height below is halved in float.
        float pgOffsetLeft = off_x * scale - originX;
        float pgOffsetBottom = -originY - (targetPgHeight / 2.0f) * scale;
        Matrix mat = new Matrix(scale, -scale, pgOffsetBottom, pgOffsetLeft);//uniform scaling, vertical reflection

        //draw page into the bitmap
        page.Render(tmp_bmp, mat);
        mat.Destroy();

        if( state < 0 )
        {
            return;
        }

        state = 1;
    }

    protected final boolean isRendering()
    {
        return active && state > 0;
    }

    protected final boolean startRender()
    {
        // Only an inactive slot starts. Resetting state clears an earlier -1.
        if( !active )
        {
            active = true;
            state = 0;
            return true;
        }
        else return false;
    }
}
