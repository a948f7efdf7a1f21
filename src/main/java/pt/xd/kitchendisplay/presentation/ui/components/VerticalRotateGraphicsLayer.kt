package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/** Roda -90° no centro. */
internal val VerticalRotateGraphicsLayer: GraphicsLayerScope.() -> Unit = {
    rotationZ        = -90f
    transformOrigin  = TransformOrigin(0.5f, 0.5f)
}
