/*
 * Provides two design-time previews of InfoDialog that differ only in the version string passed
 * in.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, name = "Info Dialog")
@Composable
private fun InfoDialogPreview2 (){
    // The empty onDismiss lambda means dismissing the dialog in the preview does nothing.
    InfoDialog (versionName = "1.2.3", onDismiss = {})
}

@Preview(showBackground = true, name = "Info Dialog with Custom Version")
@Composable
private fun InfoDialogPreview3 (){
    InfoDialog (versionName = "2.0.0", onDismiss = {})
}
