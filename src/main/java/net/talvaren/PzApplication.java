/*
 * Hosts a web game inside a WebView and coordinates the native pieces around it: sign-in, sound,
 * billing, loading overlay, connectivity checks and restarts. setupApplication must be called from
 * the activity before anything else; it stores the activity, reads URL and language strings,
 * builds the helpers and timers, configures the WebView and starts the first load. Loading never
 * goes straight to the WebView: tryWebViewReload raises needReloadWebView, checkForWebConnection
 * checks device connectivity, and WebAvailable probes the site in the background. On success
 * onFinishCheckNetworkState loads the default URL and resumes music; on failure a reconnect dialog
 * loops back into tryWebViewReload. Activity pause and resume calls drive an idle timer that
 * reloads the page after two minutes in the background.
 */
package net.talvaren;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.talvaren.util.IabHelper;

import org.json.JSONObject;

/**
 * The constructor sets none of the public fields: activity and webView come from setupApplication,
 * while fbSignInButton and googleSignInClient are not assigned in this class and must be set
 * before the login methods use them.
 */
public class PzApplication extends Application {

    public PzWebView webView;
    public Activity activity;
    public GoogleApiClient googleApiClient;
    public GoogleSignInClient googleSignInClient;
    public GoogleSignInAccount googleAccount;
    public AccessToken fbAccessToken;
    public IabHelper mHelper;

    public PzSound pzSound;
    public GameController gameController;
    public PzBilling pzBilling;

    private AppIdleCountDownTimer appIdleCountDownTimer;
    private LoaderCountDownTimer loaderCountDownTimer;
    private Handler loaderHideHandler = new Handler();

    /**
     * These four flags stay null until setupApplication assigns them, so isPaused,
     * showNoConnectionPopup and onFinishCheckNetworkState need setupApplication to have run first.
     * needReloadWebView and needStartSounds are one-shot requests that onFinishCheckNetworkState
     * consumes and clears.
     */
    private Boolean ncAlertShown;
    private Boolean paused;
    private Boolean needReloadWebView;
    private Boolean needStartSounds;
    /**
     * Becomes true on the first tryWebViewReload and never goes back, so onResume re-checks the
     * connection only after a load has been attempted.
     */
    private Boolean applicationActivated = false;
    public LoginButton fbSignInButton;
    private ImageView loader1, loader2;
    private Animation animation1, animation2;

    //Load from resource file
    public String web_app_url = "";
    public String web_intro = "";
    public String app_lang = "ru";

    public int appCacheMode = 0;

    public JSONObject pricesList = new JSONObject();
    /**
     * Only cleared in this class; loadDefaultUrl takes the Google sign-in path only when this and
     * googleAccount are both non-null.
     */
    public FirebaseUser fireBaseUser = null;

