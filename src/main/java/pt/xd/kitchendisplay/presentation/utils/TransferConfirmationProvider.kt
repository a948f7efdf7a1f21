/*
 * Brings Hilt singletons into Compose for order-transfer confirmation. The repository and use case
 * are resolved through the entry point, and the set of confirmed keys is exposed as observable
 * state. A callback confirms a transfer in a coroutine and, on success, walks the context chain to
 * StartActivity to refresh its current fragment. isTransferConfirmed checks one transfer against
 * the collected keys. In previews the key set is empty and the callback does nothing, so no Hilt
 * lookup happens.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.usecase.ConfirmTransferUseCase
import pt.xd.kitchendisplay.entities.buildTransferConfirmationKey
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/**
 * Composable provider for transfer confirmation.
 */
@Composable
fun rememberTransferConfirmationRepository(): TransferConfirmationRepository {
    val context = LocalContext.current
    // Without keys, remember resolves the repository once for this call site; a later context
    // change does not trigger a new lookup.
    return remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).transferConfirmationRepository()
    }
}

@Composable
fun rememberConfirmTransferUseCase(): ConfirmTransferUseCase {
    val context = LocalContext.current
    return remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).confirmTransferUseCase()
    }
}

@Composable
fun rememberConfirmedTransferKeys(): Set<String> {
    // Inspection mode is true in Compose previews, where no Hilt application exists, so returning
    // early skips the entry point lookup.
    val isPreview = LocalInspectionMode.current
    if (isPreview) return emptySet()
    // Calling collectAsState with no initial value needs a StateFlow, and callers recompose
    // whenever the confirmed set changes.
    val confirmedKeys by rememberTransferConfirmationRepository()
        .confirmedTransferKeys
        .collectAsState()
    return confirmedKeys
}

fun isTransferConfirmed(
    confirmedKeys: Set<String>,
    orderId: Int,
    sourceTable: Int,
    destTable: Int,
    contentGuids: Set<String>? = null
): Boolean {
    // With content GUIDs, only the exact key counts. Without them, any key equal to the prefix or
    // starting with it plus "_" does, e.g. "12_3_7" for order 12 moved from table 3 to 7.
    return if (contentGuids != null && contentGuids.isNotEmpty()) {
        confirmedKeys.contains(
            buildTransferConfirmationKey(orderId, sourceTable, destTable, contentGuids)
        )
    } else {
        // An empty GUID set lands here just like null.
        confirmedKeys.any { key ->
            val prefix = "${orderId}_${sourceTable}_${destTable}"
            key == prefix || key.startsWith("${prefix}_")
        }
    }
}

@Composable
fun rememberConfirmTransferCallback(): (Int, Int, Int, List<String>) -> Unit {
    val isPreview = LocalInspectionMode.current
    if (isPreview) return { _, _, _, _ -> }

    val useCase = rememberConfirmTransferUseCase()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The lambda is rebuilt only when the use case, scope or context changes.
    return remember(useCase, scope, context) {
        { orderId: Int, sourceTable: Int, destTable: Int, contentGuids: List<String> ->
            scope.launch {
                val result = useCase.invoke(orderId, sourceTable, destTable, contentGuids)
                if (result.isSuccess) {
                    // A failed result leaves the screen as is, and if no StartActivity is found
                    // the refresh is skipped.
                    context.findStartActivity()?.refreshCurrentFragment()
                }
            }
        }
    }
}

private fun Context.findStartActivity(): StartActivity? {
    var ctx = this
    // Layers of ContextWrapper are peeled via baseContext; reaching a context that is not a
    // wrapper ends the loop with null.
    while (ctx is ContextWrapper) {
        if (ctx is StartActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
