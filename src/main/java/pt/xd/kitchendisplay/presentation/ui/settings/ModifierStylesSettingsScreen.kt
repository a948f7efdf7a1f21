/*
 * Shows the modifier style rules: a list with a master on/off switch and a full-screen editor for
 * one rule. Rules and the enabled flag come from flows in ModifierStylePreferencesManager,
 * collected as Compose state. The nullable editingRule state picks which view is drawn. The editor
 * keeps its own working copy of each rule field, changes it through keyword and product-type
 * dialogs, and passes the finished rule back to the caller, which writes it through the manager.
 * The manager is initialised once from a launched effect after the screen first composes.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatColorText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.modifierstyle.ConditionType
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleCondition
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleProductTypes
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleResolver
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule
import pt.xd.kitchendisplay.presentation.modifierstyle.productTypeLabel
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import java.util.UUID

/**
 * Sixteen ARGB colour literals for the style palette; the rule editor falls back to the first
 * entry when a rule's stored hex fails to parse.
 */
internal val StyleColors = listOf(
    Color(0xFFE0E0E0), Color(0xFFEF9A9A), Color(0xFFFFCC80), Color(0xFFFFF59D),
    Color(0xFFA5D6A7), Color(0xFF90CAF9), Color(0xFFCE93D8), Color(0xFFBCAAA4),
    Color(0xFF757575), Color(0xFFE53935), Color(0xFFFF9800), Color(0xFFFDD835),
    Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFF6D4C41),
)

/**
 * Root of the screen: the editor is shown when editingRule holds a rule, otherwise the list. Every
 * editor callback (back, save, delete) ends by setting editingRule to null, which takes the editor
 * out of composition and brings the list back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModifierStylesSettingsScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val dimens = responsiveDimens()
    // Both flows are kept as State objects rather than read with .value, so the remembered list
    // content below can read the current rules and flag each time it runs.
    val rules = ModifierStylePreferencesManager.rulesFlow.collectAsState()
    val isEnabled = ModifierStylePreferencesManager.enabledFlow.collectAsState()
    // Null means the list is shown; a non-null value is the rule open in the editor, whether new
    // or existing.
    val editingRule = remember { mutableStateOf<ModifierStyleRule?>(null) }

    // Keyed on Unit, so init runs once per entry into composition and only after the first frame,
    // which renders whatever the flows already hold.
    LaunchedEffect(Unit) {
        ModifierStylePreferencesManager.init(context)
    }

    // Full-screen rule editor
    val rule = editingRule.value
    if (rule != null) {
        // A rule counts as new purely by content: an empty name and no conditions of any type. A
        // blank rule with one keyword condition is treated as existing, so saving it calls
        // updateRule rather than addRule.
        val isNewRule = rule.name.isEmpty() && rule.conditions.isEmpty()
        // onDelete removes by the id of the rule as it was opened, not by the edited copy, so
        // edits made in the editor have no effect on which rule is deleted.
        RuleEditorScreen(
            rule = rule,
            isNewRule = isNewRule,
            onBackClick = { editingRule.value = null },
            onSave = { updatedRule ->
                if (isNewRule) {
                    // context is handed to the manager on every write, the same way it is for
                    // removeRule.
                    ModifierStylePreferencesManager.addRule(context, updatedRule)
                } else {
                    ModifierStylePreferencesManager.updateRule(context, updatedRule)
                }
                editingRule.value = null
            },
            onDelete = {
                ModifierStylePreferencesManager.removeRule(context, rule.id)
                editingRule.value = null
            }
        )
    } else {
        // The content lambda is cached and rebuilt only when context or dimens change. It still
        // shows later rule and flag changes because it gets the State holders and editingRule
        // rather than their current values.
        val listContent = remember(context, dimens) {
            ModifierStylesSettingsLazyContent(isEnabled, context, dimens, rules, editingRule)
        }
        // Helpers such as BackNavigationIcon and TopBarActions return composable lambdas that are
        // called in place; the actions one is given this so it runs inside the app bar's RowScope.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.modifier_styles)) },
                    navigationIcon = { BackNavigationIcon(onBackClick)() },
                    actions = { TopBarActions(editingRule)(this) },
                )
            }
        ) { paddingValues ->
            // The master switch stays on top; with no rules the placeholder takes the place of the
            // rule cards.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = dimens.paddingMedium),
                verticalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
                content = listContent
            )
        }
    }
}

/**
 * Stateless card: it shows isEnabled and reports each toggle through onEnabledChange, leaving
 * storage to the caller.
 */
