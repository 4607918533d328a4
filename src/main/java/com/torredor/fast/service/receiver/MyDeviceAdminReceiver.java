package com.torredor.fast.service.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver relying on the default behaviour.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
