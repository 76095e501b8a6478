package net.talvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** What the device gives the app (the store's billing service), the launch, and waiting for the app's background work. */
final class AppHost {
    static final String INTRO_URL = "https://talvaren.game.example/intro//android";
    /**
     * Replaced on each launch.
     */
    static BillingServiceStandIn store;
    private static HeldCertificate certificate;

    /**
     * The game's site and billing server: an HTTPS server on this machine's port 443, where the hosts file
     * that surefire names points their host names. Every request gets 200 and a body naming its path.
     */
    static MockWebServer startSite() throws IOException {
        // One certificate serves every site in the JVM, so trust set by an earlier test still
        // matches.
        if (certificate == null)
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("talvaren.game.example")
                    .addSubjectAlternativeName("www.game.example").build();
        // This is JVM-wide: HTTPS connections opened afterwards trust only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer site = new MockWebServer();
        // False: the server is not a tunnelling proxy.
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("served " + request.getPath());
            }
        });
        // Port 443 is used because the app's https URLs carry no port; a second server on it fails
        // to start while one is running.
        site.start(443);
        return site;
    }

    static ActivityController<MainActivity> launch() {
        PzApplication app = app();
        store = new BillingServiceStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until done holds, for at most 20 s of real time. */
    static void await(BooleanSupplier done) {
        // Counts real time, so background threads keep running during the sleeps; idle() runs what
        // has been posted to the main thread.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    static PzApplication app() {
        return (PzApplication) RuntimeEnvironment.getApplication();
    }

    /** The game's site, up for one test. */
    static final class Site extends org.junit.rules.ExternalResource {
        MockWebServer server;

        @Override
        protected void before() throws Throwable {
            server = startSite();
        }

        @Override
        protected void after() {
            try {
                server.shutdown();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app starts with the site answering, the page at pageUrl (if any) loads, and the site's requests are taken. */
    static ActivityController<MainActivity> startGame(Site site, String pageUrl) throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        // The network check must end before a page is opened.
        awaitCheck();
        if (pageUrl != null)
            openPage(pageUrl);
        // Requests from the start are dropped, so a test sees only its own.
        drain(site.server);
        return controller;
    }

    static void drain(MockWebServer site) throws InterruptedException {
        while (site.takeRequest(300, java.util.concurrent.TimeUnit.MILLISECONDS) != null) ;
    }

    /** The page at url loads in the WebView, as the WebView's client hears it, and attaches the bridge. */
    static void openPage(String url) {
        PzWebView webView = app().webView;
        webView.loadUrl(url);
        // The shadow WebView calls no client, so the load's callbacks are made here.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls the bridge method on the main thread, and the main looper runs. */
    static void page(String method, Object... args) {
        Object bridge = shadowOf(app().webView).getJavascriptInterface("mobile");
        // The first method with that name is taken; overloads are not told apart, so args must fit
        // it.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                try {
                    m.setAccessible(true);
                    m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** The device knows the bundled sound by that name as media of that length. */
    static void registerMedia(String name, int durationMs) {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource("android.resource://net.talvaren/" + PzSound.getRawId(name)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    static String lastScript() {
        return shadowOf(app().webView).getLastEvaluatedJavascript();
    }

    /** A private field of the app's own code, for state that nothing else shows. */
    static Object field(Object owner, String name) {
        try {
            // Looks only at the owner's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String loadedUrl() {
        return shadowOf(app().webView).getLastLoadedUrl();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for the start's network check to end in a loaded page or a popup. */
    static void awaitCheck() {
        // A failed check shows a popup instead of loading a page.
        await(() -> loadedUrl() != null || (dialog() != null && dialog().isShowing()));
    }
}
