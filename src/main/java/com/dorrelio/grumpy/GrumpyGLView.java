/*
 * Hosts an OpenGL ES 2.0 surface whose renderer drives native code. The first surface creation
 * gathers display size, diagonal, cutout heights and storage paths for a single native
 * initialization, and every creation, resize and frame after that is forwarded to native code.
 * Touch, key and soft-keyboard text are captured on the UI thread and queued with queueEvent, so
 * native input handlers run on the GL thread. A second queue, filled by queueUserEvent from any
 * thread and guarded by the view's own lock, is drained after each drawn frame. The text input
 * connection turns committed text and deletions into native key calls.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GrumpyGLView extends GLSurfaceView
{
    private static final String TAG = "GrumpyGLView";

    public class GrumpyGLRenderer implements Renderer {
        /**
         * Set on the first surface creation so NativeInitialize runs once, even when
         * onSurfaceCreated is called again for a new context.
         */
        private boolean m_initialized;

        @Override
        public void onSurfaceCreated( GL10 unused, EGLConfig config )
        {
            if ( !m_initialized ) {
                // Need to do the remaining init here so that numerous GL logic
                // gets called on the GL thread and no problems arise from accessing
                // across threads.

                m_initialized = true;

                // Probe the display for DPI and physical size
                WindowManager wm = (WindowManager)m_activity.getSystemService( Context.WINDOW_SERVICE );
                // These stay 0 when the window manager or display is missing, and native code then
                // receives the zeros.
                float fDiagonalInches = 0;
                int nWidth = 0;
                int nHeight = 0;
                int nCutoutTopHeight = 0;
                int nCutoutBottomHeight = 0;

                if ( wm != null ) {
                    Display d = wm.getDefaultDisplay();
                    if ( d != null ) {
                        DisplayMetrics dm = new DisplayMetrics();

                        // getRealMetrics reports the full panel size, including areas taken by
                        // system bars; before JELLY_BEAN_MR1 only getMetrics exists, which can
                        // report a smaller area.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                            d.getRealMetrics( dm );
                        } else {
                            d.getMetrics( dm );
                        }

                        // Diagonal in inches from pixels over density on each axis: 1080 px at 400
                        // dpi is 2.7 in, 1920 px at 400 dpi is 4.8 in, so the square root of 2.7
                        // squared plus 4.8 squared is about 5.5 in.
                        fDiagonalInches = (float)Math.sqrt( Math.pow( dm.widthPixels / dm.xdpi, 2 ) + Math.pow( dm.heightPixels / dm.ydpi, 2 ) );
                        nWidth = dm.widthPixels;
                        nHeight = dm.heightPixels;
                    }
                }

                // Probe the display for cutout regions.
                int[] anCutouts = m_activity.getDisplayCutoutHeights();
                // The activity's array is read as top height at index 0 and bottom height at index
                // 1.
                nCutoutTopHeight = anCutouts[0];
                nCutoutBottomHeight = anCutouts[1];

                // If no cutout insets were reported, use the location of the GLView
                // on-screen to determine if the top will be occluded by the cutout.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && nCutoutTopHeight == 0
                    && nCutoutBottomHeight == 0 )
                {
                    try {
                        int[] loc = new int[2];
                        GrumpyGLView.this.getLocationInWindow( loc );
                        int[] screenLoc = new int[2];
                        GrumpyGLView.this.getLocationOnScreen( screenLoc );

                        // A view at the top of its window but not at the top of the screen is
                        // taken to sit below a cutout: window y 0 with screen y 80 gives a top
                        // cutout height of 80.
                        if ( loc[1] == 0 && screenLoc[1] > 0 ) {
                            nCutoutTopHeight = screenLoc[1];
                        }
                    } catch ( Throwable e ) {
                        // In case something goes weird, we wrap this operation in a uber try block.
                    }
                }

                String externalStoragePath = null;
                try {
                    // The external cache directory is preferred; the app's files directory is used
                    // when it is null, does not exist or the lookup throws.
                    File externalStorageDir = m_activity.getExternalCacheDir();
                    if ( externalStorageDir != null && externalStorageDir.exists() ) {
                        externalStoragePath = externalStorageDir.getAbsolutePath();
                    }
                } catch ( Throwable e ) {
                    // In case something goes weird, we wrap this operation in a uber try block.
                }

                if ( externalStoragePath == null ) {
                    // Use internal storage path instead.
                    externalStoragePath = m_activity.getFilesDir().getAbsolutePath();
                }

                // Initialize all the global stuff
                GrumpyNative.NativeInitialize(
                    m_activity.getAssets(),
                    m_activity.getFilesDir().getAbsolutePath(),
                    externalStoragePath,
                    nWidth,
                    nHeight,
                    fDiagonalInches,
                    nCutoutTopHeight,
                    nCutoutBottomHeight );
            }

            // Called on every surface creation, including those after the first, so native code
            // hears of each new context and not just the first.
            GrumpyNative.NativeOnSurfaceCreated();
        }

        @Override
        public void onDrawFrame( GL10 unused )
        {
            ArrayList<Runnable> userEventQueue;

            // The native frame is drawn before queued user events run, so an event's effects show
            // from the next drawn frame.
            GrumpyNative.NativeDrawFrame();

            // Take the queued user events under the same lock used by queueUserEvent.
            synchronized ( GrumpyGLView.this ) {
                // The queue is copied and cleared under the lock, then run outside it, so
                // runnables can call queueUserEvent without blocking; events they add wait for the
                // next frame.
                userEventQueue = (ArrayList<Runnable>)GrumpyGLView.this.m_userEventQueue.clone();
                GrumpyGLView.this.m_userEventQueue.clear();
            }

            if ( userEventQueue != null ) {
                // Run the queued events.
                for ( Runnable r : userEventQueue ) {
                    // Each runnable is isolated, so one that throws does not stop the rest of the
                    // batch.
                    try {
                        r.run();
                    } catch ( Throwable e ) {
                        // Catch-all in case there's something weird.
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged( GL10 unused, int width, int height )
        {
            // Passes the new surface size in pixels on each resize, including the first one after
            // creation.
            GrumpyNative.NativeOnSurfaceChanged( width, height );
        }
    };

    /**
     * Redraw requests are answered at once: the empty surfaceRedrawNeeded override does not wait
     * for a frame, and the completion runnable is called straight away.
     */
    @Override
    public void surfaceRedrawNeededAsync (SurfaceHolder holder, Runnable drawingFinished)
    {
        surfaceRedrawNeeded(holder);
        drawingFinished.run();
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    private GrumpyActivity m_activity;
    private GrumpyGLRenderer m_renderer;
    /**
     * Pending user events, touched only inside blocks synchronized on this view; they are added
     * from any thread and drained by onDrawFrame on the GL thread.
     */
    private ArrayList<Runnable> m_userEventQueue = new ArrayList<Runnable>();

    /**
     * Unlike queueEvent, runnables queued here run inside onDrawFrame, after NativeDrawFrame.
     */
    public void queueUserEvent( Runnable r )
    {
        synchronized ( this ) {
            m_userEventQueue.add( r );
        }
    }

    public GrumpyGLView( GrumpyActivity activity )
    {
        super( activity );

        // Requests an OpenGL ES 2.0 context; this call and the config chooser must come before
        // setRenderer, which GLSurfaceView enforces.
        setEGLContextClientVersion( 2 );
        // 8 bits each for red, green and blue, no alpha, a 16-bit depth buffer and a 1-bit stencil
        // buffer.
        setEGLConfigChooser( 8, 8, 8, 0, 16, 1 );

        m_activity = activity;

        // Keeps the EGL context across pause when the device allows it; when the context is lost
        // anyway, onSurfaceCreated is called again for the new one.
        setPreserveEGLContextOnPause( true );

        m_renderer = new GrumpyGLRenderer();

        setRenderer( m_renderer );

        // Focus lets the view receive key events and host the soft-keyboard connection.
        setFocusable( true );
        setFocusableInTouchMode( true );
        requestFocus();
    }

    @Override
    public boolean onTouchEvent( final MotionEvent event )
    {
        // Copy the event so it can be read and recycled on the GL thread.
        final MotionEvent myEvent = MotionEvent.obtain( event );

        queueEvent( new Runnable() {
            // This method will be called on the rendering
            // thread:
            public void run() {

                int nAction;
                // ACTION_MASK drops the pointer index bits, and only the five listed actions map
                // to native codes 0 to 4, so secondary pointer down and up fall to -1 and are not
                // sent.
                switch ( myEvent.getAction() & MotionEvent.ACTION_MASK ) {
                case MotionEvent.ACTION_DOWN:
                    nAction = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    nAction = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    nAction = 2;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    nAction = 3;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    nAction = 4;
                    break;
                default:
                    nAction = -1;
                    break;
                }

                if ( nAction != -1 ) {
                    int nPointerCount = myEvent.getPointerCount();

                    // Each pointer gets its own native call, carrying the same action code and the
                    // total pointer count.
                    for ( int i = 0; i < nPointerCount; i++ ) {
                        GrumpyNative.NativeOnTouch( nAction, myEvent.getPointerId( i ), nPointerCount, myEvent.getX( i ), myEvent.getY( i ), myEvent.getPressure( i ) );
                    }
                }

                // The copy is recycled here, after its last use on the GL thread.
                myEvent.recycle();
            }
        } );

        // Every touch is reported as handled, including the dropped actions.
        return true;
    }

    @Override
    public boolean onKeyDown( final int keyCode, KeyEvent event ) {

        // Every key goes to native code whatever is returned below; the KeyEvent is read later on
        // the GL thread, and getUnicodeChar gives 0 for keys with no printable character.
        queueEvent( new Runnable() {
            // This method will be called on the rendering
            // thread:
            public void run()
            {
                GrumpyNative.NativeOnKey( true, keyCode, event.getUnicodeChar() );
            }
        } );

        // Eat back events.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Returning true keeps the system from acting on back; keys from KEYCODE_BUTTON_A to
            // KEYCODE_BUTTON_MODE are consumed too, and the rest fall through to default handling.
            return true;
        }

        // Also eat gamepad button events.
        return  keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE;
    }

    @Override
    public boolean onKeyUp( final int keyCode, KeyEvent event)
    {
        // Mirrors onKeyDown with false as the first native argument and the same consumed keys.
        queueEvent( new Runnable() {
            // This method will be called on the rendering
            // thread:
            public void run() {
                GrumpyNative.NativeOnKey( false, keyCode, event.getUnicodeChar() );
            }
        } );

        // Eat back events.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }

        // Also eat gamepad button events.
        return  keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE;
    }

    private class TextInputConnection extends BaseInputConnection {
        public TextInputConnection( GLSurfaceView targetView )
        {
            // Passing false makes this a minimal connection, not a full editor holding the text.
            super( targetView, false );
        }

        @Override
        public ExtractedText getExtractedText( ExtractedTextRequest request, int flags )
        {
            // Reports empty text, so the keyboard sees no existing content to show or edit.
            ExtractedText extractedText = new ExtractedText();

            extractedText.text = "";

            return extractedText;
        }

        @Override
        public boolean performEditorAction( int actionCode )
        {
            return super.performEditorAction( actionCode );
        }

        @Override
        public boolean commitText( CharSequence text, int newCursorPosition )
        {
            // Each committed character becomes a separate native key-up call with key code -1;
            // committing "ab" queues two calls, 'a' then 'b'.
            final int sequenceLength = text.length();

            // Send each character of the committed sequence as its own key event.
            for ( int i = 0; i < sequenceLength; i++ ) {
                final char unicodeChar = text.charAt( i );
                queueEvent( new Runnable() {
                    // This method will be called on the rendering
                    // thread:
                    public void run() {
                        GrumpyNative.NativeOnKey( false, -1, unicodeChar );
                    }
                } );
            }

            return false;
        }

        @Override
        public boolean setComposingText( CharSequence text, int newCursorPosition )
        {
            // Composing text is ignored, so only committed text reaches native code.
            return false;
        }

        @Override
        public boolean deleteSurroundingText( int leftLength, int rightLength )
        {
            // A single backspace down-and-up pair, with character code 8, is sent whatever the
            // length; deleting 3 characters still sends one pair.
            if ( leftLength > 0 ) {
                queueEvent( new Runnable() {
                    // This method will be called on the rendering
                    // thread:
                    public void run()
                    {
                        GrumpyNative.NativeOnKey( true, KeyEvent.KEYCODE_DEL, 8 );
                        GrumpyNative.NativeOnKey( false, KeyEvent.KEYCODE_DEL, 8 );
                    }
                } );
            }

            return super.deleteSurroundingText( leftLength, rightLength );
        }

        @Override
        public boolean sendKeyEvent( KeyEvent event )
        {
            return super.sendKeyEvent( event );
        }
    }

    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs )
    {
        outAttrs.initialCapsMode = 0;
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No full-screen extract editor, which would only show the empty text from
        // getExtractedText, and a Done action key.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

        // Subclasses can override onLoadInputConnection to return another connection while keeping
        // these editor settings.
        return onLoadInputConnection();
    }

    protected InputConnection onLoadInputConnection() {
        return new TextInputConnection( this );
    }
}
