/*
 * A service that, each time it is started, posts one high-priority notification with the default
 * notification sound and then stops itself. On API 26 and above it first registers a notification
 * channel, and it also calls startForeground with the same notification before stopping. Below
 * that level, the builder's priority is set instead. Tapping the notification opens MainActivity
 * on top of its parent stack. Binding returns a LocalBinder that adds no methods.
 */
package pl.belvofen.carlocator.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import pl.belvofen.carlocator.AppPrefs;
import pl.belvofen.carlocator.MainActivity;
import pl.belvofen.carlocator.R;

public class NotifyService extends Service {
    private final IBinder binder = new LocalBinder();

    public NotifyService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // The system will not recreate the service after killing it, since all the work happens
        // within this one call.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.notification_name);
        String channel_id = "pl.belvofen.carlocator.notification";

        // Channels exist only from API 26. Creating one with an existing id does not fail, so
        // every start can register it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id);

        builder.setSmallIcon(R.drawable.ic_notification1);
        builder.setLargeIcon(AppPrefs.decodeBitmap(getApplicationContext(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notification_text));

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(sound);

        // Before channels, importance is set on each notification through its priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated starts reuse one PendingIntent and
        // update it rather than creating new ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Fixed id 1 makes each new post replace the previous one instead of stacking.
        notificationManager.notify(1, notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a service launched with startForegroundService must call
            // startForeground soon after starting. This call meets that rule before stopSelf.
            startForeground(2, notification);
        }

        // Ends the service as soon as the notification is out, so each start runs the whole
        // sequence again.
        stopSelf();
    }

    public class LocalBinder extends Binder {
    }
}
