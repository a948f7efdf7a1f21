/*
 * Gives composables read access to the direct annulation and transfer badge state. One helper
 * fetches the repository through the Hilt entry point, and four readers turn its state streams
 * into Compose state so their callers recompose when the keys change.
 */
package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import dagger.hilt.android.EntryPointAccessors
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository

@Composable
fun rememberDirectAnulationBadgeRepository(): DirectAnulationBadgeRepository {
    val context = LocalContext.current
    // With no keys, remember does the entry point lookup once per call site and reuses the result
    // across recompositions.
    return remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            DirectAnulationBadgeEntryPoint::class.java,
        ).directAnulationBadgeRepository()
    }
}

@Composable
fun rememberDirectAnulationBadgeKeys(): Set<String> {
    // In preview or inspection mode the function returns an empty result before any Hilt lookup,
    // so previews never reach the application graph.
    if (LocalInspectionMode.current) return emptySet()
    val repository = rememberDirectAnulationBadgeRepository()
    // Calling collectAsState without an initial value means markedKeys is a StateFlow, and its
    // current value is the first one shown.
    return repository.markedKeys.collectAsState().value
}

@Composable
fun rememberDirectTransferBadgeKeys(): Set<String> {
    if (LocalInspectionMode.current) return emptySet()
    val repository = rememberDirectAnulationBadgeRepository()
    return repository.transferMarkedKeys.collectAsState().value
}

@Composable
fun rememberDirectAnulatedItemKeys(): Map<String, Set<String>> {
    if (LocalInspectionMode.current) return emptyMap()
    val repository = rememberDirectAnulationBadgeRepository()
    return repository.anulatedItemKeys.collectAsState().value
}

@Composable
fun rememberDirectTransferredItemKeys(): Map<String, Set<String>> {
    if (LocalInspectionMode.current) return emptyMap()
    val repository = rememberDirectAnulationBadgeRepository()
    return repository.transferredItemKeys.collectAsState().value
}
