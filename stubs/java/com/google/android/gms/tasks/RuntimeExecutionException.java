// Stand-in for Google Play services' com.google.android.gms.tasks (not served as a plain jar).
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
