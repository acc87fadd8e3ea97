/*
 * Turns an incoming Firebase data message into either a system notification or an in-app
 * broadcast. onMessageReceived pulls the title and body out of the data map and passes them, with
 * the whole map, to sendNotification. That method checks MyApplication's shared visibility flag.
 * While no screen is visible, it posts a notification whose tap opens MainActivity with the
 * notification_id, user_id, path and view extras. Otherwise it sends a "gcm_push" broadcast
 * confined to this app's package, carrying the same extras plus the raw title and body.
 */
package com.bramezo.portal.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bramezo.portal.MainActivity;
import com.bramezo.portal.R;
import com.bramezo.portal.Util.MyApplication;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e("Push Message 2", "-->" + remoteMessage.getData());
        // A missing "title" or "body" key gives null, which is passed on unchanged to the
        // notification or the broadcast.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");

        sendNotification(title, message, remoteMessage.getData());
    }


    private void sendNotification(String title, String message, Map<String, String> data) {
        // NotificationsFragment sets and clears this flag through MyApplication.activityResumed
        // and activityPaused in its onResume and onPause.
        if(!MyApplication.isActivityVisible()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("notification_id", data.get("notification_id"));
            intent.putExtra("user_id", data.get("user_id"));
            intent.putExtra("path", data.get("path"));
            intent.putExtra("view", data.get("view"));

            // One Random supplies both the PendingIntent request code and the notification id.
            // Distinct request codes keep each notification's PendingIntent, and so its extras,
            // apart from earlier ones.
            Random random = new Random();
            // If MainActivity is already in the task, these flags bring that instance to the front
            // to receive the intent instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

            // The body arrives URL-encoded. Like the in-app dialogs, a body that cannot be decoded
            // (or is missing) leaves the notification without text.
            String decodedMessage = null;
            try {
                decodedMessage = URLDecoder.decode(message, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "10")
                            .setSmallIcon(R.mipmap.xuno_icon)
                            .setContentTitle(title)
                            .setContentText(decodedMessage)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setChannelId("10");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a notification must belong to a channel; creating channel
                // "10" again when it already exists does not reset its settings.
                NotificationChannel channel = new NotificationChannel("10", "10", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // A random id posts each message as its own notification instead of replacing the
            // previous one.
            notificationManager.notify(random.nextInt(), notificationBuilder.build());
        } else {

            Intent intent = new Intent("gcm_push");
            intent.putExtra("notification_id", data.get("notification_id"));
            intent.putExtra("user_id", data.get("user_id"));
            intent.putExtra("path", data.get("path"));
            intent.putExtra("view", data.get("view"));
            intent.putExtra("title", title);
            // On this path the body is still URL-encoded; only the system-notification path
            // decodes it.
            intent.putExtra("body", message);
            // Restricting the broadcast to this package means only this app's receivers get the
            // message data.
            intent.setPackage(getApplicationContext().getPackageName());
            getApplicationContext().sendBroadcast(intent);
        }
    }
}
