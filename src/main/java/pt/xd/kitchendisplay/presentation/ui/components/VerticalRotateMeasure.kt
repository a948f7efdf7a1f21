/*
 * Swaps the incoming constraints and the reported size, so content drawn rotated by -90° fills the
 * box it appears in.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Mede o conteúdo interno com dimensões trocadas (altura passa a ser largura). */
internal val VerticalRotateMeasure: MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, constraints ->
    val p = measurable.measure(Constraints(
        minWidth  = constraints.minHeight, maxWidth  = constraints.maxHeight,
        minHeight = constraints.minWidth,  maxHeight = constraints.maxWidth,
    ))
    layout(p.height, p.width) {
        // Centres the child on the swapped box, e.g. a 200×50 child in a 50×200 layout goes to
        // (-75, 75).
        p.place(-(p.width - p.height) / 2, -(p.height - p.width) / 2)
    }
}
