/*
 * Fills in a NotificationCompat builder so the notification shows the title and message from
 * NotificationData and, when tapped or shown full-screen, opens MainActivity with that data as an
 * extra. As an Extender it is applied through NotificationCompat.Builder.extend, and each call
 * also registers the high-importance channel on Android 8.0 and later.
 */
package wash.rocket.xor.rocketwash.util.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import me.rocketsoft.rocketwash.individual.base.R;

import wash.rocket.xor.rocketwash.model.NotificationData;
import wash.rocket.xor.rocketwash.ui.main.MainActivity;

public class NotificationBuilderImpl implements NotificationCompat.Extender {

    private Context context;
    private NotificationData notificationData;
    /**
     * Passed to setNumber, so launchers that show badges may display it as the count.
     */
    private final int countNotification;

    public NotificationBuilderImpl(Context context, NotificationData notificationData, int countNotification) {
        this.context = context;
        this.notificationData = notificationData;
        this.countNotification = countNotification;
    }


    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        Intent notificationIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NOTIFICATION, notificationData);
        // Request code 0 and an identical intent make every notification built here share one
        // PendingIntent. Immutable: required from Android 12 on (targetSdk 31+).
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same PendingIntent serves as both the full-screen and the content intent, and
        // auto-cancel removes the notification once it is tapped.
        return builder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setFullScreenIntent(contentIntent, true)
                .setContentIntent(contentIntent)
                .setContentTitle(notificationData.getTitle())
                .setContentText(notificationData.getMessage())
                .setAutoCancel(true)
                .setChannelId(getNotificationChannelId())
                .setNumber(countNotification);
    }


    /**
     * Below Android 8.0 this returns the empty string, which those versions ignore. Creating a
     * channel whose id already exists does not duplicate it, so calling this on every extend is
     * harmless. The channel name reuses the id's string resource.
     */
    private String getNotificationChannelId() {
        String id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = context.getString(R.string.default_notification_channel_id);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.default_notification_channel_id);

            NotificationChannel channel = new NotificationChannel(id, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // If the service is unavailable, no channel is created but the id is still returned.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return id;
    }
}
