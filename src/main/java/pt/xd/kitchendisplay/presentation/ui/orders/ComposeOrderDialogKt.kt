package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.ProductionAreaEmployee


/**
 * Weight and style default from isComplement, so complement lines are italic and normal weight.
 * Passing either one explicitly overrides that default.
 */
@Composable
private fun OrderDialogItemText(
    text: String,
    textColor: Color,
    isComplement: Boolean,
    isStruck: Boolean,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = if (isComplement) FontWeight.Normal else FontWeight.Medium,
    fontStyle: FontStyle = if (isComplement) FontStyle.Italic else FontStyle.Normal,
    fontSizeMultiplier: Float = 1f
) {
    // A multiplier of exactly 1f uses the base size unchanged. Any other value scales it; for
    // example, 16.sp times 1.25f gives 20.sp.
    val baseFontSize = responsiveDimens().textMedium
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = textColor,
        fontSize = if (fontSizeMultiplier != 1f) baseFontSize * fontSizeMultiplier else baseFontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        textDecoration = if (isStruck) TextDecoration.LineThrough else null
    )
}


/**
 * Componente para seleccionar a cozinheira
 */
@Composable
private fun CookSelectionButton(
    selectedCook: ProductionAreaEmployee?,
    onCookClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()
    
    // Clip comes before background so the tint is drawn with rounded corners. Clickable comes
    // before padding so the padded area also takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimens.cornerSmall))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .clickable(onClick = onCookClick)
            .padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingMedium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = stringResource(R.string.responsible_cook),
            modifier = Modifier.size(dimens.iconMedium),
            tint = MaterialTheme.colorScheme.primary
        )
        
        Spacer(modifier = Modifier.width(dimens.paddingMedium))
        
        // With a cook selected, this shows "label: id - name". With null, it shows the selection
        // prompt instead.
        Text(
            text = if (selectedCook != null) {
                "${stringResource(R.string.responsible_cook)}: ${selectedCook.getEmployeeId()} - ${selectedCook.getEmployeeName()}"
            } else {
                stringResource(R.string.select_responsible_cook)
            },
            modifier = Modifier.weight(1f),
            color = if (selectedCook != null) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // Dimmed colour marks the placeholder prompt, so it reads differently from a
                // chosen cook.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            },
            fontSize = dimens.textMedium,
            fontWeight = if (selectedCook != null) FontWeight.Medium else FontWeight.Normal
        )
        
        // Weight(1f) on the text leaves this spacer and the search icon at the far end of the row.
        Spacer(modifier = Modifier.width(dimens.paddingSmall))
        
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(R.string.content_description_search_cook),
            modifier = Modifier.size(dimens.iconMedium),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Assigning value makes composables that read this state recompose.
 */
private fun setContentState(state: androidx.compose.runtime.MutableState<MobileKitchenOrderContent?>, content: MobileKitchenOrderContent) {
    state.value = content
}

private fun setCookListState(state: androidx.compose.runtime.MutableState<List<ProductionAreaEmployee>>, list: List<ProductionAreaEmployee>) {
    state.value = list
}

/**
 * A read during composition subscribes the caller to later changes.
 */
private fun getIntState(state: State<Int>): Int {
    return state.value
}

private fun getBooleanState(state: State<Boolean>): Boolean {
    return state.value
}

private fun getGroupedItems(
    state: State<Map<String, Set<String>>>
): Map<String, Set<String>> {
    return state.value
}

private fun setSelectedCookState(
    state: MutableState<ProductionAreaEmployee?>,
    employee: ProductionAreaEmployee
) {
    state.value = employee
}

/**
 * Every item is accepted, whatever its content.
 */
private fun shouldIncludeOrphanItem(item: MobileKitchenOrderContent): Boolean {
    return true
}
