package pt.xd.kitchendisplay.presentation.ui.main

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Process-wide registry of coarse-grained UI interaction states. Today it tracks
 * only "any KDS dialog currently visible". The registry is updated
 * automatically by [attachToActivity], which registers a
 * [FragmentManager.FragmentLifecycleCallbacks] on the host activity; any
 * [DialogFragment] reporting `onFragmentStarted` enters the set and
 * `onFragmentStopped` removes it. The callbacks are unregistered (and any
 * tracked tags purged) when the activity's lifecycle reaches `DESTROYED`.
 */
object DialogVisibilityRegistry {

    // Tags of all dialogs currently visible, shared by every attached activity.
    internal val visibleTags: MutableSet<String> = newConcurrentStringSet()

    /**
     * Marks the dialog identified by [tag] as currently visible.
     */
    fun register(tag: String) {
        // A tag shared by two dialogs is stored once, so stopping either one clears it for both.
        visibleTags.add(tag)
    }

    /**
     * Marks the dialog identified by [tag] as no longer visible.
     */
    fun unregister(tag: String) {
        visibleTags.remove(tag)
    }

    /**
     * Returns `true` when at least one dialog is currently visible.
     */
    fun isAnyVisible(): Boolean = visibleTags.isNotEmpty()

    /**
     * Snapshot of the currently-visible dialog tags. Defensive copy so callers
     * cannot mutate the live registry state.
     */
    @androidx.annotation.VisibleForTesting
    internal fun visibleTagsSnapshot(): Set<String> = visibleTags.toSet()

    /**
     * Test-only helper: drains the registry back to its empty initial state.
     */
    @androidx.annotation.VisibleForTesting
    internal fun clearForTesting() {
        visibleTags.clear()
    }

    /**
     * Wires [activity]'s [FragmentManager] into the registry. Registers a
     * [FragmentManager.FragmentLifecycleCallbacks] on `supportFragmentManager`
     * and adds a [DefaultLifecycleObserver] on `activity.lifecycle` so the
     * callback is unregistered when the activity reaches `DESTROYED`. On
     * destruction, any tags this activity contributed but that did not receive
     * a paired `onFragmentStopped` are removed from the registry.
     */
    fun attachToActivity(activity: FragmentActivity) {
        val fragmentManager = activity.supportFragmentManager
        val callbacks = DialogTrackerCallbacks()
        // Recursive registration also tracks dialogs shown from child fragment managers.
        fragmentManager.registerFragmentLifecycleCallbacks(callbacks, /* recursive = */ true)

        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Drop subsequent dispatches from this FragmentManager.
                fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks)
                // Any tags we added but did not see paired with a stop event are
                // purged so they cannot keep the registry reporting a visible dialog.
                visibleTags.removeAll(callbacks.ownedTags)
                callbacks.ownedTags.clear()
                // The observer removes itself so the destroyed activity's lifecycle keeps no
                // reference to it.
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    private class DialogTrackerCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        val ownedTags: MutableSet<String> = newConcurrentStringSet()

        override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
            if (fragment is DialogFragment) {
                val tag = fragment.tagFor()
                // Recording ownership first means the destroy purge also drops this tag if no stop
                // event ever arrives.
                ownedTags.add(tag)
                register(tag)
            }
        }

        override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
            if (fragment is DialogFragment) {
                val tag = fragment.tagFor()
                // Only dialogs this activity still owns are purged on destroy. Tags already
                // stopped are left alone.
                ownedTags.remove(tag)
                unregister(tag)
            }
        }

        /**
         * Untagged dialogs get the class name plus the instance's identity hash. The same instance
         * yields the same key at start and stop, so the pair still matches.
         */
        private fun DialogFragment.tagFor(): String =
            tag ?: "${javaClass.name}@${System.identityHashCode(this)}"
    }
}
