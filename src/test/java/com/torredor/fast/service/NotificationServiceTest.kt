/*
 * Robolectric tests that call NotificationService's listener callbacks directly and record,
 * through an EventBus subscriber, the titles in every NotificationFetchMessageEvent it posts, then
 * compare the whole history. The controller is built with the test object, created inside each
 * test and destroyed in @After, after the subscriber is unregistered.
 */
package com.torredor.fast.service

import android.app.Notification
import android.os.Build
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(NotificationService::class.java)
    private val service get() = controller.get()
    private val posted = mutableListOf<List<String>>()

    class Collector(private val posted: MutableList<List<String>>) {
        @Subscribe
        fun onMessageEvent(event: NotificationService.NotificationFetchMessageEvent) {
            posted.add(event.notifyModels.map { it.title })
        }
    }

    private val collector = Collector(posted)

    @Before
    fun register() = EventBus.getDefault().register(collector)

    @After
    fun unregister() {
        EventBus.getDefault().unregister(collector)
        controller.destroy()
    }

    /**
     * The package doubles as opPkg, and uid, pid and postTime are 0 in every notification built
     * here.
     */
    private fun sbn(id: Int, title: String, pkg: String = app.packageName, tag: String? = null) = StatusBarNotification(pkg, pkg, id, tag, 0, 0,
            Notification.Builder(app, "c").setContentTitle(title)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build(), Process.myUserHandle(), null, 0L)

    @Test
    fun mirrorsNotificationsNewestFirstAndPostsEveryChange() {
        controller.create()
        shadowOf(service).addActiveNotification(sbn(1, "A"))
        shadowOf(service).addActiveNotification(sbn(2, "B"))
        service.onListenerConnected()
        service.onNotificationPosted(sbn(3, "C"))
        service.onNotificationPosted(sbn(1, "A2"))
        service.onNotificationRemoved(sbn(2, "B"))
        service.onNotificationRemoved(sbn(9, "unknown"))
        // Trace: connecting posts the active B and A, newest first; C goes on top; A2 shares id 1
        // with A and replaces it in place; removing B posts [C, A2]; removing unknown id 9 posts
        // nothing, hence four entries.
        assertEquals(listOf(listOf("B", "A"), listOf("C", "B", "A"), listOf("C", "B", "A2"), listOf("C", "A2")), posted)

        EventBus.getDefault().post(MainService.RequestFetchNotificationMessageEvent())
        shadowOf(Looper.getMainLooper()).idle()
        // Answered only after idling, and from the shadow's active list, which the direct
        // callbacks above never changed.
        assertEquals(listOf("B", "A"), posted.last())
    }

    @Test
    fun belowApi21KeepsSameIdFromOtherPackageOrTagApart() {
        controller.create()
        val notifications = listOf(sbn(1, "A"), sbn(1, "X", "other.app"), sbn(1, "T", tag = "t"))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field that outlives the test, so finally restores it even if a
        // callback throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 20)
        try {
            notifications.forEach { service.onNotificationPosted(it) }
            service.onNotificationRemoved(notifications[1])
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Three notifications sharing id 1 stay three entries, and removing X drops only X.
        assertEquals(listOf(listOf("T", "X", "A"), listOf("T", "A")), posted.takeLast(2))
    }
}
