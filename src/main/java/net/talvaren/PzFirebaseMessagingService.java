/*
 * Turns incoming push messages into either an in-app alert or a system notification.
 * onMessageReceived uses the data payload (title, body, key_group) if it has any entries, and
 * otherwise falls back to the notification payload. showNotification maps the group to a
 * notification id, then checks whether the application is paused. If it is paused, a notification
 * is posted; if not, the text is shown as an alert on the UI thread. Any exception on that path
 * falls back to posting the notification through the service's own context.
 */
package net.talvaren;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PzFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
      // Check if message contains a data payload.
      if (remoteMessage.getData().size() > 0) {
          // A missing key_group stays empty, which showNotification maps to type 1.
          String ckey = "";
          if(remoteMessage.getData().get("key_group") != null)
              ckey = remoteMessage.getData().get("key_group");
          Log.d("Talvaren", "Message data payload: " + remoteMessage.getData().get("body") + ", ckey: " + ckey);
          // A null title becomes "", while the ""+ concatenation turns a null body into the text
          // "null".
          showNotification(remoteMessage.getData().get("title") == null ? "" : remoteMessage.getData().get("title"), ""+remoteMessage.getData().get("body"), ckey);
      // Check if message contains a notification payload.
      }else if (remoteMessage.getNotification() != null) {
          Log.d("Talvaren", "Message Notification Body: " + remoteMessage.getNotification().getBody());
          // Notification payloads carry no group, so they always use type 1.
          showNotification(remoteMessage.getNotification().getTitle() == null ? "" : remoteMessage.getNotification().getTitle(), ""+remoteMessage.getNotification().getBody(), "");
      }

  }

  private void showNotification(String title, String text, String group) {
    int type = 1;
    // type becomes the notification id, so "duel_news" gives id 3. A newer message in the same
    // group replaces the earlier one still showing. A switch on a null String would throw, but
    // both callers pass a non-null group.
    switch(group) {
      case "ny_news":
        type = 2;
        break;
      case "duel_news":
        type = 3;
        break;
      case "wedding_news":
        type = 4;
        break;
      default:
        type = 1;
        break;
    }

    PzApplication app = (PzApplication) getApplicationContext();
    try {
      // An empty title is replaced by the default notification title resource.
      if(app.isPaused()) {
        PzNotifications.addNotification(app.activity, type, !title.isEmpty() ? title : app.activity.getResources().getString(R.string.default_notification_title), text, 0);
      } else {
    	app.activity.runOnUiThread(new Runnable() {
          public void run() {
        	app.alert(text);
          }
        });
      }
    } catch (Exception e) {
      // This catch also handles an exception such as a NullPointerException from a null
      // app.activity. The fallback needs only the service's own context and resources.
      String default_title = getResources().getString(R.string.default_notification_title);
    
      PzNotifications.addNotification(this, type, title.isEmpty() ? default_title : title, text, 0);
    }
  }

  private void restartApplication() {
    PzApplication app = (PzApplication) getApplicationContext();
    app.tryWebViewReload();
  }
}
