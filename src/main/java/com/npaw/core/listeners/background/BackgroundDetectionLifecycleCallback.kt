/*
 * Relays every Android activity lifecycle callback, pre and post stages included, to a
 * synchronized list of BackgroundDetectionListener objects, and turns the start and stop callbacks
 * into app-level background and foreground events. A weak reference tracks the activity most
 * recently created, started or resumed. When that same activity stops, and not because of a
 * configuration change, the app is marked as in the background and listeners are told. The next
 * start of any activity clears that mark and reports a return to the foreground. Each relay holds
 * the list's lock while iterating, so listeners are called in registration order and concurrent
 * callbacks run one at a time.
 */
package com.npaw.core.listeners.background

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Forwards activity lifecycle callbacks to the registered listeners and reports
 * when the application enters the background or returns to the foreground.
 */
public class BackgroundDetectionLifecycleCallback : Application.ActivityLifecycleCallbacks {
    /**
     * Records whether the last stopped activity was stopping for a configuration change. It is set
     * on every stop and read on the next start.
     */
    private var isActivityChangingConfigurations = false
    /**
     * True from a background-triggering stop until the next start of any activity;
     * onActivityStarted reports foreground only while it is true.
     */
    private var isBackground = false
    /**
     * The list is already a synchronized wrapper, but every access also locks on the list itself,
     * because forEach iteration is not guarded by the wrapper alone.
     */
    private val listeners = Collections.synchronizedList(mutableListOf<BackgroundDetectionListener>())
    /**
     * Held weakly so tracking never keeps a finished activity in memory; it is null before the
     * first activity and after that activity's post-destroy.
     */
    private var currentActivityRef: WeakReference<Activity>? = null

    /**
     * Returns null once the activity has been garbage collected, even if the reference itself was
     * never cleared.
     */
    public val currentActivity: Activity?
        get() = currentActivityRef?.get()

    public fun addBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    public fun removeBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreCreated(activity, savedInstanceState)
            }
        }
        // The reference is updated after the listeners run, so a listener reading currentActivity
        // inside this callback still sees the previous activity.
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityCreated(activity, savedInstanceState)
            }
        }
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostCreated(activity, savedInstanceState)
            }
        }
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPreStarted(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreStarted(activity)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityStarted(activity)
            }
        }
        // Example: the user presses home while B is current, so B's stop sets isBackground to
        // true. Reopening B starts it here with both conditions met, so foreground fires once.
        // After a rotation, the stop saw isChangingConfigurations as true, so no event fires.
        if (!isActivityChangingConfigurations && isBackground) {
            synchronized(listeners) {
                listeners.forEach { listener ->
                    listener.onEnterForeground()
                }
            }
        }
        // Cleared on every start, so a second activity starting right after does not repeat the
        // foreground event.
        isBackground = false
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPostStarted(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostStarted(activity)
            }
        }
    }

    override fun onActivityPreResumed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreResumed(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityResumed(activity)
            }
        }
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPostResumed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostResumed(activity)
            }
        }
    }

    override fun onActivityPrePaused(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPrePaused(activity)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPaused(activity)
            }
        }
    }

    override fun onActivityPostPaused(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostPaused(activity)
            }
        }
    }

    override fun onActivityPreStopped(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreStopped(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityStopped(activity)
            }
        }
        // Updated for every stopped activity, not only the current one, so the next start reads
        // the flag from the most recent stop.
        isActivityChangingConfigurations = activity.isChangingConfigurations
        // Only the current activity counts. When A opens B, B is started and becomes current
        // before A stops, so A's stop reports nothing.
        if (activity == currentActivityRef?.get() && !isActivityChangingConfigurations) {
            isBackground = true
            synchronized(listeners) {
                listeners.forEach { listener ->
                    listener.onEnterBackground()
                }
            }
        }
    }

    override fun onActivityPostStopped(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostStopped(activity)
            }
        }
    }

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreSaveInstanceState(activity, outState)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivitySaveInstanceState(activity, outState)
            }
        }
    }

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostSaveInstanceState(activity, outState)
            }
        }
    }

    override fun onActivityPreDestroyed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPreDestroyed(activity)
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityDestroyed(activity)
            }
        }
    }

    override fun onActivityPostDestroyed(activity: Activity) {
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onActivityPostDestroyed(activity)
            }
        }
        // Clears the reference only if the destroyed activity is still the tracked one; a newer
        // current activity is kept.
        if (currentActivity == activity) {
            currentActivityRef = null
        }
    }

    /**
     * Empties the listener list and forgets the current activity. Later callbacks still run but
     * reach no listeners, and both state flags keep their values.
     */
    public fun destroy() {
        synchronized(listeners) {
            listeners.clear()
        }
        currentActivityRef = null
    }
}
