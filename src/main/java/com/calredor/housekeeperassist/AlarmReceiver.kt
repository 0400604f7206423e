/*
 * Receives the broadcasts that AlarmScheduler arms. An hourly check broadcast only re-arms the
 * stored queue. Any other broadcast posts a high-priority alarm notification and then arms the
 * next queued alarm. The channel ID and notification ID here are shared with AlarmScheduler, which
 * cancels the notification by the same ID.
 */
package com.calredor.housekeeperassist

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    companion object {
        /**
         * On Android O and later, a channel's sound and vibration are fixed once it is created, so
         * calling createNotificationChannel again with this ID does not change them.
         */
        const val CHANNEL_ID = "ops_tasks_alarm_channel"
        const val CHANNEL_NAME = "Task alarm"
        const val NOTIFICATION_ID = 7701
        const val EXTRA_MESSAGE = "alarm_message"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AlarmScheduler.ACTION_CHECK) {
            // Hourly safety-net tick: re-arm only, never ring; an alarm due but not yet delivered
            // stays armed.
            AlarmScheduler.scheduleNext(context, keepDue = true)
            return
        }
        ring(context, intent)
        // scheduleNext without keepDue drops every alarm at or before now, including the one just
        // rung, so the next future alarm gets armed.
        AlarmScheduler.scheduleNext(context)
    }

    private fun ring(context: Context, intent: Intent) {
        // A ring intent built without the message extra gets this fallback text.
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: "Your first task is starting soon"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. On older devices the builder's own sound and vibration
        // settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                // Vibrates at once for 500 ms, pauses 200 ms, then vibrates 500 ms again.
                vibrationPattern = longArrayOf(0, 500, 200, 500)
            }
            manager.createNotificationChannel(channel)
        }

        // If no launch intent exists, an empty Intent is wrapped instead.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Housekeeper Assist")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .build()
        // Because the ID is fixed, a new ring replaces the previous notification rather than
        // stacking a second one.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
