/*
 * Shows a Compose navigation drawer inside a Fragment and lets a host push state into it.
 * updateState copies a NavigationState into plain fields, and onCreateView and updateContent build
 * the same tree from them: the drawer, plus the printer dialog while its flag is set. Drawer
 * clicks and dialog actions go to the callbacks from the last state.
 */
package pt.xd.kitchendisplay.presentation.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.PrinterManagementDialog

class ComposeNavigationFragment : Fragment() {
	
	private var isOpen = false
	private var licenseText = ""
	private var printersText = ""
	private var isPrinterDialogVisible = false
	
	private var onNavigationItemClick: ((NavigationItem) -> Unit)? = null
	private var onPrinterDialogDismiss: (() -> Unit)? = null
	private var onPrinterDialogSave: (() -> Unit)? = null
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return ComposeView(requireContext()).apply {
			// The composition is disposed when the fragment's view tree lifecycle is destroyed, so
			// it does not outlive the view.
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			setContent {
				AppTheme {
					// Callbacks are read through the fragment when a click happens, so the click
					// runs whichever callback the latest updateState stored.
					MaterialNavigationDrawer(licenseText = licenseText, printersText = printersText, onItemClick = { item ->
						this@ComposeNavigationFragment.onNavigationItemClick?.invoke(item)
					})
					if (isPrinterDialogVisible) {
						PrinterManagementDialog(onDismiss = {
							this@ComposeNavigationFragment.onPrinterDialogDismiss?.invoke()
						}, onSave = {
							this@ComposeNavigationFragment.onPrinterDialogSave?.invoke()
						})
					}
				}
			}
		}
	}
	
	/**
	 * Fields are stored even before the view exists, and onCreateView then builds its first
	 * content from them.
	 */
	fun updateState(state: NavigationState) {
		this.isOpen = state.isOpen
		this.onNavigationItemClick = state.onNavigationItemClick
		this.licenseText = state.licenseText
		this.printersText = state.printersText
		this.isPrinterDialogVisible = state.isPrinterDialogVisible
		this.onPrinterDialogDismiss = state.onPrinterDialogDismiss
		this.onPrinterDialogSave = state.onPrinterDialogSave
		this.updateContent()
	}
	
	private fun updateContent() {
		// view is null before onCreateView and after the view is destroyed, so the update is
		// skipped then. The content is set again because changes to plain fields do not trigger
		// recomposition.
		view?.let { composeView ->
			if (composeView is ComposeView) {
				composeView.setContent {
					AppTheme {
						MaterialNavigationDrawer(licenseText = licenseText, printersText = printersText, onItemClick = { item ->
							this@ComposeNavigationFragment.onNavigationItemClick?.invoke(item)
						})
						if (isPrinterDialogVisible) {
							PrinterManagementDialog(onDismiss = {
								this@ComposeNavigationFragment.onPrinterDialogDismiss?.invoke()
							}, onSave = {
								this@ComposeNavigationFragment.onPrinterDialogSave?.invoke()
							})
						}
					}
				}
			}
		}
	}
}
