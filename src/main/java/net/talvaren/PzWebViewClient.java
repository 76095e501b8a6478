package net.talvaren;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Application browser
 * 
 */
public class PzWebViewClient extends WebViewClient {

	private PzApplication app = null;
	private Object webInterface;

	public PzWebViewClient(PzApplication app)
	{
		this.app = app;
		// Only public methods marked @JavascriptInterface are visible to page script as "mobile".
		// They run on a WebView background thread, so anything that touches views is posted to the
		// UI thread.
		this.webInterface = new Object(){			

			// Android method to play sound from javascript
			@JavascriptInterface
			public void playAndroidAppSound(String groupID, int volume, String url, int mode)
			{
				// The first character of the url is dropped before it is passed on, so a leading
				// character sent by the page never reaches pzSound.
				playSound(groupID, volume, url.substring(1), mode);
			}
			
			// Android method to stop sound from javascript
			@JavascriptInterface
			public void stopAndroidAppSound(String groupID, String url)
			{
				stopSound(groupID, url);
			}
			
			// Android method to set volume from javascript
			@JavascriptInterface
			public void setAndroidAppSoundVolume(String groupID, int volume)
			{
				setMusicVolume(groupID, volume);
			}		
			
			// Android method to buy android product
			@JavascriptInterface
			public void buyItemFromMarket(String productID, int value, int values)
			{
				buyItem(productID, value, values);
			}
					
			// Android method to push notification
			@JavascriptInterface
			public void pushAndroidNotification(int id, String title, String text, int time)
			{
				pushNotification(id, title, text, time);
			}
			
			// Android method to set weapons bar
			@JavascriptInterface
			public void setAndroidWeaponsBar(int wpn1, int wpn2, int el1, int el2)
			{
				setWeaponsBar(wpn1, wpn2, el1, el2);
			}
			
			// Android method to update weapons bar
			@JavascriptInterface
			public void updateAndroidWeaponsBar(int ammo1, int ammo2)
			{
				updateWeaponsBar(ammo1, ammo2);
			}
			
			// Android method to update weapon durability
			@JavascriptInterface
			public void updateAndroidWeaponDurability(int slot, String durability)
			{
				updateWeaponDurability(slot, durability);
			}
			
			// Android method to set boosters bar
			@JavascriptInterface
			public void setAndroidBoostersBar(int[] ids, String[] types, int[] prices, int[] slots)
			{
				setBoostersBar(ids, types, prices, slots);
			}
						
			// Android method to show weapon buttons
			@JavascriptInterface
			public void showAndroidWeaponButtons(boolean visible)
			{
				showWeaponButtons(visible);
			}
					
			// Android method to show jump buttons
			@JavascriptInterface
			public void showAndroidJumpButton(boolean visible)
			{
				showJumpButton(visible);
			}
					
			// Android method to show boosters button
			@JavascriptInterface
			public void showAndroidBoostersButton(boolean visible)
			{
				showBoostersButton(visible);
			}
			
			// Android method to show boosters bar
			@JavascriptInterface
			public void showAndroidBoostersBar(boolean visible)
			{
				showBoostersBar(visible);
			}
			
			// Android method to show textinputwindow
			@JavascriptInterface
			public void showAndroidTextInput(String wnd, String target, String text)
			{showTextInput(wnd, target, text);}
			
			// Android method to set controllers position
			@JavascriptInterface
			public void setAndroidControllersPosition(String position)
			{setControllersPosition(position);}

			// Android method to show controllers
			@JavascriptInterface
			public void showAndroidGameControllers()
			{showGameControllers();}
			
			// Android method to hide controllers
			@JavascriptInterface
			public void hideAndroidGameControllers()
			{hideGameControllers();}
			
			// Android method to check current android app version
			@JavascriptInterface
			public void checkAndroidCurrentAppVersion(int version)
			{
				checkCurrentAppVersion(version);
			}
			
			@JavascriptInterface
			public void refreshWebPage()
			{
				refreshAppWebPage();
			}
			
			@JavascriptInterface
			public void tryAndroidGoogleLogin()
			{tryGoogleLogin();}
			
			@JavascriptInterface
			public void tryAndroidFBLogin()
			{tryFBLogin();}
		};
	}
	
	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		// Stops every sound on each navigation so audio from the previous page does not keep
		// playing.
		this.app.showLoading(true, true);
		this.app.pzSound.stopAllSounds();
		this.app.setDefaultZoom();
		if (url.indexOf("WELCOME") > -1) view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Registered here and again when the page finishes, because an injected object only
		// becomes visible to a page loaded after it was added.
		this.addJavascriptInterfaces(view, url);
    }
	
	@Override
	public void onPageFinished(WebView view, String url) {
		this.app.showLoading(false, true);
		this.addJavascriptInterfaces(view, url);
		this.onAfterPageLoad(view, url);
		this.app.setDefaultZoom();
		if (url.indexOf("WELCOME") == -1) view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	// Method to add java script interfaces.
	// Params:
	// url - web view url
	// 
	public void addJavascriptInterfaces(WebView view, String url)
	{
		// Only pages on the same host as web_app_url get the bridge. Removing first makes a repeat
		// call replace the binding instead of stacking it.
		if (Uri.parse(app.web_app_url).getHost().equals(Uri.parse(url).getHost())){
			view.removeJavascriptInterface("mobile");
			view.addJavascriptInterface(this.webInterface, "mobile");
		}
	}
	
	// Method to execute after web page loaded.
	// Params:
	// view - Web view
	// url - web view url
	public void onAfterPageLoad(WebView view, String url)
	{
		// Runs only for URLs containing "talvaren". Every script guards with typeof, so pages
		// lacking these globals skip the call instead of throwing.
		if (url.indexOf("talvaren") > -1){
			// Check current android version
			this.app.callJS("if (typeof minAndroidVersion != 'undefined' && typeof mobile != 'undefined') {mobile.checkAndroidCurrentAppVersion(minAndroidVersion);}");
			this.app.callJS("if (typeof addReloadButton == 'function'){addReloadButton();}");
			this.app.callJS("if (typeof showSigninButtons == 'function'){showSigninButtons(false);}");
			// The prices text is placed inside a single-quoted JavaScript literal. It is therefore
			// read as a JS string first and as JSON second.
			this.app.callJS("android_prices = JSON.parse('"+this.app.pricesList.toString()+"');");
			// Tests the view's current URL, which can differ from the url argument after
			// redirects.
			if (view.getUrl().contains("android"))this.app.saveAndroidToken();
		}
	}
	
	// Method to set controllers position.
	//Params:
	// position - new controllers position
	public void setControllersPosition(final String position)
	{
		// Called from the JavaScript bridge thread, and gameController views may only be changed
		// on the UI thread.
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.setPosition(position);}});
	}
	
	// Method to show game controllers.
	public void showGameControllers()
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.show();}});
	}
	
	// Method to hide game controllers.
	public void hideGameControllers()
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.hide();}});
	}
	
	// Method to set weaponsbar.
	// Params:
	// wpn1 - primary weapon index
	// wpn2 - secondary weapon index
	public void setWeaponsBar(final int wpn1, final int wpn2, final int el1, final int el2)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.setWeaponsBar(wpn1, wpn2, el1, el2);}});
	}
	
	// Method to update weaponsbar.
	// Params:
	//ammo1 - primary weapon ammo
	//ammo2 - secondary weapon ammo
	public void updateWeaponsBar(final int ammo1, final int ammo2)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.updateWeaponsBar(ammo1, ammo2);}});
	}
	
	// Method to update weapon durability
	// Params:
	// slot - weapon slot index
	// durability - weapon durability
	public void updateWeaponDurability(final int slot, final String durability){
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.updateWeaponDurability(slot, durability);}});
	}
	
	// Method to set boosters bar.
	// Params:
	// ids - booster id' list
	// types - booster types list
	// prices - booster prices list
	// slots - booster slots list
	public void setBoostersBar(final int[] ids, final String[] types, final int[] prices, final int[] slots)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.setBoostersBar(ids, types, prices, slots);}});
	}
	
	// Method to show weapon buttons.
	// Params:
	// visible - flag to show weapon buttons
	public void showWeaponButtons(final boolean visible)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.showWeaponButtons(visible);}});
	}
		
	// Method to show jump button.
	// Params:
	// visible - flag to show jump buttons
	public void showJumpButton(final boolean visible)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.showJumpButton(visible);}});
	}
		
	// Method to show booster button.
	// Params:
	// visible - flag to show booster button
	public void showBoostersButton(final boolean visible)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.showBoostersButton(visible);}});
	}
		
	// Method to show booster bar.
	// Params:
	// visible - flag to show booster bar
	public void showBoostersBar(final boolean visible)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.showBoostersBar(visible);}});
	}
	
	// Method to show textinputwindow.
	// Params:
	// wnd - input window
	// target - input target
	// text - input text
	public void showTextInput(final String wnd, final String target, final String text)
	{
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {app.gameController.showTextInput(wnd, target, text);}});
	}
	
	// Method to play sound.
	// groupID - sound identificator
	//volume - volume in percent.
	//url - sound url.
	//mode - play mode
	public void playSound(String groupID, int volume, String url, int mode)
	{
		this.app.pzSound.play(groupID, volume, url, mode);
	}
	
	// Method to stop sound.
	// groupID - sound identificator
	//url - sound url.
	public void stopSound(String groupID, String url)
	{
		this.app.pzSound.stop(groupID, url);
	}
	
	// Method to set music volume.
	// groupID - "music" or "sfx"
	public void setMusicVolume(String groupID, int volume)
	{
		this.app.pzSound.setMusicVolume(groupID, volume);
	}
	
	// Method to buy item .
	public void buyItem(String productID, int val, int count)
	{
		this.app.pzBilling.buyItem(productID, val, count);
	}
	
	// method to push notification
	public void pushNotification(int id, String title, String text, int time)
	{
		// A notification is queued only while the app is paused. Calls made in the foreground are
		// ignored.
		if (this.app.isPaused()) PzNotifications.addNotification(app.activity, id, title, text, time);
	}
	
	// method to check current application version
	// Params:
	// version - minimum required version
	public void checkCurrentAppVersion(int version)
	{
		this.app.checkCurrentAppVersion(version);
	}
	
	public void refreshAppWebPage()
	{
		// Sign-out runs before the reload, so the reloaded page starts without the Google session.
		this.app.activity.runOnUiThread(new Runnable() {
		     public void run() {
		    	app.googleSignOut();
		    	app.tryWebViewReload();
		     }});
	}
	
	public void tryGoogleLogin()
	{
		this.app.onGoogleLoginClick();
	}
	
	public void tryFBLogin()
	{this.app.onFBLoginClick();}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Matching links open through ACTION_VIEW in whatever app handles them. Returning true
		// stops the WebView from loading them itself.
		if (url.contains("topic-25892529_29438053") ||
				url.contains("www.vk.com/id") || 
				url.contains("ok.ru/profile") ||
				url.contains("img/splash/")||
				url.contains("odnoklassniki.ru/game/talvaren")  ){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			app.activity.startActivity(intent);
			return true;
		}
		else {
			// Every other URL loads inside the WebView.
			return false;
		}
	}		
	
	/**
     * Override shouldInterceptRequest to customize web view requests
     * @param view View application web view
     * @param request Request url 
     */

	public WebResourceResponse shouldInterceptRequest (WebView view, String request)
	{
		// Returning null lets the WebView fetch the request normally. This is also the result for
		// any URL without "talvaren".
		if (!request.contains("talvaren"))return null;
		// The query string is cut off first, e.g. "a.mp3?v=3" becomes "a.mp3".
		if (request.contains(".mp3")){return this.loadFromAssets(request.split("\\?")[0], "audio/mpeg", "");}
		// endsWith means a script URL that carries a query string is not matched here.
		if (request.endsWith(".js")){return this.loadFromAssets(request, "text/javascript", "");}
		return null;
	}
	
	// Replaces soundmanager.js with its android version; other requests are not intercepted.
	private WebResourceResponse loadFromAssets (String request, String type, String encoding)
	{
		InputStream res;
		try {			
			// Only soundmanager.js gets a response; for all other requests this returns null.
			if (request.contains("soundmanager.js"))
			{
				// The Android variant is fetched from the same location over the network, e.g.
				// ".../soundmanager.js" becomes ".../soundmanager_andr.js".
				request = request.replace("soundmanager.js", "soundmanager_andr.js");
				java.net.URL url = new java.net.URL(request);
				res = url.openStream();
				if (res != null) return new WebResourceResponse(type, encoding, res);
			}
		} catch (IOException e) {Log.d("Talvaren", "err: " + e.toString());}
		return null;
	}
}
