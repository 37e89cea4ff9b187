/*
 * Describes one HTTP request through setters and runs it on a new background thread each time run
 * is called. run takes the current settings, so the object can be reconfigured and run again while
 * an earlier request is still going. The worker sends the optional payload, then streams the body
 * back in packets of at most 1024 bytes, each queued onto the GL view's thread with the request
 * tag. One completion call with status code and content type follows. Any failure instead queues
 * one error call with the tag.
 */
package com.dorrelio.grumpy;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GrumpyURLConnection {
    private static final String TAG = "GrumpyURLConnection";

    /**
     * Callbacks are posted through this view's queueEvent, so native handlers run on the GL
     * thread.
     */
    private GrumpyGLView m_glView;
    private String m_tag = "";
    private String m_url = "";
    private String m_method = "GET";
    private boolean m_useCaches = true;
    /**
     * Keyed by header name, so adding the same name twice keeps the last value.
     */
    private Map<String,String> m_headers = new HashMap<String,String>();
    private byte[] m_payload = null;

    public GrumpyURLConnection( GrumpyGLView view )
    {
        m_glView = view;
    }

    public void setTag( String tag )
    {
        m_tag = tag;
    }

    public void setURL( String url )
    {
        m_url = url;
    }

    public void setMethod( String method )
    {
        m_method = method;
    }

    public void setUseCaches( boolean useCaches )
    {
        m_useCaches = useCaches;
    }

    public void clearHeaders()
    {
        m_headers.clear();
    }

    public void addHeader( String name, String value )
    {
        m_headers.put( name, value );
    }

    public void setPayload( byte[] payload )
    {
        m_payload = payload;
    }

    public void run() {
        // Tag, URL, method, headers, cache flag and payload are captured now, so setting them
        // after run does not change this request.
        final String tag = m_tag;
        final String url = m_url;
        final String method = m_method;
        final Map<String,String> headers = new HashMap<String,String>( m_headers );
        final boolean useCaches = m_useCaches;
        final byte[] payload = m_payload;

        // Each run starts a new, unpooled thread, and nothing here limits how many requests run at
        // once.
        new Thread() {
                // This method will be called in its own thread:
                public void run() {
                    try {
                        URL parsedURL = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) parsedURL.openConnection();
                        // 15000 ms each for connecting and for waiting on a read; a timeout throws
                        // and ends in the error callback.
                        urlConnection.setConnectTimeout( 15000 );
                        urlConnection.setReadTimeout( 15000 );
                        urlConnection.setUseCaches( useCaches );
                        urlConnection.setRequestMethod( method );
                        // Set before the custom headers, so a User-Agent passed to addHeader
                        // replaces this one.
                        urlConnection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1" );
                        for ( Map.Entry<String,String> header : headers.entrySet() ) {
                            urlConnection.setRequestProperty( header.getKey(), header.getValue() );
                        }
                        // Output must be enabled before connect for the payload to be written
                        // afterwards.
                        if ( payload != null ) {
                            urlConnection.setDoOutput( true );
                        }
                        urlConnection.setDoInput( true );
                        urlConnection.connect();
                        if ( payload != null ) {
                            OutputStream os = urlConnection.getOutputStream();
                            BufferedOutputStream bos = new BufferedOutputStream( os );
                            bos.write( payload );
                            bos.close();
                        }
                        // For HTTP error statuses (400 and up) getInputStream throws, so those
                        // responses end in the error callback with no completion call.
                        InputStream urlInputStream = urlConnection.getInputStream();

                        byte[] buffer = new byte[1024];
                        int dataRead;
                        final String contentType = urlConnection.getContentType();

                        while ((dataRead = urlInputStream.read(buffer)) != -1) {
                            // Each packet copies only the bytes just read, because the next read
                            // reuses buffer while the queued runnable still holds its packet; a
                            // 2500-byte body could arrive as 1024, 1024 and 452.
                            final byte[] packet = Arrays.copyOfRange( buffer, 0, dataRead );

                            m_glView.queueEvent( new Runnable() {
                                // This method will be called on the rendering
                                // thread:
                                public void run() {
                                    GrumpyNative.NativeOnHttpDataReceived(tag, packet);
                                }
                            } );
                        }

                        // The status is read only after the whole body has been streamed.
                        final int responseCode = urlConnection.getResponseCode();

                        urlInputStream.close();
                        urlConnection.disconnect();

                        // Queued after the last data packet, so native code receives every packet
                        // before completion.
                        m_glView.queueEvent( new Runnable() {
                            // This method will be called on the rendering
                            // thread:
                            public void run() {
                                GrumpyNative.NativeOnHttpRequestCompleted( tag, responseCode, contentType );
                            }
                        } );

                    } catch( Throwable e ) {
                        android.util.Log.e( TAG,"error running http request: " + e.toString() );

                        // Packets queued before the failure are still delivered, so native code
                        // may see partial data before the error call.
                        m_glView.queueEvent( new Runnable() {
                            // This method will be called on the rendering
                            // thread:
                            public void run() {
                                GrumpyNative.NativeOnHttpRequestError( tag);
                            }
                        } );
                    }
                }
        }.start();
    }
}
