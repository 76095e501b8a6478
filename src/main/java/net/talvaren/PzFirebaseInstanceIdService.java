package net.talvaren;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class PzFirebaseInstanceIdService extends FirebaseInstanceIdService {

  private static final String ENGAGE_TOPIC = "Pz_news";

  /**
   * Runs for each new token. Subscribing again keeps this device on ENGAGE_TOPIC under the new
   * token.
   */
  @Override
  public void onTokenRefresh() {
    FirebaseInstanceId.getInstance().getToken();

    Log.e("Talvaren", "--- FCM Token refreshed");

      //Subscribe the user to a topic so your backend can notify them
    FirebaseMessaging.getInstance().subscribeToTopic(ENGAGE_TOPIC);

  }

}
