// Stand-in for androidx.appcompat's AppCompatActivity (androidx is not served here): the plain
// platform Activity, which gives every member the app calls.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
