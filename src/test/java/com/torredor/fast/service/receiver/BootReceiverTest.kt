/*
 * Robolectric tests that save the enable flag to preferences, run MainApplication.onCreate again,
 * send ACTION_BOOT_COMPLETED and idle the main looper so the receiver runs, then check whether
 * MainService was asked to start.
 */
package com.torredor.fast.service.receiver

import android.content.Intent
import android.os.Looper
import com.torredor.fast.ContextSessionData
import com.torredor.fast.MainApplication
import com.torredor.fast.service.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot(enable: Boolean) {
        ContextSessionData(app).apply { isEnable = enable }.overwritePrefData()
        (app as MainApplication).onCreate()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsServiceWhenSavedFlagIsOn() {
        boot(true)
        // component!! fails the test if the start intent named no explicit component.
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootWithFlagOffStartsNothing() {
        boot(false)
        assertNull(shadowOf(app).nextStartedService)
    }
}
