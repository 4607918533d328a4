/*
 * Gate for the two permissions the display needs: drawing over other apps and
 * notification-listener access. Each button opens the matching system settings page. onResume
 * checks again on every return. Once both permissions are granted, it starts MainActivity and
 * finishes, so the user lands back in the app without pressing back.
 */
package com.torredor.fast.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.view.View

import com.torredor.fast.R

/**
 * Sends the user to the system pages for the primary permissions and returns to MainActivity once
 * both are granted.
 */
class PermissionActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun isPrimaryPermissionGrant(context: Context): Boolean {
            // Below Android M the overlay permission is granted at install, so only later versions
            // ask Settings.
            val canDrawOverlays = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
            // Listener access counts as granted when this package name appears in the enabled
            // listener packages.
            return canDrawOverlays && NotificationManagerCompat.getEnabledListenerPackages(context)
                    .contains(context.packageName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        findViewById<View>(R.id.btn_draw_overlay).setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)))
        }
        findViewById<View>(R.id.btn_notification_access).setOnClickListener {
            startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPrimaryPermissionGrant(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
