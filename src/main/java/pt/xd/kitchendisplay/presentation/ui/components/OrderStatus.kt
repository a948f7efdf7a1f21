/*
 * Enumerates the five order statuses available to this module's UI components.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal enum class OrderStatus {
    Pending,
    Completed,
    Transfer,
    Cancellation,
    Other
}
