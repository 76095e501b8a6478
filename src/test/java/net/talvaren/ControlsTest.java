/*
 * Robolectric tests of the native controls overlay, which the game page drives through the mobile
 * JavaScript bridge. Before each test the app launches against the local HTTPS site, loads the
 * intro page and has the page call showAndroidGameControllers. The tests then call bridge methods
 * or dispatch touches and check view visibility, alpha, position, the last evaluated script and
 * which images were requested from the site. AppHost.page and the touch helper idle the main
 * looper after each step, so posted work has run before the assertions.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();
    private MainActivity activity;

    @Before
    public void openGamePage() throws Exception {
        // startGame drains the requests made while loading, so fetchedPaths sees only the ones
        // that come later.
        activity = AppHost.startGame(site, AppHost.INTRO_URL).get();
        AppHost.page("showAndroidGameControllers");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private Set<String> fetchedPaths() throws InterruptedException {
        Set<String> paths = new HashSet<>();
        // Stops after two seconds without a request; the set keeps each image path once, however
        // often it was fetched.
        for (RecordedRequest r; (r = site.server.takeRequest(2, TimeUnit.SECONDS)) != null; )
            if (r.getPath().startsWith("/img/")) paths.add(r.getPath());
        return paths;
    }

    @Test
    public void pageSetsTheControlsOverlay() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.controllers).getVisibility());
        // With these arguments the first weapon button shows with a count of 7, while the second
        // stays hidden.
        AppHost.page("setAndroidWeaponsBar", 3, 0, 7, 0);
        assertEquals(View.VISIBLE, view(R.id.wpn_1).getVisibility());
        assertEquals("7", ((TextView) view(R.id.elixir_cnt_1)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.wpn_2).getVisibility());

        AppHost.page("updateAndroidWeaponsBar", 0, 0);
        // The expected alphas trace the dimming: 0.5 after an update with zeros, 0.2 with
        // durability0 and 4, 4, full again with durability5, and 0.5 once weapon buttons are
        // turned off, while the second button stays at 1.
        assertEquals(.5f, view(R.id.wpn_1).getAlpha(), 0f);
        AppHost.page("updateAndroidWeaponDurability", 1, "durability0");
        AppHost.page("updateAndroidWeaponsBar", 4, 4);
        assertEquals(.2f, view(R.id.wpn_1).getAlpha(), 0f);
        AppHost.page("updateAndroidWeaponDurability", 1, "durability5");
        assertEquals(1f, view(R.id.wpn_1).getAlpha(), 0f);
        AppHost.page("showAndroidWeaponButtons", false);
        assertEquals(.5f, view(R.id.wpn_1).getAlpha(), 0f);
        assertEquals(1f, view(R.id.wpn_2).getAlpha(), 0f);

        // Slot 1 is the second booster button; slot 9 has no button.
        AppHost.page("setAndroidBoostersBar", new int[]{12, 13}, new String[]{"a", "b"}, new int[]{4, 5}, new int[]{1, 9});
        assertEquals("4", ((TextView) view(R.id.bst_price_2)).getText().toString());
        assertEquals("", ((TextView) view(R.id.bst_price_1)).getText().toString());
        AppHost.page("showAndroidBoostersBar", false);
        assertEquals(View.INVISIBLE, view(R.id.bst_3).getVisibility());
        AppHost.page("showAndroidBoostersButton", true);
        assertEquals(View.VISIBLE, view(R.id.btn_boosters).getVisibility());
        AppHost.page("showAndroidJumpButton", false);
        assertEquals(.5f, view(R.id.jump).getAlpha(), 0f);

        // Hiding the overlay leaves the boosters button as it was, and showing the overlay again
        // restores the jump button's alpha.
        AppHost.page("hideAndroidGameControllers");
        assertEquals(View.INVISIBLE, view(R.id.controllers).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_boosters).getVisibility());
        AppHost.page("showAndroidGameControllers");
        assertEquals(1f, view(R.id.jump).getAlpha(), 0f);

        Set<String> fetched = fetchedPaths();
        assertTrue(fetched.toString(), fetched.contains("/img/weapons/3.png"));
        assertTrue(fetched.toString(), fetched.contains("/img/icons/boosters/ico12.png"));
        // Exactly two images are expected, weapon 3 and booster 12, so booster 13, placed in slot
        // 9, which has no button, fetches nothing.
        assertEquals(2, fetched.size());
    }

    @Test
    public void controlsAreScaledOnceAndMirroredByPosition() {
        float density = activity.getResources().getDisplayMetrics().density;
        float f = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels) / density / 360f;
        FrameLayout.LayoutParams jumpParams = (FrameLayout.LayoutParams) view(R.id.jump).getLayoutParams();
        // Example: density 3 with a 1080 px shorter side gives f = 1 and a margin of round(90) × 1
        // × 1.5 + 40 = 175.
        assertEquals((int) (Math.round(30 * density) * f * 1.5 + 40), jumpParams.rightMargin);

        View jump = view(R.id.jump);
        float zone = view(R.id.touch_zone).getWidth();
        float right = jump.getX();
        AppHost.page("setAndroidControllersPosition", "left");
        // Mirroring maps x to the zone width minus x minus the button width; sending left a second
        // time must not flip it back.
        assertEquals(zone - right - jump.getWidth(), jump.getX(), 0f);
        AppHost.page("setAndroidControllersPosition", "left");
        assertEquals(zone - right - jump.getWidth(), jump.getX(), 0f);
        AppHost.page("setAndroidControllersPosition", "middle");
        // middle restores the original position.
        assertEquals(right, jump.getX(), 0f);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.touch_zone).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling lets the scripts the controller posts run before the test reads lastScript.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapsPressButtonsAndOtherTouchesDriveTheJoystick() {
        View jump = view(R.id.jump);
        touch(MotionEvent.ACTION_DOWN, jump.getX() + jump.getWidth() / 2f, jump.getY() + jump.getHeight() / 2f);
        touch(MotionEvent.ACTION_MOVE, 300, 150);
        // Sliding off the jump button still leaves its key, 32, as the last script, and the press
        // starts a pulse animation.
        assertEquals("game.sendKeyCode(null, 32, false);", AppHost.lastScript());
        assertTrue(((GameController.GmTag) jump.getTag()).mPulseAnimatorSet != null);
        // A marker script, so the next check can show that the second finger's down evaluated
        // nothing.
        AppHost.app().callJS("held");
        MotionEvent.PointerCoords held = new MotionEvent.PointerCoords(), beside = new MotionEvent.PointerCoords();
        held.x = jump.getX() + 5;
        held.y = jump.getY() + 5;
        beside.x = beside.y = 300;
        // Pointer 0 stays on the jump button while pointer 1 goes down at (300, 300).
        view(R.id.touch_zone).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_DOWN, 2,
                new int[]{0, 1}, new MotionEvent.PointerCoords[]{held, beside}, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("held", AppHost.lastScript());
        // A dimmed weapon button still sends its key, without the pulse.
        AppHost.page("setAndroidWeaponsBar", 3, 0, 7, 0);
        AppHost.page("updateAndroidWeaponsBar", 0, 0);
        View weapon = view(R.id.wpn_1);
        touch(MotionEvent.ACTION_DOWN, weapon.getX() + 5, weapon.getY() + 5);
        assertEquals("game.sendKeyCode(null, 81, false);", AppHost.lastScript());
        assertTrue(((GameController.GmTag) weapon.getTag()).mPulseAnimatorSet == null);

        // A down at (300, 150) shows the joystick.
        touch(MotionEvent.ACTION_DOWN, 300, 150);
        assertEquals(View.VISIBLE, view(R.id.joystick).getVisibility());
        touch(MotionEvent.ACTION_MOVE, 330, 150);
        // A 30 px move to the right is expected to report 120 on the x axis and 0 on y.
        assertEquals("gameTarget.setJoystickCoord(120, 0);", AppHost.lastScript());
        touch(MotionEvent.ACTION_UP, held.x, held.y);
        assertEquals(View.INVISIBLE, view(R.id.joystick).getVisibility());
        // The up event ends the joystick wherever it lands: the joystick hides and reports 0, 0.
        assertEquals("gameTarget.setJoystickCoord(0, 0);", AppHost.lastScript());
    }

    @Test
    public void textInputIsSentEscapedAndFollowsTheKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText field = (EditText) view(R.id.textInput);
        AppHost.page("showAndroidTextInput", "chat", "msg", "Hi");
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("Hi", field.getText().toString());
        // The keyboard is expected to be showing only after 200 ms of looper time have passed.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        View content = activity.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, content.getHeight() / 2)).build());
        // An inset of half the content height counts as the keyboard, so the field's bottom edge
        // sits on it: a height of 800 puts the field's top at 400 minus the field's height.
        assertEquals(content.getHeight() / 2 - field.getHeight(), field.getY(), 0f);
        assertEquals(1f, field.getAlpha(), 0f);

        field.setText("It's \\o/");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        // The field held It's \o/; the script escapes the quote and doubles the backslash inside
        // the single-quoted JavaScript string.
        assertEquals("mobileTextInput.setText('chat', 'msg', 'It\\'s \\\\o/');", AppHost.lastScript());
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 0)).build());
        // A zero inset tells the controller the keyboard is closed, and the field's alpha drops to
        // 0.
        assertEquals(0f, field.getAlpha(), 0f);
    }
}
