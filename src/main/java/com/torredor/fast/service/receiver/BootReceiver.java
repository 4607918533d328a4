/*
 * When it receives a broadcast, this receiver logs the enabled flag from ContextSessionData. It
 * calls Ultility.startService only when that flag is true.
 */
package com.torredor.fast.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torredor.fast.ContextSessionData;
import com.torredor.fast.utils.Ultility;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Ultility.log("boot ..." + ContextSessionData.instance.isEnable());
        if(ContextSessionData.instance.isEnable()) {
            Ultility.log("restart service on boot ...");
            Ultility.startService(context);
        }

    }
}
