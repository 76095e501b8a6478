/*
 * Tests Google and FB sign-in started from the game page. signIn calls a bridge method, checks the
 * action of the sign-in screen it starts and answers that screen. A successful answer loads a
 * signin page under /google/ or /facebook/ carrying the ids, the tokens and the Firebase instance
 * id as at=. reload shows which signin page the app returns to after a reload, and refreshWebPage
 * is expected to sign out and go back to the intro page.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Written without a trailing slash because the tests append each path to it.
     */
    private static final String SITE = "https://talvaren.game.example";
    @Rule
    public final AppHost.Site site = new AppHost.Site();
    private MainActivity activity;
    private PzApplication app;

    @Before
    public void openGamePage() throws Exception {
        activity = AppHost.startGame(site, SITE + "/game/en/").get();
        app = AppHost.app();
    }

    /** The page calls the bridge method; the sign-in screen it starts is answered with data. */
    private void signIn(String method, String action, int resultCode, Intent data) {
        AppHost.page(method);
        // Takes the next activity started for a result. If none was started this is null, and the
        // next line throws.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    /** The app reloads its page, with the site answering, from the game page. */
    private void reload() {
        // Loads the game page first so that a reload has a known starting point.
        app.webView.loadUrl(SITE + "/game/en/");
        app.tryWebViewReload();
        // Returns once the loaded URL differs from the game page, meaning the app has chosen the
        // page to reload.
        AppHost.await(() -> !(SITE + "/game/en/").equals(AppHost.loadedUrl()));
    }

    @Test
    public void googleSignInLoadsItsPageAgainOnReloadAndRefreshSignsOut() {
        // A cancelled answer leaves the game page loaded.
        signIn("tryAndroidGoogleLogin", "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_CANCELED, null);
        assertEquals(SITE + "/game/en/", AppHost.loadedUrl());

        signIn("tryAndroidGoogleLogin", "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK,
                new Intent().putExtra("id", "g42").putExtra("id_token", "idt"));
        assertNotNull(app.fireBaseUser);
        // The URL carries l=ru although the page path is /en/, with the Google id as id=, the
        // token as gt= and the instance id appended as at=.
        String signInPage = SITE + "/google/en/signin/?l=ru&id=g42&gt=idt&at=";
        assertEquals(signInPage + FirebaseInstanceId.getInstance().getId(), AppHost.loadedUrl());
        reload();
        assertEquals(signInPage + FirebaseInstanceId.getInstance().getId(), AppHost.loadedUrl());

        // The controllers are shown before the refresh, so seeing them INVISIBLE afterwards proves
        // that the refresh hid them.
        AppHost.page("showAndroidGameControllers");
        AppHost.page("refreshWebPage");
        assertNull(app.fireBaseUser);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.controllers).getVisibility());
        AppHost.await(() -> AppHost.INTRO_URL.equals(AppHost.loadedUrl()));
    }

    @Test
    public void facebookSignInLoadsItsPageAndTakesPrecedenceUntilItExpires() {
        signIn("tryAndroidFBLogin", "com.facebook.LOGIN", Activity.RESULT_CANCELED, null);
        assertEquals(SITE + "/game/en/", AppHost.loadedUrl());

        // Google signs in first, then FB. The FB page wins both on load and on reload.
        signIn("tryAndroidGoogleLogin", "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK,
                new Intent().putExtra("id", "g42").putExtra("id_token", "idt"));
        signIn("tryAndroidFBLogin", "com.facebook.LOGIN", Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fbtok").putExtra("user_id", "f7"));
        String signInPage = SITE + "/facebook/en/signin/?l=ru&id=f7&fbt=fbtok&at=";
        assertEquals(signInPage + FirebaseInstanceId.getInstance().getId(), AppHost.loadedUrl());
        reload();
        assertEquals(signInPage + FirebaseInstanceId.getInstance().getId(), AppHost.loadedUrl());

        // An answer with expires set to 1000 makes the FB sign-in count as expired, so the reload
        // falls back to the Google page saved earlier.
        signIn("tryAndroidFBLogin", "com.facebook.LOGIN", Activity.RESULT_OK,
                new Intent().putExtra("access_token", "old").putExtra("user_id", "f7").putExtra("expires", 1000L));
        reload();
        assertEquals(SITE + "/google/en/signin/?l=ru&id=g42&gt=idt&at=" + FirebaseInstanceId.getInstance().getId(), AppHost.loadedUrl());
    }
}
