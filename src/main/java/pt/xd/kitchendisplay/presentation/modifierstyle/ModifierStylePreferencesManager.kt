/*
 * Keeps the modifier style rules and an on/off switch in encrypted shared preferences, storing the
 * rules as one JSON array and mirroring both values in state flows for observers. init must run
 * first to load stored values into the flows; until then the rules read as empty and the switch as
 * on. Every rule or condition edit reads the list back from storage, changes a mutable copy and
 * hands it to saveRules, which writes it and then publishes that same list to rulesFlow.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.utils.SecurePreferences

object ModifierStylePreferencesManager {
    
    private const val KEY_RULES = "modifier_style_rules"
    private const val KEY_ENABLED = "modifier_styles_enabled"
    
    private val gson = Gson()
    
    /**
     * Stays empty until init or a save runs; loadRules does not refresh it.
     */
    private val _rulesFlow = MutableStateFlow<List<ModifierStyleRule>>(emptyList())
    val rulesFlow: StateFlow<List<ModifierStyleRule>> = _rulesFlow.asStateFlow()
    
    private val _enabledFlow = MutableStateFlow(true)
    val enabledFlow: StateFlow<Boolean> = _enabledFlow.asStateFlow()
    
    /**
     * Resolves against the application context, so any Context may be passed in.
     */
    private fun getPreferences(context: Context) = 
        SecurePreferences.getEncryptedPreferences(context.applicationContext)
    
    fun init(context: Context) {
        val prefs = getPreferences(context)
        _rulesFlow.value = loadRulesInternal(prefs)
        _enabledFlow.value = prefs.getBoolean(KEY_ENABLED, true)
    }
    
    /**
     * Reads storage directly rather than enabledFlow, and defaults to true when nothing is stored.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = getPreferences(context)
        return prefs.getBoolean(KEY_ENABLED, true)
    }
    
    fun setEnabled(context: Context, enabled: Boolean) {
        val prefs = getPreferences(context)
        // apply commits asynchronously, while the flow below changes at once.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        _enabledFlow.value = enabled
    }
    
    fun loadRules(context: Context): List<ModifierStyleRule> {
        val prefs = getPreferences(context)
        return loadRulesInternal(prefs)
    }
    
    private fun loadRulesInternal(prefs: SharedPreferences): List<ModifierStyleRule> {
        // A missing key, a JSON null or any parse error all yield an empty list.
        val json = prefs.getString(KEY_RULES, null) ?: return emptyList()
        return try {
            // The TypeToken keeps the List element type, which a plain class lookup would lose to
            // erasure.
            val type = object : TypeToken<List<ModifierStyleRule>>() {}.type
            gson.fromJson<List<ModifierStyleRule>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    fun saveRules(context: Context, rules: List<ModifierStyleRule>) {
        val json = gson.toJson(rules)
        val prefs = getPreferences(context)
        prefs.edit().putString(KEY_RULES, json).apply()
        _rulesFlow.value = rules
    }
    
    /**
     * Appends at the end without checking whether the id already exists.
     */
    fun addRule(context: Context, rule: ModifierStyleRule) {
        val rules = loadRules(context).toMutableList()
        rules.add(rule)
        saveRules(context, rules)
    }
    
    fun updateRule(context: Context, updatedRule: ModifierStyleRule) {
        val rules = loadRules(context).toMutableList()
        // With no rule of that id, nothing is saved or published.
        val index = rules.indexOfFirst { it.id == updatedRule.id }
        if (index >= 0) {
            rules[index] = updatedRule
            saveRules(context, rules)
        }
    }
    
    fun removeRule(context: Context, ruleId: String) {
        val rules = loadRules(context).toMutableList()
        rules.removeAll { it.id == ruleId }
        // Saves and publishes even when no rule matched.
        saveRules(context, rules)
    }
    
    /**
     * Both indices refer to the stored list. For example, [A, B, C] moved from 0 to 2 becomes [B,
     * C] and then [B, C, A]. Any out-of-range index leaves storage untouched.
     */
    fun moveRule(context: Context, fromIndex: Int, toIndex: Int) {
        val rules = loadRules(context).toMutableList()
        if (fromIndex >= 0 && fromIndex < rules.size && toIndex >= 0 && toIndex < rules.size) {
            val item = rules.removeAt(fromIndex)
            rules.add(toIndex, item)
            saveRules(context, rules)
        }
    }
    
    fun addConditionToRule(context: Context, ruleId: String, condition: ModifierStyleCondition) {
        val rules = loadRules(context).toMutableList()
        val index = rules.indexOfFirst { it.id == ruleId }
        if (index >= 0) {
            val rule = rules[index]
            val updatedConditions = rule.conditions + condition
            rules[index] = rule.copy(conditions = updatedConditions)
            saveRules(context, rules)
        }
    }
    
    fun updateConditionInRule(context: Context, ruleId: String, conditionId: String, updatedCondition: ModifierStyleCondition) {
        val rules = loadRules(context).toMutableList()
        val index = rules.indexOfFirst { it.id == ruleId }
        if (index >= 0) {
            val rule = rules[index]
            // Replaces every condition carrying conditionId, not just the first one.
            val updatedConditions = rule.conditions.map {
                if (it.id == conditionId) updatedCondition else it
            }
            rules[index] = rule.copy(conditions = updatedConditions)
            saveRules(context, rules)
        }
    }
    
    fun removeConditionFromRule(context: Context, ruleId: String, conditionId: String) {
        val rules = loadRules(context).toMutableList()
        val index = rules.indexOfFirst { it.id == ruleId }
        if (index >= 0) {
            val rule = rules[index]
            // Drops all conditions with that id, and the rule is saved even if none matched.
            val updatedConditions = rule.conditions.filter { it.id != conditionId }
            rules[index] = rule.copy(conditions = updatedConditions)
            saveRules(context, rules)
        }
    }
    
    fun clearAllRules(context: Context) {
        saveRules(context, emptyList())
    }
}
