@file:JvmName("DialogVisibilityRegistryKt")

package pt.xd.kitchendisplay.presentation.ui.main

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Allocates a thread-safe `Set<String>`. Backed by [ConcurrentHashMap] so the
 * registry is safe to read from any thread, even though Fragment lifecycle
 * callbacks always dispatch on the main thread in practice.
 */
internal fun newConcurrentStringSet(): MutableSet<String> =
    Collections.newSetFromMap(ConcurrentHashMap())
