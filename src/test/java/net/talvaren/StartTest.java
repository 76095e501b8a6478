/*
 * Tests start-up and the activity lifecycle. At launch a loader with two animated bars appears.
 * The start check then either loads the intro page or shows a popup: no network gives
 * no_connection_text with a reconnect button, and a silent site gives no_web_text. Unlike the
 * other classes, this one starts the local server itself through AppHost.startSite, and only in
 * tests that need an answer.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This is null when a test never starts a site, so stopSite shuts down only a site that was
     * started.
     */
    private MockWebServer site;

    @After
    public void stopSite() throws Exception {
        if (site != null) site.shutdown();
    }

    private static String popupText() {
        return ((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startLoadsTheIntroPageWhenTheSiteAnswers() throws Exception {
        site = AppHost.startSite();
        MainActivity activity = AppHost.launch().get();
        PzApplication app = AppHost.app();
        // The application keeps a reference to the running activity.
        assertSame(activity, app.activity);
        View loader = activity.findViewById(R.id.screen_loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertNotNull(activity.findViewById(R.id.loadBar1).getAnimation());
        assertNotNull(activity.findViewById(R.id.loadBar2).getAnimation());

        AppHost.awaitCheck();
        assertEquals(AppHost.INTRO_URL, AppHost.loadedUrl());
        assertNull(AppHost.dialog());
    }

    @Test
    public void noNetworkShowsAFixedPopupWhoseReconnectChecksAgain() throws Exception {
        // Keeps the real network info before clearing it so that it can be restored later.
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.launch();
        AppHost.awaitCheck();
        assertEquals(AppHost.app().getString(R.string.no_connection_text), popupText());
        assertFalse(shadowOf(AppHost.dialog()).isCancelable());
        assertNull(AppHost.loadedUrl());

        // The network is restored and the site started before the click, so the reconnect check
        // can succeed.
        shadowOf(cm).setActiveNetworkInfo(network);
        site = AppHost.startSite();
        AlertDialog popup = AppHost.dialog();
        assertEquals(AppHost.app().getString(R.string.reconnect_button), popup.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits, because the URL is loaded only after the new check and not at the click itself.
        AppHost.await(() -> AppHost.loadedUrl() != null);
        assertEquals(AppHost.INTRO_URL, AppHost.loadedUrl());
    }

    @Test
    public void siteNotAnsweringShowsTheNoWebPopup() {
        // No site is started, and the network stays available, so the popup reads no_web_text
        // rather than no_connection_text.
        AppHost.launch();
        AppHost.awaitCheck();
        assertEquals(AppHost.app().getString(R.string.no_web_text), popupText());
        assertNull(AppHost.loadedUrl());
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        site = AppHost.startSite();
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.awaitCheck();
        PzApplication app = AppHost.app();
        AppHost.registerMedia("countdown", 1000);
        // Mode 2 starts looping music, which the pause must stop.
        app.pzSound.play("bg", 100, "snd/music/countdown.mp3", 2);
        android.media.MediaPlayer music = (android.media.MediaPlayer) AppHost.field(app.pzSound, "musicPlayer");

        controller.pause();
        assertTrue(app.isPaused());
        assertFalse(music.isPlaying());

        // Back within 120 s: no reload, music plays again.
        app.webView.loadUrl("about:blank");
        // 100 s is under the 120 s limit, so resuming keeps about:blank.
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        controller.resume();
        AppHost.await(() -> music.isPlaying());
        assertEquals("about:blank", AppHost.loadedUrl());

        // Idle for more than 120 s: the page is reloaded on return.
        controller.pause();
        // 121 s passes the limit, yet the URL does not change while paused; the reload waits for
        // the resume.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertEquals("about:blank", AppHost.loadedUrl());
        controller.resume();
        AppHost.await(() -> AppHost.INTRO_URL.equals(AppHost.loadedUrl()));

        // Destroy is expected to release the SoundPool and clear mHelper.
        controller.pause().stop().destroy();
        assertNull(AppHost.field(app.pzSound, "sPool"));
        assertNull(app.mHelper);
    }
}
