package com.dorritix.common.ui.activity_state_tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlin.collections.ArrayDeque
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 *
 * Class that tracking one (last created) specific activity in the whole application activity
 * stack by observing the activity lifecycle changes.
 *
 * If no [activityClass] specified or null then considered as all activities
 *
 */
class ActivityStateProvider(
    private val application: Application,
    private val activityClass: KClass<out Activity>? = null
) {

    /**
     * Newest tracked activity sits at the front; entries are weak so a destroyed activity left
     * here is never kept alive.
     */
    private val trackedActivityStack = ArrayDeque<WeakReference<Activity>>()
    /**
     * Hash codes of every created activity, tracked or not, newest first; used to tell whether a
     * newer activity was created after the tracked one.
     */
    private val createdActivityStack = ArrayDeque<Int>()

    private val _state = MutableStateFlow<ActivityState>(ActivityState.NotCreated)

    /**
     * Contains the details about a state changes
     */
    val state: Flow<ActivityState> = _state
        .onStart { application.registerActivityLifecycleCallbacks(callbacks) }
        .onCompletion {
            // Runs when the collector stops, so callbacks are registered only while the flow is
            // collected; the state resets so the next collector starts from NotCreated.
            application.unregisterActivityLifecycleCallbacks(callbacks)
            trackedActivityStack.clear()
            _state.value = ActivityState.NotCreated
        }

    /**
     * Provides a quick access to a currently top-most tracked activity.
     *
     * This property returns the [Activity] instance that is currently at the front of the
     * tracked activity stack, corresponding to the topmost tracked activity. If the stack is empty,
     * this property returns `null` and cached reference might be already destroyed.
     *
     * This property is useful for scenarios where you need to access the current activity without
     * waiting for a state change.
     */
    val currentTopActivity: Activity?
        get() = trackedActivityStack.firstOrNull()?.get()

    /**
     * All callbacks only act on the front of the tracked stack, so events from an older tracked
     * activity below it are ignored, except that destruction still removes it.
     */
    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // With a class given, the match is exact; subclasses of activityClass are not tracked.
            if (activityClass == null || activity::class == activityClass) {
                trackedActivityStack.addFirst(WeakReference(activity))
                collectFinishBeforeDestroying(activity)
                _state.value = ActivityState.Created
            }

            // Pushed for every activity, so a later untracked activity also makes the tracked one
            // report isNavigating.
            createdActivityStack.addFirst(activity.hashCode())
        }

        override fun onActivityStarted(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                _state.value = ActivityState.Started
            }
        }

        override fun onActivityResumed(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                _state.value = ActivityState.Resumed
            }
        }

        override fun onActivityPaused(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                // isNavigating is true once any newer activity has been created, e.g. the
                // replacement created during a configuration change.
                _state.value = ActivityState.Paused(
                    isRecreating = activity.isChangingConfigurations,
                    isFinishing = activity.isFinishing,
                    isNavigating = createdActivityStack.firstOrNull() != activity.hashCode()
                )
            }
        }

        override fun onActivityStopped(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                _state.value = ActivityState.Stopped(
                    isRecreating = activity.isChangingConfigurations,
                    isFinishing = activity.isFinishing,
                    isNavigating = createdActivityStack.firstOrNull() != activity.hashCode()
                )
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                _state.value = ActivityState.Destroyed(
                    isRecreating = activity.isChangingConfigurations,
                    isFinishing = activity.isFinishing,
                    isNavigating = createdActivityStack.firstOrNull() != activity.hashCode()
                )
            }

            // Removal happens after the state update so the Destroyed state can still be matched
            // against the front entry.
            trackedActivityStack.removeIf { it.get() == activity }
            createdActivityStack.removeIf { it == activity.hashCode() }
            // Drops the listener so a finished activity no longer calls into this provider.
            activity.cleanFinishListener()
        }
    }

    private val onPreFinishListener = object : OnFinishListener {
        override fun onPreFinish(activity: Activity) {
            doIfPeekItem(trackedActivityStack, activity) {
                _state.value = ActivityState.PreFinish
            }
        }
    }

    private fun collectFinishBeforeDestroying(activity: Activity) {
        if (activity is FinishTrackable) {
            activity.addFinishListener(onPreFinishListener)
        }
    }

    private fun Activity.cleanFinishListener() {
        if (this is FinishTrackable) {
            removeFinishListener(onPreFinishListener)
        }
    }

    companion object {
        private fun <T : Any> doIfPeekItem(
            deque: ArrayDeque<WeakReference<T>>,
            item: T,
            block: () -> Unit
        ) {
            // A cleared weak reference yields null, which never equals item, so the block is
            // skipped.
            if (item == deque.firstOrNull()?.get()) block()
        }
    }

}
