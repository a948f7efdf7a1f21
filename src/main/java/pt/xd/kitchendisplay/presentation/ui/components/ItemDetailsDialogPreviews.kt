/*
 * Builds two design-time previews of ItemDetailsDialogContent, each hosted in a Dialog. Both fill
 * a MobileKitchenOrderContent through apply and read its short name and description back as the
 * dialog's name and category. The first passes four sample ingredients and seven numbered steps.
 * The second passes the same name and category with an empty ingredient list and an empty method
 * string.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Preview for the ItemDetailsDialogContent composable.
 */
@Preview(showBackground = true, name = "Item Details Dialog Content")
@Composable
private fun ItemDetailsDialogPreview1() {
    // Create a sample item for the preview
    val sampleItem = MobileKitchenOrderContent().apply {
        itemShortName = "333 - Sanduíche de Frango"
        // itemDescription is passed on as the category argument.
        itemDescription = "Sanduíches"
    }
    
    // Sample ingredients for the preview
    val sampleIngredients = listOf(
        Ingredient("Pão Francês", "1 UND", "UND"),
        Ingredient("Frango Desfiado Temperado", "300 GRM", "GRM"),
        Ingredient("Bacon Frito", "50 GRM", "GRM"),
        Ingredient("Pimenta Biquinho Conserva", "5 UND", "UND")
    )
    
    // Sample instructions for the preview
    val sampleInstructions = """1. Aqueça o pão francês no forno ou chapa até ficar levemente crocante.

2. Em uma frigideira, aqueça o bacon frito já preparado por alguns segundos para ficar crocante.

3. Aqueça o frango desfiado temperado em uma panela ou frigideira até ficar bem quente.

4. Abra o pão ao meio e distribua o frango desfiado quente uniformemente.

5. Adicione o bacon frito por cima do frango.

6. Finalize com as pimentas biquinho em conserva, distribuindo-as sobre o sanduíche.

7. Feche o sanduíche e sirva imediatamente quente.""".trimIndent()
    
    // Dialog shows the content as a separate dialog window, and its no-op onDismissRequest keeps
    // the preview from closing.
    Dialog(onDismissRequest = {}) {
        // The ?: "" fallbacks would only apply if either field were null, and both are assigned
        // above.
        ItemDetailsDialogContent(
            itemName = sampleItem.itemShortName ?: "",
            category = sampleItem.itemDescription ?: "",
            ingredients = sampleIngredients,
            preparationMethod = sampleInstructions,
            onDismiss = {}
        )
    }
}

/**
 * Preview for the ItemDetailsDialogContent composable with empty ingredients and instructions.
 */
@Preview(showBackground = true, name = "Item Details Dialog Content - Empty")
@Composable
private fun ItemDetailsDialogPreview2() {
    // Create a sample item for the preview
    val sampleItem = MobileKitchenOrderContent().apply {
        // The name and category match the first preview, so the two previews differ only in
        // ingredients and method.
        itemShortName = "333 - Sanduíche de Frango"
        itemDescription = "Sanduíches"
    }
    
    Dialog(onDismissRequest = {}) {
        // emptyList() and "" exercise the content with no ingredient rows and no preparation text.
        ItemDetailsDialogContent(
            itemName = sampleItem.itemShortName ?: "",
            category = sampleItem.itemDescription ?: "",
            ingredients = emptyList(),
            preparationMethod = "",
            onDismiss = {}
        )
    }
}
