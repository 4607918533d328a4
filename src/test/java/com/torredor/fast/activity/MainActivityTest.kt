package com.torredor.fast.activity

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.flask.colorpicker.ColorPickerView
import com.kyleduo.switchbutton.SwitchButton
import com.torredor.fast.ContextSessionData
import com.torredor.fast.R
import com.torredor.fast.service.MainService
import com.torredor.fast.service.NotificationService
import com.torredor.fast.service.receiver.MyDeviceAdminReceiver
import cu.chuoi.huhusdk.HuhuSDK
import cu.chuoi.huhusdk.SplashAdsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data get() = ContextSessionData.getInstance()
    private fun saved() = ContextSessionData(app)

    @Before
    fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationService::class.java).flattenToString())
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun press(button: View) {
        button.performClick()
        idle()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenTexts(activity: MainActivity): List<String> {
        idle()
        return texts(activity.window.decorView)
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun swatch(activity: MainActivity, id: Int) =
            (activity.findViewById<View>(id).background as ColorDrawable).color

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun nextStartedUri() = shadowOf(app).nextStartedActivity.data.toString()

    private fun nextServiceIsMain(intent: Intent?) = intent?.component?.className == MainService::class.java.name

    @Test
    fun openRestoresSavedSettingsStartsServiceAndShowsSorryPopup() {
        data.isEnable = true
        data.timeOutIndex = 3
        data.clockFormat = ContextSessionData.CLOCK_FORMAT.TYPE_24H
        data.clockColorCode = Color.RED
        data.dividerColorCode = Color.GREEN
        data.dateColorCode = Color.BLUE
        data.textColorCode = Color.YELLOW
        data.animationType = ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT
        data.proximityEnable = true
        data.notificationEnable = false
        data.showNotificationContent = false
        data.brightnessPercent = 42.5f
        data.overwritePrefData()
        ContextSessionData.instance = ContextSessionData(app)

        val activity = launch()
        assertTrue(activity.findViewById<SwitchButton>(R.id.sb_enable).isChecked)
        assertEquals("1 minute", text(activity, R.id.tv_alarm_delay))
        assertEquals("24 hours", text(activity, R.id.tv_clock_format))
        assertEquals(Color.RED, swatch(activity, R.id.view_clock_color))
        assertEquals(Color.GREEN, swatch(activity, R.id.view_divider_color))
        assertEquals(Color.BLUE, swatch(activity, R.id.view_date_color))
        assertEquals(Color.YELLOW, swatch(activity, R.id.view_text_color))
        assertEquals(R.drawable.passcode_right_shape_selected,
                shadowOf(activity.findViewById<View>(R.id.tv_animation2).background).createdFromResId)
        assertTrue(activity.findViewById<SwitchButton>(R.id.sb_proximity_sensor).isChecked)
        assertFalse(activity.findViewById<SwitchButton>(R.id.sb_notification).isChecked)
        assertFalse(activity.findViewById<SwitchButton>(R.id.sb_notification_content).isChecked)
        assertEquals("42%", text(activity, R.id.tv_brightness))
        assertTrue(nextServiceIsMain(shadowOf(app).nextStartedService))

        val sorry = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().single()
        assertEquals("Sorry for the Ads", sorry.titleView.text.toString())
        press(sorry.getActionButton(DialogAction.NEUTRAL))
        assertFalse(saved().showAdsSorryPopup)
        ShadowDialog.reset()
        launch()
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().isEmpty())
    }

    @Test
    fun openWithFeatureOffStopsService() {
        launch()
        assertTrue(nextServiceIsMain(shadowOf(app).nextStoppedService))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun enableRowAndSwitchFlipSaveAndDriveTheService() {
        val activity = launch()
        shadowOf(app).clearStartedServices()
        tap(activity, R.id.ll_enable)
        assertTrue(saved().isEnable)
        assertTrue(nextServiceIsMain(shadowOf(app).nextStartedService))
        assertTrue(screenTexts(activity).contains("Fast Always On is running ..."))

        activity.findViewById<SwitchButton>(R.id.sb_enable).performClick()
        assertFalse(saved().isEnable)
        assertTrue(nextServiceIsMain(shadowOf(app).nextStoppedService))
    }

    @Test
    fun previewEnablesTheFeatureThenAsksForDeviceAdminOrLocks() {
        val activity = launch()
        tap(activity, R.id.ll_preview)
        assertTrue(saved().isEnable)
        assertTrue(nextServiceIsMain(shadowOf(app).nextStartedService))
        val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
        val request = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        val policyManager = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(policyManager).setActiveAdmin(admin)
        tap(activity, R.id.ll_preview)
        assertTrue((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun timeoutSavesTheChoiceAndWarnsAtPositionZeroOnly() {
        val activity = launch()
        tap(activity, R.id.ll_timeout)
        var dialog = latestAlert()
        assertEquals(data.timeOutIndex, dialog.listView.checkedItemPosition)
        dialog.listView.setItemChecked(4, true)
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(4, saved().timeOutIndex)
        assertEquals("5 minutes", text(activity, R.id.tv_alarm_delay))
        assertFalse(screenTexts(activity).contains("This will drain your battery"))

        tap(activity, R.id.ll_timeout)
        dialog = latestAlert()
        dialog.listView.setItemChecked(0, true)
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(0, saved().timeOutIndex)
        assertTrue(screenTexts(activity).contains("This will drain your battery"))
    }

    @Test
    fun clockFormatDialogSavesTheChoice() {
        val activity = launch()
        tap(activity, R.id.ll_clock_format)
        val dialog = latestAlert()
        assertEquals(0, dialog.listView.checkedItemPosition)
        dialog.listView.setItemChecked(1, true)
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(ContextSessionData.CLOCK_FORMAT.TYPE_24H, saved().clockFormat)
        assertEquals("24 hours", text(activity, R.id.tv_clock_format))
    }

    @Test
    fun colourRowsPickSaveAndRepaintTheirSwatchAndCancelChangesNothing() {
        val activity = launch()
        val rows = listOf(
                Triple(R.id.ll_clock_color, R.id.view_clock_color) { d: ContextSessionData -> d.clockColorCode },
                Triple(R.id.ll_divider_color, R.id.view_divider_color) { d: ContextSessionData -> d.dividerColorCode },
                Triple(R.id.ll_date_color, R.id.view_date_color) { d: ContextSessionData -> d.dateColorCode },
                Triple(R.id.ll_text_color, R.id.view_text_color) { d: ContextSessionData -> d.textColorCode })
        for ((row, swatchId, colourOf) in rows) {
            val before = colourOf(data)
            tap(activity, row)
            var dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            press(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            assertEquals(before, colourOf(saved()))

            tap(activity, row)
            dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            val picker = findPicker(dialog.window!!.decorView)!!
            assertEquals(before, picker.selectedColor)
            val cell = picker.width / 12f
            val up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cell * 4.5f, cell * 1.5f, 0)
            picker.dispatchTouchEvent(up)
            assertNotEquals(before, picker.selectedColor)
            press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            assertEquals(picker.selectedColor, colourOf(saved()))
            assertEquals(picker.selectedColor, swatch(activity, swatchId))
        }
    }

    private fun findPicker(view: View): ColorPickerView? = when (view) {
        is ColorPickerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPicker(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun proximityRowFlipsSavesAndWarnsWhenOn() {
        val activity = launch()
        tap(activity, R.id.ll_proximity_sensor)
        assertTrue(saved().proximityEnable)
        assertTrue(screenTexts(activity).contains("This will drain your battery"))
        activity.findViewById<SwitchButton>(R.id.sb_proximity_sensor).performClick()
        assertFalse(saved().proximityEnable)
    }

    @Test
    fun notificationRowsAndSwitchesFlipAndSave() {
        val activity = launch()
        tap(activity, R.id.ll_notification)
        assertFalse(saved().notificationEnable)
        activity.findViewById<SwitchButton>(R.id.sb_notification).performClick()
        assertTrue(saved().notificationEnable)

        tap(activity, R.id.ll_notification_content)
        assertFalse(saved().showNotificationContent)
        activity.findViewById<SwitchButton>(R.id.sb_notification_content).performClick()
        assertTrue(saved().showNotificationContent)
    }

    @Test
    fun animationLabelsSelectSaveAndSwapShapes() {
        val activity = launch()
        tap(activity, R.id.tv_animation1)
        assertEquals(ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION, saved().animationType)
        val none = activity.findViewById<TextView>(R.id.tv_animation1)
        val fade = activity.findViewById<TextView>(R.id.tv_animation2)
        assertEquals(R.drawable.passcode_left_shape_selected, shadowOf(none.background).createdFromResId)
        assertEquals(R.drawable.passcode_right_shape_unselected, shadowOf(fade.background).createdFromResId)
        assertEquals(Color.BLACK, none.currentTextColor)
        assertEquals(Color.WHITE, fade.currentTextColor)

        tap(activity, R.id.tv_animation2)
        assertEquals(ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT, saved().animationType)
        assertEquals(R.drawable.passcode_left_shape_unselected, shadowOf(none.background).createdFromResId)
        assertEquals(Color.BLACK, fade.currentTextColor)
    }

    @Test
    fun brightnessBarSavesEveryMoveAndShowsTruncatedPercent() {
        val activity = launch()
        val bar = activity.findViewById<CrystalSeekbar>(R.id.brightness_seekbar)
        val radius = bar.height / 2f
        val x = radius + (bar.width - 2 * radius) * 0.579f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, radius, 0))
        assertEquals(57.9f, saved().brightnessPercent, 0.01f)
        assertEquals("57%", text(activity, R.id.tv_brightness))
    }

    @Test
    fun weatherRowAndSwitchShowTheInDevelopmentSnackbar() {
        val message = "Weather is in development and will available on next update :)"
        val activity = launch()
        tap(activity, R.id.ll_weather)
        assertTrue(screenTexts(activity).contains(message))
        val second = launch()
        second.findViewById<SwitchButton>(R.id.sb_weather).performClick()
        assertTrue(screenTexts(second).contains(message))
    }

    @Test
    fun rateOpensTheStoreAndFallsBackToTheWebPage() {
        val activity = launch()
        tap(activity, R.id.ll_rate)
        assertEquals("market://details?id=com.torredor.fast", nextStartedUri())

        val web = "http://play.google.com/store/apps/details?id=com.torredor.fast"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(app).checkActivities(true)
        tap(activity, R.id.ll_rate)
        assertEquals(web, nextStartedUri())
    }

    @Test
    fun moreAppsOpensTheStoreForTheMoreAppPackage() {
        val activity = launch()
        tap(activity, R.id.ll_more_app)
        assertEquals("market://details?id=" + app.getString(R.string.more_app), nextStartedUri())
    }

    @Test
    fun firstBackShowsRatePopupOnceAndItsButtonsWork() {
        val activity = launch()
        activity.onBackPressed()
        val rate = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Rate my app", rate.titleView.text.toString())
        assertFalse(activity.isFinishing)
        rate.setPromptCheckBoxChecked(true)
        assertFalse(saved().showRatePopup)
        press(rate.getActionButton(DialogAction.POSITIVE))
        assertEquals("market://details?id=com.torredor.fast", nextStartedUri())

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPermissionsBlockWithDialogLeadingToPermissionActivity() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launch()
        val dialog = latestAlert()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        val permissions = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        permissions.get().findViewById<View>(R.id.btn_draw_overlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        permissions.get().findViewById<View>(R.id.btn_notification_access).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)

        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        ShadowSettings.setCanDrawOverlays(true)
        permissions.pause().resume()
        assertFalse(permissions.get().isFinishing)
        grantPermissions()
        permissions.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(permissions.get().isFinishing)
    }

    @Test
    fun splashShowsAnotherAppsImageAndTapOpensTheStore() {
        val activity = launch()
        repeat(20) {
            HuhuSDK.init(activity)
            HuhuSDK.showSplashAds()
        }
        val splashes = ShadowDialog.getShownDialogs().filterIsInstance<SplashAdsDialog>()
        assertEquals(21, splashes.size)
        for (splash in splashes) {
            val image = splash.window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
            assertNotEquals(R.drawable.flash_alert, shadowOf(image.drawable).createdFromResId)
        }
        val image = splashes[0].window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        image.performClick()
        assertEquals("market://search?q=pub:", nextStartedUri())
        assertFalse(splashes[0].isShowing)
    }
}
