package com.calredor.housekeeperassist

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** What AlarmManager holds, by the action of each alarm's intent. */
fun armed(context: Context): Map<String?, ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associateBy { shadowOf(it.operation).savedIntent.action }

fun shownAlarm(context: Context): Notification? =
    shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(AlarmReceiver.NOTIFICATION_ID)

/** Where AlarmScheduler keeps the queue. */
fun queuePrefs(context: Context) = context.getSharedPreferences("hk_task_alarm", Context.MODE_PRIVATE)

fun storedQueue(context: Context): String? = queuePrefs(context).getString("alarms", null)

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    private fun opens(intent: PendingIntent) = shadowOf(intent).savedIntent.component!!.className

    private fun text(notification: Notification?) =
        notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun storeQueue(raw: String) = queuePrefs(context).edit().putString("alarms", raw).commit()

    @Test
    fun armedAlarmRingsWithItsLabelOpensTheAppAndArmsTheNext() {
        val soon = System.currentTimeMillis() + 1_000
        AlarmScheduler.set(context, listOf(now + 120_000 to "Suite 12", soon to "Lobby"))
        // The app reads the real clock: wait until the first alarm is due, as when it fires.
        while (System.currentTimeMillis() <= soon) Thread.sleep(10)
        armed(context).getValue(AlarmScheduler.ACTION_RING).operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shownAlarm(context)
        assertEquals("Lobby", text(shown))
        assertEquals(AlarmReceiver.CHANNEL_ID, shown!!.channelId)
        assertEquals(MainActivity::class.java.name, opens(shown.contentIntent))
        val next = armed(context).getValue(AlarmScheduler.ACTION_RING)
        assertEquals(now + 120_000, next.triggerAtMs)
        assertEquals("Suite 12", shadowOf(next.operation).savedIntent.getStringExtra(AlarmReceiver.EXTRA_MESSAGE))
    }

    @Test
    fun hourlyCheckReArmsWithoutRingingAndAnIntentWithoutLabelRingsTheFallback() {
        storeQueue("""[{"at": ${now + 60_000}, "message": "Lobby"}]""")
        AlarmReceiver().onReceive(context, Intent(AlarmScheduler.ACTION_CHECK))
        assertNull(shownAlarm(context))
        assertEquals(now + 60_000, armed(context).getValue(AlarmScheduler.ACTION_RING).triggerAtMs)

        AlarmReceiver().onReceive(context, Intent())
        assertEquals("Your first task is starting soon", text(shownAlarm(context)))
    }

    @Test
    fun alarmDueButNotYetDeliveredStaysArmedThroughTheHourlyCheckAndSet() {
        storeQueue("""[{"at": ${now - 1_000}, "message": "Lobby"}, {"at": ${now + 60_000}, "message": "Suite 12"}]""")
        AlarmReceiver().onReceive(context, Intent(AlarmScheduler.ACTION_CHECK))
        AlarmScheduler.set(context, listOf(now + 60_000 to "Suite 12", now - 1_000 to "Lobby", now - 60_000 to "Past"))

        val ring = armed(context).getValue(AlarmScheduler.ACTION_RING)
        assertEquals(now - 1_000, ring.triggerAtMs)
        assertEquals("Lobby", shadowOf(ring.operation).savedIntent.getStringExtra(AlarmReceiver.EXTRA_MESSAGE))
        assertEquals(2, JSONArray(storedQueue(context)).length())
    }

    @Test
    fun queueThatIsNotJsonReadsEmptyAndDisarmsButLeavesTheShownAlarm() {
        AlarmScheduler.set(context, listOf(now + 60_000 to "Lobby"))
        AlarmReceiver().onReceive(context, Intent())
        storeQueue("not json")
        AlarmReceiver().onReceive(context, Intent(AlarmScheduler.ACTION_CHECK))

        assertTrue(armed(context).isEmpty())
        assertEquals("[]", storedQueue(context))
        assertNotNull(shownAlarm(context))
    }

    @Test
    fun exactAlarmsArmTheAlarmClockShowingTheAppElseAWhileIdleAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmScheduler.set(context, listOf(now + 60_000 to "Lobby"))
        val clock = armed(context).getValue(AlarmScheduler.ACTION_RING)
        assertEquals(MainActivity::class.java.name, opens(clock.alarmClockInfo!!.showIntent))

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.set(context, listOf(now + 60_000 to "Lobby"))
        val idle = armed(context).getValue(AlarmScheduler.ACTION_RING)
        assertNull(idle.alarmClockInfo)
        assertTrue(idle.isAllowWhileIdle)
        assertEquals(AlarmManager.RTC_WAKEUP, idle.type)
    }

    @Test
    fun setDropsAnAlarmRegisteredWithoutAction() {
        val legacy = PendingIntent.getBroadcast(
            context, 7700, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.RTC_WAKEUP, now + 60_000, legacy)
        AlarmScheduler.set(context, listOf(now + 60_000 to "Lobby"))
        assertEquals(setOf(AlarmScheduler.ACTION_RING, AlarmScheduler.ACTION_CHECK), armed(context).keys)
    }
}
