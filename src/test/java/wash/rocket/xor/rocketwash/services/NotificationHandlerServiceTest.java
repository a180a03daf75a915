/*
 * Sends an FCM-shaped broadcast to the OneSignal receiver and checks the notification that gets
 * posted and what a tap on it opens. push() wraps the test's data in the OneSignal payload, sends
 * it, waits until exactly one notification is posted and returns it. One test gives the data its
 * own title and body; the other leaves them out so the top-level ones apply.
 */
package wash.rocket.xor.rocketwash.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.rocketsoft.rocketwash.individual.base.R;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.ui.main.MainActivity;

/** A push as FCM delivers it to the SDK's receiver, through OneSignal to NotificationHandlerService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerServiceTest {

    private Notification push(Context context, JSONObject data) throws Exception {
        Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(context, "com.onesignal.FCMBroadcastReceiver")
                .putExtra("custom", new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data).toString())
                .putExtra("title", "Standard title").putExtra("alert", "Standard body");
        context.sendOrderedBroadcast(fcm, null);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The wait needs exactly one posted notification, so a test that posts two would time out
        // here.
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void showsTheTitleAndBodyOfItsDataAndATapOpensTheAlert() throws Exception {
        Context context = Host.boot();
        Notification shown = push(context, new JSONObject().put("title", "Wash done").put("body", "Your car is ready"));
        assertEquals("Wash done", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your car is ready", shown.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent of the content PendingIntent is the one a tap would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The alert is the latest dialog Robolectric recorded while MainActivity was set up with
        // the tap intent.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wash done", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Your car is ready", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void showsTheStandardTitleAndBodyWithoutThemInItsData() throws Exception {
        Context context = Host.boot();
        Notification shown = push(context, new JSONObject().put("order", 5));
        // Data without a title or body falls back to the push's top-level title and alert.
        assertEquals("Standard title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Standard body", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
