/*
 * Shows ViewSelectionDialog under KitchenDisplayTheme with the NATURE theme, over a dark
 * full-screen Box padded 32 dp. It uses two inline ViewVo entries that match the first two of the
 * desk preview. The first view's columns have isQntArtigos false and estadoId 1 to 3, and the
 * second view's have isQntArtigos true and estadoId 0. Both callbacks are empty.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * The annotation sets the normal UI mode type and shows system UI, and it names no device or
 * orientation.
 */
@Preview(showSystemUi = true, uiMode = Configuration.UI_MODE_TYPE_NORMAL, showBackground = true)
@Composable
private fun ViewSelectionDialogPreviewLandscape() {
    KitchenDisplayTheme(theme = AppTheme.NATURE) {
        val availableViews = listOf(
            ViewVo(
                viewId = 1,
                name = "Operação Rápida",
                minutosAlerta = 5,
                minutosCritico = 15,
                colunas = arrayListOf(
                    ColunasVo(colunaId = 1, name = "Pendentes", ordem = 0, isQntArtigos = false, estadoId = 1),
                    ColunasVo(colunaId = 2, name = "Em Preparo", ordem = 1, isQntArtigos = false, estadoId = 2),
                    ColunasVo(colunaId = 3, name = "Preparados", ordem = 2, isQntArtigos = false, estadoId = 3)
                )
            ),
            ViewVo(
                viewId = 2,
                name = "Artigos Detalhados",
                minutosAlerta = 10,
                minutosCritico = 20,
                colunas = arrayListOf(
                    ColunasVo(colunaId = 1, name = "Queimados", ordem = 0, isQntArtigos = true, estadoId = 0),
                    ColunasVo(colunaId = 2, name = "Batatas", ordem = 1, isQntArtigos = true, estadoId = 0),
                    ColunasVo(colunaId = 3, name = "Saladas", ordem = 2, isQntArtigos = true, estadoId = 0)
                )
            )
        )
        
        // 0xFF2A2A2A is an opaque grey, one shade lighter than the 0xFF1A1A1A used in the desk
        // preview.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF2A2A2A))
                .padding(32.dp)
        ) {
            // selectedViewId 1 picks the first entry, while the desk preview selects view 2.
            ViewSelectionDialog(
                availableViews = availableViews,
                selectedViewId = 1,
                onDismiss = { },
                onViewSelected = { }
            )
        }
    }
}
