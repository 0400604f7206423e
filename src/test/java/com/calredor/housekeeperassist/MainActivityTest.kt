package com.calredor.housekeeperassist

import android.app.AlarmManager
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does, then calls its alarm channel as the Flutter side would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private var answer: String? = null
    private val now = System.currentTimeMillis()

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun callChannel(method: String, arguments: Any? = null) =
        activity.flutterEngine.dartExecutor.binaryMessenger.call(
            MainActivity.CHANNEL, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "success" }
                override fun notImplemented() { answer = "notImplemented" }
            }
        )

    @Test
    fun setArmsTheEarliestFutureAlarmAndTheHourlyCheck() {
        callChannel("set", listOf(
            mapOf("at" to now + 7_200_000, "message" to "Suite 12"),
            mapOf("at" to now - 60_000, "message" to "Past"),
            mapOf("at" to now + 3_600_000, "message" to "Lobby")
        ))

        assertEquals("success", answer)
        val armed = armed(activity)
        assertEquals(now + 3_600_000, armed.getValue(AlarmScheduler.ACTION_RING).triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_HOUR, armed.getValue(AlarmScheduler.ACTION_CHECK).intervalMs)
        assertEquals(listOf(now + 3_600_000, now + 7_200_000), JSONArray(storedQueue(activity)).let { queue ->
            (0 until queue.length()).map { queue.getJSONObject(it).getLong("at") }
        })
    }

    @Test
    fun cancelDisarmsEmptiesTheQueueAndRemovesTheShownAlarm() {
        callChannel("set", listOf(mapOf("at" to now + 60_000, "message" to "Lobby")))
        AlarmReceiver().onReceive(activity, Intent())
        callChannel("cancel")

        assertEquals("success", answer)
        assertTrue(armed(activity).isEmpty())
        assertNull(storedQueue(activity))
        assertNull(shownAlarm(activity))
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        callChannel("snooze")
        assertEquals("notImplemented", answer)
    }
}
