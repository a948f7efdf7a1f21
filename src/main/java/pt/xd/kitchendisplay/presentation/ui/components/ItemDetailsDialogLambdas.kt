/*
 * Holds composable lambdas for the item-details dialog. One is a preview that wraps
 * ItemDetailsDialogContent in a Dialog with fixed sample data: two ingredients and a preparation
 * text whose steps are separated by blank lines. The others are a back-arrow icon with a localized
 * description and two RowScope text labels.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import pt.xd.kitchendisplay.R

/**
 * Holds the same lambda instance as itemDetailsDialogLambda1, so both names render identical
 * content.
 */
internal val lambda1: @Composable () -> Unit = itemDetailsDialogLambda1

internal val lambda2: @Composable () -> Unit = itemDetailsDialogLambda2

/**
 * onDismissRequest is empty, so back presses or taps outside the dialog do nothing in this
 * preview.
 */
internal val itemDetailsDialogContentPreview: @Composable () -> Unit = {
    // Mock data para Preview (Sanduíche de Frango)
    val mockIngredients = listOf(
        Ingredient("Pão Francês", "1 UND", "UND"),
        Ingredient("Frango Desfiado Temperado", "300 GRM", "GRM")
    )
    // Mock preparation text (multi-line)
    val mockPrep = "1. Aqueça o pão.\n\n2. Monte o sanduíche.\n\n3. Sirva imediatamente."

    Dialog(onDismissRequest = { }) {
        // Mock data for preview
        val shortName = "Sanduíche de Frango"
        val shortClassName = "Sanduíches"
        val ingredients = mockIngredients
        val preparation = mockPrep
        // The arguments are positional, so their order must match the parameter order of
        // ItemDetailsDialogContent; the trailing empty lambda makes that callback a no-op.
        ItemDetailsDialogContent(shortName, shortClassName, ingredients, preparation, { })
    }
}

/**
 * The content description comes from a string resource, so screen readers announce it in the
 * device language; the onSurface tint keeps the icon readable on surface backgrounds.
 */
internal val itemDetailsBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The RowScope receiver lets this and itemDetailsMarkAsAvailableLabel be passed directly as
 * Row-scoped content, such as a button label.
 */
internal val itemDetailsMarkAsSoldOutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.mark_as_sold_out)
    )
}

/**
 * Has the same RowScope shape as the sold-out label, so either can fill the same Row-scoped slot.
 */
internal val itemDetailsMarkAsAvailableLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.mark_as_available)
    )
}
