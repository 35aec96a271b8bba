// Stand-in for the RadaeePDF engine's page (see Global): renders and searches through Apache PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Page {
    private final Document document;
    private final int index;
    private String text;
    private volatile boolean cancelled;

    Page(Document document, int index) {
        this.document = document;
        this.index = index;
    }

    /** Closes the page. */
    public void Close() {
        text = null;
    }

    /** Loads the page's text for searching. */
    public void ObjsStart() {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            text = stripper.getText(document.document);
        } catch (IOException e) {
            text = "";
        }
    }

    /** Finds the query in the page's text. */
    public Finder FindOpen(String query, boolean matchCase, boolean wholeWord) {
        if (text == null) {
            ObjsStart();
        }
        String regex = Pattern.quote(query);
        if (wholeWord) {
            regex = "\\b" + regex + "\\b";
        }
        Matcher matcher = Pattern.compile(regex, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return new Finder(count);
    }

    /** Cancels a render under way. */
    public void RenderCancel() {
        cancelled = true;
    }

    /** Prepares the DIB for rendering: white paper. */
    public void RenderPrepare(DIB dib) {
        cancelled = false;
        dib.fill(0xFFFFFFFF);
    }

    /**
     * Renders the page into the DIB. The matrix maps PDF points to DIB pixels: x' = sx * x + x0 and
     * y' = sy * y + y0, so a negative sy puts the top of the page at y0 + sy * height.
     */
    public void Render(DIB dib, Matrix matrix) {
        try {
            float scale = Math.abs(matrix.sx);
            BufferedImage image = new PDFRenderer(document.document).renderImage(index, scale);
            if (cancelled) {
                return;
            }
            int left = Math.round(matrix.x0);
            int top = Math.round(matrix.sy < 0 ? matrix.y0 - image.getHeight() : matrix.y0);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    dib.set(left + x, top + y, image.getRGB(x, y));
                }
            }
        } catch (IOException e) {
            // the page stays white
        }
    }

    /** A search result. */
    public static class Finder {
        private final int count;

        Finder(int count) {
            this.count = count;
        }

        /** The number of matches. */
        public int GetCount() {
            return count;
        }

        /** Closes the result. */
        public void Close() {
        }
    }
}
