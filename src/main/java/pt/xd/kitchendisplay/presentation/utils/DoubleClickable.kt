package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.Modifier

/**
 * Click handling for the "double_click" complete-order action: a double tap runs [onLongClick]
 * (the action a long press runs otherwise) and a single tap runs [onClick].
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.doubleClickable(
    onLongClick: () -> Unit,
    onClick: () -> Unit
): Modifier = combinedClickable(
    onClick = onClick,
    onDoubleClick = onLongClick
)
