package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable

/**
 * Preview passing 0 with three sample options; the empty lambda ignores any interaction.
 */
internal val availabilityPromptFirstPreview: @Composable () -> Unit = {
    AvailabilityPrompt(
        0,
        { },
        listOf("Dispon\u00edvel para venda", "Indispon\u00edvel por 30 min", "Indispon\u00edvel por 1 hora")
    )
}

/**
 * Same three options as the first preview, but passing 1 instead of 0.
 */
internal val availabilityPromptSecondPreview: @Composable () -> Unit = {
    AvailabilityPrompt(
        1,
        { },
        listOf("Dispon\u00edvel para venda", "Indispon\u00edvel por 30 min", "Indispon\u00edvel por 1 hora")
    )
}
