/*
 * Shows ViewSelectionDialog inside KitchenDisplayTheme with the NATURE theme, laid over a dark
 * full-screen Box, with three ViewVo entries built inline. Each ViewVo carries minutosAlerta and
 * minutosCritico values and a list of ColunasVo whose ordem counts up from 0. In the first view
 * all columns have isQntArtigos false with estadoId 1 to 3, and in the second all are true with
 * estadoId 0. The third view mixes both kinds, so the dialog gets each kind of column set. Both
 * dialog callbacks are empty.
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
 * Desk UI mode with system UI shown, unlike the landscape preview, which uses the normal UI mode
 * type.
 */
@Preview(showSystemUi = true, uiMode = Configuration.UI_MODE_TYPE_DESK, showBackground = true)
@Composable
private fun ViewSelectionDialogPreview() {
    KitchenDisplayTheme(theme = AppTheme.NATURE) {
        // colunaId restarts at 1 in every view, so a column id is only unique within its own
        // ViewVo.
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
            ),
            ViewVo(
                viewId = 3,
                name = "Completo",
                minutosAlerta = 5,
                minutosCritico = 15,
                colunas = arrayListOf(
                    ColunasVo(colunaId = 1, name = "Queimados", ordem = 0, isQntArtigos = true, estadoId = 0),
                    ColunasVo(colunaId = 2, name = "Batatas", ordem = 1, isQntArtigos = true, estadoId = 0),
                    ColunasVo(colunaId = 3, name = "Em Cozinha", ordem = 2, isQntArtigos = false, estadoId = 1),
                    ColunasVo(colunaId = 4, name = "Preparados", ordem = 3, isQntArtigos = false, estadoId = 3)
                )
            )
        )
        
        // 0xFF1A1A1A is ARGB with alpha FF, an opaque near-black fill behind the dialog, which
        // sits inside 32 dp of padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A1A))
                .padding(32.dp)
        ) {
            // selectedViewId 2 matches the second entry, so the preview shows a selection other
            // than the first item.
            ViewSelectionDialog(
                availableViews = availableViews,
                selectedViewId = 2,
                onDismiss = { },
                onViewSelected = { }
            )
        }
    }
}
