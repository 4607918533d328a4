/*
 * Robolectric tests that drive MainActivity through its rows and dialogs, then check both the
 * screen and the saved settings. Saved values are read through saved(), a fresh ContextSessionData
 * that sees only what overwritePrefData wrote. data is the live shared object the activity edits.
 * press idles the main looper so posted work and dialogs settle before any assertion. started()
 * pops intents from the shadow application in the order they were started.
 */
package com.torredor.fast.activity

import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.*
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.*
import android.widget.*
import com.afollestad.materialdialogs.*
import com.flask.colorpicker.ColorPickerView
import com.kyleduo.switchbutton.SwitchButton
import com.torredor.fast.ContextSessionData
import com.torredor.fast.R
import com.torredor.fast.service.*
import com.torredor.fast.service.receiver.MyDeviceAdminReceiver
import cu.chuoi.huhusdk.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter rather than a stored value, because a test may replace ContextSessionData.instance.
    private val data get() = ContextSessionData.getInstance()
    // Built from the same preference file, so it holds saved values and not unsaved edits on data.
    private fun saved() = ContextSessionData(app)
    private lateinit var activity: MainActivity

    // Runs before every test so MainActivity sees both permissions granted and does not send the
    // user to PermissionActivity. The missing-permissions test revokes them and later calls this
    // again.
    @Before
    fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        // The listener package list is parsed from the flattened components in this secure
        // setting, so this entry makes the listener check pass for the app's package.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationService::class.java).flattenToString())
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun press(view: View) = view.performClick().also { idle() }
    private fun tap(id: Int) = press(activity.findViewById(id))
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    // Colour swatches are plain ColorDrawable backgrounds; any other drawable would fail this
    // cast.
    private fun swatch(id: Int) = (view<View>(id).background as ColorDrawable).color
    // The resource id the background was inflated from tells a selected shape from an unselected
    // one.
    private fun shape(id: Int) = shadowOf(view<View>(id).background).createdFromResId
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    // Each call removes one intent, so calls must follow the order in which the activity started
    // them.
    private fun started() = shadowOf(app).nextStartedActivity
    private fun nextUri() = started().data.toString()
    private fun isMainService(intent: Intent?) = intent?.component?.className == MainService::class.java.name

    // Depth-first list of the view and all its descendants, each parent before its children.
    private fun all(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())

    // Idles first, so text that was just posted, such as a snackbar, is in the hierarchy when
    // searched.
    private fun shows(message: String) =
            idle().let { all(activity.window.decorView).any { it is TextView && it.text.toString() == message } }

    @Test
    fun openRestoresSettingsStartsServiceAndSorryPopupCanBeTurnedOff() {
        data.isEnable = true
        data.timeOutIndex = 3
        data.clockColorCode = Color.RED
        data.animationType = ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION
        data.notificationEnable = false
        data.brightnessPercent = 42.5f
        data.overwritePrefData()
        // Replacing instance means the activity reads only what was stored.
        ContextSessionData.instance = saved()

        launch()
        assertTrue(view<SwitchButton>(R.id.sb_enable).isChecked)
        assertEquals("1 minute", text(R.id.tv_alarm_delay))
        assertEquals(Color.RED, swatch(R.id.view_clock_color))
        assertEquals(R.drawable.passcode_left_shape_selected, shape(R.id.tv_animation1))
        assertFalse(view<SwitchButton>(R.id.sb_notification).isChecked)
        assertEquals("42%", text(R.id.tv_brightness))
        assertTrue(isMainService(shadowOf(app).nextStartedService))

        // single() also proves the sorry popup appears exactly once on launch.
        val sorry = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().single()
        assertEquals("Sorry for the Ads", sorry.titleView.text.toString())
        press(sorry.getActionButton(DialogAction.NEUTRAL))
        assertFalse(saved().showAdsSorryPopup)
    }

    @Test
    fun enableRowAndSwitchFlipSaveAndDriveTheService() {
        launch()
        // Launching in the default disabled state stops the service first.
        assertTrue(isMainService(shadowOf(app).nextStoppedService))
        tap(R.id.ll_enable)
        assertTrue(saved().isEnable)
        assertTrue(isMainService(shadowOf(app).nextStartedService))
        assertTrue(shows("Fast Always On is running ..."))
        // The row and the switch both toggle; after the row turned the setting on, the switch
        // turns it off and stops the service.
        press(view(R.id.sb_enable))
        assertFalse(saved().isEnable)
        assertTrue(isMainService(shadowOf(app).nextStoppedService))
    }

    @Test
    fun previewEnablesThenAsksForDeviceAdminOrLocks() {
        launch()
        tap(R.id.ll_preview)
        assertTrue(saved().isEnable)
        assertTrue(isMainService(shadowOf(app).nextStartedService))
        val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
        val request = started()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        tap(R.id.ll_preview)
        // A locked keyguard is how this run observes that the screen was locked.
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }

    @Test
    fun timeoutSavesTheChoiceAndWarnsAtPositionZeroOnly() {
        launch()
        tap(R.id.ll_timeout)
        // The dialog opens with the saved index already checked.
        assertEquals(data.timeOutIndex, alert().listView.checkedItemPosition)
        alert().listView.setItemChecked(4, true)
        press(alert().getButton(BUTTON_POSITIVE))
        assertEquals(4, saved().timeOutIndex)
        assertEquals("5 minutes", text(R.id.tv_alarm_delay))
        // Only position 0, which means Never, shows the battery warning.
        assertFalse(shows("This will drain your battery"))

        tap(R.id.ll_timeout)
        alert().listView.setItemChecked(0, true)
        press(alert().getButton(BUTTON_POSITIVE))
        assertEquals(0, saved().timeOutIndex)
        assertTrue(shows("This will drain your battery"))
    }

    @Test
    fun clockFormatDialogSavesTheChoice() {
        launch()
        tap(R.id.ll_clock_format)
        // Position 1 is TYPE_24H, matching the order the enum declares.
        alert().listView.setItemChecked(1, true)
        press(alert().getButton(BUTTON_POSITIVE))
        assertEquals(ContextSessionData.CLOCK_FORMAT.TYPE_24H, saved().clockFormat)
        assertEquals("24 hours", text(R.id.tv_clock_format))
    }

    @Test
    fun colourRowsPickSaveAndRepaintAndCancelChangesNothing() {
        launch()
        val swatches = mapOf(R.id.ll_clock_color to R.id.view_clock_color, R.id.ll_divider_color to R.id.view_divider_color,
                R.id.ll_date_color to R.id.view_date_color, R.id.ll_text_color to R.id.view_text_color)
        val colours = { d: ContextSessionData -> listOf(d.clockColorCode, d.dividerColorCode, d.dateColorCode, d.textColorCode) }
        // For each of the four rows, cancel must leave every saved colour unchanged. A picked
        // colour must then be saved at the matching position and painted on that row's swatch.
        for ((i, row) in swatches.keys.withIndex()) {
            val before = colours(data)
            tap(row)
            press(picker().getButton(BUTTON_NEGATIVE))
            assertEquals(before, colours(saved()))
            tap(row)
            val grid = all(picker().window!!.decorView).filterIsInstance<ColorPickerView>().single()
            assertEquals(before[i], grid.selectedColor)
            // A release one third of the way across the top of the grid selects a colour other
            // than the current one, as checked just below.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, grid.width / 3f, 1f, 0))
            press(picker().getButton(BUTTON_POSITIVE))
            assertNotEquals(before[i], grid.selectedColor)
            assertEquals(grid.selectedColor, colours(saved())[i])
            assertEquals(grid.selectedColor, swatch(swatches[row]!!))
        }
    }

    // The colour picker uses the support-library AlertDialog, unlike the list dialogs that alert()
    // casts.
    private fun picker() = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog

    @Test
    fun switchRowsFlipAndSaveAndProximityWarns() {
        launch()
        val rows = mapOf(R.id.ll_proximity_sensor to R.id.sb_proximity_sensor, R.id.ll_notification to R.id.sb_notification,
                R.id.ll_notification_content to R.id.sb_notification_content)
        val flags = { d: ContextSessionData -> listOf(d.proximityEnable, d.notificationEnable, d.showNotificationContent) }
        // The row and its switch each flip the same flag and save it: the row to !before, the
        // switch back to before.
        for ((i, row) in rows.keys.withIndex()) {
            val before = flags(saved())[i]
            tap(row)
            assertEquals(!before, flags(saved())[i])
            press(view(rows[row]!!))
            assertEquals(before, flags(saved())[i])
        }
        // After the loop, proximity is back where it started. This extra tap flips it again and
        // must show the battery warning.
        tap(R.id.ll_proximity_sensor)
        assertTrue(shows("This will drain your battery"))
    }

    @Test
    fun animationLabelsSelectSaveAndSwapShapes() {
        launch()
        // tv_animation1 selects no animation and tv_animation2 selects fade out; the selected
        // label gets the selected shape.
        tap(R.id.tv_animation1)
        assertEquals(ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION, saved().animationType)
        tap(R.id.tv_animation2)
        assertEquals(ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT, saved().animationType)
        assertEquals(R.drawable.passcode_right_shape_selected, shape(R.id.tv_animation2))
        // The label that is no longer selected returns to white text.
        assertEquals(Color.WHITE, view<TextView>(R.id.tv_animation1).currentTextColor)
    }

    @Test
    fun brightnessBarSavesEveryMoveAndShowsTruncatedPercent() {
        launch()
        val bar = view<View>(R.id.brightness_seekbar)
        // Puts the touch 57.9% along the track, taking the track to start and end half the bar's
        // height in from each edge.
        val x = bar.height / 2f + (bar.width - bar.height) * 0.579f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 1f, 0))
        // The percent is saved unrounded, while the label below truncates it to 57%.
        assertEquals(57.9f, saved().brightnessPercent, 0.01f)
        assertEquals("57%", text(R.id.tv_brightness))
    }

    @Test
    fun weatherShowsInDevelopmentSnackbar() {
        launch()
        tap(R.id.ll_weather)
        assertTrue(shows("Weather is in development and will available on next update :)"))
    }

    @Test
    fun rateOpensTheStoreAndFallsBackToTheWebPage() {
        launch()
        tap(R.id.ll_rate)
        // With no resolving checks, the store link is started first.
        assertEquals("market://details?id=com.torredor.fast", nextUri())

        val web = "http://play.google.com/store/apps/details?id=com.torredor.fast"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "B" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        // checkActivities(true) makes the unresolved market intent fail, so the second tap must
        // fall back to the registered web page.
        shadowOf(app).checkActivities(true)
        tap(R.id.ll_rate)
        assertEquals(web, nextUri())
    }

    @Test
    fun moreAppsOpensTheStoreForMoreAppPackage() {
        launch()
        tap(R.id.ll_more_app)
        assertEquals("market://details?id=" + app.getString(R.string.more_app), nextUri())
    }

    @Test
    fun firstBackShowsRatePopupOnce() {
        // The first back press shows the rate dialog instead of finishing.
        launch().onBackPressed()
        val rate = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Rate my app", rate.titleView.text.toString())
        assertFalse(activity.isFinishing)
        rate.setPromptCheckBoxChecked(true)
        // Ticking the prompt box saves showRatePopup as false at once, so the next back press
        // finishes.
        assertFalse(saved().showRatePopup)
        press(rate.getActionButton(DialogAction.POSITIVE))
        assertEquals("market://details?id=com.torredor.fast", nextUri())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPermissionsLeadThroughPermissionActivityBack() {
        ShadowSettings.setCanDrawOverlays(false)
        launch()
        // The permission dialog cannot be cancelled, so its positive button is the only way on,
        // and it leads to PermissionActivity.
        assertFalse(shadowOf(alert()).isCancelable)
        press(alert().getButton(BUTTON_POSITIVE))
        assertEquals(PermissionActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)

        val permissions = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val screen = permissions.get().window.decorView
        screen.findViewById<View>(R.id.btn_draw_overlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        screen.findViewById<View>(R.id.btn_notification_access).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started().action)
        // Revokes listener access while overlay stays granted, proving both are needed before the
        // screen moves on.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        ShadowSettings.setCanDrawOverlays(true)
        permissions.pause().resume()
        assertFalse(permissions.get().isFinishing)
        // Restores both grants, so the next resume must start MainActivity.
        grantPermissions()
        permissions.pause().resume()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun splashShowsAnotherAppsImageAndTapOpensTheStore() {
        launch()
        // Launch already showed one splash, so ten more calls make eleven.
        repeat(10) { HuhuSDK.showSplashAds() }
        val splashes = ShadowDialog.getShownDialogs().filterIsInstance<SplashAdsDialog>()
        assertEquals(11, splashes.size)
        val images = splashes.map { all(it.window!!.decorView).filterIsInstance<ImageView>().single() }
        // No splash may use the flash_alert image.
        assertFalse(images.any { shadowOf(it.drawable).createdFromResId == R.drawable.flash_alert })
        press(images[0])
        // The first splash's entry starts with pub:, so its tap opened a store search, and the
        // dialog closed.
        assertEquals("market://search?q=pub:", nextUri())
        assertFalse(splashes[0].isShowing)
    }
}
