/*
 * Turns a NotificationMessage into an Android notification and posts it through the system
 * NotificationManager under the message's id, so a later message with the same id replaces it. On
 * API 26 and up it makes sure the agent's channel exists before each post. The title and small
 * icon come from the app's resources, and the message text serves as both content and ticker.
 */
package net.quaritor.mobicontrol.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Shows the agent's {@link NotificationMessage}s in the status bar.
 */
public class NotificationMessageManager {

    private static final String CHANNEL_ID = "net.quaritor.mobicontrol.notifications";

    private final Context context;
    private final NotificationManager notificationManager;
    private final Logger logger;

    @Inject
    public NotificationMessageManager(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void publish(NotificationMessage notificationMessage) {
        logger.debug("[NotificationMessageManager][publish] %s", notificationMessage);
        if (notificationMessage.isCancelPrevious()) {
            // Explicit cancel before notify, for messages that ask to clear the earlier
            // notification with this id rather than update it.
            notificationManager.cancel(notificationMessage.getId());
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel, and creating one whose id already exists
            // leaves it in place, so repeating this on every publish is allowed.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notificationMessage.getMessage())
                .setTicker(notificationMessage.getMessage())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(notificationMessage.isAutoCancel());
        if (notificationMessage.getIntent() != null) {
            // The notification id is also the PendingIntent request code, so messages with
            // different ids keep separate pending intents. FLAG_UPDATE_CURRENT refreshes the
            // extras of an earlier intent with the same id, and FLAG_IMMUTABLE keeps the receiver
            // from changing it.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationMessage.getId(), notificationMessage.getIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        notificationManager.notify(notificationMessage.getId(), builder.build());
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }
}
