/*
 * Keeps an in-memory list of the device's current notifications and sends it out over EventBus
 * each time it changes. The list is rebuilt from getActiveNotifications when the listener connects
 * and when a RequestFetchNotificationMessageEvent arrives. Posted and removed callbacks update the
 * list one entry at a time, using indexOfDuplicate to find an existing entry. parseNotification
 * turns each StatusBarNotification into a LockNotifyModel. That model stores an id before API 21
 * and a key from API 21 on. Each event holds a reference to the same list the service keeps
 * changing.
 */
package com.torredor.fast.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.torredor.fast.entity.LockNotifyModel;
import com.torredor.fast.utils.Ultility;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {

    /**
     * Set true in onCreate and false in onDestroy, so other classes can check whether the listener
     * is alive without binding to it.
     */
    public static boolean isNotificationServiceRunning = false;

    /**
     * Stores the list reference it is given, so a subscriber holding the event sees any later
     * changes the service makes to the list.
     */
    public static class NotificationFetchMessageEvent {
        ArrayList<LockNotifyModel> notifyModels;

        public NotificationFetchMessageEvent(ArrayList<LockNotifyModel> notifyModels) {
            this.notifyModels = notifyModels;
        }
    }

    /**
     * Created in onCreate. indexOfDuplicate and fetchNotification also recreate it if it is null,
     * so the callbacks never work on a null list.
     */
    private ArrayList<LockNotifyModel> notifyModels;

    @Override
    public void onCreate() {
        super.onCreate();
        isNotificationServiceRunning = true;
        // Registering is what lets onMessageEvent receive fetch requests. The matching unregister
        // in onDestroy stops delivery to a dead instance.
        EventBus.getDefault().register(this);
        notifyModels = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ultility.log("Notification onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isNotificationServiceRunning = false;
        EventBus.getDefault().unregister(this);
        Ultility.log("Notification onDestroy");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Ultility.log("Notification onListenerConnected");
        // The list is rebuilt before posting, so subscribers get the full current set rather than
        // an empty or stale list.
        fetchNotification();
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LockNotifyModel lockNotifyModel = parseNotification(sbn);
        // For example, an unseen key gives -1 and the new entry goes to index 0. An update to the
        // entry at index 3 replaces it at index 3, so the entry keeps its position instead of
        // jumping to the top.
        int duplicate = indexOfDuplicate(sbn);
        if (duplicate < 0) {
            notifyModels.add(0, lockNotifyModel);
        } else {
            notifyModels.remove(duplicate);
            notifyModels.add(duplicate, lockNotifyModel);
        }
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        int duplicate = indexOfDuplicate(sbn);
        // A removal for a notification that is not in the list changes nothing and posts no event.
        if (duplicate >= 0) {
            notifyModels.remove(duplicate);
            EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
        }
    }

    private int indexOfDuplicate(StatusBarNotification sbn) {
        // On a missing list this returns -1, so onNotificationPosted inserts at index 0 of the
        // fresh list.
        if(notifyModels == null) {
            notifyModels = new ArrayList<>();
            return -1;
        }
        for (int i = 0; i < notifyModels.size(); i++) {
            // Below API 21 matching uses the package, tag and id. From API 21 it uses the key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LockNotifyModel model = notifyModels.get(i);
                // TextUtils.equals treats two null tags as equal, and tags are often null.
                if (model.getIdNoty() == sbn.getId() && sbn.getPackageName().equals(model.getPkg()) && TextUtils.equals(sbn.getTag(), model.getTagNoty())) return i;
            } else {
                if (notifyModels.get(i).getKeyNoty().equals(sbn.getKey())) return i;
            }
        }

        return -1;
    }

    private LockNotifyModel parseNotification(StatusBarNotification sbn) {
        LockNotifyModel lockNotifyModel = new LockNotifyModel();

        lockNotifyModel.setPendingIntent(sbn.getNotification().contentIntent);
        lockNotifyModel.setTime(sbn.getPostTime());
        lockNotifyModel.setTagNoty(sbn.getTag());
        lockNotifyModel.setPkg(sbn.getPackageName());

        // Package and tag are always set; exactly one of id or key is, matching indexOfDuplicate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lockNotifyModel.setIdNoty(sbn.getId());
        } else {
            lockNotifyModel.setKeyNoty(sbn.getKey());
        }

        lockNotifyModel.setClearable(sbn.isClearable());

        // Identity, time, tag, package and clearable are set before this block. If a later lookup
        // fails, the model still matches in indexOfDuplicate and only the text, name or icon is
        // missing.
        try {
            if (sbn.getNotification() != null && sbn.getNotification().extras != null) {
                lockNotifyModel.setMessage(sbn.getNotification().extras.getString(Notification.EXTRA_TEXT));
                lockNotifyModel.setTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));

                final PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(sbn.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    ai = null;
                }

                // getApplicationLabel returns a CharSequence, cast here to String. A package that
                // cannot be found gets the fixed fallback label instead.
                String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(Unknown application)");
                lockNotifyModel.setAppName(applicationName);

                Drawable iconDrawable;
                // On API 23 and later, the small Icon is tried first, then the large one. The
                // resource id in the extras is used only when neither Icon is present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon smallIcon = sbn.getNotification().getSmallIcon();
                    Icon largeIcon = sbn.getNotification().getLargeIcon();
                    if(smallIcon != null) {
                        iconDrawable = smallIcon.loadDrawable(getBaseContext());
                    } else if(largeIcon != null) {
                        iconDrawable = largeIcon.loadDrawable(getBaseContext());
                    } else {
                        int iconId = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
                        // The icon id refers to the posting app's resources, so it must be
                        // resolved in that app's package context. A NameNotFoundException here is
                        // caught by the outer catch, leaving the icon unset.
                        Context remotePackageContext = getBaseContext().createPackageContext(sbn.getPackageName(), 0);
                        iconDrawable = ContextCompat.getDrawable(remotePackageContext, iconId);
                    }
                } else {
                    int iconId = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
                    Context remotePackageContext = getBaseContext().createPackageContext(sbn.getPackageName(), 0);
                    iconDrawable = ContextCompat.getDrawable(remotePackageContext, iconId);
                }

                lockNotifyModel.setIconDrawable(iconDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lockNotifyModel;
    }

    private void fetchNotification() {
        if(notifyModels == null) {
            notifyModels = new ArrayList<>();
        }

        // Clearing first makes this a full rebuild, so notifications that are gone no longer stay
        // in the list.
        notifyModels.clear();
        StatusBarNotification[] activeNotifications = getActiveNotifications();
        if(activeNotifications != null) {
            for(StatusBarNotification sbn : activeNotifications) {
                LockNotifyModel model = parseNotification(sbn);
                // Inserting each entry at index 0 reverses the array order, so [A, B, C] becomes
                // [C, B, A].
                notifyModels.add(0, model);
            }
        }
    }

    /**
     * ThreadMode.MAIN runs the rebuild and the reply post on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainService.RequestFetchNotificationMessageEvent event) {
        fetchNotification();
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

}
