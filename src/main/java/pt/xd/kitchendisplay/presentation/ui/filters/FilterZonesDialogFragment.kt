package pt.xd.kitchendisplay.presentation.ui.filters

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.xdmapi.entities.MobileBoardZone

/**
 * DialogFragment that hosts [FilterZonesDialogContent].
 */
@AndroidEntryPoint
class FilterZonesDialogFragment : DialogFragment() {

    @Inject
    lateinit var uiPrefsDataSource: UIPreferencesDataSource

    /**
     * Held only in fields, not in arguments, so a recreated fragment starts with no zones and null
     * callbacks, which the ?.invoke calls then skip.
     */
    private var zones: List<MobileBoardZone> = emptyList()
    private var onSaveCallback: ((List<MobileBoardZone>) -> Unit)? = null
    private var onDismissCallback: (() -> Unit)? = null

    // Runs a callback, swallowing any exception it throws
    private fun safe(block: () -> Unit) {
        // The failure is discarded, so dialog.dismiss() still runs after a throwing callback.
        runCatching { block() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Material_Dialog)
        val composeView = ComposeView(requireContext())
        dialog.setContentView(composeView)

        composeView.setContent {
            AppTheme {
                FilterZonesDialogContent(
                    zones = zones,
                    uiPrefsDataSource = uiPrefsDataSource,
                    onDismiss = {
                        safe { onDismissCallback?.invoke() }
                        dialog.dismiss()
                    },
                    onSave = { selected ->
                        safe { onSaveCallback?.invoke(selected) }
                        dialog.dismiss()
                    }
                )
            }
        }

        // Sizes the window to 90% of screen width and 70% of height, e.g. 1920x1080 gives
        // 1728x756.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            (resources.displayMetrics.heightPixels * 0.7).toInt()
        )
        return dialog
    }

    /**
     * Runs on every dismissal of the dialog, including back press and the dismiss after a save.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        safe { onDismissCallback?.invoke() }
    }

    companion object {
        /**
         * Creates a new [FilterZonesDialogFragment] with the given zones and
         * callbacks.
         *
         * @param zones      List of zones to show.
         * @param onSave     Called with the selected zone list when saving.
         * @param onDismiss  Called when the dialog is dismissed.
         */
        fun newInstance(
            zones: List<MobileBoardZone>,
            onSave: (List<MobileBoardZone>) -> Unit,
            onDismiss: () -> Unit
        ): FilterZonesDialogFragment {
            return FilterZonesDialogFragment().also { fragment ->
                fragment.zones = zones
                fragment.onSaveCallback = onSave
                fragment.onDismissCallback = onDismiss
            }
        }
    }
}
