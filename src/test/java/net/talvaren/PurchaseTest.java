/*
 * Tests the in-app purchase path. A page call to buyItemFromMarket starts the store's purchase
 * screen through an IntentSender, and the activity result for that request code becomes a POST to
 * the site's billing endpoint. Each test first opens the game page at /game/ru/. AppHost.store
 * decides whether the store acts as paid, and only a valid OK answer is expected to be posted.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The purchase JSON the store answers with. A productId of gems_100 and a payload of "3" match
     * a page call with gems, 100 and 3.
     */
    private static final String PURCHASE = "{\"productId\":\"gems_100\",\"developerPayload\":\"3\",\"purchaseToken\":\"t1\"}";
    @Rule
    public final AppHost.Site site = new AppHost.Site();
    private ShadowActivity activity;

    @Before
    public void openGamePage() throws Exception {
        activity = shadowOf(AppHost.startGame(site, "https://talvaren.game.example/game/ru/").get());
    }

    /**
     * Builds a result under the billing extra keys. A RESPONSE_CODE of 0 is the store's success
     * code.
     */
    private static Intent storeAnswer(int response, String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void unpaidStorePostsNothing() throws Exception {
        // With an unpaid store, no purchase screen starts and no request arrives within 1 s.
        AppHost.page("buyItemFromMarket", "gems", 100, 3);
        assertNull(activity.getLastIntentSenderRequest());
        assertNull(site.server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void paidPurchaseIsPostedForVerification() throws Exception {
        AppHost.store.setPaid(true);
        AppHost.page("buyItemFromMarket", "gems", 100, 3);
        ShadowActivity.IntentSenderRequest flow = activity.getLastIntentSenderRequest();
        // The request code is the page call's third argument, 3. The product id joins name and
        // amount, so gems and 100 give gems_100.
        assertEquals(3, flow.requestCode);
        // FLAG_NO_CREATE returns only a PendingIntent that already exists, so this reads the
        // purchase intent the app built without creating one.
        Intent screen = shadowOf(PendingIntent.getActivity(AppHost.app(), 0,
                new Intent(BillingServiceStandIn.ACTION_PURCHASE), PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
        assertEquals("gems_100", screen.getStringExtra("productId"));
        assertEquals("3", screen.getStringExtra("developerPayload"));
        // A second purchase while the first runs starts nothing.
        AppHost.page("buyItemFromMarket", "gems", 500, 4);
        // assertSame shows that the second call made no new IntentSender request.
        assertSame(flow, activity.getLastIntentSenderRequest());

        activity.callOnActivityResult(3, Activity.RESULT_OK, storeAnswer(0, PURCHASE, "c2lnbmVk"));
        RecordedRequest post = site.server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("www.game.example", post.getHeader("Host"));
        assertEquals("/android/0/billing", post.getPath());
        // The signed data is URL-encoded and the signature is sent exactly as given.
        assertEquals("signed_data=" + java.net.URLEncoder.encode(PURCHASE, "UTF-8") + "&signature=c2lnbmVk", post.getBody().readUtf8());
    }

    @Test
    public void cancelledOrBrokenAnswersPostNothing() throws Exception {
        AppHost.store.setPaid(true);
        AppHost.page("buyItemFromMarket", "gems", 100, 3);
        // Three failed answers: cancelled with no data, OK with data that is not JSON, and
        // response code 7 with no data. A new purchase starts before each answer so that each one
        // has a flow to end, and none of them may post.
        activity.callOnActivityResult(3, Activity.RESULT_CANCELED, null);
        AppHost.page("buyItemFromMarket", "gems", 100, 3);
        activity.callOnActivityResult(3, Activity.RESULT_OK, storeAnswer(0, "not json", "c2lnbmVk"));
        AppHost.page("buyItemFromMarket", "gems", 100, 3);
        activity.callOnActivityResult(3, Activity.RESULT_OK, storeAnswer(7, null, null));
        assertNull(site.server.takeRequest(1, TimeUnit.SECONDS));
    }
}
