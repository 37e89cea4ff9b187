// Host stand-in for the GL thread of android.opengl.GLSurfaceView: drives the Renderer from the main looper.
package com.dorrelio.hoststubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Instead of a GL thread, a tick posted on the main looper every FRAME_MS runs the queued events
 * and then, while resumed and laid out, calls onSurfaceCreated once, onSurfaceChanged when the
 * view's size changes, and onDrawFrame. Idling the main looper therefore steps frames.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    public static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView m_view;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> m_events = new ArrayList<Runnable>();
    private GLSurfaceView.Renderer m_renderer;
    private boolean m_paused;
    private boolean m_tickPosted;
    private boolean m_surfaceCreated;
    private int m_width = -1;
    private int m_height = -1;

    private final Runnable m_tick = new Runnable() {
        @Override
        public void run() {
            synchronized (m_events) {
                m_tickPosted = false;
            }
            runEvents();
            if (!m_paused && m_renderer != null && m_view.isAttachedToWindow()
                    && m_view.getWidth() > 0 && m_view.getHeight() > 0) {
                if (!m_surfaceCreated) {
                    m_surfaceCreated = true;
                    m_renderer.onSurfaceCreated(null, null);
                }
                if (m_view.getWidth() != m_width || m_view.getHeight() != m_height) {
                    m_width = m_view.getWidth();
                    m_height = m_view.getHeight();
                    m_renderer.onSurfaceChanged(null, m_width, m_height);
                }
                m_renderer.onDrawFrame(null);
            }
            if (!m_paused) {
                postTick(FRAME_MS);
            }
        }
    };

    private void postTick(long delayMs) {
        synchronized (m_events) {
            if (m_tickPosted) {
                return;
            }
            m_tickPosted = true;
        }
        m_handler.postDelayed(m_tick, delayMs);
    }

    /** Runs the events queued so far, in order; events they queue wait for the next tick. */
    private void runEvents() {
        List<Runnable> events;
        synchronized (m_events) {
            events = new ArrayList<Runnable>(m_events);
            m_events.clear();
        }
        for (Runnable r : events) {
            r.run();
        }
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        m_renderer = renderer;
        postTick(0);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (m_events) {
            m_events.add(r);
        }
        postTick(0);
    }

    /** Like the GL thread, runs the events queued before the pause, then stops drawing. */
    @Implementation
    protected void onPause() {
        runEvents();
        m_paused = true;
    }

    @Implementation
    protected void onResume() {
        m_paused = false;
        postTick(0);
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}
