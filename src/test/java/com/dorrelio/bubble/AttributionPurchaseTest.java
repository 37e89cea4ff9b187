package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 8, job 3: a purchase reported by logPurchase is tracked as af_purchase. */
@RunWith(RobolectricTestRunner.class)
public class AttributionPurchaseTest {
    @Test
    public void loggedPurchaseTracksAfPurchase() throws Exception {
        GameHost.launch(GameHost.OUTSIDE_EEA, true);
        GameHost.idle();
        assertTrue(MainActivity.requestInAppPurchaseInfo("coins_100"));
        GameHost.until("price known", () -> GameHost.heard("storeProductInfoReceived coins_100"));

        MainActivity.logPurchase("coins_100");

        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events();
        assertEquals(1, events.size());
        assertEquals("af_purchase", events.get(0).name);
        Map<String, Object> values = new HashMap<>();
        values.put("af_revenue", 0.99);
        values.put("af_currency", "USD");
        values.put("af_content_id", "coins_100");
        assertEquals(values, events.get(0).values);
    }
}
