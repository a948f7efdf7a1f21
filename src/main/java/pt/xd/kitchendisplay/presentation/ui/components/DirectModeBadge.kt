package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Enum representing the kind of direct-mode badge.
 */
enum class DirectModeBadge {
    /**
     * Adding an entry breaks every exhaustive when over this enum.
     */
    Transfer,
    Anulation
}
