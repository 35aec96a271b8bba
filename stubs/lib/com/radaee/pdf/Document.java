// Stand-in for the RadaeePDF engine's document (see Global), over an Apache PDFBox document.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.IOException;

public class Document {
    PDDocument document;

    /** Opens the PDF: 0 when open, -1 when the password does not open it, -2 when it is no PDF. */
    public int OpenMem(byte[] data, String password) {
        try {
            document = PDDocument.load(data, password == null ? "" : password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
    }

    /** The page count. */
    public int GetPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The width of the page at the index, in points. */
    public float GetPageWidth(int index) {
        return document.getPage(index).getMediaBox().getWidth();
    }

    /** The height of the page at the index, in points. */
    public float GetPageHeight(int index) {
        return document.getPage(index).getMediaBox().getHeight();
    }

    /** The page at the index. */
    public Page GetPage(int index) {
        return new Page(this, index);
    }

    /** Closes the document. */
    public void Close() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException ignored) {
            // nothing is left to release
        }
        document = null;
    }
}
