// Stand-in for Google Play services' availability check (not served; called here under the names
// this code uses): no error is one the user can resolve, so no dialog is shown.
package d.b.a.b.c;

import android.app.Activity;
import android.content.DialogInterface;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    /** The shared instance. */
    public static e_2 n() {
        return INSTANCE;
    }

    /** Whether the user can resolve the error. */
    public boolean i(int errorCode) {
        return false;
    }

    /** Shows the error dialog; none is shown here. */
    public boolean o(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener onCancel) {
        return false;
    }
}
