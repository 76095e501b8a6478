/*
 * Robolectric tests of the game page inside the app's WebView. They cover what a finished page
 * load does, which pages get the "mobile" JavaScript interface and injected scripts, which links
 * leave for a browser, which script request is swapped, and how page calls post notifications or
 * ask for an update. Each test starts from AppHost.startGame against the rule's local site. The
 * activity controller is kept so that a test can pause the activity or read the intents it
 * started.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();
    private ActivityController<MainActivity> controller;
    private PzApplication app;

    @Before
    public void start() throws Exception {
        // The other test classes pass a start page here, but this one passes null, so each test
        // opens its own pages with AppHost.openPage.
        controller = AppHost.startGame(site, null);
        app = AppHost.app();
    }

    @Test
    public void pageLoadAttachesTheBridgeRunsTheScriptsAndPostsThePushToken() throws Exception {
        // Registers media named countdown with a length of 1000 ms so that music can be playing
        // before the page loads. The test then expects the page load to clear musicPlayer.
        AppHost.registerMedia("countdown", 1000);
        app.pzSound.play("bg", 100, "snd/music/countdown.mp3", 2);
        AppHost.openPage(AppHost.INTRO_URL);
        assertNull(AppHost.field(app.pzSound, "musicPlayer"));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("mobile"));
        // The last script the load runs sets android_prices to an empty parsed object.
        assertEquals("android_prices = JSON.parse('{}');", AppHost.lastScript());

        // Right after the load the loader is still visible, and it is expected to be gone after 2
        // s of main-looper time, so the hide is delayed rather than done at once.
        View loader = controller.get().findViewById(R.id.screen_loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, loader.getVisibility());

        // Waits up to 10 s for the token post to reach the local server. A null result would fail
        // on the next line.
        RecordedRequest post = site.server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        // The path must end in one to three digits. Passing the path as the message shows it if
        // the match fails.
        assertTrue(post.getPath(), post.getPath().matches("/android///DO/\\d{1,3}"));
        // The body is form-encoded and the token is URL-encoded as UTF-8, so a character such as
        // ':' in the token arrives as %3A.
        assertEquals("method=set_a_token&val=" + java.net.URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), "UTF-8"),
                post.getBody().readUtf8());
        // The request must carry the same User-Agent that the WebView uses.
        assertEquals(app.webView.getSettings().getUserAgentString(), post.getHeader("User-Agent"));
    }

    @Test
    public void pagesOffTheGameSiteGetNoBridgeAndNoScripts() throws Exception {
        // Another host fails even with a path of /android/: it gets no script and sends nothing.
        // The 500 ms wait bounds the wait for a request that should never come.
        AppHost.openPage("https://other.example/android/");
        assertNull(AppHost.lastScript());
        assertNull(site.server.takeRequest(500, TimeUnit.MILLISECONDS));
        // A path containing the game's name is still not enough on another host, so no bridge is
        // attached.
        AppHost.openPage("https://other.example/talvaren/");
        assertNull(shadowOf(app.webView).getJavascriptInterface("mobile"));
    }

    @Test
    public void listedLinksOpenInABrowserOthersStay() {
        // Calls the WebViewClient directly, so no real navigation takes place.
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        String[] outside = {"https://vk.com/topic-25892529_29438053", "https://www.vk.com/id42", "https://ok.ru/profile/7",
                "https://talvaren.game.example/img/splash/1.jpg", "https://odnoklassniki.ru/game/talvaren"};
        for (String link : outside) {
            assertTrue(link, client.shouldOverrideUrlLoading(app.webView, link));
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // intent started by its own link.
            Intent browser = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
        }
        // A game page returns false and stays in the WebView, and no browser intent is left
        // queued.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://talvaren.game.example/ru/game"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void soundManagerScriptIsSwappedForItsAndroidVersion() throws Exception {
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // The response body shows that the app fetched /js/soundmanager_andr.js from the site and
        // served it as text/javascript.
        WebResourceResponse swapped = client.shouldInterceptRequest(app.webView, "https://talvaren.game.example/js/soundmanager.js");
        assertEquals("text/javascript", swapped.getMimeType());
        assertEquals("served /js/soundmanager_andr.js", new String(swapped.getData().readAllBytes(), "UTF-8"));

        // The tests expect null here, which lets the WebView load the request itself: other
        // scripts, media with a query string, and soundmanager.js on a different host.
        assertNull(client.shouldInterceptRequest(app.webView, "https://talvaren.game.example/js/game.js"));
        assertNull(client.shouldInterceptRequest(app.webView, "https://talvaren.game.example/snd/sfx/hit.mp3?v=1"));
        assertNull(client.shouldInterceptRequest(app.webView, "https://cdn.example/js/soundmanager.js"));
    }

    @Test
    public void notificationsArePostedOnlyWhilePausedNowOrWhenTheAlarmFires() throws Exception {
        AppHost.openPage(AppHost.INTRO_URL);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the activity is resumed, a delay of 0 posts nothing.
        AppHost.page("pushAndroidNotification", 5, "Energy", "Your energy is full", 0);
        assertEquals(0, shadowOf(nm).size());

        // After the pause, the same call posts id 5 at once, with the small icon, notif_color and
        // a content intent that reopens MainActivity.
        controller.pause();
        AppHost.page("pushAndroidNotification", 5, "Energy", "Your energy is full", 0);
        Notification now = shadowOf(nm).getNotification(5);
        assertEquals("Energy", shadowOf(now).getContentTitle());
        assertEquals("Your energy is full", shadowOf(now).getContentText());
        assertEquals(R.drawable.ic_stat_name, now.getSmallIcon().getResId());
        assertEquals(app.getResources().getColor(R.color.notif_color), now.color);
        Intent opens = shadowOf(now.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // A delay of 60000 ms posts nothing now but schedules an alarm. The check leaves 10 s of
        // slack because the clock is read after scheduling.
        AppHost.page("pushAndroidNotification", 6, "Chest", "Your chest is open", 60000);
        assertNull(shadowOf(nm).getNotification(6));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
        // Sending the alarm's PendingIntent and then idling the looper delivers it, which posts
        // notification 6.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Chest", shadowOf(shadowOf(nm).getNotification(6)).getContentTitle());
    }

    @Test
    public void newerRequiredVersionAsksToUpdateOrExit() {
        AppHost.openPage(AppHost.INTRO_URL);
        // Version 22 raises no dialog while 23 does, so only a required version above 22 asks for
        // an update here.
        AppHost.page("checkAndroidCurrentAppVersion", 22);
        assertNull(AppHost.dialog());

        AppHost.page("checkAndroidCurrentAppVersion", 23);
        AlertDialog dialog = AppHost.dialog();
        // The dialog cannot be cancelled, so the player has to choose between updating and
        // exiting.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.update_is_available), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.exit_button), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button is expected both to open the store page for net.talvaren and to
        // request exit status 0. The negative button also exits with 0.
        assertEquals(0, exitStatusOfClicking(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
        assertEquals("market://details?id=net.talvaren", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertEquals(0, exitStatusOfClicking(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));
    }

    /** Clicks the button with System.exit stopped; the status it asked to exit with. */
    @SuppressWarnings("removal")
    private static int exitStatusOfClicking(View button) {
        // Saves the current manager so that finally can restore it. Otherwise the later tests and
        // the runner would keep running under this one.
        SecurityManager before = System.getSecurityManager();
        // A one-element array lets the anonymous class write the status. The -1 stays when the
        // click never calls System.exit.
        final int[] status = {-1};
        // checkPermission allows everything, so only exits are intercepted, and the
        // setSecurityManager(before) call in finally is not refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Records the code and then throws, so the JVM does not exit. The exception
                // propagates out of performClick or the looper into the empty catch.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            button.performClick();
            // Idling runs any work the click posted, which is where an exit may be requested.
            ShadowLooper.idleMainLooper();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }
}
