/*
 * Extends the activity lifecycle callbacks with foreground and background hooks. Every lifecycle
 * method has an empty default, so an implementer writes only the two hooks and the callbacks it
 * needs.
 */
package com.npaw.core.listeners.background

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Hears the activity lifecycle and when the app goes to the background or comes back.
 */
interface BackgroundDetectionListener : Application.ActivityLifecycleCallbacks {
    fun onEnterForeground()
    fun onEnterBackground()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
