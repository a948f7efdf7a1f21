/*
 * Lays kitchen orders out as a horizontal row of step columns, where each column lists merged
 * articles instead of whole orders. StepArticlesColumnView observes the LiveData and passes the
 * current list to StepArticlesColumnContent. That function picks the steps to show and asks
 * ProductionStep.getStepForOrderOrNull which step each order belongs to. It then folds every
 * content line sharing an itemKeyId into one synthetic MobileKitchenOrder, which remembers the
 * distinct orders it came from. Each column is a Card with a step-colored header over a LazyColumn
 * of GroupedItemCards, and the click callbacks receive the synthetic article rather than the
 * source orders.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LiveData
import kotlin.math.abs
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Step-centric column view.
 *
 * One column per PRODUCTION STEP.
 *
 * Behavior:
 * - Each column contains ARTICLES, not orders
 * - The same article (by item key) across the orders of a step is merged into one entry
 * - Articles are sorted by name in each step
 */
@Composable
fun StepArticlesColumnView(
    ordersLiveData: LiveData<List<MobileKitchenOrder>>,
    onArticleClick: (MobileKitchenOrder) -> Unit,
    onArticleLongClick: (MobileKitchenOrder) -> Unit,
    modifier: Modifier = Modifier,
    config: StepArticlesColumnConfig = StepArticlesColumnConfig(),
    preferences: InterfacePreferences = InterfacePreferences()
) {
    // Until the LiveData delivers a value, the content is composed with an empty list, so
    // configured steps show as empty columns.
    val orders by ordersLiveData.observeAsState(emptyList())

    StepArticlesColumnContent(
        orders = orders,
        modifier = modifier,
        config = config,
        onArticleClick = onArticleClick,
        onArticleLongClick = onArticleLongClick,
        preferences = preferences
    )
}

@Composable
fun StepArticlesColumnContent(
    modifier: Modifier = Modifier,
    orders: List<MobileKitchenOrder>,
    onArticleClick: (MobileKitchenOrder) -> Unit,
    onArticleLongClick: (MobileKitchenOrder) -> Unit,
    config: StepArticlesColumnConfig = StepArticlesColumnConfig(),
    preferences: InterfacePreferences = InterfacePreferences()
) {
    val responsive = responsiveDimens()
    // A null step list is treated like an empty one, so both end in the placeholder below.
    val customSteps = config.customSteps ?: emptyList()
    val showCompleteColumn = config.showCompletedColumn
    // This id is only forwarded to getStepForOrderOrNull when choosing each order's step.
    val initialStepId = config.canonicalInitialStageId

    // Show a placeholder when no steps are configured
    if (customSteps.isEmpty()) {
        EmptyStepsConfigurationPlaceholder(modifier = modifier)
        return
    }

    // Recomputed only when the completed-column flag or the configured steps change, so the column
    // set stays stable while orders update.
    val allSteps = remember(showCompleteColumn, customSteps) {
        calculateStepsToDisplay(customSteps, showCompleteColumn)
    }

    // Group ARTICLES (not orders) by step, merging the same item across orders
    val articlesByStep = remember(orders, customSteps, allSteps, initialStepId) {
        // The map is keyed by the same ProductionStep instances that drive the LazyRow, so lookups
        // below find each step's list.
        allSteps.associateWith { step ->
            // itemKeyId -> (merged contents, distinct source orders)
            val merged = LinkedHashMap<String, Pair<MutableList<MobileKitchenOrderContent>, MutableList<MobileKitchenOrder>>>()

            // Each order's step is recomputed once per displayed step, so the work grows with
            // steps times orders; an order whose step is null lands in no column.
            orders.forEach { order ->
                val stepForOrder = ProductionStep.getStepForOrderOrNull(
                    order = order,
                    steps = customSteps,
                    canonicalInitialStageId = initialStepId
                )
                // Steps are matched by id rather than by object identity.
                val assignedToThisStep = stepForOrder?.id == step.id

                if (assignedToThisStep) {
                    order.content?.forEach { content ->
                        val itemKeyId = content.itemKeyId ?: return@forEach
                        // Example: order 10 has two lines with key "7" and order 11 has one; the
                        // entry for "7" ends with three contents and source orders [10, 11].
                        val (contents, sourceOrders) = merged.getOrPut(itemKeyId) {
                            mutableListOf<MobileKitchenOrderContent>() to mutableListOf()
                        }
                        contents.add(content)
                        // Source orders are de-duplicated by orderId, so an order repeating an
                        // item is listed once.
                        if (sourceOrders.none { it.orderId == order.orderId }) {
                            sourceOrders.add(order)
                        }
                    }
                }
            }

            merged.entries.mapNotNull { (key, value) ->
                val (contents, sourceOrders) = value
                if (contents.isEmpty()) return@mapNotNull null
                // The first contributing order, in incoming list order, supplies the step, time
                // and stage/area ids copied onto the article.
                val template = sourceOrders.firstOrNull()

                val newArticle = MobileKitchenOrder().apply {
                    // Synthetic negative id derived from the item key
                    orderId = -((key.toIntOrNull() ?: abs(key.hashCode())).coerceAtLeast(1))
                    // The article holds clones of the content lines rather than the same objects
                    // that belong to the source orders.
                    content = ArrayList(contents.map { it.clone() as MobileKitchenOrderContent })
                    productionStep = template?.productionStep ?: step.id
                    timeReceived = template?.timeReceived ?: System.currentTimeMillis()
                    kdProductionStageId = template?.kdProductionStageId ?: 0
                    kdProductionAreaId = template?.kdProductionAreaId ?: 0
                }

                ArticleWithSourceOrders(
                    article = newArticle,
                    sourceOrders = sourceOrders
                )
            }.sortedBy {
                (it.article.content?.firstOrNull()?.itemShortName ?: it.article.content?.firstOrNull()?.itemDescription ?: "").lowercase()
            }
        }
    }

    // The horizontal scroll position survives recomposition.
    val listState = rememberLazyListState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(responsive.paddingMedium),
            horizontalArrangement = Arrangement.spacedBy(responsive.paddingMedium)
        ) {
            // Step ids serve as item keys, so they must be unique across the displayed steps,
            // because lazy lists reject duplicate keys.
            items(
                items = allSteps,
                key = { step -> step.id }
            ) { step ->
                StepArticlesColumn(
                    step = step,
                    articlesWithSources = articlesByStep[step] ?: emptyList(),
                    onArticleClick = onArticleClick,
                    onArticleLongClick = onArticleLongClick,
                    preferences = preferences,
                    modifier = Modifier
                        .width(responsive.size(450f))
                        .fillMaxHeight()
                )
            }
        }
    }
}

