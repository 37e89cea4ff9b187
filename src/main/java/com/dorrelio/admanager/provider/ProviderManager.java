/*
 * Coordinates ad, analytics and cross-promotion adapters for an Android app: it gathers GDPR
 * consent, registers the adapter classes present in the build, and serves ad and report requests
 * from a server-supplied weighted sequence. The host activity calls onCreate, which builds the
 * consent setup. The GDPR library's answer reaches onConsentNeedsToBeRequested or
 * onConsentInfoUpdate, and the first of these to run calls initializeProviderManager. That method
 * registers adapters and core workers and subscribes to the sequence and cross-promo downloads.
 * The first downloaded sequence initializes every enabled adapter with keys from a raw resource,
 * and later show and report calls turn the stored sequence into a randomized provider order and
 * report outcomes through the event listener.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.worker.WorkerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance. The provider registries and the created flag are static, while the
 * sequence, feed, consent and throttle state belong to the instance.
 */
public class ProviderManager {
    private static final String TAG = "ProviderManager";

    /**
     * Set at the very start of initializeProviderManager. The consent callbacks test it, so only
     * the first callback initializes and any later one just forwards consent.
     */
    private static boolean m_isCreated = false;
    private static ProviderManager m_singleton = null;
    /**
     * Unseeded source for the weighted picks in orderProvidersFromMap, so provider orders differ
     * from run to run.
     */
    private final Random m_random = new Random();

    /**
     * Every registered provider in registration order, including those whose type is null. Consent
     * changes and provider initialization walk this list.
     */
    private static final ProviderList allProviders = new ProviderList();
    /**
     * Providers grouped by their getType value. Lookups use the keys "interstitial", "rewarded"
     * and "reporting", and a type with no registered provider has no entry at all.
     */
    private static final Map<String, ProviderList> providersForType = new HashMap<>();

    /**
     * Latest downloaded mediation sequence, replaced on each download. While it is null, every
     * show or report call finds an empty provider list.
     */
    private JSONObject m_sequence;
    /**
     * Latest downloaded cross-promo feed, null until the first download arrives.
     * showCrossPromoWall refuses to open while it is null or has no keys.
     */
    private JSONObject m_crossPromoFeed;

    private EventListener m_eventListener;

    /**
     * Guards initializeProviders so adapters are initialized only from the first downloaded
     * sequence. Later downloads only replace m_sequence.
     */
    private boolean m_providersInitialized;
    private String m_curInterstitialPlacementId;
    private String m_curRewardedPlacementId;
    /**
     * Records whether the last feed had apps, so the ready and unavailable events fire only when
     * that state flips.
     */
    private boolean m_crossPromoWallReady;
    /**
     * Time of the last accepted show request, shared by interstitial and rewarded ads. A value of
     * 0 means no request yet and skips the one-second throttle.
     */
    private long m_lastAdTimeInMillis;

    /**
     * Built in onCreate and reused by both dialog calls. It is null until onCreate has run.
     */
    private GDPRSetup m_gdprSetup;
    /**
     * Both flags are set in initializeProviderManager. m_userConsent is also rewritten by the
     * consent callbacks and setUserConsent, and initializeProviders reads it to skip adapters that
     * need consent.
     */
    private boolean m_isGDPRSubject;
    private boolean m_userConsent;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public ProviderManager getInstance() {
        if (m_singleton == null)
            m_singleton = new ProviderManager();

        return m_singleton;
    }

    public boolean isCreated() {
        return m_isCreated;
    }

    // lets optional plugins hook into the application startup
    public boolean onApplicationCreate(Application application){
        // build a list of class names for each plugin we support
        List<String> appPlugins = new ArrayList<>();
        appPlugins.add("com.dorrelio.admanager.attribution.AttributionManager");
        appPlugins.add("com.dorrelio.admanager.adapter.facebook.FacebookApplication");

        // stop at the first plugin whose onApplicationCreate returns true
        for(String className : appPlugins){
            // The plugin class needs a static onApplicationCreate(Application) that returns a
            // Boolean, since it is invoked with a null target. A missing class or method, a
            // non-static method, or an exception it throws all land in the empty catch, and the
            // next name is tried.
            try{
                Class<?> appPlugin = Class.forName(className);
                if(appPlugin != null){
                    Method method = appPlugin.getDeclaredMethod("onApplicationCreate", Application.class);
                    // A true result ends the scan, so plugins later in the list are not called.
                    // False moves on to the next name.
                    if ((Boolean) method.invoke(null, application)){
                        return true;
                    }
                }
            }
            catch (Throwable e){}
        }

        // Reached when no plugin class is present or none of them returned true.
        return false;
    }

    /**
     * Each name is resolved by reflection, so only adapters compiled into the build get
     * registered, and absent classes are skipped silently. Each call creates fresh instances, and
     * nothing here stops a provider from being registered twice.
     */
    private void registerCoreProviders() {
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfill2CoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfill2CoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfill2CoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider");
    }

    /**
     * Checks only that the class can be loaded and creates no instance. onCreate uses it to list
     * just the networks whose adapter is in the build.
     */
    private boolean hasProviderClass(String className){
        try{
            Class c = Class.forName(className);
            return (c != null);
        }
        catch(Throwable e){}

        return false;
    }

    /**
     * Instantiates through the no-argument constructor. A missing class, a failing constructor, or
     * an object that isn't a Provider leaves nothing registered and raises nothing.
     */
    private void registerProviderClass(String className){
        try{
            Class c = Class.forName(className);
            if(c != null) {
                Object o = c.newInstance();
                if(o instanceof Provider) {
                    registerProvider((Provider) o);
                }
            }
        }
        catch(Throwable e){}
    }

