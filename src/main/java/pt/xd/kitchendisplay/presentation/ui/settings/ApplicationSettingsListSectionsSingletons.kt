package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the application settings list sections.
internal object ApplicationSettingsListSectionsSingletons {
    /**
     * Each entry is created once, when the object loads, so every composition reuses the same
     * instance. lambda_1 alone takes a LazyItemScope receiver, so it fits only where lazy list
     * item content is expected.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt1.lambda_1
    /**
     * Field numbers do not follow the suffixes of the wrapped objects. Read the object named on
     * each line rather than assuming lambda_N wraps ApplicationSettingsListSectionsN.
     */
    internal val lambda_2: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt12.lambda_2
    internal val lambda_3: @Composable () -> Unit = { ApplicationSettingsListSections19() }
    internal val lambda_4: @Composable () -> Unit = { ApplicationSettingsListSections20() }
    internal val lambda_5: @Composable () -> Unit = { ApplicationSettingsListSections21() }
    internal val lambda_6: @Composable () -> Unit = { ApplicationSettingsListSections22() }
    internal val lambda_7: @Composable () -> Unit = { ApplicationSettingsListSections23() }
    internal val lambda_8: @Composable () -> Unit = { ApplicationSettingsListSections24() }
    internal val lambda_9: @Composable () -> Unit = { ApplicationSettingsListSections25() }
    internal val lambda_10: @Composable () -> Unit = { ApplicationSettingsListSections2() }
    internal val lambda_11: @Composable () -> Unit = ApplicationSettingsListSectionsLambda3.lambda11
    internal val lambda_12: @Composable () -> Unit = ApplicationSettingsListSectionsLambda4.lambda12
    internal val lambda_13: @Composable () -> Unit = ApplicationSettingsListSectionsLambda5.lambda13
    internal val lambda_14: @Composable () -> Unit = ApplicationSettingsListSectionsLambda6.lambda14
    internal val lambda_15: @Composable () -> Unit = ApplicationSettingsListSectionsLambda7.lambda15
    internal val lambda_16: @Composable () -> Unit = ApplicationSettingsListSectionsLambda8.lambda16
    internal val lambda_17: @Composable () -> Unit = ApplicationSettingsListSectionsLambda9.lambda17
    internal val lambda_18: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt10.lambda_18
    internal val lambda_19: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt11.lambda_19
    internal val lambda_20: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt13.lambda_20
    internal val lambda_21: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt14.lambda_21
    internal val lambda_22: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt15.lambda_22
    internal val lambda_23: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt16.lambda_23
    internal val lambda_24: @Composable () -> Unit = ComposableSingletonsApplicationSettingsListSectionsKt17.lambda_24
    internal val lambda_25: @Composable () -> Unit = { ApplicationSettingsListSections18() }
}
