/*
 * Checks that each push message is rebroadcast locally under the action "pushNotification", with
 * the message's webURL data in the extra "message". A message without webURL must still be
 * broadcast, just without that extra.
 */
package app.garrevio.mirrorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushMessageReachesTheAppsLocalReceiver() {
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before the service is set up and messages arrive, so no
        // broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("pushNotification"));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("webURL", "https://example.org/news").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "no address").build());
        // LocalBroadcastManager delivers through the main looper, so it is idled to deliver the
        // queued broadcasts before the asserts.
        ShadowLooper.idleMainLooper();

        // Broadcasts arrive in the order sent, so index 0 is the message that had the webURL.
        assertEquals(2, received.size());
        assertEquals("https://example.org/news", received.get(0).getStringExtra("message"));
        assertNull(received.get(1).getStringExtra("message"));
    }
}
