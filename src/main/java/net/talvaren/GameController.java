/*
 * Turns touches on an overlay into calls into the game's JavaScript through app.callJS, and
 * updates the on-screen controls from the public methods. The constructor looks up the views and
 * attaches a GmTag to each of the eight action buttons, holding its key code, icon, flash effect
 * and label; later methods find a button by scanning that list for its key. onTouchEvent sends a
 * key code when a visible button is touched, and otherwise opens a floating joystick under the
 * finger, reports its offset while the finger moves, and resets it to zero on release. The
 * remaining methods set weapon and booster icons fetched from web_app_url, counts, opacity, side
 * and scale, and return typed text to mobileTextInput.setText.
 */
package net.talvaren;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

public class GameController {
	//set by constructor
    private PzApplication app;

    public FrameLayout touch_zone;

    public FrameLayout controllers;
    private FrameLayout btnBoosters;

    /**
     * Filled in constructor order (jump, two weapons, five boosters); every other method scans it
     * linearly and tells buttons apart only by GmTag.key.
     */
    private ArrayList<FrameLayout> buttons;

    private ImageView joystickBg, joystick;
    /**
     * Set only by showJoystick and hideJoystick; onTouchEvent reads it to decide whether UP and
     * MOVE events belong to the joystick.
     */
    private Boolean joystickVisible = false;
    private EditText textInput;
    /**
     * Recorded by showTextInput and echoed back unchanged by sendTextInputText so the script knows
     * which window and field the text is for.
     */
    private String textInputWnd = "", textInputTarget = "";

    /**
     * Centre of the joystick, taken from the point where the finger first went down; all knob
     * positions and reported offsets are measured from here.
     */
    private float offsetX = 0, offsetY = 0;

    /**
     * Starts as "right", so the layout's initial positions are taken to be the right-hand
     * arrangement.
     */
    private String c_position = "right";

