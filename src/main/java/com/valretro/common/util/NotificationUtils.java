/*
 * Cancels one notification by id and prunes notification channels, both through the
 * NotificationManager system service.
 */
package com.valretro.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * 操作通知相关的工具类
 */
public class NotificationUtils {

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * 删除除了参数中指定channel之外的所有通道
     *
     * @param context    上下文
     * @param channelIds 要保留的通道id
     */
    public static void deleteChannelsExcept(Context context, String[] channelIds) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is kept only if its id equals some entry of channelIds: with channels a, b, c
        // and {"a"}, b and c are deleted; an empty array deletes every channel.
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            String channelId = channel.getId();
            boolean keep = false;
            for (String keptId : channelIds) {
                if (channelId.equals(keptId)) {
                    keep = true;
                }
            }
            if (!keep) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }
}
