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
 * These sixteen swatches are opaque ARGB values. The first is the fallback when a stored colour
 * cannot be read, and selection is marked by exact Color equality.
 */
private val StyleColors = listOf(
    Color(0xFFE0E0E0), Color(0xFFEF9A9A), Color(0xFFFFCC80), Color(0xFFFFF59D),
    Color(0xFFA5D6A7), Color(0xFF90CAF9), Color(0xFFCE93D8), Color(0xFFBCAAA4),
    Color(0xFF757575), Color(0xFFE53935), Color(0xFFFF9800), Color(0xFFFDD835),
    Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFF6D4C41),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModifierStylesSettingsScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val dimens = responsiveDimens()
    // collectAsState without an initial value needs StateFlows, so the screen always has a current
    // list and flag to draw.
    val rules by ModifierStylePreferencesManager.rulesFlow.collectAsState()
    val isEnabled by ModifierStylePreferencesManager.enabledFlow.collectAsState()
    var editingRule by remember { mutableStateOf<ModifierStyleRule?>(null) }

    // init runs once, after the first frame. Until then the screen shows whatever the two
    // StateFlows held beforehand.
    LaunchedEffect(Unit) {
        ModifierStylePreferencesManager.init(context)
    }

    // Full-screen rule editor
    if (editingRule != null) {
        // A rule counts as new when its name is empty and it has no conditions. The same test in
        // onSave picks addRule over updateRule, so the two checks must stay identical. A stored
        // rule that is edited back to no name and no keywords takes the addRule path.
        RuleEditorScreen(
            rule = editingRule!!,
            isNewRule = editingRule!!.name.isEmpty() && editingRule!!.conditions.isEmpty(),
            onBackClick = { editingRule = null },
            onSave = { updatedRule ->
                if (editingRule!!.name.isEmpty() && editingRule!!.conditions.isEmpty()) {
                    // A new rule is added once, on save. Backing out of the editor stores nothing.
                    ModifierStylePreferencesManager.addRule(context, updatedRule)
                } else {
                    ModifierStylePreferencesManager.updateRule(context, updatedRule)
                }
                editingRule = null
            },
            onDelete = {
                ModifierStylePreferencesManager.removeRule(context, editingRule!!.id)
                editingRule = null
            }
        )
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.modifier_styles)) },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(onClick = { editingRule = ModifierStyleRule.empty() }) {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    },
                )
            }
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = dimens.paddingMedium),
                verticalArrangement = Arrangement.spacedBy(dimens.paddingSmall)
            ) {
                item {
                    EnabledSwitch(
                        isEnabled = isEnabled,
                        onEnabledChange = { newValue ->
                            ModifierStylePreferencesManager.setEnabled(context, newValue)
                        }
                    )
                }

                // The placeholder is added in place of rule cards, under the master switch. The
                // switch stays visible even when the list is empty.
                if (rules.isEmpty()) {
                    item {
                        EmptyRulesPlaceholder(onAddClick = { editingRule = ModifierStyleRule.empty() })
                    }
                }

                items(rules) { rule ->
                    RuleCard(
                        rule = rule,
                        onEditClick = { editingRule = rule },
                        onToggleEnabled = { enabled ->
                            ModifierStylePreferencesManager.updateRule(context, rule.copy(isEnabled = enabled))
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun EnabledSwitch(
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
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.modifier_styles_enabled), fontSize = dimens.textLarge, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                Text(stringResource(R.string.modifier_styles_enabled_desc), fontSize = dimens.textMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Switch(checked = isEnabled, onCheckedChange = onEnabledChange)
        }
    }
}

@Composable
private fun EmptyRulesPlaceholder(onAddClick: () -> Unit) {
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

@Composable
private fun RuleCard(rule: ModifierStyleRule, onEditClick: () -> Unit, onToggleEnabled: (Boolean) -> Unit) {
    val dimens = responsiveDimens()
    // The parse runs again only when colorHex changes. Unparsable or missing values are drawn in
    // gray.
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
                Text(
                    text = rule.name.ifEmpty { stringResource(R.string.unnamed_rule) },
                    fontSize = dimens.textLarge,
                    color = ruleColor,
                    fontWeight = if (rule.isBold) FontWeight.Bold else FontWeight.Medium,
                    fontStyle = if (rule.isItalic) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (!rule.isEnabled) TextDecoration.LineThrough else null
                )
                // Only keyword conditions are counted. The line is hidden when there are none.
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
    // This state is seeded once from the rule with no remember key. Each opening starts fresh
    // because the editor leaves composition whenever editingRule is set back to null.
    var name by remember { mutableStateOf(rule.name) }
    // If the stored hex does not parse, the editor starts on the first palette colour, and saving
    // writes that colour. A colour that parses but is not in StyleColors gets no selection border
    // until a swatch is tapped.
    var selectedColor by remember { mutableStateOf(ModifierStyleResolver.parseColorHex(rule.colorHex)?.let { Color(it) } ?: StyleColors.first()) }
    var isBold by remember { mutableStateOf(rule.isBold) }
    var isItalic by remember { mutableStateOf(rule.isItalic) }
    var fontSizeMultiplier by remember { mutableFloatStateOf(rule.fontSizeMultiplier) }
    // Only KEYWORD conditions are lifted into editable items. Each keeps its condition id, so a
    // saved rule reuses the same ids.
    var keywords by remember { mutableStateOf(rule.conditions.filter { it.type == ConditionType.KEYWORD }.map { KeywordItem(it.id, it.text, it.matchType) }) }
    var productTypeIds by remember { mutableStateOf(rule.productTypeIds) }
    var showAddKeywordDialog by remember { mutableStateOf(false) }
    var editingKeyword by remember { mutableStateOf<KeywordItem?>(null) }
    var showProductTypePickerDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = name.ifEmpty { stringResource(R.string.unnamed_rule) }, color = selectedColor) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (!isNewRule) {
                        IconButton(onClick = onDelete) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                },
            )
        },
        bottomBar = {
            Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 8.dp) {
                // Save always builds the rule from the current editor state, even when nothing
                // changed.
                Button(
                    onClick = {
                        onSave(
                            rule.copy(
                                name = name,
                                colorHex = String.format("#%08X", selectedColor.toArgb()),
                                isBold = isBold,
                                isItalic = isItalic,
                                fontSizeMultiplier = fontSizeMultiplier,
                                conditions = keywords.map {
                                    // Conditions are rebuilt from the keyword list alone.
                                    // Conditions of any other type are not loaded into the editor
                                    // and are not written back.
                                    ModifierStyleCondition(id = it.id, type = ConditionType.KEYWORD, text = it.text, matchType = it.matchType)
                                },
                                productTypeIds = productTypeIds,
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(dimens.paddingMedium)
                ) {
                    Text(stringResource(R.string.save))
                }
            }
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = dimens.paddingLarge),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingLarge)
        ) {
            item {
                Column {
                    SectionHeader(stringResource(R.string.rule_name))
                    Spacer(modifier = Modifier.height(dimens.paddingSmall))
                    OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            }
            item {
                Column {
                    SectionHeader(stringResource(R.string.rule_color))
                    Spacer(modifier = Modifier.height(dimens.paddingSmall))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall)) {
                        items(StyleColors) { color ->
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .border(
                                        width = 2.dp,
                                        color = if (color == selectedColor) MaterialTheme.colorScheme.onSurface else Color.Transparent,
                                        shape = CircleShape
                                    )
                                    .clickable { selectedColor = color }
                            )
                        }
                    }
                }
            }
            item {
                Column {
                    SectionHeader(stringResource(R.string.rule_style))
                    Spacer(modifier = Modifier.height(dimens.paddingSmall))
                    Row(horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall)) {
                        StyleToggleButton(text = "B", isSelected = isBold, onClick = { isBold = !isBold }, fontWeight = FontWeight.Bold)
                        StyleToggleButton(text = "I", isSelected = isItalic, onClick = { isItalic = !isItalic }, fontStyle = FontStyle.Italic)
                    }
                }
            }
            // Keywords section
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SectionHeader(stringResource(R.string.keywords))
                    TextButton(onClick = { showAddKeywordDialog = true }) {
                        Text(stringResource(R.string.add_keyword))
                    }
                }
            }
            // Rows are keyed by keyword id so that each row's own dropdown state follows its
            // keyword when items are removed or edited. Ids must stay unique within the list.
            items(keywords, key = { it.id }) { keyword ->
                KeywordRow(
                    keyword = keyword,
                    onEdit = { editingKeyword = keyword },
                    onMatchTypeChange = { type ->
                        keywords = keywords.map { if (it.id == keyword.id) it.copy(matchType = type) else it }
                    },
                    onDelete = { keywords = keywords.filter { it.id != keyword.id } }
                )
            }
            item {
                Column {
                    SectionHeader(stringResource(R.string.product_types))
                    Spacer(modifier = Modifier.height(dimens.paddingSmall))
                    OutlinedButton(onClick = { showProductTypePickerDialog = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.select_product_types))
                    }
                }
            }
        }
    }
    if (showAddKeywordDialog) {
        KeywordEditorDialog(
            keyword = null,
            onDismiss = { showAddKeywordDialog = false },
            onSave = { text, matchType ->
                keywords = keywords + KeywordItem(UUID.randomUUID().toString(), text, matchType)
                showAddKeywordDialog = false
            },
        )
    }

    // Only one keyword is edited at a time. Clearing editingKeyword removes the dialog.
    editingKeyword?.let { kw ->
        KeywordEditorDialog(
            keyword = kw,
            onDismiss = { editingKeyword = null },
            onSave = { text, matchType ->
                keywords = keywords.map { if (it.id == kw.id) it.copy(text = text, matchType = matchType) else it }
                editingKeyword = null
            }
        )
    }

    if (showProductTypePickerDialog) {
        MultiSelectPickerDialog(
            title = stringResource(R.string.select_product_types),
            options = ModifierStyleProductTypes.selectableTypeIds.map { id ->
                id to productTypeLabel(id)
            },
            selectedIds = productTypeIds,
            onDismiss = { showProductTypePickerDialog = false },
            onConfirm = { selectedIds ->
                productTypeIds = selectedIds
                showProductTypePickerDialog = false
            },
        )
    }
}

