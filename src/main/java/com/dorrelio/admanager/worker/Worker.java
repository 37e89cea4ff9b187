package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * Base of every worker and provider. WorkerManager calls these hooks with the lifecycle of the
 * primary activity; each does nothing unless overridden.
 */
public abstract class Worker {
    public void onActivityCreate(final Activity activity) { }
    public void onActivityStart(final Activity activity) { }
    public void onActivityResume(final Activity activity) { }
    public void onActivityPause(final Activity activity) { }
    public void onActivityStop(final Activity activity) { }
    public void onActivityDestroy(final Activity activity) { }

    /**
     * Returns true when the worker took the back press, so no other handling runs.
     */
    public boolean onActivityBackPressed(final Activity activity) { return false; }
}
