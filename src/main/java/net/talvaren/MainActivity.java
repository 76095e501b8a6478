/*
 * Wires platform services into PzApplication, then feeds the game controller its screen scale,
 * touches and keyboard insets. onCreate puts a Google sign-in client, a Facebook login button and
 * an in-app billing helper on the application before it calls setupApplication. It uses
 * gameController only after that call. Activity results go first to the billing helper, then to
 * Google sign-in for request 101, and otherwise to the Facebook callback manager. Pause, resume
 * and destroy are passed on to the application, and destroy also releases the billing helper.
 */
package net.talvaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import net.talvaren.util.IabHelper;
import net.talvaren.util.IabResult;
import net.talvaren.util.Purchase;

/**
 * The launcher activity: shows the game's page and joins the application to the activity's screen,
 * results and lifecycle.
 */
public class MainActivity extends Activity {

    private PzApplication app;
    /**
     * This must be the manager that the login button registers with, because the results passed to
     * it at the end of onActivityResult are what reach the callbacks below.
     */
    private CallbackManager fbCallbackManager;

    // A paid purchase is sent to the game's server for verification; an unpaid or failed one posts nothing.
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The helper passes a null purchase with every failure it reports, so only an OK
            // result that carries a parsed purchase goes on to verification.
            if (result.isFailure() || purchase == null) {
                Log.d("Talvaren", "Purchase not completed: " + result.getMessage());
                return;
            }
            app.pzBilling.verifyDeveloperPayload(purchase);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (PzApplication) getApplication();

        app.googleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);

        fbCallbackManager = CallbackManager.Factory.create();
        app.fbSignInButton = new LoginButton(this);
        app.fbSignInButton.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                app.onFBLoggedIn(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d("Talvaren", "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("Talvaren", "Facebook login failed: " + error.getMessage());
            }
        });

        app.mHelper = new IabHelper(this);
        // Setup finishes asynchronously once the billing service binds. Until it reports success,
        // launchPurchaseFlow answers with billing unavailable instead of starting a flow.
        app.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("Talvaren", "In-app billing setup: " + result.getMessage());
            }
        });

        app.setupApplication(this);

        // The controls are laid out for a screen whose shorter side is 360dp; larger screens get larger controls.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 1080×1920 px at density 3 gives min 1080 / 3 = 360 dp, a factor of 1.0; a 1440
        // px shorter side at density 2 gives 720 dp and a factor of 2.0.
        app.gameController.scale(Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 360f);

        app.gameController.touch_zone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The controller's answer is returned as is; on Android, returning false for a
                // down event means the zone gets no further events of that gesture.
                return app.gameController.onTouchEvent(event);
            }
        });

        // A bottom inset of more than a quarter of the screen is the keyboard: the text field is placed on
        // its top edge, and 0 tells the controller that the keyboard is closed.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int keyboard = insets.getSystemWindowInsetBottom();
                // Example: content height 2000 with a bottom inset of 900 passes 1100, the
                // keyboard's top edge. An inset of 100, such as a navigation bar, is not above 500
                // and passes 0.
                app.gameController.updateTextInput(keyboard > v.getHeight() / 4 ? v.getHeight() - keyboard : 0);
                // Passing the insets on keeps the view's default inset handling.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper claims only the request code of a purchase it started itself, so every other
        // result falls through.
        if (app.mHelper != null && app.mHelper.handleActivityResult(requestCode, resultCode, data))
            return;

        // 101 is the request code PzApplication.onGoogleLoginClick starts the sign-in with.
        if (requestCode == 101) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // A failed task carries its exception, which is only logged; no sign-in state changes.
            if (task.isSuccessful())
                firebaseAuthWithGoogle(task.getResult());
            else
                Log.d("Talvaren", "Google sign-in failed: " + task.getException().getMessage());
            return;
        }

        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // The Google account's id token becomes a Firebase credential; the access-token argument
        // is left null.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d("Talvaren", "Firebase sign-in failed: " + task.getException().getMessage());
                            return;
                        }
                        // fireBaseUser is set before onGoogleLoggedIn runs, so that call can
                        // already read it.
                        app.fireBaseUser = auth.getCurrentUser();
                        app.onGoogleLoggedIn(account);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is set to null after disposal, so the null check in onActivityResult skips it
        // if a result arrives later.
        app.destroy();
        if (app.mHelper != null) {
            app.mHelper.disposeWhenFinished();
            app.mHelper = null;
        }
    }
}