@Composable
private fun SectionHeader(text: String) {
    val dimens = responsiveDimens()
    // uppercase() uses the default locale's rules.
    Text(text = text.uppercase(), fontSize = dimens.textSmall, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
}

@Composable
private fun StyleToggleButton(text: String, isSelected: Boolean, onClick: () -> Unit, fontWeight: FontWeight = FontWeight.Normal, fontStyle: FontStyle = FontStyle.Normal) {
    val dimens = responsiveDimens()
    Box(
        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(if (isSelected) Palette.blue700 else MaterialTheme.colorScheme.surfaceVariant).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, fontSize = dimens.textLarge, color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = fontWeight, fontStyle = fontStyle)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun KeywordRow(keyword: KeywordItem, onEdit: () -> Unit, onMatchTypeChange: (MatchType) -> Unit, onDelete: () -> Unit) {
    val dimens = responsiveDimens()
    var expanded by remember { mutableStateOf(false) }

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
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                Text(
                    text = keyword.matchType.name,
                    modifier = Modifier.menuAnchor().padding(horizontal = dimens.paddingSmall),
                    fontSize = dimens.textMedium
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Every MatchType entry is offered, shown by its raw enum name.
                    MatchType.entries.forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.name) },
                            onClick = {
                                onMatchTypeChange(type)
                                expanded = false
                            }
                        )
                    }
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}

