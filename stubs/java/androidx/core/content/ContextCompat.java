// Stand-in for androidx.core.content.ContextCompat (AndroidX Core): the members this app calls, on android.content.Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
