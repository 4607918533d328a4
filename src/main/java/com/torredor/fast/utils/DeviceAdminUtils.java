/*
 * Turns the screen off from inside the app through the device-policy service, or sends the user to
 * grant admin rights first.
 */
package com.torredor.fast.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torredor.fast.service.receiver.MyDeviceAdminReceiver;

public class DeviceAdminUtils {
    /**
     * Locks the screen when this app is an active device admin, else asks the user to make it one.
     */
    public static void lockScreen(Context context) {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin identity is this app's receiver class, and the same ComponentName is both
        // checked and requested.
        ComponentName admin = new ComponentName(context, MyDeviceAdminReceiver.class);
        if (policyManager.isAdminActive(admin)) {
            // lockNow locks the device and turns the screen off at once, which also sends the
            // screen-off broadcast that MainService listens for.
            policyManager.lockNow();
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            context.startActivity(intent);
        }
    }
}
