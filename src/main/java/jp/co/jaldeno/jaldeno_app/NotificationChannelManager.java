/*
 * Creates and deletes the app's single notification channel, whose id comes from the
 * default_notification_channel_id string resource. CBCFirebaseMessagingService builds
 * notifications with the same id. Both operations return early below Android 8.0, which has no
 * channels.
 */
package jp.co.jaldeno.jaldeno_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationChannelManager {
    public static String getChannelId(Context context){
        return context.getString(R.string.default_notification_channel_id);
    }
    /**
     * If a channel with this id already exists, the platform keeps its importance, vibration,
     * lights and badge settings, so changes made here only affect new installs or a recreated
     * channel.
     */
    public static void createChannel(Context context){
        // Android 8/Oreo以上かのバージョンチェック
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
            return;
        }

        // default_channel_id を忘れずに。
        String channelId = getChannelId(context);
        // default_channel_name を忘れずに。
        String channelName = context.getString(R.string.default_notification_channel_name);
        // default_channel_description を忘れずに。
        String description = context.getString(R.string.default_notification_channel_description);
        // 重要度を設定
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // IMPORTANCE_DEFAULT plays sound but does not pop up as a heads-up notification.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        // 通知チャンネルの説明
        channel.setDescription(description);
        // ロック画面に表示
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // 通知時バイブレーションする場合
        channel.enableVibration(true);
        // 通知時LED点灯する場合
        channel.enableLights(true);
        //アプリアイコンに未読件数表示が不要な場合
        channel.setShowBadge(false);
        // NotificationManagerにチャンネル登録
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }
    /**
     * Creating a channel again with the same id after deletion restores the deleted channel's
     * earlier user settings rather than starting fresh.
     */
    public static void deleteChannel(Context context){
        // Android 8/Oreo以上かのバージョンチェック
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
            return;
        }
        String channelId = getChannelId(context);
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.deleteNotificationChannel(channelId);
    }
}
