package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton worker that drives AppsFlyer attribution. Tracking is set up only when the manifest
 * meta-data "appsflyer_api_key" holds a non-empty string. m_appsflyerIsTracking records whether
 * startTracking or stopTracking was issued last, so each is sent once per change of state.
 */
public class AttributionManager extends Worker
    {
    private static final String TAG = "AttributionManager";
    
    // the appsflyer api key
    private String		    	                m_appsflyerAPIKey;

    // flag for Appsflyer tracking
    private boolean                             m_appsflyerIsTracking;
    
    // singleton pointer ...
    private static AttributionManager           m_singleton;

    /** For accessing the Attribution manager.
     *
     * @return The AttributionManager instance.
     *
     */
    public static AttributionManager getInstance()
        {
        // Creation is not synchronized, so the first access must come from a single thread.
        if( m_singleton == null )
            m_singleton = new AttributionManager();

        return m_singleton;
        }

    /** Called to create the attribution manager.
     *
     * @param application The Android <i>Application</i> that is operating.
     */
    public static boolean onApplicationCreate( Application application )
        {
        // Any failure here is logged and swallowed, so attribution problems never stop application
        // start-up.
        try
            {
            AttributionManager attMan = AttributionManager.getInstance();

            // get the api key for Appsflyer ...
            String sAPIKey = null;
            try
                {
                // metaData is null when the manifest declares no meta-data, so getString throws.
                // The empty catch turns that, or a missing package, into "no key", and tracking
                // stays off.
                sAPIKey = application.getPackageManager().getApplicationInfo( application.getPackageName(), PackageManager.GET_META_DATA ).metaData.getString( "appsflyer_api_key" );
                }
            catch (Exception e)
                {
                }

            // configure appsflyer
            if( sAPIKey != null && sAPIKey.length() != 0 )
                {
                // remember the key to use
                attMan.m_appsflyerAPIKey = sAPIKey;
                // The flag is set before tracking starts, so a later refusal of consent issues
                // exactly one stopTracking.
                attMan.m_appsflyerIsTracking = true;

                // create the conversion listener
                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
                    {
                    @Override
                    public void onConversionDataSuccess(final Map<String, Object> conversionData)
                        {
                        try
                            {
                            for( String attrName : conversionData.keySet() )
                                {
                                }
                            }
                        catch( Throwable t )
                            {
                            }
                        }

                    @Override
                    public void onConversionDataFail(final String errorMessage)
                        {
                        Log.d( TAG, "error getting conversion data: " + errorMessage );
                        }

                    @Override
                    public void onAppOpenAttribution(final Map<String, String> conversionData)
                        {
                        try
                            {
                            for( String attrName : conversionData.keySet() )
                                {
                                }
                            }
                        catch( Throwable t )
                            {
                            }
                        }

                    @Override
                    public void onAttributionFailure(final String errorMessage) {
                        Log.d( TAG, "error in onAttributionFailure: " + errorMessage );
                        }
                    };

                // init app flyer
                AppsFlyerLib.getInstance().init( attMan.m_appsflyerAPIKey, conversionListener, application.getApplicationContext() );

                // start tracking now
                AppsFlyerLib.getInstance().startTracking( application );
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in onApplicationCreate: " + e.toString(), e );
            }
        
        return false;
        }

    /** Called to resume the attribution manager; stops tracking if the user hasn't given consent.
     *
     * @param activity Activity currently active.
     */
    @Override
    public void onActivityResume( Activity activity )
        {
        // This only ever stops tracking. Restarting happens only through setUserConsent(true).
        try
            {
            // get the api key for appsflyer ...
            String sAttrAPIKey = null;
            try
                {
                sAttrAPIKey = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA ).metaData.getString( "appsflyer_api_key" );
                }
            catch (Exception e)
                {
                }

            // configure attribution service
            if( sAttrAPIKey != null && sAttrAPIKey.length() != 0 )
                {
                // make sure we're on the right path
                if( !ProviderManager.getInstance().getUserConsent() )
                    {
                    // The flag stops repeated resumes from calling stopTracking again. It stays
                    // false until consent is given.
                    if( m_appsflyerIsTracking )
                        {
                        m_appsflyerIsTracking = false;
                        AppsFlyerLib.getInstance().stopTracking( true, activity.getApplicationContext() );
                        }
                    }
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in onActivityResume: " + e.toString(), e );
            }
        }

    /** Called to get the <i>GDPRNetwork</i> instance for the attribution service provider, in order to include it in the update UI
     * if one is in use.
     * 
     * @param activity Current activity
     * @return The network of the attribution provider, or null if none is configured.
     */
    public GDPRNetwork getAttributionProviderNetwork( Activity activity )
        {
        // The answer depends only on the manifest key. The network is still returned while
        // tracking is stopped.
        try
            {
            // get the api key for app flyer ...
            String sAttrAPIKey = null;
            try
                {
                sAttrAPIKey = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA ).metaData.getString( "appsflyer_api_key" );
                }
            catch (Exception e)
                {
                }

            // if we have one, return the network for it ...
            if( sAttrAPIKey != null && sAttrAPIKey.length() != 0 )
                return GDPRDefinitions.APPSFLYER;
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in getAttributionProviderNetwork: " + e.toString(), e );
            }
        
        // no provider, so no network
        return null;
        }
    
    /** Called to report the user's consent (or non-consent) based on the UI callback.
     * 
     * @param activity Current activity
     * @param bConsent true if user has provided consent, false otherwise.
     */
    public void setUserConsent( Activity activity, boolean bConsent )
        {
        try
            {
            // m_appsflyerAPIKey is set only by onApplicationCreate with a non-empty key. Without
            // it, consent changes do nothing.
            if( m_appsflyerAPIKey != null )
                {
                if( bConsent )
                    {
                    // Repeated consent reports are idempotent: start and stop are sent only when
                    // the state changes.
                    if( !m_appsflyerIsTracking )
                        {
                        m_appsflyerIsTracking = true;
                        AppsFlyerLib.getInstance().startTracking( activity.getApplication() );
                        }
                    }
                else
                    {
                    if( m_appsflyerIsTracking )
                        {
                        m_appsflyerIsTracking = false;
                        AppsFlyerLib.getInstance().stopTracking( true, activity.getApplicationContext() );
                        }
                    }
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in updateUserConsent: " + e.toString(), e );
            }
        }
    
    /** Called to report attribution with a purchase event
     * 
     * @param activity Current activity
     * @param sSKU The purchased SKU
     * @param sCurrencyCode The currency code of the price
     * @param dPrice The price paid
     */
    public void reportPurchaseForAttribution( Activity activity, String sSKU, String sCurrencyCode, double dPrice )
        {
        // Events are sent whenever a key was configured. The consent flag is not checked here.
        try
            {
            // report to anyone interested ...
            if( m_appsflyerAPIKey != null )
                {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                // These keys and the "af_purchase" event name are AppsFlyer's predefined purchase
                // names. Renaming them makes them custom parameters.
                eventValues.put( "af_revenue", dPrice );
                eventValues.put( "af_content_id", sSKU );
                eventValues.put( "af_currency",  sCurrencyCode);
                AppsFlyerLib.getInstance().trackEvent( activity.getApplicationContext(), "af_purchase", eventValues );
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in logPurchase: " + e.toString(), e );
            }
        }
    
    /** Called to report attribution with a simple event
     * 
     * @param activity Current activity
     * @param sEventName The event name
     */
    public void reportEventForAttribution( Activity activity, String sEventName )
        {
        try
            {
            // report to anyone interested ...
            if( m_appsflyerAPIKey != null )
                {
                // An empty map is passed rather than null.
                Map<String, Object> eventValues = new HashMap<String, Object>();
                AppsFlyerLib.getInstance().trackEvent( activity.getApplicationContext(), sEventName, eventValues );
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in reportEventForAttribution: " + e.toString(), e );
            }
        }
    
    /** Called to report attribution with a simple event (including simple data)
     * 
     * @param activity Current activity
     * @param sEventName The event name
     * @param nValue The value reported with the event
     */
    public void reportEventWithDataForAttribution( Activity activity, String sEventName, int nValue )
        {
        try
            {
            // report to anyone interested ...
            if( m_appsflyerAPIKey != null )
                {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                // The integer is sent under the custom key "value".
                eventValues.put( "value", nValue );
                AppsFlyerLib.getInstance().trackEvent( activity.getApplicationContext(), sEventName, eventValues );
                }
            }
        catch( Throwable e )
            {
            Log.e( TAG, "error in reportEventWithDataForAttribution: " + e.toString(), e );
            }
        }
    }
