/*
 * Robolectric tests that run MainService beside a NotificationService holding two active
 * notifications, send ACTION_SCREEN_OFF broadcasts, and inspect the one overlay view MainService
 * adds through the shadow window manager. Each test sets fields on the shared ContextSessionData
 * before or between screen-offs. The paused main looper is idled by hand, so broadcasts and
 * delayed closes run only when a test asks. Every controller is kept so @After can destroy both
 * services, leaving none registered on EventBus or holding a window.
 */
package com.torredor.fast.service

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.*
import android.os.Looper
import android.view.*
import android.widget.*
import com.torredor.fast.ContextSessionData
import com.torredor.fast.ContextSessionData.ANIMATION_TYPE
import com.torredor.fast.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data get() = ContextSessionData.getInstance()
    /**
     * Filled by start() in creation order: NotificationService at index 0, MainService at index 1;
     * one test relies on that to destroy MainService alone.
     */
    private val controllers = mutableListOf<ServiceController<*>>()
    private lateinit var service: MainService

    @After
    fun destroyServices() = controllers.forEach { it.destroy() }

    private fun notification(title: String) = Notification.Builder(app, "c").setContentTitle(title)
            .setContentText("$title text").setSmallIcon(android.R.drawable.ic_dialog_info).build()

    /** Starts NotificationService with two notifications, then MainService, as the app joins them. */
    private fun start() {
        val listener = Robolectric.buildService(NotificationService::class.java).create().also { controllers.add(it) }
        // Old (id 1) is added before New (id 2), yet the first test expects New on the top line,
        // so the overlay lists newest first.
        shadowOf(listener.get()).addActiveNotification(app.packageName, 1, notification("Old"))
        shadowOf(listener.get()).addActiveNotification(app.packageName, 2, notification("New"))
        // MainService is created only once the listener holds its notifications; idle() then runs
        // whatever both services queued on the main looper during create.
        service = Robolectric.buildService(MainService::class.java).create().also { controllers.add(it) }.get()
        idle()
    }

    /**
     * Runs only tasks already due, without moving the looper clock, so a pending timeout stays
     * pending; idleFor advances time instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun screenOff() = app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)).also { idle() }
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * single() throws on zero or several windows, so each call also checks that exactly one
     * overlay is open.
     */
    private fun display() = windows().single()
    private fun lines() = (display().findViewById<ViewGroup>(R.id.ll_notifications)).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun screenOffShowsStyledTimeDateAndNotificationsUntilTapped() {
        data.clockFormat = ContextSessionData.CLOCK_FORMAT.TYPE_24H
        data.clockColorCode = Color.RED
        data.dividerColorCode = Color.GREEN
        data.dateColorCode = Color.BLUE
        data.textColorCode = Color.YELLOW
        data.brightnessPercent = 30f
        data.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        start()
        // Sent twice on purpose: display() still finds exactly one window, so a screen-off while
        // the overlay is open adds no second one.
        screenOff()
        screenOff()
        val display = display()
        assertEquals(Color.BLACK, (display.background as ColorDrawable).color)
        // brightnessPercent 30 becomes screenBrightness 0.3, the percent divided by 100.
        assertEquals(0.3f, (display.layoutParams as WindowManager.LayoutParams).screenBrightness, 0.001f)
        val clock = display.findViewById<TextClock>(R.id.tc_clock)
        assertEquals("HH:mm", clock.format24Hour)
        assertEquals(Color.RED, clock.currentTextColor)
        assertEquals(Color.GREEN, (display.findViewById<View>(R.id.view_divider).background as ColorDrawable).color)
        assertEquals(Color.BLUE, display.findViewById<TextView>(R.id.tc_date).currentTextColor)
        assertEquals(listOf("Fast Always On: New - New text", "Fast Always On: Old - Old text"), lines())
        assertEquals(Color.YELLOW, (display.findViewById<ViewGroup>(R.id.ll_notifications).getChildAt(0) as TextView).currentTextColor)

        // The lines are checked right after the post with no idle, so the list is rebuilt within
        // the post call itself.
        EventBus.getDefault().post(NotificationService.NotificationFetchMessageEvent(arrayListOf()))
        assertEquals(emptyList<String>(), lines())
        display.performClick()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun notificationLinesFollowSettingsAndDestroyCloses() {
        data.showNotificationContent = false
        start()
        screenOff()
        assertEquals(listOf("Fast Always On", "Fast Always On"), lines())
        display().performClick()
        idle()
        // Changed after start(), yet the next screen-off obeys it; the window still opens, only
        // with an empty notification list.
        data.notificationEnable = false
        screenOff()
        assertEquals(emptyList<String>(), lines())
        // Index 1 is MainService; destroying it alone must close the window, leave EventBus and
        // ignore later screen-offs.
        controllers.removeAt(1).destroy()
        assertTrue(windows().isEmpty())
        assertFalse(EventBus.getDefault().isRegistered(service))
        screenOff()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun timeoutClosesWithFadeUnlessPositionZero() {
        // Index 0 means no timeout: the overlay is still open after an hour of looper time.
        data.timeOutIndex = 0
        start()
        screenOff()
        idleFor(3600)
        assertEquals(1, windows().size)
        display().performClick()
        idleFor(1)

        data.timeOutIndex = 1
        data.animationType = ANIMATION_TYPE.TYPE_FADE_OUT
        screenOff()
        display().performClick()
        assertEquals(1, windows().size)
        idleFor(1)
        assertTrue(windows().isEmpty())
        screenOff()
        // With index 1 the overlay is still open at 9 s and gone by 11 s, so that timeout, fade
        // included, ends in between.
        idleFor(9)
        assertEquals(1, windows().size)
        idleFor(2)
        assertTrue(windows().isEmpty())
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun proximityHidesContentWhileNearAndStopsWhenClosed() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // A maximum range of 5 makes the 0 reading below near and the 5 reading, equal to the
        // maximum, far.
        shadowOf(sensor).setMaximumRange(5f)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)
        data.proximityEnable = true
        data.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        start()
        screenOff()
        val content = display().findViewById<View>(R.id.ll_display_content)
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f))
        sensors.sendSensorEventToListeners(event.build())
        assertEquals(View.INVISIBLE, content.visibility)
        sensors.sendSensorEventToListeners(event.setValues(floatArrayOf(5f)).build())
        assertEquals(View.VISIBLE, content.visibility)
        // Closing the overlay must also unregister the service's sensor listener.
        display().performClick()
        assertFalse(sensors.hasListener(service))
    }
}
