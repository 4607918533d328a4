/*
 * Static helpers for debug logging under one tag and for starting MainService. Starting
 * MainService when it is already running only delivers another onStartCommand.
 */
package com.torredor.fast.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torredor.fast.service.MainService;

public class Ultility {
    private static final String TAG = "fast";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, MainService.class));
    }
}
