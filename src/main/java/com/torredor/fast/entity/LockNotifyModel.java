/*
 * Plain holder for one notification's fields, filled through setters. MainService reads it when it
 * lists notifications and uses only the app name, title and message. There is no validation, so
 * every getter returns exactly what was last set, or the type's default when nothing was set.
 */
package com.torredor.fast.entity;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * One status-bar notification as NotificationService mirrors it.
 */
public class LockNotifyModel {
    private PendingIntent pendingIntent;
    private long time;
    private String tagNoty;
    private String pkg;
    /**
     * A plain int, so an id that was never set reads as 0 rather than null.
     */
    private int idNoty;
    private String keyNoty;
    private boolean clearable;
    /**
     * message and title may be null when never set. MainService joins them into a row with string
     * concatenation, so a null shows as the word null.
     */
    private String message;
    private String title;
    /**
     * When notification content is hidden, the app name is the only text MainService shows for
     * this entry.
     */
    private String appName;
    private Drawable iconDrawable;

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTagNoty() {
        return tagNoty;
    }

    public void setTagNoty(String tagNoty) {
        this.tagNoty = tagNoty;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public int getIdNoty() {
        return idNoty;
    }

    public void setIdNoty(int idNoty) {
        this.idNoty = idNoty;
    }

    public String getKeyNoty() {
        return keyNoty;
    }

    public void setKeyNoty(String keyNoty) {
        this.keyNoty = keyNoty;
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }
}
