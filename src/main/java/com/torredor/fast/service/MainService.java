/*
 * Background service that puts a full-screen clock and notification list over the lock screen
 * whenever the screen turns off. A screen-off broadcast calls showDisplay. showDisplay builds the
 * view from ContextSessionData, adds it as an overlay window and starts the optional proximity
 * listener and timeout. A tap or the timeout goes through closeDisplay to removeDisplay, and
 * onDestroy calls removeDisplay directly. Notification lists arrive over EventBus and replace
 * notifyModels, and the rows are redrawn if the display is up. A non-null displayView is the only
 * marker that the overlay is shown.
 */
package com.torredor.fast.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.torredor.fast.ContextSessionData;
import com.torredor.fast.R;
import com.torredor.fast.entity.LockNotifyModel;
import com.torredor.fast.utils.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Shows the always-on display over the lock screen each time the screen goes off, styled by
 * ContextSessionData.
 */
public class MainService extends Service implements SensorEventListener {

    /**
     * Asks NotificationService to answer with its current list.
     */
    public static class RequestFetchNotificationMessageEvent {
    }

    /**
     * Main looper, so the timeout runs on the UI thread that owns displayView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so removeCallbacks can cancel exactly the timeout that was posted.
     */
    private final Runnable timeoutRunnable = this::closeDisplay;
    private ArrayList<LockNotifyModel> notifyModels = new ArrayList<>();
    private WindowManager windowManager;
    private SensorManager sensorManager;
    private View displayView;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDisplay();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        EventBus.getDefault().register(this);
        // Asks for the current list right after registering, so the first display already has
        // items without waiting for a notification change.
        EventBus.getDefault().post(new RequestFetchNotificationMessageEvent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ultility.log("MainService onStartCommand");
        // START_STICKY lets the system recreate the service after killing it, and that repeats
        // onCreate's registrations.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the overlay before unregistering, so no window outlives the service.
        removeDisplay();
        unregisterReceiver(screenOffReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotificationService.NotificationFetchMessageEvent event) {
        // Replaces the whole list. With no display up, the list is kept for the next showDisplay.
        notifyModels = event.notifyModels;
        if (displayView != null) bindNotifications();
    }

    private void showDisplay() {
        // Stops a second screen-off from stacking another overlay while one is shown.
        if (displayView != null) return;
        ContextSessionData data = ContextSessionData.getInstance();
        displayView = LayoutInflater.from(this).inflate(R.layout.layout_display, null);

        TextClock clock = displayView.findViewById(R.id.tc_clock);
        // The same pattern goes to both setters, so TextClock ignores the system 12/24-hour
        // setting. At 21:05, TYPE_24H shows 21:05 and TYPE_AM_PM shows 09:05 PM.
        String clockPattern = data.clockFormat == ContextSessionData.CLOCK_FORMAT.TYPE_24H ? "HH:mm" : "hh:mm a";
        clock.setFormat12Hour(clockPattern);
        clock.setFormat24Hour(clockPattern);
        clock.setTextColor(data.clockColorCode);
        displayView.findViewById(R.id.view_divider).setBackgroundColor(data.dividerColorCode);
        ((TextView) displayView.findViewById(R.id.tc_date)).setTextColor(data.dateColorCode);
        bindNotifications();
        displayView.setOnClickListener(v -> closeDisplay());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        // A brightnessPercent of 50 becomes 0.5. The override lasts only while this window is
        // shown.
        params.screenBrightness = data.brightnessPercent / 100f;
        windowManager.addView(displayView, params);

        if (data.proximityEnable) {
            Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // A device without a proximity sensor gets no listener, so the content is never hidden
            // on cover.
            if (proximity != null) sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Position 0 means Never, so no timeout is posted. Position 3 posts 60 * 1000 = 60000 ms.
        if (data.timeOutIndex != 0) {
            handler.postDelayed(timeoutRunnable, ContextSessionData.TIMEOUT_SECS_ARR[data.timeOutIndex] * 1000L);
        }
    }

    private void bindNotifications() {
        ContextSessionData data = ContextSessionData.getInstance();
        LinearLayout container = displayView.findViewById(R.id.ll_notifications);
        // Clears the old rows first, because this runs again on every list update.
        container.removeAllViews();
        // With notifications off, the container stays empty rather than hidden.
        if (!data.notificationEnable) return;
        for (LockNotifyModel model : notifyModels) {
            TextView line = new TextView(this);
            String text = model.getAppName();
            // With content shown, a row reads "app: title - message"; otherwise it holds only the
            // app name.
            if (data.showNotificationContent) text += ": " + model.getTitle() + " - " + model.getMessage();
            line.setText(text);
            line.setTextColor(data.textColorCode);
            container.addView(line);
        }
    }

    private void closeDisplay() {
        if (displayView == null) return;
        if (ContextSessionData.getInstance().animationType == ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT) {
            // Removal waits for the 500 ms fade, and displayView stays non-null meanwhile. A
            // screen-off within that half second therefore adds no new overlay.
            displayView.animate().alpha(0f).setDuration(500).withEndAction(this::removeDisplay);
        } else {
            removeDisplay();
        }
    }

    private void removeDisplay() {
        // The timeout is cancelled and the sensor unregistered before the null check, so both
        // happen even when no view is shown.
        handler.removeCallbacks(timeoutRunnable);
        sensorManager.unregisterListener(this);
        if (displayView == null) return;
        windowManager.removeView(displayView);
        displayView = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (displayView == null) return;
        // Any reading below the sensor's maximum range counts as near. Near hides the content but
        // keeps the overlay window in place.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        displayView.findViewById(R.id.ll_display_content).setVisibility(near ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