@Composable
internal fun EnabledSwitch(
    isEnabled: Boolean,
    onEnabledChange: (Boolean) -> Unit
) {
    val dimens = responsiveDimens()
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(dimens.cornerMedium)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(dimens.paddingMedium),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the title and description take the leftover width and wrap, so the
            // switch keeps its full size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.modifier_styles_enabled), fontSize = dimens.textLarge, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                Text(stringResource(R.string.modifier_styles_enabled_desc), fontSize = dimens.textMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Switch(checked = isEnabled, onCheckedChange = onEnabledChange)
        }
    }
}

/**
 * Shown in place of rule cards when no rules exist; the only action is onAddClick, supplied by the
 * caller.
 */
@Composable
internal fun EmptyRulesPlaceholder(onAddClick: () -> Unit) {
    val dimens = responsiveDimens()
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = dimens.paddingXLarge),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.FormatColorText,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
        Spacer(modifier = Modifier.height(dimens.paddingMedium))
        Text(stringResource(R.string.no_modifier_styles), fontSize = dimens.textLarge, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(modifier = Modifier.height(dimens.paddingSmall))
        Text(stringResource(R.string.no_modifier_styles_desc), fontSize = dimens.textMedium, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
        Spacer(modifier = Modifier.height(dimens.paddingLarge))
        Button(onClick = onAddClick) {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(dimens.paddingSmall))
            Text(stringResource(R.string.add_first_rule))
        }
    }
}

/**
 * One clickable card per rule: tapping anywhere opens the editor through onEditClick, while the
 * switch reports enable changes separately through onToggleEnabled.
 */
