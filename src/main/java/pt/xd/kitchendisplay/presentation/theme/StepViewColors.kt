package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Cores do domínio step view. As cores do header e dos production steps
 * seguem o tema atual via [AppTheme].
 */
object StepViewColors {

    // ── Top App Bar (toolbar header) ─────────────────────────────────
    val topAppBarBackground: Color = Palette.blue800
    val topAppBarContent: Color = Palette.white500

    // ── Production Area ──────────────────────────────────────────────
    val productionAreaBackground: Color = Palette.black500.copy(alpha = 0.12f)

    // ── FAB ──────────────────────────────────────────────────────────
    val fabBackground: Color = Palette.pink400
    val fabContent: Color = Palette.white500

    // ── Switches ─────────────────────────────────────────────────────
    val switchCheckedThumb: Color = Palette.white500
    val switchCheckedTrack: Color = Palette.green500
    val switchUncheckedThumb: Color = Palette.white500
    /**
     * The thumb is white in both states, so only the track (green vs 30% white) shows whether the
     * switch is on.
     */
    val switchUncheckedTrack: Color = Palette.white500.copy(alpha = 0.30f)

    // ── Header strip (via tema atual) ────────────────────────────────
    val stepHeaderText: Color
        @Composable get() = AppTheme.colors.stepHeaderText

    val stepHeaderBadgeBackground: Color
        @Composable get() = AppTheme.colors.stepHeaderBadgeBackground

    val stepHeaderBadgeText: Color
        @Composable get() = AppTheme.colors.stepHeaderBadgeText

    // ── Production step palette (defaults do tema claro + via tema atual) ──
    object ProductionStepColors {
        /**
         * Fixed to the light theme and readable outside composition; unlike pending and the others
         * below, these do not change with the current theme.
         */
        val pendingDefault = appLightColors.productionStepPending
        val prePreparationDefault = appLightColors.productionStepPrePreparation
        val inPreparationDefault = appLightColors.productionStepInPreparation
        val completedDefault = appLightColors.productionStepCompleted

        val pending: Color
            @Composable get() = AppTheme.colors.productionStepPending
        val prePreparation: Color
            @Composable get() = AppTheme.colors.productionStepPrePreparation
        val inPreparation: Color
            @Composable get() = AppTheme.colors.productionStepInPreparation
        val completed: Color
            @Composable get() = AppTheme.colors.productionStepCompleted
    }

    // ── Azul primário ──
    val primaryBlue = Palette.blue700
}
