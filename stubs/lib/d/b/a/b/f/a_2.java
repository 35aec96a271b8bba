// Stand-in for Google Play services' security provider installer (not served; called here under the
// names this code uses): the platform's provider is taken as up to date, so it reports installed.
package d.b.a.b.f;

import android.content.Context;
import android.content.Intent;

public final class a_2 {
    /** Installs the provider if needed and tells the listener. */
    public static void b(Context context, a_3 listener) {
        listener.onProviderInstalled();
    }

    public interface a_3 {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
