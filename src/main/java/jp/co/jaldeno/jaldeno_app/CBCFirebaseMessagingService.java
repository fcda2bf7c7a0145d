/*
 * Turns Firebase Cloud Messaging callbacks into app behaviour. A message with a notification
 * payload becomes a local system notification that brings MainActivity forward. A data-only
 * message is just logged. A refreshed registration token is handed to KMDocument. The notification
 * path posts onto a Handler owned by the service, then builds the notification on the channel id
 * from NotificationChannelManager (Android 8.0 and later), using an id derived from the current
 * day and time.
 */
package jp.co.jaldeno.jaldeno_app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class CBCFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which is the main
     * thread where Android creates services, so sendNotification runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A notification payload is checked first, so a message carrying both kinds of payload is
        // shown as a notification and its data is never logged.
        if (remoteMessage.getNotification() != null) {
            //通知メッセージ
            RemoteMessage.Notification  notification = remoteMessage.getNotification();
            String title = notification.getTitle();
            String body = notification.getBody();
            mHandler.post(new Runnable() {
                //UIスレッドで実行する
                @Override
                public void run() {
                    sendNotification(title, body);
                }
            });
        } else if (remoteMessage.getData().size() > 0) {
            //データメッセージ
            Map<String, String> params = remoteMessage.getData();
            Util.debug("メッセージタイプ: データ" +
                    "\nタイトル: " + params.get("subject") +
                    "\n本文: " + params.get("text"));
        }
    }

    private void sendNotification(String title, String body) {

        // An empty body means nothing is posted at all, while an empty title only falls back to
        // the app name.
        if (body == null || body.isEmpty()) return;
        if (title == null || title.isEmpty()) title = getString(R.string.app_name);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;
        // From Android 8.0 a notification must name a channel, and one posted to an unregistered
        // channel is not shown, so NotificationChannelManager.createChannel must have run earlier
        // with the same id.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = NotificationChannelManager.getChannelId(this);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        }
        else{
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        int notifyId = getNotifyId();

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, MainActivity.class);
        // 既存のMainActivityを前面に出して起動する
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent whose extras are replaced each time; FLAG_IMMUTABLE is required from
            // Android 12.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationManager.notify(notifyId, notificationBuilder
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Formats the current day-of-month, hour, minute and second as digits, e.g. the 5th at
     * 14:30:09 gives "05143009", parsed to 5143009. The largest value, 31235959, fits in an int.
     * Two notifications posted within the same second get the same id, so the later one replaces
     * the earlier.
     */
    private int getNotifyId() {
        // 日付を取得
        Calendar calendar = Calendar.getInstance();
        // 重複を防ぐためのID生成
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.JAPAN).format(calendar.getTime()));
    }

    @Override
    public void onNewToken(String token) {
        // Null or empty tokens are ignored; storeFCMToken keeps the token in memory even before
        // any Activity exists to provide preferences.
        if (!TextUtils.isEmpty(token)) {
            Util.debug("token updated");
            KMDocument.getInstance().storeFCMToken(token);
        }
    }

}
