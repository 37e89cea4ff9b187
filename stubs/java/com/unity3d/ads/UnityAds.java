// Stand-in for Unity Ads 3.x (com.unity3d.ads:unity-ads): called members only.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Events run posted on the main looper. The game's placements (what the real service has on its
 * dashboard) are the "*_zone" values of the app's res/raw/adsmanager keys. After initialize each
 * becomes ready (listeners hear ready and WAITING to READY; an empty name goes to NO_FILL). show
 * runs READY to WAITING, start, finish(COMPLETED) as if the user watched it to the end (SKIPPED
 * with System property "ads.skip_reward" true), then WAITING to READY with the next ad.
 */
public class UnityAds {
    private static final String TAG = "UnityAdsStub";

    public enum FinishState { SKIPPED, COMPLETED }

    public enum PlacementState { READY, WAITING, NO_FILL }

    public enum UnityAdsError { SHOW_ERROR }

    /**
     * Empty here, so initialization never fails in the stub; the real enum has values such as
     * INTERNAL_ERROR.
     */
    public enum UnityAdsInitializationError { }

    private static final Handler s_handler = new Handler(Looper.getMainLooper());
    private static final List<IUnityAdsExtendedListener> s_listeners = new ArrayList<>();
    private static final Map<String, PlacementState> s_states = new HashMap<>();

    public static void addListener(IUnityAdsExtendedListener listener) {
        s_listeners.add(listener);
    }

    /**
     * testMode and enablePerPlacementLoad are ignored and gameId is only logged; placements come
     * from the app's own resource, not from the service.
     */
    public static void initialize(final Context context, final String gameId, boolean testMode, boolean enablePerPlacementLoad, final IUnityAdsInitializationListener listener) {
        Log.d(TAG, "initialize " + gameId);
        s_handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> placements = readPlacements(context);
                listener.onInitializationComplete();
                for (String placementId : placements) {
                    s_states.put(placementId, PlacementState.WAITING);
                    if (placementId.isEmpty())
                        setState(placementId, PlacementState.NO_FILL);
                    else
                        makeReady(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return s_states.get(placementId) == PlacementState.READY;
    }

    /**
     * The activity is never used and no ad appears; the start and finish events follow on the next
     * main-looper turn.
     */
    public static void show(Activity activity, final String placementId) {
        Log.d(TAG, "show " + placementId);
        if (!isReady(placementId)) {
            for (IUnityAdsExtendedListener l : new ArrayList<>(s_listeners))
                l.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
            return;
        }
        setState(placementId, PlacementState.WAITING);
        s_handler.post(new Runnable() {
            @Override
            public void run() {
                FinishState result = Boolean.getBoolean("ads.skip_reward") ? FinishState.SKIPPED : FinishState.COMPLETED;
                for (IUnityAdsExtendedListener l : new ArrayList<>(s_listeners))
                    l.onUnityAdsStart(placementId);
                Log.d(TAG, "finish " + placementId + ": " + result);
                for (IUnityAdsExtendedListener l : new ArrayList<>(s_listeners))
                    l.onUnityAdsFinish(placementId, result);
                makeReady(placementId);
            }
        });
    }

    private static void makeReady(String placementId) {
        setState(placementId, PlacementState.READY);
        for (IUnityAdsExtendedListener l : new ArrayList<>(s_listeners))
            l.onUnityAdsReady(placementId);
    }

    private static void setState(String placementId, PlacementState state) {
        PlacementState old = s_states.put(placementId, state);
        Log.d(TAG, "placement " + placementId + ": " + old + " -> " + state);
        for (IUnityAdsExtendedListener l : new ArrayList<>(s_listeners))
            l.onUnityAdsPlacementStateChanged(placementId, old, state);
    }

    private static List<String> readPlacements(Context context) {
        List<String> placements = new ArrayList<>();
        try {
            int id = context.getResources().getIdentifier("adsmanager", "raw", context.getPackageName());
            InputStream is = context.getResources().openRawResource(id);
            JSONObject keys = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next()).getJSONObject("keys");
            is.close();
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                Object network = keys.get(it.next());
                if (!(network instanceof JSONObject))
                    continue;
                for (Iterator<String> it2 = ((JSONObject) network).keys(); it2.hasNext(); ) {
                    String key = it2.next();
                    String placementId = ((JSONObject) network).getString(key);
                    if (key.endsWith("_zone") && !placements.contains(placementId))
                        placements.add(placementId);
                }
            }
        } catch (Exception e) {
            // A missing or malformed adsmanager resource leaves no placements, so none ever
            // becomes ready and every show reports SHOW_ERROR.
            Log.e(TAG, "no placements: " + e);
        }
        return placements;
    }
}
