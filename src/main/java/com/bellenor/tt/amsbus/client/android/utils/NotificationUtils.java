/*
 * Registers a notification channel on Android O and later whose id is the base id plus ".v2", and
 * returns that id on every API level. Live channels get lights in the primary colour and
 * vibration; other channels are silent, with lights and vibration off.
 */
package com.bellenor.tt.amsbus.client.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bellenor.tt.amsbus.client.android.R;

public class NotificationUtils {
	public static String createChannel(Context context, String baseId, int titleResId, boolean liveNotification) {
		String id = baseId + ".v2";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(id, context.getString(titleResId), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			if (liveNotification) {
				channel.setLightColor(ContextCompat.getColor(context, R.color.primary_normal));
				channel.enableLights(true);
				channel.enableVibration(true);
				// The pattern starts vibrating at once and runs for 600 ms.
				channel.setVibrationPattern(new long[]{0, 600});
			} else {
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setSound(null, null);
			}

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This runs before creation, so a channel left under the bare base id is removed and
			// only the suffixed one stays.
			notificationManager.deleteNotificationChannel(baseId); //deprecated id
			notificationManager.createNotificationChannel(channel);
		}

		return id;
	}
}
