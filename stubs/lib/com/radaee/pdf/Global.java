// Stand-in for the commercial RadaeePDF engine (not served), under the engine's own names;
// the real work is handed on to Apache PDFBox. Global holds the engine's settings.
package com.radaee.pdf;

import android.app.Activity;

public final class Global {
    /** Colour of search matches (ARGB). */
    public static int findPrimaryColor = 0x400000FF;
    /** Colour of the selection (ARGB). */
    public static int selColor = 0x400000C0;

    /** Initialises the engine; PDFBox needs no set-up. */
    public static boolean Init(Activity activity) {
        return true;
    }
}
