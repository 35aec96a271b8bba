/*
 * Groups the open PDF pages with per-page widths, pixel offsets and info, all indexed by page
 * number, and frees them together.
 */
package app.pdf.tile;

import com.radaee.pdf.Page;

import annotation.PageAnnotations;

import java.util.ArrayList;

public class PageSet {
    public ArrayList<Page> pages;//RadaeePDF object
    public ArrayList<Float> widths;
    public ArrayList<Float> offsets;//pixel offsets
    public ArrayList<PageInfo> infos;

    public PageSet(ArrayList<Page> pgs, ArrayList<Float> w, ArrayList<Float> offset, ArrayList<PageInfo> pgInfo, ArrayList<PageAnnotations> pageAnnotations) {
        new ArrayList<>();
        pages = pgs;
        widths = w;
        offsets = offset;
        infos = pgInfo;
    }

    /**
     * Closes every page, then clears and drops each list. The lists are the caller's own
     * references, so they are emptied too, and a second call does nothing.
     */
    public void release() {
        if(pages != null) {
            for(Page p : pages)
                p.Close();

            pages.clear();
        }

        if(widths != null)
            widths.clear();
        if(offsets != null)
            offsets.clear();
        if(infos != null)
            infos.clear();

        pages = null;
        widths = null;
        offsets = null;
        infos = null;
    }
}
