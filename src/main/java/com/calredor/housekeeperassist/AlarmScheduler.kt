package com.calredor.housekeeperassist

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the alarm queue and keeps exactly one pending alarm:
 * the earliest one not yet rung.
 */
object AlarmScheduler {
    private const val PREFS = "hk_task_alarm"
    private const val KEY_ALARMS = "alarms"
    /**
     * Distinct request codes keep the ring, show and check PendingIntents from matching one
     * another.
     */
    private const val RING_REQUEST = 7700
    private const val SHOW_REQUEST = 7701
    private const val CHECK_REQUEST = 7702
    const val ACTION_RING = "com.calredor.housekeeperassist.ALARM_RING"
    // Hourly inexact safety-net tick; never rings on its own (re-arms only).
    // See scheduleNext().
    const val ACTION_CHECK = "com.calredor.housekeeperassist.ALARM_CHECK"

    /** Replace the whole queue. [alarms] is (epochMillis, label), any order. */
    fun set(context: Context, alarms: List<Pair<Long, String>>) {
        val now = System.currentTimeMillis()
        // Ringing drops what is past, so a stored alarm already due is armed but not yet delivered.
        val due = load(context).filter { it.first <= now }
        val arr = JSONArray()
        for ((at, msg) in alarms.sortedBy { it.first }) {
            if (at > now || (at to msg) in due) arr.put(JSONObject().put("at", at).put("message", msg))
        }
        prefs(context).edit().putString(KEY_ALARMS, arr.toString()).apply()
        // An action-less intent doesn't match the ACTION_RING one, so that registration needs its
        // own cancel.
        cancelLegacy(context)
        scheduleNext(context, keepDue = true)
    }

    /** Drop a pending alarm registered with an action-less intent on [RING_REQUEST], if any. */
    private fun cancelLegacy(context: Context) {
        // FLAG_NO_CREATE yields null instead of creating one when none is registered.
        val legacy = PendingIntent.getBroadcast(
            context, RING_REQUEST,
            Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(legacy)
        legacy.cancel()
    }

    fun cancel(context: Context) {
        prefs(context).edit().remove(KEY_ALARMS).apply()
        cancelLegacy(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Extras are ignored when PendingIntents are matched, so a null message still finds the
        // armed alarm.
        val ringIntent = ringIntent(context, null)
        am.cancel(ringIntent)
        ringIntent.cancel()
        val tick = checkIntent(context)
        am.cancel(tick)
        tick.cancel()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(AlarmReceiver.NOTIFICATION_ID)
    }

    /**
     * Arm the earliest queued alarm; drop the past ones unless [keepDue], as an inexact alarm may
     * be delivered after its time.
     */
    fun scheduleNext(context: Context, keepDue: Boolean = false) {
        val now = System.currentTimeMillis()
        // Strictly later than now: an alarm due this millisecond counts as past. The pruned queue
        // is written back.
        val queue = load(context).filter { keepDue || it.first > now }
        prefs(context).edit().putString(KEY_ALARMS, JSONArray().apply {
            for ((at, msg) in queue) put(JSONObject().put("at", at).put("message", msg))
        }.toString()).apply()
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val next = queue.firstOrNull()
        // An empty queue cancels both alarms but leaves any shown notification.
        if (next == null) {
            am.cancel(ringIntent(context, null))
            am.cancel(checkIntent(context))
            return
        }
        // Use the alarm-clock path when exact alarms are allowed, otherwise a while-idle alarm.
        val ring = ringIntent(context, next.second)
        am.cancel(ring)
        // canScheduleExactAlarms exists from Android 12; earlier versions need no grant for exact
        // alarms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            val showIntent = PendingIntent.getActivity(
                context, SHOW_REQUEST,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(next.first, showIntent), ring)
        } else {
            // This path is inexact, so the alarm may fire after next.first.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.first, ring)
        }
        // Inexact hourly tick that re-arms from the stored queue.
        am.setInexactRepeating(
            AlarmManager.RTC,
            now + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR,
            checkIntent(context)
        )
    }

    private fun load(context: Context): List<Pair<Long, String>> {
        val raw = prefs(context).getString(KEY_ALARMS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // A missing or non-numeric "at" throws, so the whole queue reads as empty and the
                // next scheduleNext stores that empty list.
                o.getLong("at") to o.optString("message", "")
            }.sortedBy { it.first }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun ringIntent(context: Context, message: String?): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).setAction(ACTION_RING)
        if (message != null) intent.putExtra(AlarmReceiver.EXTRA_MESSAGE, message)
        return PendingIntent.getBroadcast(
            context, RING_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun checkIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, CHECK_REQUEST,
            Intent(context, AlarmReceiver::class.java).setAction(ACTION_CHECK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
