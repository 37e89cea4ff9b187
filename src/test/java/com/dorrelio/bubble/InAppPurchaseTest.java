/*
 * Drives billing through MainActivity's static helpers, the way the engine calls them. The
 * engine's side is observed through heard(), which looks for NativeOnUserEvent lines among
 * ShadowGrumpyNative's recorded calls. Every test starts with a set-up MainActivity and idles
 * first so the store can initialize. With the default billing client, purchases end as failed.
 * ShadowPaidBillingClient, enabled by @Config on one test only, completes the flow as purchased.
 * That lets the success events, the stored token and the AppsFlyer purchase event be checked.
 * Destroying the activity must disable the store and clear its status flags.
 */
package com.dorrelio.bubble;

import static com.dorrelio.bubble.GameHost.heard;
import static com.dorrelio.bubble.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

/** In-app purchases through MainActivity's static helpers, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * JUnit creates a new test instance for each test, so this initializer launches a fresh
     * MainActivity every time.
     */
    private final ActivityController<MainActivity> m_controller = GameHost.launch();

    /** Test-only: the billing flow ends paid, with a purchased purchase of the flow's product. */
    @Implements(BillingClient.class)
    public static class ShadowPaidBillingClient {
        /**
         * The shadowed BillingClient instance, used to read the listener that the client holds.
         */
        @RealObject
        private BillingClient m_real;

        @Implementation
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // One OK result with an empty debug message is both returned to the caller and passed
            // to the listener.
            final BillingResult ok = ReflectionHelpers.callConstructor(BillingResult.class,
                    ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, ""));
            // The client's private m_listener is where the purchase update must go.
            final PurchasesUpdatedListener listener = ReflectionHelpers.getField(m_real, "m_listener");
            List<?> products = ReflectionHelpers.getField(params, "m_productDetailsParams");
            // Only the first product of the flow is used, so the fake purchase matches whatever
            // single product the flow was launched for.
            String productId = ((ProductDetails) ReflectionHelpers.getField(products.get(0), "m_productDetails")).getProductId();
            // The token "token-" plus the product id is what storeIsReleasedOnDestroy's sibling
            // test later expects as the last purchase token.
            final Purchase purchase = new Purchase(productId, "token-" + productId, Purchase.PurchaseState.PURCHASED);
            // Posted to the main looper, the update reaches the listener only on the test's next
            // idle(), after launchBillingFlow has returned.
            new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(ok, Collections.singletonList(purchase)));
            return ok;
        }
    }

    @Test
    public void storeIsReadyAfterLaunch() {
        idle();
        assertTrue(MainActivity.areInAppPurchasesInitialized());
        assertTrue(MainActivity.hasInAppPurchases());
        // With the Play billing client in use, the market id is "googleplay".
        assertEquals("googleplay", MainActivity.getInAppMarketId());
        assertTrue(MainActivity.hasInAppSubscriptions());
    }

    @Test
    public void productInfoReachesEngineAndPrice() {
        idle();
        assertTrue(MainActivity.requestInAppPurchaseInfo("coins_100"));
        // Requests for unknown products are accepted too; the outcome arrives only as an engine
        // event after the looper runs.
        assertTrue(MainActivity.requestInAppPurchaseInfo("no_such_product"));
        idle();
        assertTrue(heard("storeProductInfoReceived coins_100"));
        assertEquals("$0.99", MainActivity.getInAppPurchasePrice("coins_100"));
        assertTrue(heard("storeProductInfoFailed no_such_product"));
        // A product whose info failed has an empty price, not null.
        assertEquals("", MainActivity.getInAppPurchasePrice("no_such_product"));
    }

    @Test
    public void unpaidPurchaseAndSubscriptionFail() {
        idle();
        // The call returns true even though the purchase later fails, so success or failure can
        // only be read from the engine events.
        assertTrue(MainActivity.doInAppPurchase("coins_100"));
        idle();
        assertTrue(MainActivity.doInAppSubscription("vip_monthly"));
        idle();
        assertTrue(heard("storePurchaseFailed coins_100"));
        assertTrue(heard("storePurchaseFailed vip_monthly"));
        // A failed purchase leaves no token behind.
        assertNull(store().getLastPurchaseToken("coins_100"));
    }

    @Test
    @Config(shadows = ShadowPaidBillingClient.class)
    public void paidPurchaseSucceedsAndIsReportedForAttribution() {
        idle();
        MainActivity.doInAppPurchase("coins_100");
        idle();
        MainActivity.doInAppSubscription("vip_monthly");
        idle();
        assertTrue(heard("storePurchaseSucceeded coins_100"));
        assertTrue(heard("storePurchaseSucceeded vip_monthly"));
        assertEquals("token-coins_100", store().getLastPurchaseToken("coins_100"));

        // The revenue logged is 0.99 in USD, the same amount as the "$0.99" price of coins_100.
        MainActivity.logPurchase("coins_100");
        // The last entry in AppsFlyerLib's recorded events is the one logPurchase just added.
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().events().get(AppsFlyerLib.getInstance().events().size() - 1);
        assertEquals("af_purchase", event.name);
        assertEquals(0.99, (Double) event.values.get("af_revenue"), 1e-9);
        assertEquals("USD", event.values.get("af_currency"));
        assertEquals("coins_100", event.values.get("af_content_id"));
    }

    @Test
    public void storeIsReleasedOnDestroy() {
        idle();
        // The store is fetched before destroy, so it can still be checked once MainActivity has
        // released it.
        AndroidStore store = store();
        // pause, stop and destroy follow the Android lifecycle order, which the controller
        // expects.
        m_controller.pause().stop().destroy();
        assertFalse(store.isEnabled());
        assertFalse(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppPurchases());
    }

    private static AndroidStore store() {
        // m_store is a private static field, so it is read through reflection.
        return ReflectionHelpers.getStaticField(MainActivity.class, "m_store");
    }
}
