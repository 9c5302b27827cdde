/*
 * Relays each incoming push message to local broadcast receivers: the value under the data key
 * "webURL" is sent as the "message" extra of an intent with the action "pushNotification".
 */
package app.garrevio.mirrorlite;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with no "webURL" data entry yields null, and that null is still broadcast.
        broadcastMessage(remoteMessage.getData().get("webURL"));

    }

    private void broadcastMessage(String message){
        Intent intent = new Intent("pushNotification");
        intent.putExtra("message",message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