@Composable
internal fun RuleCard(rule: ModifierStyleRule, onEditClick: () -> Unit, onToggleEnabled: (Boolean) -> Unit) {
    val dimens = responsiveDimens()
    // Parsing reruns only when colorHex changes. A hex that parseColorHex cannot read yields null,
    // and the swatch and name fall back to gray.
    val ruleColor = remember(rule.colorHex) {
        ModifierStyleResolver.parseColorHex(rule.colorHex)?.let { Color(it) } ?: Color.Gray
    }

    Card(
        modifier = Modifier.fillMaxWidth().clickable { onEditClick() },
        shape = RoundedCornerShape(dimens.cornerMedium)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(dimens.paddingMedium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(ruleColor))
            Spacer(modifier = Modifier.width(dimens.paddingMedium))
            Column(modifier = Modifier.weight(1f)) {
                // The name is previewed in the rule's own colour, weight and italic setting; a
                // disabled rule is struck through, and an empty name shows the unnamed-rule
                // string.
                Text(
                    text = rule.name.ifEmpty { stringResource(R.string.unnamed_rule) },
                    fontSize = dimens.textLarge,
                    color = ruleColor,
                    fontWeight = if (rule.isBold) FontWeight.Bold else FontWeight.Medium,
                    fontStyle = if (rule.isItalic) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (!rule.isEnabled) TextDecoration.LineThrough else null
                )
                // Only KEYWORD conditions are counted, so a rule whose conditions are all of other
                // types shows no count line. The label is a literal chosen by count: 1 gives "1
                // palavra-chave", 3 gives "3 palavras-chave".
                val keywordCount = rule.conditions.count { it.type == ConditionType.KEYWORD }
                if (keywordCount > 0) {
                    Text(
                        text = "$keywordCount ${if (keywordCount == 1) "palavra-chave" else "palavras-chave"}",
                        fontSize = dimens.textMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Switch(checked = rule.isEnabled, onCheckedChange = onToggleEnabled, modifier = Modifier.padding(horizontal = dimens.paddingSmall))
        }
    }
}

/**
 * Editor for a single rule. Every field is copied into its own remembered state when the editor
 * first composes, and the dialogs and the list content change only those copies.
 * RuleEditorSaveButton builds the rule that goes to onSave from the copies, so nothing is
 * persisted until Save is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RuleEditorScreen(
    rule: ModifierStyleRule,
    isNewRule: Boolean,
    onBackClick: () -> Unit,
    onSave: (ModifierStyleRule) -> Unit,
    onDelete: () -> Unit,
) {
    val dimens = responsiveDimens()
    // The remember calls have no keys, so a different rule passed in while the editor stays
    // composed would not reseed these fields; a fresh rule is only loaded after editingRule goes
    // null and back.
    val name = remember { mutableStateOf(rule.name) }
    // Falls back to the first palette colour when the stored hex cannot be parsed, so the editor
    // always starts with a colour selected.
    val selectedColor = remember { mutableStateOf(ModifierStyleResolver.parseColorHex(rule.colorHex)?.let { Color(it) } ?: StyleColors.first()) }
    val isBold = remember { mutableStateOf(rule.isBold) }
    val isItalic = remember { mutableStateOf(rule.isItalic) }
    val fontSizeMultiplier = remember { mutableFloatStateOf(rule.fontSizeMultiplier) }
    // Only KEYWORD conditions are loaded into the editable keyword list, keeping each condition's
    // id, text and match type.
    val keywords = remember { mutableStateOf(rule.conditions.filter { it.type == ConditionType.KEYWORD }.map { KeywordItem(it.id, it.text, it.matchType) }) }
    val productTypeIds = remember { mutableStateOf(rule.productTypeIds) }
    val showAddKeywordDialog = remember { mutableStateOf(false) }
    val editingKeyword = remember { mutableStateOf<KeywordItem?>(null) }
    val showProductTypePickerDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RuleEditorTitle(name, selectedColor) },
                navigationIcon = { BackNavigationIcon(onBackClick)() },
                actions = { RuleEditorDeleteButton(isNewRule, onDelete) },
            )
        },
        bottomBar = {
            Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 8.dp) {
                // Save builds the rule from the current editor state, even when nothing changed.
                RuleEditorSaveButton(
                    dimens = dimens,
                    onSave = onSave,
                    rule = rule,
                    selectedColor = selectedColor,
                    keywords = keywords,
                    name = name,
                    isBold = isBold,
                    isItalic = isItalic,
                    fontSizeMultiplier = fontSizeMultiplier,
                    productTypeIds = productTypeIds,
                )
            }
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = dimens.paddingLarge),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingLarge),
            content = RuleEditorListContent(
                dimens = dimens,
                name = name,
                selectedColor = selectedColor,
                isBold = isBold,
                isItalic = isItalic,
                fontSizeMultiplier = fontSizeMultiplier,
                showAddKeywordDialog = showAddKeywordDialog,
                keywords = keywords,
                editingKeyword = editingKeyword,
                showProductTypePickerDialog = showProductTypePickerDialog,
                productTypeIds = productTypeIds,
            )
        )
    }
    // Adding gives the keyword a random UUID string as its id and appends it, so new keywords show
    // last and edits later find it by that id.
    if (showAddKeywordDialog.value) {
        KeywordEditorDialog(
            keyword = null,
            onDismiss = { showAddKeywordDialog.value = false },
            onSave = { text, matchType ->
                keywords.value = keywords.value + KeywordItem(UUID.randomUUID().toString(), text, matchType)
                showAddKeywordDialog.value = false
            },
        )
    }

    // Editing replaces the entry whose id matches the keyword that opened the dialog, keeping its
    // place in the list; other entries are left as they are.
    editingKeyword.value?.let { kw ->
        KeywordEditorDialog(
            keyword = kw,
            onDismiss = { editingKeyword.value = null },
            onSave = { text, matchType ->
                keywords.value = keywords.value.map { if (it.id == kw.id) it.copy(text = text, matchType = matchType) else it }
                editingKeyword.value = null
            }
        )
    }

    // Options are every selectable type id paired with its display label. Confirming replaces
    // productTypeIds with the picked list, and dismissing leaves it unchanged.
    if (showProductTypePickerDialog.value) {
        MultiSelectPickerDialog(
            title = stringResource(R.string.select_product_types),
            options = ModifierStyleProductTypes.selectableTypeIds.map { id ->
                id to productTypeLabel(id)
            },
            selectedIds = productTypeIds.value,
            onDismiss = { showProductTypePickerDialog.value = false },
            onConfirm = { selectedIds ->
                productTypeIds.value = selectedIds
                showProductTypePickerDialog.value = false
            },
        )
    }
}

/**
 * Section titles are upper-cased with Kotlin's locale-invariant uppercase() and drawn small with
 * 1sp letter spacing.
 */
@Composable
internal fun SectionHeader(text: String) {
    val dimens = responsiveDimens()
    Text(text = text.uppercase(), fontSize = dimens.textSmall, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
}

/**
 * Fixed 48dp square toggle: selected shows a blue background with white text, unselected uses the
 * surface-variant colours. The weight and style parameters let the label preview bold or italic.
 */
@Composable
internal fun StyleToggleButton(text: String, isSelected: Boolean, onClick: () -> Unit, fontWeight: FontWeight = FontWeight.Normal, fontStyle: FontStyle = FontStyle.Normal) {
    val dimens = responsiveDimens()
    Box(
        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(if (isSelected) Palette.blue700 else MaterialTheme.colorScheme.surfaceVariant).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, fontSize = dimens.textLarge, color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = fontWeight, fontStyle = fontStyle)
    }
}

/**
 * One keyword entry: the text, an edit button, a match-type dropdown and a delete button. All
 * changes go out through callbacks; the row keeps no keyword state itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun KeywordRow(keyword: KeywordItem, onEdit: () -> Unit, onMatchTypeChange: (MatchType) -> Unit, onDelete: () -> Unit) {
    val dimens = responsiveDimens()
    // Each row remembers its own dropdown open state, so opening one row's menu does not affect
    // the others.
    val expanded = remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(dimens.cornerMedium)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = keyword.text, modifier = Modifier.weight(1f), fontSize = dimens.textLarge, color = MaterialTheme.colorScheme.primary, fontStyle = FontStyle.Italic)
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            // Dropdown
            ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = SetExpandedChange(expanded)) {
                // KeywordRowDropdown returns a function on the menu box scope, called with this so
                // the menu can use that scope's anchoring.
                KeywordRowDropdown(expanded, keyword, dimens, onMatchTypeChange)(this)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}

/**
 * keyword == null means add mode, with an empty text field and CONTAINS preselected; otherwise the
 * fields start from the given keyword. Both values are seeded once when the dialog enters
 * composition.
 */
@Composable
private fun KeywordEditorDialog(keyword: KeywordItem?, onDismiss: () -> Unit, onSave: (String, MatchType) -> Unit) {
    val text = remember { mutableStateOf(keyword?.text ?: "") }
    val matchType = remember { mutableStateOf(keyword?.matchType ?: MatchType.CONTAINS) }
    // OK stays disabled while the text is empty or only whitespace, so a blank keyword cannot be
    // saved from this dialog; Cancel and an outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = SaveKeywordClick(onSave, text, matchType), enabled = text.value.isNotBlank()) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(if (keyword == null) stringResource(R.string.add_keyword) else stringResource(R.string.edit_keyword)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = KeywordTextChange(text),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.keyword)) },
                    placeholder = { Text(stringResource(R.string.keyword_hint)) },
                    singleLine = true
                )
                // This dialog offers CONTAINS and EXACT, the same two the row dropdown lists.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = matchType.value == MatchType.CONTAINS, onClick = SetContainsMatchType(matchType), label = { Text(MatchType.CONTAINS.name) })
                    FilterChip(selected = matchType.value == MatchType.EXACT, onClick = SetExactMatchType(matchType), label = { Text(MatchType.EXACT.name) })
                }
            }
        },
    )
}

/**
 * Picks any subset of options, given as id and label pairs. The working selection is held as a
 * set, so a repeated id in selectedIds counts once. Cancel or an outside tap drops the pending
 * changes, because only confirm calls onConfirm.
 */
@Composable
private fun MultiSelectPickerDialog(
    title: String,
    options: List<Pair<Int, String>>,
    selectedIds: List<Int>,
    onDismiss: () -> Unit,
    onConfirm: (List<Int>) -> Unit,
) {
    // The working selection resets whenever the caller's selection or the options change. Both
    // keys are lists, compared by value. The confirmed list is sorted by id.
    val pendingSelection = remember(selectedIds, options) { mutableStateOf(selectedIds.toSet()) }
    // The option list is capped at 360dp of height and scrolls inside the dialog when there are
    // more options than fit.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = MultiSelectPickerConfirmAction(onConfirm, pendingSelection)) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(title) },
        text = {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = MultiSelectPickerOptionsContent(options, pendingSelection)
            )
        },
    )
}
