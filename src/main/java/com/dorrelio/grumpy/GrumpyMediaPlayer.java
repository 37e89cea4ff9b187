/*
 * Loads one audio source at a time, from app assets or a file path, into a freshly prepared
 * MediaPlayer. It exposes play, pause, resume, stop, volume and a playing query. Each
 * setAssetSource or setFileSource call releases the previous player first, so a source must be set
 * before play. Every call catches all Throwables and logs them, and the setters report failure as
 * false.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

/**
 * Wraps one MediaPlayer. The finished state comes only from its completion callback or a failed
 * play.
 */
public class GrumpyMediaPlayer {
    private static final String TAG = "GrumpyMediaPlayer";

    private Context m_context;
    private MediaPlayer m_player;
    private boolean m_completed; // Captured from the completion event.

    GrumpyMediaPlayer( Context context ) {
        m_context = context;
    }

    boolean setAssetSource( String path ) {
        try {
            // Releasing first means no earlier source survives, even if this load then fails.
            release();
            m_player = new MediaPlayer();
            // Cleared with each new player so isPlaying starts true for the new source.
            m_completed = false;

            m_player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        m_completed = true;
                    }
                } );

            // openFd works only for assets stored uncompressed in the package; others throw, and
            // the method returns false.
            AssetFileDescriptor file = m_context.getAssets().openFd( path );

            if ( file != null ) {
                // The offset and length pick out this asset's bytes within the descriptor it
                // shares with the package file.
                m_player.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
                file.close();
                // prepare is synchronous and blocks the calling thread until the source is ready.
                m_player.prepare();
                return true;
            } else {
                Log.e( TAG,"setAssetSource( " + path + "): asset not found" );
                return false;
            }
        } catch (Throwable e) {
            Log.e( TAG,"error in setAssetSource( " + path + "): " + e.toString() );
            return false;
        }
    }

    boolean setFileSource( String path ) {
        try {
            release();
            m_player = new MediaPlayer();
            m_completed = false;

            m_player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        m_completed = true;
                    }
                } );

            File file = new File( path );
            if ( file.exists() ) {
                // The stream only supplies a descriptor for setDataSource and is closed straight
                // after.
                FileInputStream fis = new FileInputStream( file );
                m_player.setDataSource( fis.getFD() );
                fis.close();
                m_player.prepare();
                return true;
            } else {
                Log.e( TAG,"setFileSource( " + path + "): asset not found" );
                return false;
            }
        } catch (Throwable e) {
            Log.e( TAG,"error in setFileSource( " + path + "): " + e.toString() );
            return false;
        }
    }

    /**
     * With no source set, m_player is null and the call throws, which marks the sound completed so
     * isPlaying returns false.
     */
    void play( boolean bLoop ) {
        try {
            m_completed = false;
            // A looping player does not fire completion, so isPlaying stays true until another
            // play or a new source.
            m_player.setLooping( bLoop );
            m_player.start();
        } catch ( Throwable e ) {
            Log.e( TAG,"error in play: " + e.toString() );
            m_completed = true;
        }
    }

    void stop() {
        try {
            if ( m_player != null ) {
                m_player.stop();
            }
        } catch (Throwable e) {
            Log.e( TAG,"error in stop: " + e.toString() );
        }
    }

    void pause() {
        try {
            if ( m_player != null ) {
                m_player.pause();
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in pause: " + e.toString() );
        }
    }

    void resume() {
        try {
            if ( m_player != null ) {
                // Resume is start on the same player, continuing from where pause left it.
                m_player.start();
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in resume: " + e.toString() );
        }
    }

    void release() {
        try {
            if ( m_player != null ) {
                m_player.release();
            }
            // Nulling lets stop, pause, resume and setVolume skip the player; play would then
            // throw and mark the sound completed.
            m_player = null;
        } catch ( Throwable e ) {
            Log.e( TAG,"error in release: " + e.toString() );
        }
    }

    void setVolume( float fLeft, float fRight ) {
        try {
            if ( m_player != null ) {
                m_player.setVolume( fLeft, fRight );
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in setVolume: " + e.toString() );
        }
    }

    /**
     * A paused or stopped player still reports true, because only the completion callback or a
     * failed play sets the flag.
     */
    boolean isPlaying()
    {
        // Reports playing until the completion event has been received or play failed.
        return !m_completed;
    }
}