    /**
     * Adds a provider in three places, in this order: the worker list for lifecycle calls, the
     * full list, and its per-type list. A provider with a null type stays out of the per-type map,
     * so show and report lookups never find it, although consent updates and initialization still
     * reach it. A null argument is ignored.
     */
    public void registerProvider(Provider p){
        if(p != null) {
            // register the provider as a worker so it receives all the Activity lifecycle calls
            WorkerManager.getInstance().registerWorker(p);
            allProviders.add(p);

            String type = p.getType();
            if(type != null){
                // The per-type list is created the first time a type is seen, so providersForType
                // only holds types that have at least one provider.
                if(!providersForType.containsKey(type)){
                    providersForType.put(type, new ProviderList());
                }

                ProviderList pl = providersForType.get(type);
                if(pl != null)
                    pl.add(p);
            }

            // Runs only after the provider itself is in every list.
            p.registerSubProviders();
        }
    }

    public boolean hasEventListener(){ return m_eventListener != null; }

    public EventListener getEventListener() { return m_eventListener; }

    /**
     * Replaces any earlier listener. Null silences every event, because each notification checks
     * hasEventListener first.
     */
    public void setEventListener(EventListener adsEventListener) { m_eventListener = adsEventListener; }

    /**
     * Set just before a provider's show call and never cleared, so this returns the placement of
     * the most recently started interstitial.
     */
    public String getCurInterstitialPlacementId(){
        return m_curInterstitialPlacementId;
    }

    public String getCurRewardedPlacementId(){
        return m_curRewardedPlacementId;
    }

