/*
 * Settings screen whose controls each edit a field on the shared ContextSessionData singleton,
 * mostly save it with overwritePrefData, then call updateUI to redraw every control from that
 * singleton. onCreate registers this activity as the one click and checked-change listener, seeds
 * the brightness seekbar, brings MainService in line with the enable flag and starts the ad and
 * HuhuSDK calls. onClick and onCheckedChanged dispatch on view id, and switch state flows both
 * ways because updateUI's setChecked calls can re-enter onCheckedChanged. onResume resyncs the
 * screen and sends the user to PermissionActivity when primary permissions are missing, while
 * onBackPressed may first offer a rating prompt.
 */
package com.torredor.fast.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorSelectedListener
import com.flask.colorpicker.builder.ColorPickerClickListener
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.gms.ads.NativeExpressAdView
import com.kyleduo.switchbutton.SwitchButton
import com.torredor.fast.ContextSessionData
import com.torredor.fast.R
import com.torredor.fast.service.MainService
import com.torredor.fast.utils.DeviceAdminUtils
import com.torredor.fast.utils.Ultility

import cu.chuoi.huhusdk.HuhuSDK

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements both listener interfaces itself, so one onClick and one onCheckedChanged switch on
 * view ids; a clicked view no branch matches still advances the interstitial counter.
 */
class MainActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Wraps the base context with Calligraphy before anything is inflated, so the library's font
     * handling reaches the views created from activity_main.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, and every lookup in this class
        // expects its id to exist in activity_main.
        setContentView(R.layout.activity_main)

        //bind controls
        findViewById<LinearLayout>(R.id.ll_preview).setOnClickListener(this)
        // Rows either open dialogs or toggle values in onClick, while switches report through
        // onCheckedChanged; enable, proximity, notification and notification content have both a
        // row and a switch, and tapping the row flips the value and lets updateUI move the switch.
        findViewById<LinearLayout>(R.id.ll_enable).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_timeout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_clock_format).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_clock_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_proximity_sensor).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_notification).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_rate).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_more_app).setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_enable).setOnCheckedChangeListener(this)
        findViewById<SwitchButton>(R.id.sb_proximity_sensor).setOnCheckedChangeListener(this)
        findViewById<SwitchButton>(R.id.sb_notification).setOnCheckedChangeListener(this)
        findViewById<TextView>(R.id.tv_animation1).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_animation2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_divider_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_date_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_text_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_weather).setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_weather).setOnCheckedChangeListener(this)
        findViewById<LinearLayout>(R.id.ll_notification_content).setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_notification_content).setOnCheckedChangeListener(this)


        // Seeds the seekbar from the saved brightness; apply() is what commits the start value set
        // on the widget.
        findViewById<CrystalSeekbar>(R.id.brightness_seekbar)
                .setMinStartValue(ContextSessionData.getInstance().brightnessPercent.toFloat()).apply()
        // Each reported value is saved at once and the label is redrawn, so dragging writes
        // preferences repeatedly; for example 57.8 is stored as 57.8 and shown as "57%".
        findViewById<CrystalSeekbar>(R.id.brightness_seekbar).setOnSeekbarChangeListener (object : OnSeekbarChangeListener {
            override fun valueChanged(value:Number) {
                ContextSessionData.getInstance().brightnessPercent = value.toFloat()
                ContextSessionData.getInstance().overwritePrefData()
                updateUI();
            }
        })

        // Listeners are already attached at this point, so setChecked calls inside updateUI can
        // reach onCheckedChanged for any switch whose saved state differs from its current one.
        updateUI();
        // Runs on every creation: starts the service through Ultility when enabled, otherwise
        // stops any running instance with an explicit intent.
        if (ContextSessionData.getInstance().isEnable) Ultility.startService(this)
        else stopService(Intent(getBaseContext(), MainService::class.java))

        // Shown on each launch until the neutral button is pressed; OK and Close only dismiss, so
        // the flag stays true.
        if (ContextSessionData.getInstance().showAdsSorryPopup) {
            MaterialDialog.Builder(this)
                    .theme(Theme.DARK)
                    .title("Sorry for the Ads")
                    .content("I must add the ads for keeping my work. Thanks for your understanding and sorry for any inconvenience from the ads")
                    .positiveColor(Color.parseColor("#ffffff"))
                    .neutralColor(Color.parseColor("#ef3b3b"))
                    .negativeColor(Color.parseColor("#ffffff"))
                    .positiveText("OK")
                    .negativeText("Close")
                    .neutralText("Don't show again")
                    .onNeutral(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            // Cleared and saved immediately so later launches skip the dialog.
                            ContextSessionData.getInstance().showAdsSorryPopup = false
                            ContextSessionData.getInstance().overwritePrefData()
                        }
                    })
                    .show();
        }

        val nativeView1 = findViewById<NativeExpressAdView>(R.id.nativeAdView1)
        val nativeView2 = findViewById<NativeExpressAdView>(R.id.nativeAdView2)
        val nativeView3 = findViewById<NativeExpressAdView>(R.id.nativeAdView3)
        val nativeView4 = findViewById<NativeExpressAdView>(R.id.nativeAdView4)
        // All four ad views are handed to the loader together; the interstitial is requested with
        // true here and with false after each one shown from onClick.
        val nativeViewHolder = arrayOf(nativeView1, nativeView2, nativeView3, nativeView4)
        loadAndShowNativeAds(nativeViewHolder)
        loadInterstitialAds(true)

        // Runs on every onCreate, including recreation after a configuration change.
        HuhuSDK.init(this);
        HuhuSDK.showSplashAds();
    }

    /**
     * Redraws every control from ContextSessionData without saving anything, so callers save first
     * when a change must persist. The switches are CompoundButtons, so a setChecked that changes
     * their state notifies onCheckedChanged, which is where toggles made through the rows get
     * saved and applied.
     */
    fun updateUI() {
        findViewById<SwitchButton>(R.id.sb_enable).setChecked(ContextSessionData.getInstance().isEnable)
        // timeOutIndex indexes the shared label array directly, so it must stay within
        // TIMEOUT_SECS_ARR_TEXT's bounds; the timeout dialog only stores positions taken from that
        // same array.
        findViewById<TextView>(R.id.tv_alarm_delay).setText(ContextSessionData.TIMEOUT_SECS_ARR_TEXT[ContextSessionData.getInstance().timeOutIndex])
        findViewById<TextView>(R.id.tv_clock_format).setText(ContextSessionData.getInstance().clockFormat.text)
        findViewById<View>(R.id.view_clock_color).setBackgroundColor(ContextSessionData.getInstance().clockColorCode)
        findViewById<View>(R.id.view_divider_color).setBackgroundColor(ContextSessionData.getInstance().dividerColorCode)
        findViewById<View>(R.id.view_date_color).setBackgroundColor(ContextSessionData.getInstance().dateColorCode)
        findViewById<View>(R.id.view_text_color).setBackgroundColor(ContextSessionData.getInstance().textColorCode)
        // The two text views act as a segmented control: the chosen side gets the selected shape
        // and black text, the other the unselected shape and white text.
        when (ContextSessionData.getInstance().animationType) {
            ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION -> {
                findViewById<TextView>(R.id.tv_animation1).setBackgroundResource(R.drawable.passcode_left_shape_selected)
                findViewById<TextView>(R.id.tv_animation2).setBackgroundResource(R.drawable.passcode_right_shape_unselected)
                findViewById<TextView>(R.id.tv_animation1).setTextColor(Color.parseColor("#000000"))
                findViewById<TextView>(R.id.tv_animation2).setTextColor(Color.parseColor("#ffffff"))
            }
            ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT -> {
                findViewById<TextView>(R.id.tv_animation1).setBackgroundResource(R.drawable.passcode_left_shape_unselected)
                findViewById<TextView>(R.id.tv_animation2).setBackgroundResource(R.drawable.passcode_right_shape_selected)
                findViewById<TextView>(R.id.tv_animation1).setTextColor(Color.parseColor("#ffffff"))
                findViewById<TextView>(R.id.tv_animation2).setTextColor(Color.parseColor("#000000"))
            }
        }
        findViewById<SwitchButton>(R.id.sb_proximity_sensor).setChecked(ContextSessionData.getInstance().proximityEnable)
        findViewById<SwitchButton>(R.id.sb_notification).setChecked(ContextSessionData.getInstance().notificationEnable)
        // The percentage is truncated, not rounded: 99.9 shows as "99%".
        findViewById<TextView>(R.id.tv_brightness).setText(ContextSessionData.getInstance().brightnessPercent.toInt().toString() + "%")
        findViewById<SwitchButton>(R.id.sb_notification_content).setChecked(ContextSessionData.getInstance().showNotificationContent)
    }

    /**
     * Dispatches on the clicked view's id; whichever branch runs, or none, the interstitial
     * counter at the end is advanced.
     */
    override fun onClick(view: View?) {
        val id = view?.getId()
        if (id == R.id.ll_preview) {
            // Preview switches the feature on if it is off, so the service has been started before
            // the screen is locked.
            if (!ContextSessionData.getInstance().isEnable) {
                ContextSessionData.getInstance().isEnable = true
                updateUI()
                if (ContextSessionData.getInstance().isEnable) Ultility.startService(this)
                else stopService(Intent(getBaseContext(), MainService::class.java))
            }
            DeviceAdminUtils.lockScreen(this)
        }
        else if (id == R.id.ll_enable) {
            // Only flips the flag; the save and the service start or stop happen when updateUI's
            // setChecked on sb_enable reaches onCheckedChanged.
            ContextSessionData.getInstance().isEnable = !ContextSessionData.getInstance().isEnable
            updateUI()
        }
        else if (id == R.id.ll_timeout) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Timeout")
            // The item listener is empty because the choice is read only when the positive button
            // is pressed; dismissing the dialog leaves timeOutIndex unchanged.
            builder.setSingleChoiceItems(ContextSessionData.TIMEOUT_SECS_ARR_TEXT, ContextSessionData
                    .getInstance().timeOutIndex) { dialog, which -> }
            builder.setPositiveButton("Set Timeout") { dialog,which ->
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                ContextSessionData.getInstance().timeOutIndex = selectedPosition
                ContextSessionData.getInstance().overwritePrefData()
                updateUI()
                // Position 0 is the only timeout choice that triggers the battery warning.
                if (selectedPosition == 0) Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container),
                        "This will drain your battery", Snackbar.LENGTH_LONG).show()
            }
            builder.create().show()
        }
        else if (id == R.id.ll_clock_format) {
            // clockFormats and clockFormatStr are kept in the same order, so a list position maps
            // back to the enum by index.
            val clockFormats = arrayOf(ContextSessionData.CLOCK_FORMAT.TYPE_AM_PM
                    , ContextSessionData.CLOCK_FORMAT.TYPE_24H)
            val clockFormatStr = arrayOf(ContextSessionData.CLOCK_FORMAT.TYPE_AM_PM.text, ContextSessionData
                    .CLOCK_FORMAT.TYPE_24H.text)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Clock Format")
            // indexOf turns the current format into its row, which becomes the preselected item.
            builder.setSingleChoiceItems(clockFormatStr, clockFormats.indexOf(ContextSessionData.getInstance()
                    .clockFormat)) { dialog, which -> }
            builder.setPositiveButton("Set Clock") { dialog,which ->
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                ContextSessionData.getInstance().clockFormat = clockFormats[selectedPosition]
                ContextSessionData.getInstance().overwritePrefData()
                updateUI()

            }
            builder.create().show()
        }
        else if (id == R.id.ll_clock_color) {
            // The four colour rows repeat this builder, differing only in which ContextSessionData
            // field seeds initialColor and receives the pick.
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.getInstance().clockColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(object: OnColorSelectedListener {
                        // Live selection is ignored; nothing changes until Pick is pressed.
                        override fun onColorSelected(selectedColor: Int) {}
                    })
                    .setPositiveButton("Pick", object: ColorPickerClickListener {
                        override fun onClick(dialog: DialogInterface, selectedColor: Int, allColors: Array<Int?>) {
                            // Only Pick saves and redraws; Cancel or dismissal leaves the stored
                            // colour as it was.
                            ContextSessionData.getInstance().clockColorCode = selectedColor
                            ContextSessionData.getInstance().overwritePrefData()
                            updateUI()
                        }
                    })
                    .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {}
                    })
                    .build()
                    .show()
        }
        else if (id == R.id.ll_divider_color) {
            // Same picker as the clock colour, bound to dividerColorCode.
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.getInstance().dividerColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(object: OnColorSelectedListener {
                        override fun onColorSelected(selectedColor: Int) {}
                    })
                    .setPositiveButton("Pick", object: ColorPickerClickListener {
                        override fun onClick(dialog: DialogInterface, selectedColor: Int, allColors: Array<Int?>) {
                            ContextSessionData.getInstance().dividerColorCode = selectedColor
                            ContextSessionData.getInstance().overwritePrefData()
                            updateUI()
                        }
                    })
                    .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {}
                    })
                    .build()
                    .show()
        }
        else if (id == R.id.ll_date_color) {
            // Same picker as the clock colour, bound to dateColorCode.
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.getInstance().dateColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(object: OnColorSelectedListener {
                        override fun onColorSelected(selectedColor: Int) {}
                    })
                    .setPositiveButton("Pick", object: ColorPickerClickListener {
                        override fun onClick(dialog: DialogInterface, selectedColor: Int, allColors: Array<Int?>) {
                            ContextSessionData.getInstance().dateColorCode = selectedColor
                            ContextSessionData.getInstance().overwritePrefData()
                            updateUI()
                        }
                    })
                    .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {}
                    })
                    .build()
                    .show()
        }
        else if (id == R.id.ll_text_color) {
            // Same picker as the clock colour, bound to textColorCode.
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.getInstance().textColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(object: OnColorSelectedListener {
                        override fun onColorSelected(selectedColor: Int) {}
                    })
                    .setPositiveButton("Pick", object: ColorPickerClickListener {
                        override fun onClick(dialog: DialogInterface, selectedColor: Int, allColors: Array<Int?>) {
                            ContextSessionData.getInstance().textColorCode = selectedColor
                            ContextSessionData.getInstance().overwritePrefData()
                            updateUI()
                        }
                    })
                    .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {}
                    })
                    .build()
                    .show()
        }
        else if (id == R.id.ll_proximity_sensor) {
            // Toggled without a direct save; updateUI's setChecked on sb_proximity_sensor goes
            // through onCheckedChanged, which calls overwritePrefData.
            ContextSessionData.getInstance().proximityEnable = !ContextSessionData.getInstance().proximityEnable
            updateUI()
            // The battery warning appears only when the sensor is being turned on.
            if (ContextSessionData.getInstance().proximityEnable) Snackbar.make(findViewById<LinearLayout>(R.id
                    .ll_content_container),
                    "This will drain your battery", Snackbar.LENGTH_LONG).show()
        }
        else if (id == R.id.ll_notification) {
            // Like the proximity row, persistence comes from onCheckedChanged once updateUI moves
            // sb_notification.
            ContextSessionData.getInstance().notificationEnable = !ContextSessionData.getInstance()
                    .notificationEnable
            updateUI()
        }
        else if (id == R.id.ll_rate) {
            rateApp()
        }
        else if (id == R.id.ll_more_app) {
            // The package id comes from the more_app string resource; the market: URI targets an
            // installed store app and the http URL below is the fallback when no activity can
            // handle it.
            val uri = Uri.parse("market://details?id=" + getResources().getString(R.string.more_app))
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // Opens the store as a new document task each time, with NO_HISTORY keeping it out of
            // the back stack once the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getResources().getString(R
                        .string.more_app))))
            }

        }
        else if (id == R.id.tv_animation1) {
            // Animation choices are saved immediately, then updateUI shows the matching segment as
            // selected.
            ContextSessionData.getInstance().animationType = ContextSessionData.ANIMATION_TYPE
                    .TYPE_NO_ANIMATION
            ContextSessionData.getInstance().overwritePrefData()
            updateUI()
        }
        else if (id == R.id.tv_animation2) {
            ContextSessionData.getInstance().animationType = ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT
            ContextSessionData.getInstance().overwritePrefData()
            updateUI()
        }
        else if (id == R.id.ll_weather) {
            // The weather row only shows a notice and changes no setting.
            Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "Weather is in development and will available on next update :)", Snackbar.LENGTH_LONG).show()
        }
        else if (id == R.id.ll_notification_content) {
            // Unlike the other row toggles this one saves directly, and a second save follows from
            // onCheckedChanged when updateUI flips the switch.
            ContextSessionData.getInstance().showNotificationContent = !ContextSessionData.getInstance().showNotificationContent
            ContextSessionData.getInstance().overwritePrefData()
            updateUI()
        }
        // Counts every click routed here, including rows that only show a snackbar; on the 3rd,
        // 6th, 9th click and so on an interstitial is shown and another load is requested.
        interstitialCount++
        if (interstitialCount % 3 == 0) {
            showInterstitialAds()
            loadInterstitialAds(false)
        }
    }

    /**
     * Receives both user toggles and setChecked calls made by updateUI; every path, including an
     * unmatched id, ends with overwritePrefData.
     */
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        val id = view?.getId()
        if (id == R.id.sb_enable) {
            // Turning on starts the service and confirms with a snackbar built from the app name;
            // turning off stops it via an explicit intent to MainService.
            ContextSessionData.getInstance().isEnable = isChecked
            if (ContextSessionData.getInstance().isEnable) {
                Ultility.startService(this)
                Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container),
                        getResources().getString(R.string.app_name) + " is running ...", Snackbar.LENGTH_LONG).show()
            }
            else stopService(Intent(getBaseContext(), MainService::class.java))
        }
        else if (id == R.id.sb_proximity_sensor) {
            ContextSessionData.getInstance().proximityEnable = isChecked
        }
        else if (id == R.id.sb_notification) {
            ContextSessionData.getInstance().notificationEnable = isChecked
        }
        else if (id == R.id.sb_weather) {
            // The weather switch stores nothing and only shows a notice, yet the save below still
            // runs.
            Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "Weather is in development and will available on next update :)", Snackbar.LENGTH_LONG).show()
        }
        else if (id == R.id.sb_notification_content) {
            ContextSessionData.getInstance().showNotificationContent = isChecked
        }
        // Single save point for all switches, which is how row toggles followed by updateUI get
        // persisted.
        ContextSessionData.getInstance().overwritePrefData()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the controls always match the shared singleton's
        // current values.
        updateUI()
        // The dialog cannot be cancelled; its only button opens PermissionActivity and finishes
        // this activity.
        if (!PermissionActivity.isPrimaryPermissionGrant(this)) {
            AlertDialog.Builder(this)
                    .setTitle("Not enough permission")
                    .setMessage("It seem like some primary permissions to has rejected, please allow all primary " +
                            "permission to continue using :)")
                    .setCancelable(false)
                    .setPositiveButton("Allow permission") { dialog,_ ->
                        val intent = Intent(this, PermissionActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    .create().show()
        }
    }

    /**
     * Per-instance flag: the rate dialog is offered at most once per activity instance, so the
     * next back press exits normally.
     */
    var showRate = false
    /**
     * Click count for interstitial pacing; it starts again from zero whenever the activity is
     * recreated.
     */
    var interstitialCount = 0
    override fun onBackPressed() {
        // Needs both the saved preference and that this instance has not shown the prompt yet;
        // otherwise back behaves normally.
        if (ContextSessionData.getInstance().showRatePopup && !showRate) {
            showRate = true
            MaterialDialog.Builder(this)
                    .theme(Theme.DARK)
                    .title("Rate my app")
                    .content("Please rate 5* to support developer")
                    .checkBoxPrompt("Do not show again", false) { buttonView, isChecked ->
                        ContextSessionData.getInstance().showRatePopup = !isChecked
                        // The checkbox stores the inverse of its state and saves on each toggle,
                        // before any button is pressed.
                        ContextSessionData.getInstance().overwritePrefData()
                    }
                    .positiveColor(Color.parseColor("#ffffff"))
                    .negativeColor(Color.parseColor("#ffffff"))
                    .positiveText("OK")
                    .negativeText("Cancel")
                    .onPositive (object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            // OK opens the store; Cancel only dismisses, and the next back press
                            // leaves because showRate is already true.
                            rateApp()
                        }
                    })
                    .show()
        }
        else super.onBackPressed()
    }

    /**
     * Opens this app's own store page, trying the market: URI first and falling back to the web
     * URL when no activity can handle it, with the same flags as the more-apps row.
     */
    fun rateApp() {
        val uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName())
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())))
        }
    }
}
