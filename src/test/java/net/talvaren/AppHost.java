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

import java.util.function.BooleanSupplier;

/** What the device gives the app (the store's billing service), the launch, and waiting for the app's background work. */
final class AppHost {
    static BillingServiceStandIn store;

    static ActivityController<MainActivity> launch() {
        PzApplication app = (PzApplication) RuntimeEnvironment.getApplication();
        store = new BillingServiceStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until done holds, for at most 20 s of real time. */
    static void await(BooleanSupplier done) {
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

    static String loadedUrl(MainActivity activity) {
        return shadowOf(((PzApplication) activity.getApplication()).webView).getLastLoadedUrl();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for the start's network check to end in a loaded page or a popup. */
    static void awaitCheck(MainActivity activity) {
        await(() -> loadedUrl(activity) != null || (dialog() != null && dialog().isShowing()));
    }
}