    // Should be called in onCreate() of every primary activity
    public <T extends AppCompatActivity&GDPR.IGDPRCallback> void onCreate(final T activity, String storageBucket){
        // initialize sequence manager
        SequenceClient.getInstance().setStorageBucket(storageBucket);
        // Both download clients receive the bucket before the consent flow starts, so it is
        // already set when initialization later registers them as workers.
        CrossPromoClient.getInstance().setStorageBucket(storageBucket);

        // Check for need of consent
        GDPR.getInstance().init(activity);

        // find attribution provider
        GDPRNetwork network = AttributionManager.getInstance().getAttributionProviderNetwork(activity);
        // The networks passed to the consent setup keep the order in which they are added here.
        // That order covers adapters present in the build, four fixed analytics and crash entries,
        // and the attribution network in one of two slots.
        List<GDPRNetwork> networks = new ArrayList<>();

        if(hasProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider")){
            networks.add(GDPRDefinitions.ADMOB);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider")){
            networks.add(GDPRDefinitions.ADCOLONY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider")){
            networks.add(GDPRDefinitions.APPLOVIN);
        }
        // The attribution network goes in one of two slots depending on whether its name equals a
        // fixed string. Exactly one of this check and the later negated one adds it, and a null
        // network is left out.
        if(network != null && network.getName().equals("AppsFlyer")) {
            networks.add(network);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider")){
            networks.add(GDPRDefinitions.CHARTBOOST);
        }
        // These four entries are always listed, whatever adapters are in the build.
        networks.add(GDPRDefinitions.CRASHLYTICS);
        networks.add(GDPRDefinitions.FIREBASE_DATABASE);
        networks.add(GDPRDefinitions.FIREBASE_CRASH);
        networks.add(GDPRDefinitions.FIREBASE_ANALYTICS);
        if(hasProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider")){
            networks.add(GDPRDefinitions.FLURRY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider")){
            networks.add(GDPRDefinitions.GOOGLE_ANALYTICS);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider")){
            networks.add(GDPRDefinitions.IRONSOURCE);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider")){
            networks.add(GDPRDefinitions.KIDOZ);
        }
        if(network != null && network.getName().equals("AppsFlyer") == false) {
            networks.add(network);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider")){
            networks.add(GDPRDefinitions.UNITY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider")){
            networks.add(GDPRDefinitions.VUNGLE);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider")){
            networks.add(GDPRDefinitions.YOUAPPI);
        }

        // Stored in a field because showConsentDialog and the dialog call in
        // onConsentNeedsToBeRequested reuse the same setup.
        m_gdprSetup = new GDPRSetup(networks.toArray(new GDPRNetwork[0]))
                .withPrivacyPolicy("https://privacy.example/privacy-policy");
        m_gdprSetup.withBottomSheet(true); // bottom dialog instead of center
        m_gdprSetup.withForceSelection(true); // enforces the user to make a consent decision
        m_gdprSetup.withCheckRequestLocation(true, false, true);
        // Runs last, once m_gdprSetup is stored, because the consent callbacks read that field.
        GDPR.getInstance().checkIfNeedsToBeShown(activity, m_gdprSetup);
    }

    /**
     * Only a non-null location other than outside-the-area opens the dialog. Null data or a null
     * location fall to the else branch and are treated as outside the area, so initialization
     * proceeds with consent granted. If the dialog fails to open, initialization goes ahead with
     * consent refused, so adapters needing consent stay off. Both fallbacks run only while the
     * manager isn't created yet.
     */
    public <T extends AppCompatActivity&GDPR.IGDPRCallback> void onConsentNeedsToBeRequested(T activity, GDPRPreperationData data){
        Log.d(TAG, "onConsentNeedsToBeRequested");
        if (data != null && data.getLocation() != null && data.getLocation() != GDPRLocation.NOT_IN_EAA) {
            Log.d(TAG, "In EAA or unknown, request consent");
            try {
                GDPR.getInstance().showDialog(activity, m_gdprSetup, data.getLocation());
            }
            catch(Throwable e){
                com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog: " + e.toString(), e);

                // no dialog to trigger onConsentInfoUpdate
                // we need to initialize ProviderManager here
                if(!getInstance().isCreated()){
                    Log.d(TAG, "initialize ProviderManager");
                    // No dialog means no consent decision, so consent is refused and the
                    // GDPR-subject flag is passed as false.
                    m_userConsent = false;
                    getInstance().initializeProviderManager(activity, "sample-bucket.example", false, m_userConsent);
                }
            }
        }
        else{
            Log.d(TAG, "Not in EAA, skip consent request");
            // no popup to trigger onConsentInfoUpdate
            // we need to initialize ProviderManager here
            if(!getInstance().isCreated()){
                Log.d(TAG, "initialize ProviderManager");
                m_userConsent = true;
                getInstance().initializeProviderManager(activity, "sample-bucket.example", false, m_userConsent);
            }
        }
    }

    /**
     * Receives the decided consent state. The first call creates the manager, and any later call
     * only forwards the new consent to providers through setUserConsent.
     */
    public <T extends AppCompatActivity&GDPR.IGDPRCallback> void onConsentInfoUpdate(T activity, GDPRConsentState state, boolean isNewState){
        // Any non-null state whose location isn't outside-the-area counts as a GDPR subject,
        // including an unknown location. A null state counts as not a subject.
        boolean isGDPRSubject = (state != null && state.getLocation() != GDPRLocation.NOT_IN_EAA);
        // Only personal consent counts. Non-personal consent, no consent and a null state all
        // clear the flag.
        if(state != null && state.getConsent() == GDPRConsent.PERSONAL_CONSENT)
            m_userConsent = true;
        else
            m_userConsent = false;

        com.dorrelio.admanager.utils.Log.d(TAG, "onConsentInfoUpdate, is GDPR subject: " + isGDPRSubject + ", has consent: " + m_userConsent);

        if(!getInstance().isCreated()) {
            com.dorrelio.admanager.utils.Log.d(TAG, "initialize ProviderManager");
            initializeProviderManager(activity, "sample-bucket.example", isGDPRSubject, m_userConsent);
        }
        else {
            com.dorrelio.admanager.utils.Log.d(TAG, "forward consent to ProviderManager");
            setUserConsent(activity, m_userConsent);
        }
    }

    /**
     * Reopens the dialog at the location stored in the library's consent state. Before onCreate
     * has built the setup, or without a consent state, it only logs an error, and any exception
     * from the dialog is caught and logged.
     */
    public <T extends AppCompatActivity&GDPR.IGDPRCallback> void showConsentDialog(T activity){
        try{
            if(m_gdprSetup != null && GDPR.getInstance() != null && GDPR.getInstance().getConsentState() != null)
                GDPR.getInstance().showDialog(activity, m_gdprSetup, GDPR.getInstance().getConsentState().getLocation());
            else
                com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog, GDPR not initialized");
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog: " + e.toString(), e);
        }

    }

    /**
     * Nothing in this method checks isCreated; the consent callbacks check it before calling. The
     * created flag is set first, the listener hears onInitialize before any provider exists, and
     * the adapters are registered before the download listeners are attached. Workers are told
     * onCreate only at the end, after every core worker has been registered.
     */
    public void initializeProviderManager(final Activity activity, String storageBucket, final boolean isGDPRSubject, final boolean userConsent){
        m_isCreated = true;
        m_isGDPRSubject = isGDPRSubject;
        m_userConsent = userConsent;

        try {
            // notify the client that we're initialized
            if (hasEventListener())
                getEventListener().onInitialize();
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in onInitialize: " + e.toString(), e);
        }

        // register all core providers
        registerCoreProviders();

        try{
            // Crash collection follows the consent value in effect at initialization time.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(m_userConsent);
        }
        catch (Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in FirebaseCrash.setCrashCollectionEnabled: " + e.toString(), e);
        }

        // register with the SequenceClient to receive information about the sequence
        SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {
            @Override
            public void onSequenceDownloaded(JSONObject sequence) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceDownloaded");

                // Each download replaces the stored sequence, so show and report calls always use
                // the newest one, even though adapters are initialized only from the first.
                m_sequence = sequence;

                if(!m_providersInitialized){
                    // Set before the call, so later downloads skip initialization whatever
                    // initializeProviders does.
                    m_providersInitialized = true;

                    // initialize all providers
                    initializeProviders(activity, sequence);
                }
            }

            @Override
            public void onSequenceServerSuccess() {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceServerSuccess");
                // Exceptions from the client's handler are caught here so they never propagate
                // back into the download client.
                try {
                    // notify the client that we now have a successful server connection
                    if (hasEventListener())
                        getEventListener().onMediationServerSuccess();
                }
                catch(Throwable e){
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onSequenceServerSuccess: " + e.toString(), e);
                }
            }

            @Override
            public void onSequenceServerError(String message) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceServerError: " + message);
                try {
                    // notify the client that server connection isn't working this time
                    if (hasEventListener())
                        getEventListener().onMediationServerError(message);
                }
                catch(Throwable e){
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onSequenceServerError: " + e.toString(), e);
                }
            }
        });

        // register with the CrossPromoClient to receive the cross-promo feed
        CrossPromoClient.getInstance().addListener(new CrossPromoClient.CrossPromoListener() {
            @Override
            public void onCrossPromoFeedDownloaded(JSONObject crossPromoFeed) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoFeedDownloaded");
                // This is the result for this feed alone. After the try it is compared with
                // m_crossPromoWallReady so events fire only on a change. For example, a feed with
                // three apps while the flag is false fires ready once, a second such feed fires
                // nothing, and a following feed without apps fires unavailable once.
                boolean isCrossPromoWallReady = false;
                m_crossPromoFeed = crossPromoFeed;
                // A null feed throws on has(), which the catch absorbs, and the feed then counts
                // as having no apps.
                try {
                    // if we have a valid feed
                    if (m_crossPromoFeed.has("apps")) {
                        JSONArray arr = m_crossPromoFeed.getJSONArray("apps");
                        // Only a non-empty "apps" array counts as ready. An "apps" value that
                        // isn't an array throws and is caught.
                        if (arr != null && arr.length() != 0) {
                            com.dorrelio.admanager.utils.Log.d(TAG, "cross-promo feed contains " + arr.length() + " apps");
                            isCrossPromoWallReady = true;
                            if (!m_crossPromoWallReady) {
                                // The flag is set before notifying, so an exception in the
                                // client's handler still leaves the wall marked ready.
                                m_crossPromoWallReady = true;

                                // notify the client that cross-promo wall is ready
                                if (hasEventListener())
                                    getEventListener().onCrossPromoWallReady();
                            }
                        }
                    }
                }
                catch(Throwable e){
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoFeedDownloaded: " + e.toString(), e);
                }

                // the feed has no apps anymore
                if (!isCrossPromoWallReady && m_crossPromoWallReady) {
                    // Only a transition from ready to not ready notifies, so repeated empty feeds
                    // stay silent.
                    m_crossPromoWallReady = false;

                    // notify the client that cross-promo wall isn't available
                    if (hasEventListener())
                        getEventListener().onCrossPromoWallUnavailable();
                }
            }

            @Override
            public void onCrossPromoServerSuccess() {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoServerSuccess");
                try {
                    // notify the client that we now have a successful server connection
                    if (hasEventListener())
                        getEventListener().onCrossPromoServerSuccess();
                }
                catch(Throwable e){
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoServerSuccess: " + e.toString(), e);
                }
            }

            @Override
            public void onCrossPromoServerError(String message) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoServerError: " + message);
                try {
                    // notify the client that server connection isn't working this time
                    if (hasEventListener())
                        getEventListener().onCrossPromoServerError(message);
                }
                catch(Throwable e){
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoServerError: " + e.toString(), e);
                }
            }
        });

        // register all core workers
        WorkerManager.getInstance().registerWorker(NetworkMonitor.getInstance());
        // Registered after the download listeners are attached and before the onCreate broadcast
        // below, so these workers receive that call too.
        WorkerManager.getInstance().registerWorker(SequenceClient.getInstance());
        WorkerManager.getInstance().registerWorker(CrossPromoClient.getInstance());
        WorkerManager.getInstance().registerWorker(LocalNotificationManager.getInstance());
        WorkerManager.getInstance().registerWorker(AttributionManager.getInstance());

        // notify all registered workers that we have just been created
        WorkerManager.getInstance().onCreate(activity);
    }

    // Should be called in onDestroy() of every primary activity
    public void onDestroy(Activity activity){
        // notify each worker
        WorkerManager.getInstance().onDestroy(activity);
    }

    // Should be called in onStart() of every primary activity
    public void onStart(Activity activity){
        // notify each worker
        WorkerManager.getInstance().onStart(activity);
    }

    // Should be called in onStop() of every primary activity
    public void onStop(Activity activity){
        // notify each worker
        WorkerManager.getInstance().onStop(activity);
    }

    // Should be called in onPause() of every primary activity
    public void onPause(Activity activity){
        // notify each worker
        WorkerManager.getInstance().onPause(activity);
    }

    // Should be called in onResume() of every primary activity
    public void onResume(Activity activity){
        // notify each worker
        WorkerManager.getInstance().onResume(activity);
    }

    // Should be called in onBackPressed() of every primary activity
    public boolean onBackPressed(Activity activity){
        // notify each worker
        return WorkerManager.getInstance().onBackPressed(activity);
    }

    // helpers

    public boolean getIsGDPRSubject() { return m_isGDPRSubject; }

    public boolean getUserConsent() { return m_userConsent; }

    /**
     * Stores the flag and pushes it to every registered provider, including ones skipped at
     * initialization and ones with no type, and then to the attribution manager.
     */
    private void setUserConsent(Activity activity, boolean hasUserConsent){

        m_userConsent = hasUserConsent;

        // notify all providers of user consent information
        List<Provider> providers = allProviders.getProviders();
        for(Provider p : providers){
            p.setUserConsent(activity, hasUserConsent);
        }

        // also forward user consent information to the AttributionManager
        AttributionManager.getInstance().setUserConsent(activity, hasUserConsent);
    }

    // Interstitial

    public void showInterstitialAd(final Activity activity, final String placementId){
        // Applies the throttle, counts the request toward the rating prompt, then either shows the
        // prompt or goes straight to showInterstitialAdNow. Choosing to rate ends the request with
        // neither an ad nor a failed-to-fill event, while declining or cancelling continues to the
        // ad.
        long nowInMillis = System.currentTimeMillis();

        // protection against fast concurrent show requests
        if(m_lastAdTimeInMillis != 0 && (nowInMillis - m_lastAdTimeInMillis) < 1000) {
            // For example, a request accepted at 5000 ms followed by one at 5600 ms gives 600 <
            // 1000, so the second is rejected with failed-to-fill. A rejection doesn't move the
            // timestamp, so a request at 6100 ms is measured from 5000 and passes. Rewarded
            // requests set the same timestamp and also throttle interstitials.
            com.dorrelio.admanager.utils.Log.d(TAG, "interstitial ad requested too quickly, ignore");
            if (hasEventListener())
                getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            return;
        }
        m_lastAdTimeInMillis = nowInMillis;

        // on-page rating request
        boolean showRating = false;
        // The counter and the rated flag live in private preferences, so the prompt cadence
        // survives restarts. commit writes synchronously before the next step.
        final SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
        boolean rated = prefs.getBoolean("app_rated", false);
        if(!rated){
            final int nNumInterstitials = prefs.getInt("num_interstitials", 0);
            // The stored count reaches 9 after nine accepted requests. The tenth reads 9, shows
            // the prompt and resets to 0, so the prompt appears on every tenth accepted request
            // until the user rates. Throttled requests return earlier and are not counted.
            if(nNumInterstitials >= 9){
                showRating = true;
                prefs.edit().putInt("num_interstitials", 0).commit();
            }
            else {
                prefs.edit().putInt("num_interstitials", nNumInterstitials + 1).commit();
            }
        }

        if(showRating){
            // The dialog is built and shown on the UI thread, and this method returns at once. The
            // ad therefore continues from inside the dialog's handlers rather than after this
            // call.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle("Rate this game");
                    builder.setMessage("Give it five stars to help us build more great games for free!");

                    builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Marking the app rated stops all further counting and prompts, and
                            // the store page opens instead of the ad.
                            com.dorrelio.admanager.utils.Log.d(TAG, "rate app now");

                            // remember whether the user has rated
                            prefs.edit().putInt("num_interstitials", 0).putBoolean("app_rated", true).commit();

                            // notify the client
                            if(hasEventListener())
                                getEventListener().onAppRatingAccepted();

                            rateAppNow(activity);
                        }
                    });

                    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            com.dorrelio.admanager.utils.Log.d(TAG, "app rating declined");
                            try {
                                // notify client that the rating has been declined
                                if (hasEventListener())
                                    getEventListener().onAppRatingDeclined();
                            }
                            catch(Throwable e) {
                                com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                            }
                            // Declining keeps the original placement, so the interstitial still
                            // shows after the prompt.
                            showInterstitialAdNow(activity, placementId);
                        }
                    });

                    // Cancelling without a button, for example with back, is handled like Later so
                    // the requested ad still shows.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        com.dorrelio.admanager.utils.Log.d(TAG, "app rating declined");
                        try {
                            // notify client that the rating has been declined
                            if (hasEventListener())
                                getEventListener().onAppRatingDeclined();
                        }
                        catch(Throwable e) {
                            com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                        }
                        showInterstitialAdNow(activity, placementId);
                    }
                 });

                    final AlertDialog dialog = builder.create();
                    // Outside touches don't dismiss the dialog, so only a button or a cancel such
                    // as back closes it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
        else{
            showInterstitialAdNow(activity, placementId);
        }
    }

    /**
     * Shows the first provider in the randomized order that reports a loaded interstitial, then
     * stops. IDs with no registered interstitial provider, or whose provider isn't an
     * InterstitialProvider, are logged and skipped. With no sequence, no matching placement or
     * nothing loaded, the listener hears failed-to-fill along with the current network state.
     */
    private void showInterstitialAdNow(Activity activity, String placementId){
        // order the providers by a weighted random pick on each level
        List<Map<String, Integer>> providersMap = getProvidersMapforTypeAndPlacementId("interstitial", placementId);
        List<String> providers = orderProvidersFromMap(providersMap);
        com.dorrelio.admanager.utils.Log.d(TAG, "showInterstitialAd for '" + placementId +"', providers: " + providers);

        // loop through the ordered list until we find one that is loaded, then we show the ad
        boolean isInterstitialShown = false;
        for(String id : providers){
            Provider prov = getProviderById("interstitial", id);
            if(prov != null && prov instanceof InterstitialProvider){
                InterstitialProvider adapter = (InterstitialProvider)prov;

                if(adapter.isInterstitialLoaded()) {
                    isInterstitialShown = true;
                    com.dorrelio.admanager.utils.Log.d(TAG, "show ad for: " + id);

                    // Stored before the show call, so getCurInterstitialPlacementId already
                    // returns it while showInterstitial runs.
                    m_curInterstitialPlacementId = placementId;

                    adapter.showInterstitial(activity);

                    break;
                }
                else{
                    com.dorrelio.admanager.utils.Log.d(TAG, "no ad available for: " + id);
                }
            }
            else{
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }

        // if we failed to initiate the showing of an interstitial ad then trigger the
        // failed to fill event
        if(!isInterstitialShown){
            com.dorrelio.admanager.utils.Log.d(TAG, "failed to fill for showInterstitialAd");
            // Listener exceptions are caught so a failing handler doesn't escape the show request.
            try {
                if (hasEventListener())
                    getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
            catch(Throwable e){
                com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAdNow: " + e.toString(), e);
            }
        }
    }

    /**
     * Opens the app's store page through a view intent built from the package name. The URI scheme
     * switches when the manifest meta-data names a particular store, compared ignoring case.
     * Missing meta-data keeps the default URI, and any failure, including no app that can handle
     * the URI, is logged instead of thrown.
     */
    private void rateAppNow(Activity activity){
        try {
            Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());

            // if it's an amazon store app, replace the store URI with Amazon's internal URI scheme
            String store = null;
            // Meta-data lookup errors are ignored so the default store URI is still used.
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null) {
                    Bundle bundle = ai.metaData;
                    if (bundle != null) {
                        store = bundle.getString("dorrelio.store");
                    }
                }
            } catch (Exception e) {
            }
            if (store != null && store.equalsIgnoreCase("amazon")) {
                marketUri = Uri.parse("amzn://apps/android?p=" + activity.getPackageName());
            }

            // launch store app
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
            activity.startActivity(myAppLinkToMarket);
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in rateAppNow: " + e.toString(), e);
        }
    }

    // Rewarded Ads

    public void showRewardedAd(Activity activity, String placementId){
        // Follows the interstitial path without the rating prompt: the shared one-second throttle,
        // a weighted order of rewarded providers, and the first loaded one shows. A throttled
        // request reports failed-to-fill and leaves the timestamp unchanged.
        long nowInMillis = System.currentTimeMillis();

        // protection against fast concurrent show requests
        if(m_lastAdTimeInMillis != 0 && (nowInMillis - m_lastAdTimeInMillis) < 1000) {
            com.dorrelio.admanager.utils.Log.d(TAG, "rewarded ad requested too quickly, ignore");
            if (hasEventListener())
                getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            return;
        }
        m_lastAdTimeInMillis = nowInMillis;

        // order the providers by a weighted random pick on each level
        List<Map<String, Integer>> providersMap = getProvidersMapforTypeAndPlacementId("rewarded", placementId);
        List<String> providers = orderProvidersFromMap(providersMap);
        boolean isRewardedAdShown = false;
        com.dorrelio.admanager.utils.Log.d(TAG, "showRewardedAd for '" + placementId +"', providers: " + providers);

        // loop through the ordered list until we find one that is loaded, then we show the ad
        for(String id : providers){
            Provider prov = getProviderById("rewarded", id);
            if(prov != null && prov instanceof RewardedAdProvider){
                RewardedAdProvider adapter = (RewardedAdProvider)prov;

                if(adapter.isRewardedAdLoaded()) {
                    isRewardedAdShown = true;
                    com.dorrelio.admanager.utils.Log.d(TAG, "show ad for: " + id);

                    // Set before the show call, so getCurRewardedPlacementId already returns it
                    // while showRewardedAd runs.
                    m_curRewardedPlacementId = placementId;

                    adapter.showRewardedAd(activity);

                    break;
                }
                else{
                    com.dorrelio.admanager.utils.Log.d(TAG, "no ad available for: " + id);
                }
            }
            else{
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }

        // if we failed to initiate the showing of a rewarded ad then trigger the
        // failed to fill event
        if(!isRewardedAdShown){
            com.dorrelio.admanager.utils.Log.d(TAG, "failed to fill for showRewardedAd");
            try {
                if (hasEventListener())
                    getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
            catch(Throwable e){
                com.dorrelio.admanager.utils.Log.e(TAG, "error in showRewardedAd: " + e.toString(), e);
            }
        }
    }

    // Reporting Providers

    public void reportEvent(Activity activity, String eventId, String eventName){
        // Unlike the ad paths, every provider in the order receives the event. The eventId selects
        // the placement under "reporting", so only providers with a positive weight for it are
        // called, and an unknown eventId reaches none.
        List<Map<String, Integer>> providersMap = getProvidersMapforTypeAndPlacementId("reporting", eventId);
        List<String> providers = orderProvidersFromMap(providersMap);

        // loop through the ordered list
        for(String id : providers){
            Provider prov = getProviderById("reporting", id);
            if(prov != null && prov instanceof ReportingProvider){
                ReportingProvider adapter = (ReportingProvider)prov;

                adapter.reportEvent(eventName);
            }
            else{
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }
    }

    public void reportEventWithData(Activity activity, String eventId, String eventName, String dataKey, String dataValue){
        List<Map<String, Integer>> providersMap = getProvidersMapforTypeAndPlacementId("reporting", eventId);
        List<String> providers = orderProvidersFromMap(providersMap);

        // loop through the ordered list
        for(String id : providers){
            Provider prov = getProviderById("reporting", id);
            if(prov != null && prov instanceof ReportingProvider){
                ReportingProvider adapter = (ReportingProvider)prov;

                adapter.reportEventWithData(eventName, dataKey, dataValue);
            }
            else{
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }
    }

    /**
     * Sends to every listed reporting provider. IDs without a matching provider are skipped
     * without logging.
     */
    public void reportConversionEvent(Activity activity, String eventId, String eventName){
        List<Map<String, Integer>> providersMap = getProvidersMapforTypeAndPlacementId("reporting", eventId);
        List<String> providers = orderProvidersFromMap(providersMap);

        // loop through the ordered list
        for(String id : providers){
            Provider prov = getProviderById("reporting", id);
            if(prov != null && prov instanceof ReportingProvider){
                ReportingProvider adapter = (ReportingProvider)prov;

                adapter.reportConversionEvent(eventName);
            }
        }
    }

    /**
     * Attribution reports bypass the sequence and go straight to the attribution manager.
     */
    public void reportPurchaseForAttribution(final Activity activity, String productId, String currency, double amount){
        AttributionManager.getInstance().reportPurchaseForAttribution(activity, productId, currency, amount);
    }

    public void reportEventForAttribution(final Activity activity, String eventName){
        AttributionManager.getInstance().reportEventForAttribution(activity, eventName);
    }

    public void reportEventWithDataForAttribution(final Activity activity, String eventName, int eventValue){
        AttributionManager.getInstance().reportEventWithDataForAttribution(activity, eventName, eventValue);
    }

    // Local Notifications

    public void enableLocalNotification(Activity activity, String title, String message, int nDelayInSeconds){
        LocalNotificationManager.getInstance().enableLocalNotification(activity, title, message, nDelayInSeconds);
    }

    public void disableLocalNotification(Activity activity){
        LocalNotificationManager.getInstance().disableLocalNotification(activity);
    }

    // Cross-Promo Wall

    public JSONObject getCrossPromoFeed(){
        return m_crossPromoFeed;
    }

    /**
     * Opens the cross-promo activity whenever the feed has at least one key; it does not check
     * that the feed lists apps. A missing or empty feed reports failed-to-show. The opened event
     * fires before the launch, and closed fires when the activity sends any result back through
     * the receiver.
     */
    public void showCrossPromoWall(final Activity activity){
        try{
            if(m_crossPromoFeed == null || m_crossPromoFeed.length() == 0) {
                if (hasEventListener())
                    getEventListener().onCrossPromoWallFailedToShow();
            }
            else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Orientation follows the current window shape. At 1920x1080 the width is larger,
                // giving landscape, while a square 1080x1080 window falls to portrait.
                int orientation = (metrics.widthPixels > metrics.heightPixels) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                Intent intent = new Intent(activity, CrossPromoActivity.class);
                intent.putExtra("orientation", orientation);

                // With a null handler the result is delivered on whichever thread calls send, so
                // the closed event may arrive off the UI thread.
                ResultReceiver receiver = new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        if (hasEventListener())
                            getEventListener().onCrossPromoWallClosed();
                    }
                };
                intent.putExtra("listener", receiver);

                // NO_HISTORY keeps the wall off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                if (hasEventListener())
                    getEventListener().onCrossPromoWallOpened();

                activity.startActivity(intent);
            }
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in showCrossPromoWall: " + e.toString(), e);
        }
    }

    // Forced reload

    public void reloadMediationData(Activity activity){
        // Results come back through the listeners attached in initializeProviderManager. A
        // reloaded sequence replaces m_sequence but does not initialize providers again.
        SequenceClient.getInstance().reload(activity);
    }

    public void reloadCrossPromoData(Activity activity){
        CrossPromoClient.getInstance().reload(activity);
    }

    // Internal helpers

    private Provider getProviderById(String type, String id){
        // Linear search of the type's list in which the first provider with an equal id wins, so a
        // provider registered twice is always found as its first copy.
        ProviderList pl = providersForType.get(type);
        // no provider of this type was registered, e.g. its adapters aren't in the build
        if(pl == null)
            return null;
        for (Provider p : pl.getProviders()) {
            if(p.getId().equals(id))
                return p;
        }
        return null;
    }

    // order the providers by a weighted random pick on each level, one provider per level and pass
    private List<String> orderProvidersFromMap(List<Map<String, Integer>> mapList){
        // Each pass takes at most one provider from each level, in level order, and removes it
        // from that level's map, which empties the caller's maps. Passes repeat until no level has
        // weight left. For example, levels [{p1:3, p2:1}, {p3:2}] give p1 or p2 and then p3 on the
        // first pass, the other of p1 and p2 on the second, and nothing on the third, such as [p1,
        // p3, p2].
        List<String> providers = new ArrayList<>();

        // for all levels...
        boolean foundProvider;
        do{
            foundProvider = false;

            // ...find one provider
            for(Map<String, Integer> map : mapList){
                if(map.isEmpty() == false) {
                    int nTotalWeight = 0;
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        nTotalWeight += entry.getValue();
                    }
                    // Weights are positive because getProvidersMapforTypeAndPlacementId drops the
                    // rest, so every non-empty level has a positive total and the loop ends once
                    // all levels are empty.
                    if (nTotalWeight > 0) {
                        foundProvider = true;

                        // randomly pick one from available providers based on their weight
                        int nRnd = m_random.nextInt(nTotalWeight);
                        // nRnd lies in 0..total-1, and the first entry whose running sum exceeds
                        // it wins. For {p1:3, p2:1} the total is 4: nRnd 0, 1 or 2 picks p1 (3 >
                        // nRnd) and 3 picks p2 (4 > 3), giving p1 a 3-in-4 chance.
                        int nSum = 0;
                        for (Map.Entry<String, Integer> entry : map.entrySet()) {
                            nSum += entry.getValue();
                            if (nSum > nRnd) {
                                String providerId = entry.getKey();
                                providers.add(providerId);

                                // remove the picked provider so it isn't picked again
                                map.remove(providerId);
                                // Breaking right after remove means the map is never iterated
                                // again after it changed.
                                break;
                            }
                        }
                    }
                }
            }
        } while(foundProvider);

        return providers;
    }

    /**
     * Reads sequence.ads[type][placementId], a JSON array of levels where each level is an object
     * mapping provider id to integer weight, and turns it into one map per level in array order.
     * Weights of zero or below are dropped, so a level can end up empty. Missing keys or a null
     * sequence give an empty list, while a malformed entry throws, is logged, and the levels read
     * before it are still returned.
     */
    private List<Map<String, Integer>> getProvidersMapforTypeAndPlacementId(String type, String placementId) {
        List<Map<String, Integer>> list = new ArrayList<>();

        try {
            if (m_sequence != null && m_sequence.has("ads")) {
                JSONObject jo = m_sequence.getJSONObject("ads");
                if (jo != null && jo.has(type)) {
                    jo = jo.getJSONObject(type);
                    if (jo != null && jo.has(placementId)) {
                        JSONArray arr = (JSONArray) jo.get(placementId);
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jo2 = arr.getJSONObject(i);

                                // The linked map keeps the order in which the keys were iterated,
                                // which fixes the entry each random number selects.
                                Map<String, Integer> levelWeights = new LinkedHashMap<>();

                                Iterator<String> it = jo2.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    if (jo2.has(key)) {
                                        int nWeight = jo2.getInt(key);
                                        if (nWeight > 0) {
                                            levelWeights.put(key, nWeight);
                                        }
                                    }
                                }

                                list.add(levelWeights);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in getProvidersMapforTypeAndPlacementId:" + e.toString(), e);
        }

        return list;
    }

    /**
     * Inverse lookup that scans every placement under sequence.ads[type] and collects those where
     * any level gives providerId a positive weight. For example, {"main":[{"p1":5,"p2":0}],
     * "pause":[{"p2":2}]} with p2 yields {"pause"}. Values that aren't arrays are skipped, and a
     * malformed level stops the scan, returning the placements found so far.
     */
    public Set<String> getPlacementsForTypeAndProviderId(String type, String providerId) {
        Set<String> set = new HashSet<String>();

        try{
            if (m_sequence != null && m_sequence.has("ads")) {
                JSONObject jo = m_sequence.getJSONObject("ads");
                if (jo != null && jo.has(type)) {
                    jo = jo.getJSONObject(type);

                    Iterator<String> it = jo.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (jo.get(key) instanceof JSONArray) {
                            JSONArray arr = (JSONArray) jo.get(key);
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject jo2 = arr.getJSONObject(i);
                                    Iterator<String> it2 = jo2.keys();
                                    while (it2.hasNext()) {
                                        String key2 = it2.next();
                                        // if placement has a non-zero probability for the specific providerId then collect it
                                        if (jo2.has(key2)) {
                                            if (jo2.getInt(key2) > 0 && providerId.equals(key2)) {
                                                if (set.contains(key) == false)
                                                    set.add(key);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in getPlacementsForTypeAndProviderId:" + e.toString(), e);
        }

        return set;
    }

    /**
     * Keys come from the raw resource named adsmanager, a JSON object whose "keys" member maps
     * provider ids to key objects. Each such entry is matched against every registered provider
     * with the same id. A provider is initialized only if the sequence's "enabled" object holds
     * true for its id and, when it needs consent, consent is granted at this moment. Providers
     * with no entry in the resource are never initialized here.
     */
    private void initializeProviders(Activity activity, JSONObject sequence){
        try{
            if(sequence.has("enabled")){
                String providerKey = readStringFromRawResource(activity, "adsmanager");
                if(providerKey != null){
                    JSONObject jo = new JSONObject(providerKey);
                    JSONObject keys = jo.getJSONObject("keys");

                    // for each provider
                    Iterator<String> it = keys.keys();
                    // Read once before the loop. If "enabled" isn't an object, the outer catch
                    // ends initialization before any provider starts.
                    JSONObject enabled = sequence.getJSONObject("enabled");
                    while (it.hasNext()){
                        String key = it.next();
                        // Non-object entries under "keys" are skipped.
                        if(keys.get(key) instanceof JSONObject) {
                            JSONObject providerKeys = (JSONObject) keys.get(key);

                            // if the provider is enabled in the mediation server sequence
                            List<Provider> providers = allProviders.getProviders();
                            for(Provider p : providers){
                                if(p.getId().equals(key)){
                                    try{
                                        // A missing entry counts as disabled. A value that can't
                                        // be read as a boolean throws and is caught below for this
                                        // provider only.
                                        if(enabled.has(key) && enabled.getBoolean(key)){
                                            // check that the provider has the necessary user consent
                                            if(p.isConsentRequired() && !m_userConsent){
                                                com.dorrelio.admanager.utils.Log.d(TAG, "provider " + p.getId() + "(" + p.getType() + ") requires user consent, skipped");
                                                // continue moves to the next registered provider,
                                                // not to the next key.
                                                continue;
                                            }

                                            // initialize the provider with its keys
                                            p.initialize(activity, providerKeys);
                                        }
                                        else {
                                            com.dorrelio.admanager.utils.Log.d(TAG, "provider " + p.getId() + "(" + p.getType() + ") isn't enabled");
                                        }
                                    }
                                    catch(Throwable e){
                                        // Errors are caught per provider inside the loop, so the
                                        // remaining providers still initialize.
                                        com.dorrelio.admanager.utils.Log.e(TAG, "error initializing provider " + key + ": " + e.toString(), e);
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    com.dorrelio.admanager.utils.Log.e(TAG, "error reading provider keys");
                }
            }
            else {
                com.dorrelio.admanager.utils.Log.e(TAG, "the list of enabled networks is missing from the sequence");
            }
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in initializeProviders:" + e.toString(), e);
        }
    }

    /**
     * Looks up the raw resource by name in this app's package and returns its whole content
     * decoded as UTF-8. It returns null when no such resource exists, which getIdentifier signals
     * with 0, or when reading fails, and initializeProviders treats null as missing keys.
     */
    private String readStringFromRawResource(Activity activity, String file){
        String data = null;
        try{
            int id = activity.getResources().getIdentifier(file, "raw", activity.getPackageName());
            if(id != 0) {
                InputStream is = activity.getResources().openRawResource(id);

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                while(true) {
                    // read returns -1 at end of stream, which ends the loop. Bytes are copied in
                    // 4096-byte chunks into the growing buffer.
                    int read = is.read(chunk);
                    if(read <= 0){
                        break;
                    }
                    buf.write(chunk, 0, read);
                }
                is.close();
                // Decoding only after all bytes are collected keeps multi-byte characters that
                // span two chunks intact.
                data = buf.toString("UTF-8");
            }
            else{
                com.dorrelio.admanager.utils.Log.e(TAG, "unable to read raw resource: " + file);
            }
        }
        catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in readStringFromRawResource:" + e.toString(), e);
        }

        return data;
    }
}
