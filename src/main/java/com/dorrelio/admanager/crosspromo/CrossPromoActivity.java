package com.dorrelio.admanager.crosspromo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrelio.admanager.utils.Log;

/**
 * Full-screen "More Games" list built entirely in code. It reads the intent extras "orientation"
 * (an int for setRequestedOrientation) and "listener" (a ResultReceiver told when the screen
 * closes).
 */
public class CrossPromoActivity extends AppCompatActivity
    {
    private static final String TAG = "CrossPromoActivity";
    
    // the result receiver, so we can report back when we're done ...
    private ResultReceiver      m_resultListener;
    
    // flag to tell if we've already closed
    private boolean             m_closed;
    
    @Override
    public void onCreate( Bundle savedInstanceBundle )
        {
        super.onCreate( savedInstanceBundle );

        // If the intent carries no extras, getExtras() returns null and the first line throws.
        // This and any other failure while building the UI is logged, and the activity is left
        // without content.
        try
            {
            // set the screen orientation to what was provided by the intent
            setRequestedOrientation( getIntent().getExtras().getInt( "orientation" ) );

            // load the result receiver from the intent ...
            m_resultListener = getIntent().getParcelableExtra( "listener" );
            m_closed = false;

            // figure out the current devide pixel density
            float fDensity = getResources().getDisplayMetrics().density;

            // create the layout
            int nPix5 = (int)(5.0f * fDensity);
            // Sizes are given in dp and truncated to whole pixels. At density 1.5, nPix5 is 7
            // (from 7.5) and nPix10 is 15.
            int nPix10 = (int)(10.0f * fDensity);

            // the container for the header and the cross promo view
            LinearLayout allLayout = new LinearLayout( this );
            allLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
            allLayout.setOrientation( LinearLayout.VERTICAL );
            allLayout.setBackgroundColor( Color.BLACK );

            // the overall header ...
            LinearLayout headerLayout = new LinearLayout( this );
            headerLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            headerLayout.setOrientation( LinearLayout.VERTICAL );
            headerLayout.setBackgroundColor( Color.BLACK );

            // the upper layout for the title + the close button ...
            RelativeLayout cpTopLayout = new RelativeLayout( this );
            cpTopLayout.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

            // the title ...
            TextView cpTitle = new TextView( this );
            cpTitle.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22 );
            cpTitle.setText( "More Games" );
            cpTitle.setTextColor( Color.WHITE );
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            titleLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
            titleLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
            titleLayoutParams.topMargin = nPix10;
            titleLayoutParams.bottomMargin = nPix10;
            titleLayoutParams.leftMargin = nPix10;
            cpTopLayout.addView( cpTitle, titleLayoutParams );

            // the close button ...
            ImageView closeButton = new ImageView( this );
            // The image is looked up by name in the host package. If it is absent the id is 0, and
            // the button shows no image.
            int iResID = this.getResources().getIdentifier( "admanager_close_button", "mipmap", getPackageName() );
            closeButton.setImageResource( iResID );
            closeButton.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            closeButton.setFocusable( true );
            closeButton.setFocusableInTouchMode( true );
            closeButton.setClickable( true );
            closeButton.setOnClickListener( new View.OnClickListener() 
                {
                @Override
                public void onClick( View v ) 
                    {
                    // A second tap before the activity goes away does not call finish again.
                    if( !m_closed )
                        {
                        m_closed = true;
                        finish();
                        }
                    }
                } );
            // The close button is a 40 dp square tap target, e.g. 120 px at density 3.0.
            int nPix40 = (int)(40.0f * fDensity);
            RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams( nPix40, nPix40 );
            closeLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
            closeLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
            closeLayoutParams.topMargin = nPix5;
            closeLayoutParams.bottomMargin = nPix10;
            closeLayoutParams.rightMargin = nPix5;
            cpTopLayout.addView( closeButton, closeLayoutParams );

            // add the top layout to the header
            headerLayout.addView( cpTopLayout, new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

            // the cross promo part ...
            CrossPromoListView cpLayout = new CrossPromoListView( this );
            cpLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
            cpLayout.setBackgroundColor( Color.TRANSPARENT );
            cpLayout.setDividerHeight( 0 );
            
            // set the app tap listener, so we can open the app or its store page
            cpLayout.setAppTapListener( new CrossPromoListView.AppTapListener() 
                {
                @Override
                public void onAppTapped( String sAppId, boolean bIsInstalled ) 
                    {
                    Log.d( TAG, "onAppTapped: " + sAppId + ", installed: " + bIsInstalled );
                    if( bIsInstalled )
                        {
                        // This is null when the package has no launcher activity or was removed
                        // after the list was built; the tap then does nothing.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage( sAppId );
                        if ( launchIntent != null )
                            startActivity( launchIntent );
                        }
                    else
                        {
                        // get the app info
                        String sStoreName = null;
                        try
                            {
                            // The store is chosen from the manifest meta-data
                            // "dorrelio.store". Missing meta-data or a missing key leaves
                            // sStoreName null.
                            sStoreName = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA ).metaData.getString( "dorrelio.store" );
                            }
                        catch (Exception e)
                            {
                            }

                        // form the intent URL based on the store ...
                        String sStoreURL = null;
                        if( sStoreName != null && sStoreName.equalsIgnoreCase( "amazon" ) )
                            sStoreURL = "amzn://apps/android?p=" + sAppId;
                        else
                            sStoreURL = "market://details?id=" + sAppId;

                        // launch the store
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        intent.setData( Uri.parse( sStoreURL ) );
                        startActivity( intent );
                        }
                    }
                } );
            
            // add the cross promo list to the all-encompassing layout
            allLayout.addView( headerLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            // The header is added first with WRAP_CONTENT, so the list added after it takes the
            // remaining height.
            allLayout.addView( cpLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

            // and finally set the whole thing as the content view ...
            setContentView( allLayout );                
            }
        catch( Throwable t )
            {
            Log.e( TAG, "error in CrossPromoActivity: " + t.toString(), t );
            }
        }
    
    @Override
    public void finish()
        {
        // Every close, whichever path calls finish, sends result code 100 with an empty bundle, so
        // the receiver learns the screen is gone.
        Log.d( TAG, "finish" );
        
        // report back to the result listener that we're done
        if( m_resultListener != null )
            m_resultListener.send( 100, new Bundle() );
        
        // kill the activity ...
        super.finish();
        }    
    }
