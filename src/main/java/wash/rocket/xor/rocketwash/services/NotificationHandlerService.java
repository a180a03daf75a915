package wash.rocket.xor.rocketwash.services;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import wash.rocket.xor.rocketwash.model.NotificationData;
import wash.rocket.xor.rocketwash.util.notification.NotificationBuilderImpl;

/**
 * Overrides each incoming notification with title, body and image from its additional data before
 * it is shown.
 */
public class NotificationHandlerService implements OneSignal.OSRemoteNotificationReceivedHandler {
    /**
     * Kept per handler instance and incremented before use, so the first notification gets 1.
     */
    private int countNotification = 0;
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        OSNotification notification = notificationReceivedEvent.getNotification();
        String title = null, body = null, imageBase64 = null;
        // Any failure here is caught, including a null additional-data object. Values read before
        // the failure are kept, and the rest fall back below.
        try {
            JSONObject additionalData = notification.getAdditionalData();
            if (additionalData.has("title"))
                title = additionalData.getString("title");
            if (additionalData.has("body"))
                body = additionalData.getString("body");
            if (additionalData.has("imageBase64"))
                imageBase64 = additionalData.getString("imageBase64");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fall back to the standard notification fields when the payload lacks them
        if (title == null) title = notification.getTitle();
        if (body == null) body = notification.getBody();
        NotificationData notificationData = new NotificationData(title, body, imageBase64);
        NotificationBuilderImpl extender = new NotificationBuilderImpl(context, notificationData, ++countNotification);
        // OneSignal replaces the tap intent of what it shows with its own (opening the launcher
        // screen), so the app shows the notification itself and OneSignal shows nothing: a tap
        // then opens MainActivity with its alert.
        NotificationManagerCompat.from(context).notify(notification.getAndroidNotificationId(),
                extender.extend(new NotificationCompat.Builder(context, "")).build());
        notificationReceivedEvent.complete(null);
    }
}
