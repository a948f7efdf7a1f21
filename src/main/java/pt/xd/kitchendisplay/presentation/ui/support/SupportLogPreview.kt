/*
 * Holds the preview text and whether older entries were left out.
 */
package pt.xd.kitchendisplay.presentation.ui.support

internal data class SupportLogPreview(
    val content: String,
    val truncated: Boolean,
)
