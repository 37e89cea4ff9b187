package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the apps from the cross-promo feed, leaving out the running app. Not-installed apps come
 * first, then apps sorted by ascending priority. Taps on a row or on its button go to the
 * AppTapListener.
 */
public class CrossPromoListView extends ListView
    {
    private static final String TAG = "CrossPromoListView";
    
    // the context
    private Context					m_context;

    // list of apps to promote (created from the cross promo feed)
    private List<PromotedApp>   	m_promotedApps;

    // the list adapter
    private CrossPromoListAdapter	m_listAdapter;

	// the listener instance
    private AppTapListener			m_appTapListener;
    
    public CrossPromoListView( Context context )
        {
        super( context );

        try
            {
            m_context = context;
            m_appTapListener = null;
            
            // A null feed throws into the catch below, as does an "apps" element that is not an
            // object. The view is then left with no adapter and shows nothing.
            JSONObject jFeedObject = ProviderManager.getInstance().getCrossPromoFeed();
            m_promotedApps = new ArrayList<PromotedApp>();
            
            // get the name of the current package
            String sCurrentPackageName = m_context.getPackageName();
            if( sCurrentPackageName == null )
                sCurrentPackageName = "";

            // if have any, process them
            if( jFeedObject.has( "apps" ) )
                {
                // get the app list
                JSONArray appList = jFeedObject.getJSONArray( "apps" );
                if( appList != null )
                    {
                    // retain the package manager so that we can figure out what apps are installed
                    PackageManager pm = m_context.getPackageManager();
                    
                    // form all the objects
                    for( int nApp = 0; nApp < appList.length(); ++nApp )
                        {
                        JSONObject appData = appList.getJSONObject( nApp );
                        // Entries missing icon, title or package are skipped. "priority" is
                        // optional and defaults to 1.
                        if( appData != null && appData.has( "icon" ) && appData.has( "title" ) && appData.has( "package" ) )
                            {                            
                            PromotedApp promoInfo = new PromotedApp();
                            promoInfo.iconURL = appData.getString( "icon" );
                            promoInfo.title = appData.getString( "title" );
                            promoInfo.packageName = appData.getString( "package" );
                            if( appData.has( "priority" ) )
                                promoInfo.nPriority = appData.getInt( "priority" );
                            else
                                promoInfo.nPriority = 1;
                            // An entry is kept only with a non-empty icon URL and package name; an
                            // empty title is allowed. bInstalled becomes true only if the package
                            // manager finds the package.
                            promoInfo.bInstalled = false;

                            // make sure we weren't given a bad entry ...
                            if( promoInfo.iconURL != null && promoInfo.iconURL.length() != 0 &&
                                    promoInfo.title != null &&
                                    promoInfo.packageName != null && promoInfo.packageName.length() != 0 )
                                {
                                // if not the current package name, add it to the list
                                if( !promoInfo.packageName.equalsIgnoreCase( sCurrentPackageName ) )
                                    {
                                    // if the package is installed, set the flag ...
                                    try
                                        {
                                        // An absent package throws NameNotFoundException, and the
                                        // empty catch leaves the app marked as not installed.
                                        PackageInfo packageInfo = pm.getPackageInfo( promoInfo.packageName, PackageManager.GET_META_DATA );
                                        if( packageInfo != null )
                                            promoInfo.bInstalled = true;
                                        }
                                    catch( Throwable t1 )
                                        {
                                        }
                                    
                                    // add to the list
                                    m_promotedApps.add( promoInfo );
                                    }
                                }
                            }
                        }
                    }
                }
            
            // get the list and shuffle it so that there's some randomness for people returning multiple times
            Collections.shuffle( m_promotedApps );

            // and finally sort on install status and priority
            Collections.sort( m_promotedApps, new PromotedAppSortingComparator() );
            
            // now create the adapter
            m_listAdapter = new CrossPromoListAdapter();
            // The adapter is set only after the list is fully built and sorted.
            setAdapter( m_listAdapter );
            
            // and listen to the appropriate item clicks
            setOnItemClickListener( new OnItemClickListener() 
                {
                @Override
                public void onItemClick( AdapterView<?> ad, View v, int nIndex, long id )
                    {
                    // With no header views, the ListView index equals the position in
                    // m_promotedApps.
                    onItemTapped( nIndex );
                    }
                } );
            }
        catch( Throwable t )
            {
            Log.e( TAG, "error while initializing: " + t.toString(), t );
            }
        }
    
    /** Sets the listener for taps on items.
     * 
     * @param appTapListener
     */
    public void setAppTapListener( AppTapListener appTapListener )
        {
        m_appTapListener = appTapListener;
        }

    /** Called when an item is tapped, which then fires the tap listener, if present
     * 
     * @param nIndex The item index
     */
    private void onItemTapped( int nIndex )
        {
        try
            {
            // The bounds check ignores an index that does not match the current list.
            if( m_promotedApps != null && nIndex >= 0 && nIndex < m_promotedApps.size() )
                {
                PromotedApp app = m_promotedApps.get( nIndex );
                if( m_appTapListener != null )
                    m_appTapListener.onAppTapped( app.packageName, app.bInstalled );
                }
            }
        catch( Throwable t )
            {
            Log.e( TAG, "error in onItemTapped: " + t.toString(), t );
            }
        }
    
	/** The adapter for the cross promotion list, which handles the view creation and view contents.
	 * 
	 */
	public class CrossPromoListAdapter extends BaseAdapter 
		{
	    @Override
	    public int getCount() 
	    	{
	        return (m_promotedApps != null) ? m_promotedApps.size() : 0;
	    	}
	
	    @Override
	    public Object getItem( int position ) 
	    	{
	        // Rows are read from m_promotedApps by position, never through getItem.
	        return null;
	    	}
	
	    @Override
	    public long getItemId( int position ) 
	    	{
	        return position;
	    	}
	
	    @Override
	    public View getView( final int position, View convertView, ViewGroup parent ) 
	    	{
	    	float fDensity = m_context.getResources().getDisplayMetrics().density;

	    	RelativeLayout cpItemLayout = null;
            // A recycled row is reused only if it is a RelativeLayout. Its children are found by
            // the fixed ids 1, 2 and 3, so those ids must stay unique within a row.
            if( convertView != null && convertView instanceof RelativeLayout )
                cpItemLayout = (RelativeLayout)convertView;
            else
	    		{
	            cpItemLayout = new RelativeLayout( m_context );
	            int nPix10 = (int)(10.0f * fDensity);
	            cpItemLayout.setPadding( 0, nPix10, 0, nPix10 );
	    		
	            ImageView iconView = new ImageView( m_context );
	            // The ids are needed both for the RIGHT_OF/LEFT_OF rules and for findViewById on
	            // recycled rows.
	            iconView.setId( 1 );
	            iconView.setPadding( nPix10, 0, nPix10, 0 );
	            iconView.setBackgroundColor( Color.TRANSPARENT );
	            iconView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );

	            TextView titleLabel = new TextView( m_context );
	            titleLabel.setId( 2 );
	            titleLabel.setTextSize( TypedValue.COMPLEX_UNIT_SP, 21 );
	            titleLabel.setPadding( nPix10, 0, nPix10, 0 );
	            titleLabel.setTextColor( Color.BLACK );
	            
	            Button action = new Button( m_context );
	            action.setId( 3 );
	            action.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22 );
	            action.setTextColor( Color.BLACK );
	        	// A focusable child inside a ListView row keeps the row from receiving item
	        	// clicks.
	        	action.setFocusable( false );
	            
	            // The icon is 96 dp square, e.g. 288 px at density 3.0.
	            int iconSize = (int)(96.0f * fDensity);
	            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams( iconSize, iconSize );
	            iconLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
	            cpItemLayout.addView( iconView, iconLayoutParams );
	            
	            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
	            textLayoutParams.addRule( RelativeLayout.RIGHT_OF, iconView.getId() );
	            textLayoutParams.addRule( RelativeLayout.LEFT_OF, action.getId() );
	            textLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
	            cpItemLayout.addView( titleLabel, textLayoutParams );
	            
	            RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
	            actionLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE );
	            actionLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
	            actionLayoutParams.rightMargin = nPix10;
	            cpItemLayout.addView( action, actionLayoutParams );
                }

            // set the background color to be a row color appropriate to this row (alternating colors)
        	if( position % 2 == 0 )
        		cpItemLayout.setBackgroundColor( 0xFFDDDDFF );
        	else
        		cpItemLayout.setBackgroundColor( 0xFFBBBBDD );
            
            // get the app info for this position ...
            if( m_promotedApps != null && position >= 0 && position < m_promotedApps.size() )
            	{
            	// configure the items for this row ...
                PromotedApp appInfo = m_promotedApps.get( position );
                
                // image view with asynch image
                ImageView iv = cpItemLayout.findViewById( 1 );
                // Clears a recycled row's previous icon so it does not show while Glide loads the
                // new one. skipMemoryCache(true) means every bind fetches again instead of using
                // Glide's memory cache.
                iv.setImageBitmap( null );
                try
                    {
                    Glide.with( m_context ).load( appInfo.iconURL ).skipMemoryCache( true ).into( iv );
                    }
                catch( Throwable t )
                    {
                    Log.e( TAG, "error while downloading icon: " + t.toString(), t );
                    }
                
                // the title label
                TextView tv = cpItemLayout.findViewById( 2 );
                tv.setText( appInfo.title );
                
                // the Install/Open button
                Button b = cpItemLayout.findViewById( 3 );
                if( appInfo.bInstalled )
                    b.setText( "Open" );
                else
                    b.setText( "Install" );
                
                // direct listener for the button
                b.setOnClickListener( new View.OnClickListener() 
		            {
		            @Override
		            public void onClick( View v ) 
		            	{
		            	// A clickable button takes touches in its own bounds and onItemClick does
		            	// not fire there. Its click is therefore routed to the same handler here.
		            	onItemTapped( position );
		            	}
		            } );
            	}
	        
	        // return it ...
	        return cpItemLayout;
	    	}
		}
	
    /** A listener interface that gets called when a specific item is tapped.
     * 
     */
    public static abstract class AppTapListener
        {
        /**
         * bIsInstalled reflects the state when the list was built, not at tap time.
         */
        public abstract void onAppTapped( String sAppID, boolean bIsInstalled );
        }    

    /** Represents a promoted app
     * 
     */
    private class PromotedApp
    	{
    	public String 		iconURL;
    	public String		title;
    	public String 		packageName;
    	public int			nPriority;
    	public boolean		bInstalled;
    	}

	/** Sorts the promoted apps on the following rules:
	 * 
	 * packages which are not installed come before packages which are installed,
	 * and -- within either grouping -- according to priority, with lowest priority
	 * values coming first (="more important")
	 * 
	 */
	private class PromotedAppSortingComparator implements Comparator<PromotedApp> 
		{
	    /**
	     * Collections.sort is stable, so apps that compare equal keep the random order from the
	     * shuffle before it. Example: (installed, 1), (not installed, 2), (not installed, 1) sorts
	     * to (not installed, 1), (not installed, 2), (installed, 1).
	     */
	    @Override
	    public int compare( PromotedApp p1, PromotedApp p2 ) 
	    	{
	    	// not installed apps come first ...
	    	if( !p1.bInstalled && p2.bInstalled )
	    		return -1;
	    	else if( p1.bInstalled && !p2.bInstalled )
	    		return 1;
	    	
	    	// if both same status, compare on priority
	    	if( p1.nPriority < p2.nPriority )
	    		return -1;
	    	else if( p1.nPriority == p2.nPriority )
	    		return 0;
	    	else
	    		return 1;
	    	}
	    }
    }
