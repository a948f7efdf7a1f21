/*
 * Collects the composable lambdas that the settings list rows use for their icons, title header
 * and loading indicator. The fields come in two forms. Some copy the lambda exposed as content by
 * another object. Others are lambdas built here that wrap a direct call to a composable function.
 * Both forms give the same no-argument composable type, apart from titleHeader.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the application settings list sections.
internal object ApplicationSettingsListSectionsSingletons {
    /**
     * Each entry is created once, when the object loads, so every composition reuses the same
     * instance. titleHeader alone takes a LazyItemScope receiver, so it fits only where lazy list
     * item content is expected.
     */
    internal val titleHeader: @Composable LazyItemScope.() -> Unit = ApplicationSettingsTitleHeader.content
    /**
     * The lambda is read from its own object when this object loads, so this field holds whatever
     * reference that object held at that moment.
     */
    internal val smartConnectIcon: @Composable () -> Unit = ApplicationSettingsSmartConnectIcon.content
    /**
     * This lambda is built here rather than copied, and it calls the composable with no arguments
     * each time it is invoked.
     */
    internal val disconnectIcon: @Composable () -> Unit = { ApplicationSettingsDisconnectIcon() }
    internal val managePrintersIcon: @Composable () -> Unit = { ApplicationSettingsManagePrintersIcon() }
    /**
     * This is a progress indicator rather than an icon, but it has the same no-argument shape, so
     * any slot that takes one of these icons can show it.
     */
    internal val loadingIndicator: @Composable () -> Unit = { ApplicationSettingsLoadingIndicator() }
    internal val loadDataIcon: @Composable () -> Unit = { ApplicationSettingsLoadDataIcon() }
    internal val clearAllDataIcon: @Composable () -> Unit = { ApplicationSettingsClearAllDataIcon() }
    internal val productionAreaIcon: @Composable () -> Unit = { ApplicationSettingsProductionAreaIcon() }
    internal val beepIcon: @Composable () -> Unit = { ApplicationSettingsBeepIcon() }
    internal val autoSelectIcon: @Composable () -> Unit = { ApplicationSettingsAutoSelectIcon() }
    /**
     * The fields from here to standardViewStepBehaviorIcon all use the copied content form.
     */
    internal val complementsIcon: @Composable () -> Unit = ApplicationSettingsComplementsIcon.content
    internal val alsoRemoveOriginalIcon: @Composable () -> Unit = ApplicationSettingsAlsoRemoveOriginalIcon.content
    internal val anulationActionIcon: @Composable () -> Unit = ApplicationSettingsAnulationActionIcon.content
    internal val transferActionIcon: @Composable () -> Unit = ApplicationSettingsTransferActionIcon.content
    internal val printingIcon: @Composable () -> Unit = ApplicationSettingsPrintingIcon.content
    internal val refreshTimeIcon: @Composable () -> Unit = ApplicationSettingsRefreshTimeIcon.content
    internal val colorArticlesIcon: @Composable () -> Unit = ApplicationSettingsColorArticlesIcon.content
    internal val modifierStylesIcon: @Composable () -> Unit = ApplicationSettingsModifierStylesIcon.content
    internal val completeOrderActionIcon: @Composable () -> Unit = ApplicationSettingsCompleteOrderActionIcon.content
    internal val demoModeIcon: @Composable () -> Unit = ApplicationSettingsDemoModeIcon.content
    internal val keyboardConfigurationIcon: @Composable () -> Unit = ApplicationSettingsKeyboardConfigurationIcon.content
    internal val supportIcon: @Composable () -> Unit = ApplicationSettingsSupportIcon.content
    internal val defaultViewIcon: @Composable () -> Unit = ApplicationSettingsDefaultViewIcon.content
    internal val standardViewStepBehaviorIcon: @Composable () -> Unit = ApplicationSettingsStandardViewStepBehaviorIcon.content
    /**
     * This entry goes back to the wrapping form and calls the composable with no arguments.
     */
    internal val languageIcon: @Composable () -> Unit = { ApplicationSettingsLanguageIcon() }
}
