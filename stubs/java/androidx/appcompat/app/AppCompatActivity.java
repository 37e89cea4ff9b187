// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat): the members this app calls, on android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    /** The platform fragment manager of this activity. */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