    /**
     * Order matters here: the activity must be stored before any view lookup, loaderCountDownTimer
     * must exist before showLoading(true, true) can start it, and gameController and webView must
     * be set before tryWebViewReload calls gameController.hide() and later loads a URL.
     */
    public void setupApplication(Activity act){

        activity = act;
        ncAlertShown = false;
        paused = false;
        needReloadWebView = false;
        needStartSounds = false;

        web_app_url = getResources().getString(R.string.web_app_url);
        web_intro = getResources().getString(R.string.intro);
        app_lang = getResources().getString(R.string.app_lang);

        loadAppCacheMode();

        // 20000 ms with 1000 ms ticks; onTick does nothing, so only onFinish matters. A loader
        // shown with auto_hide is therefore gone at most about 22 s later (20 s plus the 2 s hide
        // delay).
        loaderCountDownTimer = new LoaderCountDownTimer(this, 20000L, 1*1000);
        setupLoadingAnimation();
        showLoading(true, true);

        pzSound = new PzSound(this);
        gameController = new GameController(this);
        pzBilling = new PzBilling(this);

        // 120000 ms: onPause starts this countdown, so two minutes spent in the background
        // triggers a page reload through onFinish.
        appIdleCountDownTimer = new AppIdleCountDownTimer(this, 120000L, 1*1000);

        webView = activity.findViewById(R.id.webView);
        // Gives the WebView a back-reference to this application object.
        webView.app = this;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Routes page console output to logcat with its line number; returning true marks each
        // message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Talvaren", cm.message() + " -- From line " + cm.lineNumber());
                return true;
            }
        });

        webView.setWebViewClient(new PzWebViewClient(this));

        webSettings.setAppCacheEnabled(true); // Enable caching
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //set cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        //Load app
        tryWebViewReload();
    }

    /**
     * Two bars slide right across the parent's width: the first from one parent width to the left
     * into place, the second from its place one width to the right, so side by side they form one
     * band moving continuously. Each pass lasts 2500 ms at constant speed and restarts forever;
     * nothing runs until loaderStart attaches the animations.
     */
    private void setupLoadingAnimation(){
        loader1 = activity.findViewById(R.id.loadBar1);
        animation1 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f
        );
        animation1.setDuration(2500);
        animation1.setRepeatCount(Animation.INFINITE);
        animation1.setFillAfter(true);
        animation1.setRepeatMode(Animation.RESTART);
        animation1.setInterpolator(new LinearInterpolator());

        loader2 = activity.findViewById(R.id.loadBar2);
        animation2 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f
        );
        animation2.setDuration(2500);
        animation2.setRepeatCount(Animation.INFINITE);
        animation2.setFillAfter(true);
        animation2.setRepeatMode(Animation.RESTART);
        animation2.setInterpolator(new LinearInterpolator());

    }

    /**
     * Re-applies the same wide-viewport, no-zoom settings that setupApplication sets, for use
     * after they have been changed elsewhere.
     */
    public void setDefaultZoom(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
    }

    private void loaderStart(){
        loader1.setAnimation(animation1);
        loader2.setAnimation(animation2);
    }

    private void loaderStop(){
        loader2.clearAnimation();
        loader1.clearAnimation();
    }

    /**
     * Execute some JavaScript
     */
    public void callJS(final String js){
        if(webView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                }
            });
        }
    }

    public void alert(String text){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setNeutralButton("OK",null);
        alertDialogBuilder.create().show();
    }

    /**
     * API 21 added the asynchronous removeAllCookies; the older synchronous call is used below
     * that level.
     */
    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= 21)
            CookieManager.getInstance().removeAllCookies(null);
        else
            CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Only when ver is greater than 22 (e.g. 23 shows the dialog, 22 does not) a non-cancelable
     * dialog appears. Both buttons end in System.exit(0); the update button first opens the store
     * page for this package.
     */
    public void checkCurrentAppVersion(int ver) {

        if (22 < ver) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(activity.getResources().getString(R.string.update_is_available));
            builder.setMessage(getResources().getString(R.string.update_text));
            builder.setPositiveButton(activity.getResources().getString(R.string.update_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=net.talvaren"))
                    );
                    System.exit(0);
                }
            });
            builder.setNegativeButton(activity.getResources().getString(R.string.exit_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            builder.setCancelable(false);
            builder.show();


        }

    }

    /**
     * The sign-in result comes back to the activity's onActivityResult under request code 101.
     */
    public void onGoogleLoginClick(){
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 101);
    }

    /**
     * Triggers the Facebook LoginButton programmatically, so fbSignInButton must have been
     * assigned.
     */
    public void onFBLoginClick(){
        fbSignInButton.callOnClick();
    }

    /**
     * Passes the token and user id as quoted string arguments to the page's
     * getFacebookFriendsList, then signs out at once, which clears fbAccessToken so loadDefaultUrl
     * no longer picks the Facebook path.
     */
    public void getFacebookFriends(AccessToken accessToken){
        callJS("getFacebookFriendsList('" + accessToken.getToken() + "', '" + accessToken.getUserId() + "');");
        facebookSignOut();
    }

    public void onGoogleLoggedIn(GoogleSignInAccount account){
        googleAccount = account;
        Const.GoogleIdToken = account.getIdToken();
        String id = account.getId();
        String at = FirebaseInstanceId.getInstance().getId();

        if(Const.GoogleIdToken != null) {
            String lang_filter = "";
            if(webView != null) {
                if (webView.getUrl() != null) {
                    String[] url_arr = webView.getUrl().split("/");
                    if (webView.getUrl().contains("talvaren") && url_arr.length > 4)
                        lang_filter = url_arr[4];
                }
            }
            // With an empty lang_filter the path becomes "/google//signin/"; a null id token loads
            // nothing.
            webView.loadUrl(web_app_url + "/google/" + lang_filter + "/signin/?l=" + app_lang + "&id=" + id + "&gt=" + Const.GoogleIdToken + "&at=" + at);
        }
    }

    /**
     * Same flow as onGoogleLoggedIn, but sends the Facebook token as fbt; a null token loads
     * nothing.
     */
    public void onFBLoggedIn(AccessToken accessToken) {
        fbAccessToken = accessToken;
        String t = accessToken.getToken();
        String id = accessToken.getUserId();
        String at = FirebaseInstanceId.getInstance().getId();
        if (t != null) {
            String lang_filter = "";
            if(webView != null) {
                if (webView.getUrl() != null) {
                    String[] url_arr = webView.getUrl().split("/");
                    if (webView.getUrl().contains("talvaren") && url_arr.length > 4)
                        lang_filter = url_arr[4];
                }
            }
            webView.loadUrl(web_app_url + "/facebook/" + lang_filter + "/signin/?l=" + app_lang + "&id=" + id + "&fbt=" + t + "&at=" + at);
        }
    }

    /**
     * Firebase sign-out always runs; the Google client signs out only when fireBaseUser is set,
     * and its completion result is ignored. googleAccount is cleared in every case, which turns
     * off the Google branch of loadDefaultUrl.
     */
    public void googleSignOut(){

        if (FirebaseAuth.getInstance() != null)
            FirebaseAuth.getInstance().signOut();

        if (fireBaseUser != null) {
            googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });
            fireBaseUser = null;
        }

        googleAccount = null;

    }

    public void facebookSignOut() {
        if (LoginManager.getInstance() != null){
            LoginManager.getInstance().logOut();
        }
        if(fbAccessToken != null){
            fbAccessToken = null;
        }
    }

    /**
     * skip_error true means the device has no network (from checkForWebConnection), false means
     * the site did not answer (from WebAvailable); each picks its own message. ncAlertShown keeps
     * it to one dialog at a time, and none is shown while paused. Pending reload and sound
     * requests are dropped; the reconnect button clears the guard and calls tryWebViewReload,
     * which raises needReloadWebView again.
     */
    public void showNoConnectionPopup(Boolean skip_error){
        if(!ncAlertShown && !isPaused()) {
            pzSound.pauseMusic();
            needReloadWebView = false;
            needStartSounds = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(skip_error ? getResources().getString(R.string.no_connection_text) : getResources().getString(R.string.no_web_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.reconnect_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ncAlertShown = false;
                            tryWebViewReload();
                        }
                    });
            AlertDialog popup = builder.create();
            // Set before show so a second failure arriving while the dialog is up is ignored.
            ncAlertShown = true;
            popup.show();
        }
    }

    /**
     * Reload restarts the whole process through restartApplication; continue just closes the
     * dialog.
     */
    public void showNewNotificatonPopup(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.reload_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restartApplication();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.continue_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Schedules MainActivity to start 100 ms from now through AlarmManager, then kills the
     * process. FLAG_CANCEL_CURRENT with the fixed id 112 replaces any earlier pending restart.
     */
    public void restartApplication(){
        Intent mStartActivity = new Intent(activity, MainActivity.class);
        int mPendingIntentId = 112;
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Static variant that needs only a Context: it takes the package's launch intent, turns it
     * into a task-clearing restart intent, starts it and exits the process.
     */
    public static void restartApplication2(Context c){
        Intent mStartActivity = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        mStartActivity = Intent.makeRestartActivityTask(mStartActivity.getComponent());
        c.startActivity(mStartActivity);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Called after a successful site probe; each flag is cleared before acting, so each request is
     * served once.
     */
    public void onFinishCheckNetworkState(){
        if(needReloadWebView){
            needReloadWebView = false;
            loadDefaultUrl();
        }
        if(needStartSounds){
            needStartSounds = false;
            pzSound.resumeMusic();
        }
    }

    /**
     * Hides the game controller and requests a reload that happens only if both connectivity
     * checks pass.
     */
    public void tryWebViewReload(){
        gameController.hide();
        applicationActivated = true;
        needReloadWebView = true;
        checkForWebConnection();
    }

    /**
     * Branch order sets precedence: an unexpired Facebook token wins, then a Google session when
     * both fireBaseUser and googleAccount are set, otherwise the intro page. The Google branch
     * refreshes Const.GoogleIdToken from the stored account and loads nothing if that token is
     * null.
     */
    public void loadDefaultUrl(){
        if(fbAccessToken != null && !fbAccessToken.isExpired()) {
            String t = fbAccessToken.getToken();
            String id = fbAccessToken.getUserId();
            String at = FirebaseInstanceId.getInstance().getId();
            if (t != null) {
                String lang_filter = "";
                if(webView != null) {
                    if (webView.getUrl() != null) {
                        String[] url_arr = webView.getUrl().split("/");
                        if (webView.getUrl().contains("talvaren") && url_arr.length > 4)
                            lang_filter = url_arr[4];
                    }
                }
                webView.loadUrl(web_app_url + "/facebook/" + lang_filter + "/signin/?l=" + app_lang + "&id=" + id + "&fbt=" + t + "&at=" + at);
            }
        }
        else if(fireBaseUser != null && googleAccount != null) {
            Const.GoogleIdToken = googleAccount.getIdToken();
            String id = googleAccount.getId();
            String at = FirebaseInstanceId.getInstance().getId();

            if(Const.GoogleIdToken != null) {
                String lang_filter = "";
                if(webView != null) {
                    if (webView.getUrl() != null) {
                        String[] url_arr = webView.getUrl().split("/");
                        if (webView.getUrl().contains("talvaren") && url_arr.length > 4)
                            lang_filter = url_arr[4];
                    }
                }
                webView.loadUrl(web_app_url + "/google/" + lang_filter + "/signin/?l=" + app_lang + "&id=" + id + "&gt=" + Const.GoogleIdToken + "&at=" + at);
            }
        }
        else {
            // For web_intro "x" this loads web_app_url + "/x//android".
            webView.loadUrl(web_app_url + "/" + web_intro + "//android");
        }
    }

    /**
     * Probes web_app_url off the UI thread. doInBackground hands its answer to publishProgress,
     * onProgressUpdate stores it in siteAvailable on the UI thread, and onPostExecute decides on
     * siteAvailable rather than on its result parameter.
     */
    class WebAvailable extends AsyncTask<String, Boolean, Boolean> {
        private PzApplication app;
        private Boolean siteAvailable;

        public WebAvailable(PzApplication a){
            app = a;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // retry once before reporting the site as unavailable
            Boolean avl = NetworkUtil.isSiteAvailable(params[0]);
            // ret is true when either probe succeeds; the second probe runs only after the first
            // fails.
            Boolean ret = !avl ? NetworkUtil.isSiteAvailable(params[0]) : avl;
            publishProgress(ret);
            return siteAvailable;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            siteAvailable = values[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(siteAvailable)
                app.onFinishCheckNetworkState();
            else
                app.showNoConnectionPopup(false);
        }
    }

    /**
     * Sets the mode to 1 without reading the preferences file that saveAppCacheMode writes.
     */
    public void loadAppCacheMode(){
        appCacheMode = 1;
    }

    /**
     * clear() removes every other key in this preferences file before the mode is written;
     * commit() writes synchronously.
     */
    public void saveAppCacheMode(int mode){
        SharedPreferences.Editor editor = activity.getSharedPreferences("settings_cache_mode", MODE_PRIVATE).edit();
        editor.clear();
        editor.putInt("cache_mode", mode);
        editor.commit();
    }

    /**
     * Cancel then start restarts the full 120 s countdown on every pause.
     */
    public void onPause() {
        paused = true;
        pzSound.pauseMusic();
        appIdleCountDownTimer.cancel();
        appIdleCountDownTimer.start();
    }

    /**
     * needStartSounds makes music resume only after the connection check passes; a failed check
     * shows the dialog, which drops that request.
     */
    public void onResume() {
        paused = false;
        needStartSounds = true;
        appIdleCountDownTimer.cancel();
        if(applicationActivated)
            checkForWebConnection();
    }

    public Boolean isPaused(){
        return paused;
    }

    /**
     * Does nothing while paused. A connectivity status of 0 is treated as offline: all sounds stop
     * and the device-offline message is shown; any other status goes on to probe the site.
     */
    public void checkForWebConnection(){
        if(isPaused())
            return;

        int ncs = NetworkUtil.getConnectivityStatus(activity);
        if (ncs == 0) {
            pzSound.stopAllSounds();
            showNoConnectionPopup(true);
        } else {
            checkForSiteAvailable();
        }
    }

    public void checkForSiteAvailable(){
        new WebAvailable(this).execute(web_app_url);
    }

    /**
     * flag true shows the overlay only if it is not already visible, hides the percent view,
     * starts the bars and, with auto_hide, restarts the 20 s timer. flag false hides after a 2 s
     * delay on loaderHideHandler; auto_hide has no effect on that path.
     */
    public void showLoading(final Boolean flag, final Boolean auto_hide){
        if(flag){
            // A show cancels a hide still waiting out its 2 s, so the loader stays for the new load.
            loaderHideHandler.removeCallbacksAndMessages(null);
            if(activity.findViewById(R.id.screen_loader).getVisibility() != View.VISIBLE){
                activity.findViewById(R.id.screen_loader).setVisibility(View.VISIBLE);
                showLoadingPrc(false);
                loaderStart();
                loaderCountDownTimer.cancel();
                if(auto_hide)
                    loaderCountDownTimer.start();
            }
        }else{
            loaderHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.screen_loader).setVisibility(View.GONE);
                    loaderStop();
                    loaderCountDownTimer.cancel();
                }
            }, 2000);
        }
    }

    /**
     * Hides the loader when its countdown ends.
     */
    public class LoaderCountDownTimer extends CountDownTimer {
        private PzApplication app;
        public LoaderCountDownTimer(PzApplication a, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            app = a;
        }

        @Override
        public void onTick(long l) {}

        @Override
        public void onFinish() {
            app.showLoading(false, true);
        }
    }

    /**
     * If the timer ends while still paused, checkForWebConnection returns early but
     * needReloadWebView stays true, so the check from onResume later loads the default URL.
     */
    public class AppIdleCountDownTimer extends CountDownTimer {
        private PzApplication app;
        public AppIdleCountDownTimer(PzApplication a, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            app = a;
        }

        @Override
        public void onTick(long l) {}

        @Override
        public void onFinish() {
            Log.d("Talvaren", "--- On idle page reloading");
            app.tryWebViewReload();
        }
    }

    /**
     * Shows or hides the percent indicator inside the loading overlay.
     */
    public void showLoadingPrc(Boolean flag){
        activity.findViewById(R.id.loadingPrc).setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the Firebase instance token, the path piece at index 4 and the WebView user agent to
     * SendTokenToServer, which posts them in the background.
     */
    public void saveAndroidToken(){
        String[] url_arr = webView.getUrl().split("/");
        // Tokens are sent only from a talvaren page whose URL has at least five path pieces; piece 4
        // becomes the server log path.
        if(!webView.getUrl().contains("talvaren") || url_arr.length <= 4)
            return;

        String ua = webView.getSettings().getUserAgentString();
        String logPath = url_arr[4];
        String app_token = FirebaseInstanceId.getInstance().getToken();

        new SendTokenToServer().execute(app_token, logPath, ua);
    }

    /**
     * Cancels both timers and releases sound and billing; the WebView itself is left alone.
     */
    public void destroy() {

        loaderCountDownTimer.cancel();
        appIdleCountDownTimer.cancel();
        pzSound.destroy();
        pzBilling.destroy();

    }

    /**
     * Arguments arrive in the order token, log path, user agent. The request posts method and val
     * form fields to web_app_url + "/android/" + logPath + "//DO/" + num, where num is a random
     * value from 0 to 999 (e.g. logPath "b" and num 42 give ".../android/b//DO/42").
     */
    class SendTokenToServer extends AsyncTask<String, Void, Void> {

        public SendTokenToServer() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... a) {

            Map<String, String> params = new LinkedHashMap<>();
            params.put("method", "set_a_token");
            params.put("val", a[0]);

            String logPath = a[1];
            String ua = a[2];

            Random r = new Random();
            int num = r.nextInt(1000);

            try {
                // Any exception is printed and swallowed, so a failed post has no effect on the
                // app.
                NetworkUtil.postRequest(getResources().getString(R.string.web_app_url) + "/android/" + logPath + "//DO/" + num, params, ua);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }

}
