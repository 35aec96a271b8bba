/*
 * Steps through a document's pages to find the next or previous page with matches for the query,
 * keeping the open page, its finder, the hit count and the current hit index between calls. search
 * moves backwards when dir is negative and forwards otherwise, closing each page without hits
 * before opening the next. It returns 1 with the page and finder left open when a hit is found. It
 * returns 0 after releasing them once the search passes the document's end or is stopped.
 */
package app.pdf.tile;

import android.graphics.Paint;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

public class TextSearcher {
    private String query = null;
    private boolean matchCase = false;
    private boolean wholeWord = false;
    private int page_idx = -1;
    private int idx = -1;
    private int cnt = 0;
    private Page pg = null;
    private Document doc = null;
    private Page.Finder result = null;
    private int dir = 0;
    private boolean stopped = true;
    private boolean waiting = false;
    private Paint paint_search = null;
    private Paint paint_select = null;

    protected TextSearcher()
    {
        paint_search = new Paint();
        int clr = Global.findPrimaryColor;
        // Unpacks the packed ARGB int byte by byte: 0x80FF0000 gives alpha 128, red 255, green 0
        // and blue 0.
        paint_search.setARGB( clr >> 24 & 0xff, clr >> 16 & 0xff, clr >> 8 & 0xff, clr & 0xff );
        paint_search.setStyle( Paint.Style.FILL );
        paint_select = new Paint();
        clr = Global.selColor;
        paint_select.setARGB( clr >> 24 & 0xff, clr >> 16 & 0xff, clr >> 8 & 0xff, clr & 0xff );
        paint_select.setStyle( Paint.Style.FILL );
    }

    /**
     * synchronized is required because notify must hold this object's monitor, and it wakes a
     * thread waiting on the searcher when waiting is set.
     */
    private synchronized void notifyIfWaiting()
    {
        if( waiting )
            notify();
    }

    protected int search()
    {
        int ret = 1;
        int numpg = doc.GetPageCount();//page count
        if( dir < 0 )
        {
            // If the open page still has a hit at idx, the loop does not run and 1 is returned at
            // once, because idx itself is not moved here.
            while( (pg == null || idx < 0) && page_idx >= 0 && !stopped )
            {
                if( pg == null )
                {
                    // Clamps a start index past the end to the last page, and starts at that
                    // page's last hit.
                    if( page_idx >= numpg ) page_idx = numpg - 1;
                    pg = doc.GetPage(page_idx);
                    pg.ObjsStart();
                    result = pg.FindOpen(query, matchCase, wholeWord);
                    if( result == null ) cnt = 0;
                    else cnt = result.GetCount();
                    idx = cnt - 1;
                }
                if( idx < 0 )
                {
                    if( result != null )
                    {
                        result.Close();
                        result = null;
                    }
                    pg.Close();
                    pg = null;
                    cnt = 0;
                    page_idx--;
                }
            }
            if( stopped || page_idx < 0 )
            {
                if( result != null )
                {
                    result.Close();
                    result = null;
                }
                if( pg != null )
                {
                    pg.Close();
                    pg = null;
                }
                ret = 0;
            }
        }
        else
        {
            while( (pg == null || idx >= cnt) && page_idx < numpg && !stopped )
            {
                if( pg == null )
                {
                    // With three pages and a start of -1: page 0 has no hits, so it is closed and
                    // page_idx becomes 1; page 1 has 2 hits, so idx is 0 and search returns 1.
                    if( page_idx < 0 ) page_idx = 0;
                    pg = doc.GetPage(page_idx);
                    pg.ObjsStart();
                    result = pg.FindOpen(query, matchCase, wholeWord);
                    if( result == null ) cnt = 0;
                    else cnt = result.GetCount();
                    idx = 0;
                }
                if( idx >= cnt )
                {
                    if( result != null )
                    {
                        result.Close();
                        result = null;
                    }
                    pg.Close();
                    pg = null;
                    cnt = 0;
                    page_idx++;
                }
            }
            if( stopped || page_idx >= numpg )
            {
                if( result != null )
                {
                    result.Close();
                    result = null;
                }
                if( pg != null )
                {
                    pg.Close();
                    pg = null;
                }
                ret = 0;
            }
        }
        notifyIfWaiting();
        return ret;
    }
}
