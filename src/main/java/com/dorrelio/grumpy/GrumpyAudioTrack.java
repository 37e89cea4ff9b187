/*
 * Wraps one Android AudioTrack that plays raw PCM in one of two ways: as a static buffer uploaded
 * once and played as a one-shot or a loop, or as a stream written in chunks. initialize builds the
 * track and turns the byte size into a frame count, which play, isPlaying and the end-of-sound
 * marker all rely on. Static data is written with uploadSampleData before play. Playback calls
 * check for a null or uninitialized track and catch every Throwable, logging some failures.
 * Position callbacks go either to a stop-at-end listener set by play or to a native notification
 * set by enablePeriodicNotification, and setting one replaces the other.
 */
package com.dorrelio.grumpy;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class GrumpyAudioTrack {
    private static final String TAG = "GrumpyAudioTrack";

    /**
     * The underlying track is null before initialize and after release, so the other methods do
     * nothing then, apart from play logging.
     */
    @SuppressWarnings("deprecation")
    private AudioTrack m_audioTrack;
    /**
     * True for MODE_STREAM; stream tracks skip the end marker in play and the head-position check
     * in isPlaying.
     */
    private boolean m_isStream;
    /**
     * Buffer length in frames (one sample per channel), used as the loop end, the end marker and
     * the finished threshold.
     */
    private int m_frameCount;

    /**
     * Any earlier track is released first, so calling this again swaps in a fresh track with the
     * new format. The buffer size is the whole sound for a static track and the internal buffer
     * for a stream.
     */
    public void initialize(int nSampleRate, int nBufferSizeInBytes, boolean bStereo, boolean b16Bit, boolean bStream) {
        release();

        m_isStream = bStream;

        // From Android O the track is built from attributes and a format with a generated session
        // id; older versions use the stream-type constructor with the same rate, channels,
        // encoding, size and mode.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            m_audioTrack = new AudioTrack( new AudioAttributes.Builder()
                .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
                .setUsage( AudioAttributes.USAGE_MEDIA )
                .build(),
                new AudioFormat.Builder()
                    .setChannelMask( bStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO )
                    .setEncoding( b16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT )
                    .setSampleRate( nSampleRate )
                    .build(),
                nBufferSizeInBytes, bStream ? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE );

        } else {
            //noinspection deprecation
            m_audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
                nSampleRate,
                bStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                b16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                nBufferSizeInBytes,
                bStream ? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC );
        }

        // Convert the buffer size in bytes to a frame count.
        m_frameCount = bStereo ? nBufferSizeInBytes / 2 : nBufferSizeInBytes;
        // Bytes per frame are channels times bytes per sample, so the division is split: 8192
        // bytes of stereo 16-bit gives 8192 / 2 = 4096, then 4096 / 2 = 2048 frames, while mono
        // 8-bit keeps 8192.
        if ( b16Bit ) {
            m_frameCount /= 2;
        }
    }

    public void uploadSampleData( byte[] sampleData )
    {
        try {
            // Null data or a missing or uninitialized track is ignored silently; for a static
            // track this write must come before play, since play plays what was uploaded.
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && sampleData != null ) {
                m_audioTrack.write( sampleData, 0, sampleData.length );
            }
        } catch ( Throwable e ) {
            // Catch-all in case there's something weird.
        }
    }

    public void play( boolean bLoop ) {
        try {
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED ) {
                // The track is stopped first so the loop points and the head can be reset while it
                // is not playing.
                m_audioTrack.stop();
                if ( bLoop ) {
                    // A loop count of -1 repeats frames 0 to m_frameCount without end; 0 turns
                    // looping off, which also clears a loop left by an earlier looped play.
                    m_audioTrack.setLoopPoints( 0, m_frameCount, -1 );
                } else {
                    m_audioTrack.setLoopPoints( 0, m_frameCount, 0 );
                }

                // Rewinding to frame 0 makes each play start the sound from the beginning, not
                // from where the last play stopped.
                m_audioTrack.setPlaybackHeadPosition( 0 );

                // Only static one-shot sounds get the marker; a looping track has no end, and a
                // stream keeps receiving data past one buffer.
                if ( !bLoop && !m_isStream ) {
                    // Stop the one-shot track once it reaches its last frame.
                    m_audioTrack.setNotificationMarkerPosition( m_frameCount );
                    // This listener replaces any periodic-notification listener set earlier, and
                    // it removes itself after stopping, so it acts once per play.
                    m_audioTrack.setPlaybackPositionUpdateListener( new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached( AudioTrack track )
                        {
                            try {
                                // It acts on the current field, not the callback's track argument,
                                // so once release has nulled the field the callback does nothing.
                                if ( m_audioTrack != null) {
                                    m_audioTrack.stop();
                                    m_audioTrack.setPlaybackPositionUpdateListener( null );
                                }
                            } catch ( Throwable e ) {
                                // Catch-all in case there's something weird.
                            }
                        }

                        @Override
                        public void onPeriodicNotification( AudioTrack track )
                        {

                        }
                    } );
                }

                m_audioTrack.play();
            } else {
                Log.e( TAG, "track is uninitialized, ignore play" );
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in play: " + e.toString() );
        }
    }

    /**
     * Stopping also clears whichever position listener is set, so an end marker from play or a
     * periodic notification stops until set again.
     */
    public void stop() {
        try {
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED ) {
                m_audioTrack.stop();
                m_audioTrack.setPlaybackPositionUpdateListener( null );
            }
        } catch ( Throwable e) {
            Log.e( TAG,"error in stop: " + e.toString() );
        }
    }

    public void pause() {
        try {
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED ) {
                m_audioTrack.pause();
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in pause: " + e.toString() );
        }
    }

    public void resume() {
        try {
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED ) {
                // Resuming is plain play on the track, which continues from the paused head
                // instead of rewinding as play(boolean) does.
                m_audioTrack.play();
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in resume: " + e.toString() );
        }
    }

    public boolean isPlaying()
    {
        try {
            // Paused and stopped tracks count as not playing, and any exception also reports
            // false.
            if ( m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
                // A one-shot track counts as finished once the head has passed its last frame.
                if ( m_audioTrack.getPlaybackHeadPosition() >= m_frameCount && !m_isStream ) {
                    // For a static track of 2048 frames, a head of 2048 or more returns false here
                    // even while the play state still reads PLAYING.
                    return false;
                }

                return true;
            } else {
                return false;
            }
        } catch ( Throwable e ) {
            // Catch-all in case there's something weird.
            return false;
        }
    }

    public void release() {
        // stop runs first to halt playback and drop the position listener before the track is
        // freed; nulling the field makes later calls see no track.
        stop();
        try {
            if ( m_audioTrack != null ) {
                m_audioTrack.release();
                m_audioTrack = null;
            }
        } catch ( Throwable e ) {
            Log.e( TAG,"error in release: " + e.toString(), e );
        }
    }

    public void setVolume( float fLeft, float fRight ) {
        try {
            if ( m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED ) {
                m_audioTrack.setStereoVolume( fLeft, fRight );
            }
        } catch ( Throwable e ) {
            // Catch-all in case there's something weird.
        }
    }

    /**
     * The period is in frames, and each tick passes the given tag to native code. This replaces
     * any listener set by play, including the one-shot end marker, and a later stop or release
     * removes it again.
     */
    public void enablePeriodicNotification( final int period, final String tag ) {
        try {
            Log.d( TAG, "enablePeriodicNotification, period: " + period + ", tag: " + tag );
            if ( m_audioTrack != null ) {
                m_audioTrack.setPlaybackPositionUpdateListener( new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onPeriodicNotification( AudioTrack track ) {
                        GrumpyNative.NativeOnPeriodicAudioTrackNotification(tag);
                    }

                    @Override
                    public void onMarkerReached( AudioTrack track ) {
                    }
                } );

                m_audioTrack.setPositionNotificationPeriod(period);
            }
        } catch ( Throwable e ) {
            // Catch-all in case there's something weird.
        }
    }
}
