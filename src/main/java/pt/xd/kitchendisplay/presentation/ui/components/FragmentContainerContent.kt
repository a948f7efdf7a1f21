package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.R

/**
 * Content composable for the FragmentContainerView that handles view lifecycle.
 * Loads the fragment when the view becomes attached to a window.
 *
 * @param currentView The current view type
 * @param shouldLoadFragment Whether the fragment should be loaded
 * @param onLoadFragment Callback to load the fragment into the container
 */
@Composable
fun FragmentContainerContent(
    currentView: Int,
    shouldLoadFragment: Boolean,
    onLoadFragment: (Int) -> Unit
) {
    val isViewAttached = remember { mutableStateOf(false) }
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { context ->
            androidx.fragment.app.FragmentContainerView(context).apply {
                // Fragment transactions locate the container through this fixed id.
                id = R.id.fragment_container
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            if (!isViewAttached.value && view.isAttachedToWindow) {
                // Only ever flips false to true; this change is an effect key, so it relaunches
                // the load below.
                isViewAttached.value = true
            }
        }
    )

    // Load fragment when view becomes attached and state changes
    androidx.compose.runtime.LaunchedEffect(currentView, isViewAttached.value) {
        // shouldLoadFragment is not an effect key, so changing it alone never triggers a load.
        if (shouldLoadFragment && isViewAttached.value) {
            onLoadFragment(currentView)
        }
    }
}