    public GameController(final PzApplication app){
        this.app = app;

        buttons = new ArrayList<>();

        controllers = app.activity.findViewById(R.id.controllers);

        touch_zone = app.activity.findViewById(R.id.touch_zone);

        btnBoosters = app.activity.findViewById(R.id.btn_boosters);
        btnBoosters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.callJS("WND_pregame_boosters('open');");
            }
        });

        joystickBg = app.activity.findViewById(R.id.joystick_bg);
        joystick = app.activity.findViewById(R.id.joystick);

        textInput = app.activity.findViewById(R.id.textInput);
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendTextInputText();
                    return true;
                }
                return false;
            }
        });
        textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        textInput.setTypeface(Typeface.DEFAULT);

        // These arrays are parallel: index i in each describes the same button, and bID.length
        // drives the loop, so all must have the same length.
        final int[] bID = new int[] {R.id.jump, R.id.wpn_1, R.id.wpn_2, R.id.bst_1, R.id.bst_2, R.id.bst_3, R.id.bst_4, R.id.bst_5};
        final int[] bImgID = new int[] {R.id.jump_ico, R.id.wpn_ico_1, R.id.wpn_ico_2, R.id.bst_ico_1, R.id.bst_ico_2, R.id.bst_ico_3, R.id.bst_ico_4, R.id.bst_ico_5};
        final int[] bEffID = new int[] {R.id.btn_jump_eff, R.id.btn_wpn_eff_1, R.id.btn_wpn_eff_2, R.id.btn_bst_eff_1, R.id.btn_bst_eff_2, R.id.btn_bst_eff_3, R.id.btn_bst_eff_4, R.id.btn_bst_eff_5};
        // A 0 entry means the button has no label view, so the jump button's GmTag.label stays
        // null.
        final int[] bTxtID = new int[] {0, R.id.elixir_cnt_1, R.id.elixir_cnt_2, R.id.bst_price_1, R.id.bst_price_2, R.id.bst_price_3, R.id.bst_price_4, R.id.bst_price_5};
        // Each value is passed to game.sendKeyCode on touch and also serves as the button's
        // identity in every other method.
        final int[] bSymbID = new int[] {32, 81, 87, 65, 83, 68, 70, 71};
        for(int i = 0; i < bID.length; i++) {
            FrameLayout btn = app.activity.findViewById(bID[i]);

            GmTag btnTag = new GmTag();
            btnTag.key = bSymbID[i];
            btnTag.effect = app.activity.findViewById(bEffID[i]);
            // The flash overlay starts transparent; onButtonClick raises it to full alpha and
            // fades it out again.
            btnTag.effect.setAlpha(0f);
            btnTag.icon = app.activity.findViewById(bImgID[i]);
            btnTag.label = bTxtID[i] > 0 ? app.activity.findViewById(bTxtID[i]) : null;

            btn.setTag(btnTag);

            buttons.add(btn);
        }

        // Joystick and controls start hidden until show() is called.
        hideJoystick();
        hide();

        controllers.setY(0);
    }

    /**
     * Margins are recomputed from their current values, so the result depends on how many times
     * this has run. Jump margins use extra factors 1.5 and 1.6 plus 40; weapon margins add 40;
     * booster margins are anchored left and top instead.
     */
    public void scale(float scale){
        joystickBg.setScaleX(scale);
        joystickBg.setScaleY(scale);

        joystick.setScaleX(scale);
        joystick.setScaleY(scale);

        for(int i = 0; i < buttons.size(); i++) {
            FrameLayout btn = buttons.get(i);
            btn.setScaleX(scale);
            btn.setScaleY(scale);

            GmTag btnTag = (GmTag)btn.getTag();
            //position
            FrameLayout.LayoutParams mParams = null;
            if(btnTag.key == 32){
                mParams = (FrameLayout.LayoutParams) btn.getLayoutParams();
                // Example: rightMargin 20 at scale 2 gives 20*2*1.5+40 = 100.
                mParams.rightMargin = (int)(mParams.rightMargin * scale * 1.5 + 40);
                mParams.bottomMargin = (int)(mParams.bottomMargin * scale * 1.6 + 40);
            }else{
                if(btnTag.key == 81 || btnTag.key == 87){
                    mParams = (FrameLayout.LayoutParams) btn.getLayoutParams();
                    mParams.rightMargin = (int)(mParams.rightMargin * scale + 40);
                    // Key 81 gets a 1.2 factor on its bottom margin and key 87 none, so the two
                    // weapon buttons spread apart vertically.
                    mParams.bottomMargin = (int)(mParams.bottomMargin * scale * (btnTag.key == 87 ? 1 : 1.2) + 40);
                }else{
                    mParams = (FrameLayout.LayoutParams) btn.getLayoutParams();
                    mParams.leftMargin = (int)(mParams.leftMargin * scale * .9 + 80);
                    mParams.topMargin = (int)(mParams.topMargin * scale * 4);
                }
            }
        }
    }

    /**
     * Any value other than "left" or "right" counts as "right"; asking for the current side does
     * nothing, so each real change mirrors exactly once.
     */
    public void setPosition(String position){
        if(!position.equals("left") && !position.equals("right"))position = "right";
        if(c_position.equals(position))return;

        c_position = position;

        for(int i = 0; i < buttons.size(); i++) {
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(btnTag.key == 32 || btnTag.key == 81 || btnTag.key == 87){
                // Mirrors the jump and weapon buttons across the touch zone; e.g. zone width 1000,
                // x 850, width 100 gives x 50, and mirroring again restores 850.
                float mX = touch_zone.getWidth()-btn.getX()-btn.getWidth();
                btn.setX(mX);
            }
        }
    }

    //joystick
    private void updateJoystickPos(final float mX, final float mY){
        // Angle from the joystick centre to the finger, used both to place the knob and to split
        // the reported offset into x and y.
        float angle;
        angle = (float) Math.atan2(mY - offsetY, mX  - offsetX);

        float dx = offsetX - mX;
        float dy = offsetY - mY;

        float distance = (float)Math.abs(Math.sqrt(dx*dx + dy*dy));
        // The knob is clamped to half the background width, so it never leaves the ring even when
        // the finger does.
        float r = Math.min(joystickBg.getWidth() * 0.5f, distance);

        // Example: centre (100,100), finger (130,140), distance 50, ring width 80: r = 40, so the
        // knob centre lands at (124,132).
        joystick.setX((float)(offsetX + r * Math.cos(angle)) - (0.5f * joystick.getWidth()));
        joystick.setY((float)(offsetY + r * Math.sin(angle)) - (0.5f * joystick.getHeight()));

        // The script receives the unclamped distance times 4; for the same example that is
        // (120,160). Passing the centre itself sends (0,0).
        app.callJS("gameTarget.setJoystickCoord(" +(int)(distance*4*Math.cos(angle)) +", " +(int)(distance*4*Math.sin(angle)) +");");
    }

    private void showJoystick(final float mX, final float mY){
        // Re-centres both ring and knob on the touch point every time a new joystick touch starts.
        joystickVisible = true;

        offsetX = mX;
        offsetY = mY;

        joystickBg.setX(offsetX - 0.5f * joystickBg.getWidth());
        joystickBg.setY(offsetY - 0.5f * joystickBg.getHeight());

        joystick.setX(offsetX - 0.5f * joystick.getWidth());
        joystick.setY(offsetY - 0.5f * joystick.getHeight());

        joystickBg.setVisibility(View.VISIBLE );
        joystick.setVisibility(View.VISIBLE);
    }

    private void hideJoystick(){
        // INVISIBLE keeps the views' sizes, which updateJoystickPos and showJoystick still read
        // for positioning.
        joystickVisible = false;

        joystickBg.setVisibility(View.INVISIBLE);
        joystick.setVisibility(View.INVISIBLE);
    }

    //text input
    public void showTextInput(String wnd, String target, String defText){
        // The window and target are stored before the field is shown so sendTextInputText can
        // report where the text belongs.
        textInputWnd = wnd;
        textInputTarget = target;

        textInput.setText(defText);
        textInput.setVisibility(View.VISIBLE);
        textInput.requestFocus();

        // The keyboard is requested 200 ms after focus rather than at once, giving the field time
        // to become visible and focused first.
        textInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textInput, 0);
            }
        },200);
    }

    /**
     * A value of 0 hides the field only through alpha, leaving it visible and focused; otherwise
     * its bottom edge is placed at marginBottom, e.g. 600 with height 80 gives y 520.
     */
    public void updateTextInput(int marginBottom){
        if(marginBottom == 0){
            textInput.setAlpha(0);
            return;
        }
        textInput.setY(marginBottom-textInput.getHeight());
        textInput.setAlpha(1);
    }

    /**
     * Triggered by the keyboard's Done action as well as directly; sends the text, then hides both
     * field and keyboard.
     */
    public void sendTextInputText(){
        //escape the typed text so it stays inside the JS string literal
        String text = textInput.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
        app.callJS("mobileTextInput.setText('" +textInputWnd +"', '" +textInputTarget +"', '" +text +"');");

        textInput.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
    }

    //set ammo
    public void setWeaponsBar(int id1, int id2, int ammo1, int ammo2){
        // Key 81 takes id1/ammo1 and key 87 takes id2/ammo2; an id of 0 or less hides the button,
        // and the stored id is later checked by showWeaponButtons.
        for(int i = 0; i < buttons.size(); i++) {
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(btnTag.key == 81){
                btnTag.id = id1;
                if(id1 > 0) {
                    btn.setVisibility(View.VISIBLE);
                    btnTag.label.setText(String.valueOf(ammo1));
                    // The icon is fetched asynchronously, so the count appears at once and the
                    // picture later.
                    new DownloadImageTask(btnTag.icon).execute(app.web_app_url + "/img/weapons/" + id1 + ".png");
                }else{
                    btn.setVisibility(View.INVISIBLE);
                }
            }

            if(btnTag.key == 87){
                btnTag.id = id2;
                if(id2 > 0) {
                    btn.setVisibility(View.VISIBLE);
                    btnTag.label.setText(String.valueOf(ammo2));
                    new DownloadImageTask(btnTag.icon).execute(app.web_app_url + "/img/weapons/" + id2 + ".png");
                }else{
                    btn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //update ammo
    public void updateWeaponsBar(int ammo1, int ammo2){
        // Opacity rule: a durability of "durability0" gives .2, otherwise 1 with ammo left and .5
        // with none.
        for(int i = 0; i < buttons.size(); i++) {
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(btnTag.key == 81){
                float btnAlpha = "durability0".equals(btnTag.durability) ? .2f : (ammo1 > 0 ? 1f : .5f);
                // Alpha is only written when it changes, avoiding redundant view updates on
                // frequent ammo refreshes.
                if(btn.getAlpha() != btnAlpha)
                    btn.setAlpha(btnAlpha);
            }

            if(btnTag.key == 87){
                float btnAlpha = "durability0".equals(btnTag.durability) ? .2f : (ammo2 > 0 ? 1f : .5f);
                if(btn.getAlpha() != btnAlpha)
                    btn.setAlpha(btnAlpha);
            }
        }
    }

    //durability
    public void updateWeaponDurability(int wpnId, String str){
        // wpnId 1 targets key 81 and 2 targets key 87; any other id matches nothing. Unlike
        // updateWeaponsBar, the alpha here ignores ammo and is either .2 or 1.
        for(int i = 0; i < buttons.size(); i++) {
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(wpnId == 1 && btnTag.key == 81){
                btnTag.durability = str;
                float btnAlpha = "durability0".equals(str) ? .2f : 1f;
                if(btn.getAlpha() != btnAlpha)
                    btn.setAlpha(btnAlpha);
                // Only one button can match a given wpnId, so the scan stops at the first hit.
                break;
            }

            if(wpnId == 2 && btnTag.key == 87){
                btnTag.durability = str;
                float btnAlpha = "durability0".equals(str) ? .2f : 1f;
                if(btn.getAlpha() != btnAlpha)
                    btn.setAlpha(btnAlpha);
                break;
            }
        }
    }


    /**
     * ids, levels and slots are read at the same index, so they need at least ids.length entries;
     * prices is not used.
     */
    public void setBoostersBar(int[] ids, String[] prices, int[] levels, int[] slots){
        // Maps a slot number to the booster key placed there: slot 0 is key 65 through slot 4 is
        // key 71.
        int bstSlots[] = new int[]{65, 83, 68, 70, 71};
        for(int s_i = 0; s_i < ids.length; s_i++) {
            for(int b_i = 0; b_i < buttons.size(); b_i++){
                FrameLayout btn = buttons.get(b_i);
                GmTag btnTag = (GmTag)btn.getTag();

                // Example: slots[s_i] = 2 selects the button with key 68; a slot of 5 or more
                // matches no button and is skipped.
                if(slots[s_i] < bstSlots.length && btnTag.key == bstSlots[slots[s_i]]){
                    btn.setAlpha(1f);
                    new DownloadImageTask(btnTag.icon).execute(app.web_app_url +"/img/icons/boosters/ico" +ids[s_i] +".png");
                    btnTag.label.setText(String.valueOf(levels[s_i]));
                }
            }
        }
    }

    /**
     * Changes visibility only for the five booster keys, so hidden boosters also stop receiving
     * touches in getTouchedObject.
     */
    public void showBoostersBar(Boolean show){
        for(int i = 0; i < buttons.size(); i++){
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(btnTag.key == 65 || btnTag.key == 83 || btnTag.key == 68 || btnTag.key == 70 || btnTag.key == 71)
                btn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    //weapon buttons opacity
    public void showWeaponButtons(Boolean show){
        // Hiding dims to .5 instead of making the buttons invisible, so they still receive touches
        // and send keys, but they no longer flash.
        for(int i = 0; i < buttons.size(); i++){
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            // Weapon buttons with no weapon (id 0) keep their alpha; a broken one stays at .2.
            if((btnTag.key == 81 || btnTag.key == 87) && btnTag.id > 0)
                btn.setAlpha(show ? ("durability0".equals(btnTag.durability) ? .2f : 1) : .5f);
        }

    }

    //jump button opacity
    public void showJumpButton(Boolean show){
        // There is a single jump button, so the method returns as soon as it is found.
        for(int i = 0; i < buttons.size(); i++){
            FrameLayout btn = buttons.get(i);
            GmTag btnTag = (GmTag)btn.getTag();

            if(btnTag.key == 32) {
                btn.setAlpha(show ? 1 : .5f);
                return;
            }
        }

    }

    //boosters button
    public void showBoostersButton(Boolean show){
        btnBoosters.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    //find touched object
    private FrameLayout getTouchedObject(int mX, int mY){
        // Only visible buttons are tested, with inclusive bounds; overlapping buttons resolve to
        // the first in list order, and null means the touch belongs to the joystick.
        for(int i = 0; i < buttons.size(); i++) {
            final FrameLayout btn = buttons.get(i);
            if(btn.getVisibility() != View.VISIBLE)continue;

            if(mX >= btn.getX() && mX <= btn.getX() + btn.getWidth()) {
                if (mY >= btn.getY() && mY <= btn.getY() + btn.getHeight())
                    return btn;
            }
        }

        return null;
    }

    /**
     * Per-button state attached as the view tag.
     */
    static class GmTag {
        /**
         * Weapon id from setWeaponsBar; 0 means no weapon is equipped.
         */
        int id = 0;
        int key = 0;
        /**
         * Only the exact value "durability0" affects behaviour, forcing opacity .2.
         */
        String durability = "";
        ImageView icon = null;
        ImageView effect = null;
        TextView label = null;
        /**
         * Built on the first press and reused for later presses.
         */
        AnimatorSet mPulseAnimatorSet = null;
    }

    /**
     * Plays a 150 ms pulse on the button's effect view, shrinking it from 1.1 to 1 while fading it
     * from opaque to clear.
     */
    private void onButtonClick(GmTag btnData){
        // A pulse still running is cancelled so the new press restarts it from the beginning.
        if(btnData.mPulseAnimatorSet != null){
            if(btnData.mPulseAnimatorSet.isRunning()){
                btnData.mPulseAnimatorSet.cancel();
            }
        }else {
            ObjectAnimator btnScaleXAnimator = ObjectAnimator.ofFloat(btnData.effect, "scaleX", 1.1f, 1f);
            btnScaleXAnimator.setDuration(150);
            btnScaleXAnimator.setInterpolator(new LinearInterpolator());

            ObjectAnimator btnScaleYAnimator = ObjectAnimator.ofFloat(btnData.effect, "scaleY", 1.1f, 1f);
            btnScaleYAnimator.setDuration(150);
            btnScaleYAnimator.setInterpolator(new LinearInterpolator());

            ObjectAnimator btnAlphaAnimator = ObjectAnimator.ofFloat(btnData.effect, "alpha", 1f, 0f);
            btnAlphaAnimator.setDuration(150);
            btnAlphaAnimator.setInterpolator(new LinearInterpolator());

            btnData.mPulseAnimatorSet = new AnimatorSet();
            btnData.mPulseAnimatorSet.play(btnScaleXAnimator).with(btnScaleYAnimator).with(btnAlphaAnimator);
        }

        // Start values are set explicitly so the effect pops to full size and opacity even if a
        // cancelled run left it mid-fade.
        btnData.effect.setScaleX(1.1f);
        btnData.effect.setScaleY(1.1f);
        btnData.effect.setAlpha(1f);

        btnData.mPulseAnimatorSet.start();
    }

    /**
     * Processes every pointer in the event under the event's single action; always returns false
     * except when a first touch opens the joystick.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();

        int pointerCount = event.getPointerCount();
        // Each pointer is hit-tested separately, so one finger can press a button while another
        // drives the joystick.
        for(int i = 0; i < pointerCount; i++) {
            int mX = (int)event.getX(i);
            int mY = (int)event.getY(i);

            final FrameLayout btn = getTouchedObject(mX, mY);
            GmTag btnTag;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if(btn != null){
                        //button click
                        btnTag = (GmTag)btn.getTag();

                        app.callJS("game.sendKeyCode(null, " +btnTag.key +", false);");

                        // Dimmed buttons still send their key code but skip the pulse animation.
                        if(btn.getAlpha() == 1f)
                            onButtonClick(btnTag);
                    }else{
                        //joystick events
                        showJoystick(mX, mY);
                        updateJoystickPos(mX, mY);

                        // Returning here skips the remaining pointers; a first touch has only one.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the finger that went down presses; the others are already held.
                    if(btn != null && i == actionIndex){
                        //button click
                        btnTag = (GmTag)btn.getTag();

                        app.callJS("game.sendKeyCode(null, " +btnTag.key +", false);");

                        if(btn.getAlpha() == 1f)
                            onButtonClick(btnTag);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ending the gesture reports a centred joystick, sending (0,0), and hides it,
                    // whether or not the finger ended on a button.
                    if(btn == null || joystickVisible){
                        //joystick events
                        updateJoystickPos(offsetX, offsetY);
                        hideJoystick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Every pointer not over a button moves the joystick, so with two such fingers
                    // the knob follows the last one in the loop.
                    if(btn == null && joystickVisible){
                        //joystick events
                        updateJoystickPos(mX, mY);
                    }
                    break;
                // Lifting a secondary finger changes nothing; the joystick resets only when the
                // last finger leaves.
                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }
        }

        return false;
    }

    /**
     * Restoring the jump button to full opacity means it flashes again when pressed after being
     * dimmed.
     */
    public void show(){
        controllers.setVisibility(View.VISIBLE);

        showJumpButton(true);
    }

    public void hide(){
        controllers.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads one image URL off the UI thread and puts the result into the given ImageView;
     * concurrent tasks for the same view leave whichever finishes last.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap icon = null;
            try {
                // Any failure while opening or decoding is caught and printed, leaving the bitmap
                // null.
                InputStream in = new java.net.URL(url).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result clears the image, yet the view is still made
            // visible.
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
        }
    }
}
