/*
 * Runs as a started service that puts its process in the foreground with one ongoing,
 * low-importance notification. The static start and stop methods send intents for this class.
 * onStartCommand creates the notification channel where the platform has channels, then calls
 * startForeground with that channel's ID.
 */
package com.aldefen.classroom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Keeps the embedded classroom server's process in the foreground while the server runs. */
public class ServerService extends Service {
    private static final String CHANNEL_ID = "classroom_server";
    private static final int NOTIFICATION_ID = 1;

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ServerService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ServerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26, and startForeground below needs this
        // channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Classroom server", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Classroom server is running")
                .setContentText("http://localhost:3000")
                .setOngoing(true)
                .build());
        // START_STICKY asks the system to recreate the service after killing it. A recreated
        // service gets a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
