package com.dorrelio.admanager.worker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the primary activity's lifecycle to every registered worker. Workers hear nothing
 * until onCreate has run; onCreate can come after the activity has already started and resumed
 * (ProviderManager waits for consent), so it and any later registerWorker replay the start and
 * resume of the activity that is running.
 */
public class WorkerManager {
    private static WorkerManager m_singleton;
    private final List<Worker> m_workers = new ArrayList<>();
    private boolean m_isCreated;
    private Activity m_activity;
    private boolean m_isStarted;
    private boolean m_isResumed;

    public static WorkerManager getInstance() {
        if (m_singleton == null)
            m_singleton = new WorkerManager();

        return m_singleton;
    }

    private WorkerManager() {
    }

    public void registerWorker(Worker worker) {
        m_workers.add(worker);

        // a worker that joins after onCreate catches up with the running activity
        if (m_isCreated && m_activity != null) {
            worker.onActivityCreate(m_activity);
            if (m_isStarted)
                worker.onActivityStart(m_activity);
            if (m_isResumed)
                worker.onActivityResume(m_activity);
        }
    }

    public void onCreate(Activity activity) {
        boolean isRunning = (activity == m_activity);
        m_isCreated = true;
        m_activity = activity;

        for (Worker w : workers())
            w.onActivityCreate(activity);

        if (isRunning && m_isStarted) {
            for (Worker w : workers())
                w.onActivityStart(activity);
        }
        if (isRunning && m_isResumed) {
            for (Worker w : workers())
                w.onActivityResume(activity);
        }
    }

    public void onStart(Activity activity) {
        m_activity = activity;
        m_isStarted = true;
        if (m_isCreated) {
            for (Worker w : workers())
                w.onActivityStart(activity);
        }
    }

    public void onResume(Activity activity) {
        m_activity = activity;
        m_isResumed = true;
        if (m_isCreated) {
            for (Worker w : workers())
                w.onActivityResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (activity == m_activity)
            m_isResumed = false;
        if (m_isCreated) {
            for (Worker w : workers())
                w.onActivityPause(activity);
        }
    }

    public void onStop(Activity activity) {
        if (activity == m_activity)
            m_isStarted = false;
        if (m_isCreated) {
            for (Worker w : workers())
                w.onActivityStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (m_isCreated) {
            for (Worker w : workers())
                w.onActivityDestroy(activity);
        }
        if (activity == m_activity)
            m_activity = null;
    }

    /**
     * Stops at the first worker that takes the press.
     */
    public boolean onBackPressed(Activity activity) {
        if (m_isCreated) {
            for (Worker w : workers()) {
                if (w.onActivityBackPressed(activity))
                    return true;
            }
        }
        return false;
    }

    // a copy, so a worker registered during a call is not walked twice
    private List<Worker> workers() {
        return new ArrayList<>(m_workers);
    }
}