@Composable
private fun KeywordEditorDialog(keyword: KeywordItem?, onDismiss: () -> Unit, onSave: (String, MatchType) -> Unit) {
    // The fields are seeded once. Each opening composes a fresh dialog because the caller removes
    // it on save or dismiss.
    var text by remember { mutableStateOf(keyword?.text ?: "") }
    var matchType by remember { mutableStateOf(keyword?.matchType ?: MatchType.CONTAINS) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(text, matchType) }, enabled = text.isNotBlank()) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(if (keyword == null) stringResource(R.string.add_keyword) else stringResource(R.string.edit_keyword)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.keyword)) },
                    placeholder = { Text(stringResource(R.string.keyword_hint)) },
                    singleLine = true
                )
                // This dialog offers only CONTAINS and EXACT, while the row dropdown lists every
                // MatchType entry.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = matchType == MatchType.CONTAINS, onClick = { matchType = MatchType.CONTAINS }, label = { Text(MatchType.CONTAINS.name) })
                    FilterChip(selected = matchType == MatchType.EXACT, onClick = { matchType = MatchType.EXACT }, label = { Text(MatchType.EXACT.name) })
                }
            }
        },
    )
}

@Composable
private fun MultiSelectPickerDialog(
    title: String,
    options: List<Pair<Int, String>>,
    selectedIds: List<Int>,
    onDismiss: () -> Unit,
    onConfirm: (List<Int>) -> Unit,
) {
    // The working selection resets whenever the caller's selection or the options change. Both
    // keys are lists, compared by value. toSet drops duplicate ids and keeps first-seen order, so
    // the confirmed list holds the earlier ids in their old order, followed by newly checked ids
    // in click order.
    var pendingSelection by remember(selectedIds, options) { mutableStateOf(selectedIds.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(pendingSelection.toList()) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(title) },
        text = {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(options) { option ->
                    val (id, label) = option
                    val checked = id in pendingSelection
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The row click toggles from checked as read in this composition. The
                            // Checkbox sets the state from the value it reports, so both paths
                            // agree.
                            pendingSelection = if (checked) pendingSelection - id else pendingSelection + id
                        }, verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(label, modifier = Modifier.weight(1f))
                        Checkbox(checked = checked, onCheckedChange = { newChecked -> pendingSelection = if (newChecked) pendingSelection + id else pendingSelection - id })
                    }
                }
            }
        },
    )
}