@Composable
internal fun StepArticlesColumn(
    step: ProductionStep,
    articlesWithSources: List<ArticleWithSourceOrders>,
    onArticleClick: (MobileKitchenOrder) -> Unit,
    onArticleLongClick: (MobileKitchenOrder) -> Unit,
    preferences: InterfacePreferences,
    modifier: Modifier = Modifier
) {
    val responsive = responsiveDimens()

    // The half-transparent surface lets the screen background show through the card.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = responsive.elevationSmall)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Column header
            StepArticlesColumnHeaderTop(
                step = step,
                articleCount = articlesWithSources.size
            )

            // Articles list
            StepArticlesList(
                articlesWithSources = articlesWithSources,
                step = step,
                onArticleClick = onArticleClick,
                onArticleLongClick = onArticleLongClick,
                preferences = preferences,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        }
    }
}

@Composable
private fun StepArticlesColumnHeaderTop(
    step: ProductionStep,
    articleCount: Int,
    modifier: Modifier = Modifier
) {
    // The header background takes the step's color.
    Box(modifier = modifier.fillMaxWidth()
        .background(step.color)) {
        StepHeaderTop(step, articleCount)
    }
}

@Composable
private fun StepArticlesList(
    articlesWithSources: List<ArticleWithSourceOrders>,
    step: ProductionStep,
    onArticleClick: (MobileKitchenOrder) -> Unit,
    onArticleLongClick: (MobileKitchenOrder) -> Unit,
    preferences: InterfacePreferences,
    modifier: Modifier = Modifier
) {
    val responsive = responsiveDimens()

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(responsive.paddingMedium),
        verticalArrangement = Arrangement.spacedBy(responsive.paddingMedium)
    ) {
        itemsIndexed(
            items = articlesWithSources,
            key = { index, articleWithSources ->
                val firstItemKeyId = articleWithSources.article.content?.firstOrNull()?.itemKeyId
                "step_${step.id}_article_${articleWithSources.article.orderId}_${firstItemKeyId}_idx_$index"
            }
        ) { _, articleWithSources ->
            StepArticleCard(
                order = articleWithSources.article,
                sourceOrders = articleWithSources.sourceOrders,
                onClick = { onArticleClick(articleWithSources.article) },
                onLongClick = { onArticleLongClick(articleWithSources.article) },
                preferences = preferences
            )
        }
    }
}

@Composable
internal fun StepArticleCard(
    order: MobileKitchenOrder,
    sourceOrders: List<MobileKitchenOrder>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    preferences: InterfacePreferences,
    modifier: Modifier = Modifier
) {
    // Rendered as a GroupedItemCard, passing the source orders of the merged article.
    GroupedItemCard(
        order = order,
        preferences = preferences,
        modifier = modifier.fillMaxWidth(),
        callbacks = GroupedItemCardCallbacks(onClick = onClick, onLongClick = onLongClick),
        sourceOrders = sourceOrders
    )
}

@Preview(showBackground = true, widthDp = 1200, heightDp = 800)
@Composable
private fun PreviewStepArticlesColumnView() {
    // The preview composes only the theme, with no columns inside it.
    AppTheme {
        // Preview would need dummy LiveData and config
    }
}
