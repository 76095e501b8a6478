/*
 * Tests push message handling, token refresh and the WebView's double tap. Each message is
 * delivered by building PzFirebaseMessagingService with a messaging intent and starting it.
 * Whether an alert dialog or a notification appears depends on whether the activity is in front,
 * and the notification id follows the message's key_group. No site rule is used, so nothing here
 * reaches a local server.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Push messages, token refresh, and the WebView's double tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The extras come as key and value pairs. An odd count would throw on extras[i + 1].
     */
    private static void deliver(String... extras) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(PzFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Idles the looper so that work the service posted has finished before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when nothing is posted under the id, and otherwise the notification's title.
     */
    private static String postedTitle(int id) {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id) == null ? null : shadowOf(shadowOf(nm).getNotification(id)).getContentTitle().toString();
    }

    @Test
    public void messagesAlertInFrontAndBecomeNotificationsByGroupWhilePaused() {
        ActivityController<MainActivity> controller = AppHost.launch();
        // Waits for the start check first, so the dialog read next comes from the message.
        AppHost.awaitCheck();
        // In front, the body appears in a dialog and no notification 3 is posted.
        deliver("title", "Duel", "body", "You are challenged", "key_group", "duel_news");
        assertEquals("You are challenged", ((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, postedTitle(3));

        controller.pause();
        // While paused, ids follow the group: duel_news gives 3 and ny_news gives 2. An empty
        // title falls back to default_notification_title.
        deliver("title", "Duel", "body", "You are challenged", "key_group", "duel_news");
        assertEquals("Duel", postedTitle(3));
        deliver("title", "", "body", "Happy new year", "key_group", "ny_news");
        assertEquals(AppHost.app().getString(R.string.default_notification_title), postedTitle(2));
        // A message using gcm.notification keys without key_group is posted as id 1.
        deliver("gcm.notification.title", "News", "gcm.notification.body", "A new arena");
        assertEquals("News", postedTitle(1));
    }

    @Test
    public void messageBeforeTheAppIsSetUpIsPostedByTheService() {
        // No activity is launched, so the service posts this itself, with wedding_news giving id
        // 4.
        deliver("title", "Wedding", "body", "Invitation", "key_group", "wedding_news");
        assertEquals("Wedding", postedTitle(4));
    }

    @Test
    public void tokenRefreshSubscribesTheNewsTopic() {
        Robolectric.buildService(PzFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("Pz_news"));
    }

    @Test
    public void doubleTapIsConsumedSingleTapsAreNot() {
        AppHost.launch();
        PzWebView web = AppHost.app().webView;
        // The second down comes 100 ms after the first and 1 px away, so it counts as a double tap
        // and is consumed. The first down returns false.
        long t = SystemClock.uptimeMillis();
        assertFalse(web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        web.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(web.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 51, 50, 0)));
    }
}
