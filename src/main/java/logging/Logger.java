package logging;

import android.util.Log;

/**
 * The app's log, which the tunnel services write their status lines to.
 */
public class Logger {

    private static final String TAG = "NCVPN";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
