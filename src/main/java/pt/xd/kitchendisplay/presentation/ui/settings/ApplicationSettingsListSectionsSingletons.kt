package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the application settings list sections.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ApplicationSettingsListSectionsKt` {
    /**
     * Each entry wraps a stateless lambda object once, so every composition reuses the same
     * instance, and callers whose only argument is this lambda can be skipped. The integer is the
     * group key the runtime uses to match the lambda between recompositions; changing it makes the
     * runtime treat the lambda as a new group. false creates the instance untracked, which suits
     * bodies that read no state of their own. lambda_1 alone takes a LazyItemScope receiver, so it
     * fits only where lazy list item content is expected. The unchecked casts narrow each instance
     * to the function type its callers invoke.
     */
    internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(384960394, false, ApplicationSettingsListSectionsLambda1) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Field numbers do not follow the suffixes of the wrapped objects. Read the object named on
     * each line rather than assuming lambda_N wraps ApplicationSettingsListSectionsLambdaN.
     */
    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-942457027, false, ApplicationSettingsListSectionsLambda12) as Function2<Composer, Int, Unit>
    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(279306278, false, ApplicationSettingsListSectionsLambda19) as Function2<Composer, Int, Unit>
    internal var lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1377801979, false, ApplicationSettingsListSectionsLambda20) as Function2<Composer, Int, Unit>
    internal var lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-506828543, false, ApplicationSettingsListSectionsLambda21) as Function2<Composer, Int, Unit>
    internal var lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1101645588, false, ApplicationSettingsListSectionsLambda22) as Function2<Composer, Int, Unit>
    internal var lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1319782119, false, ApplicationSettingsListSectionsLambda23) as Function2<Composer, Int, Unit>
    internal var lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-410300386, false, ApplicationSettingsListSectionsLambda24) as Function2<Composer, Int, Unit>
    internal var lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1853645280, false, ApplicationSettingsListSectionsLambda25) as Function2<Composer, Int, Unit>
    internal var lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-919744345, false, ApplicationSettingsListSectionsLambda2) as Function2<Composer, Int, Unit>
    internal var lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1427510288, false, ApplicationSettingsListSectionsLambda3) as Function2<Composer, Int, Unit>
    internal var lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1453188398, false, ApplicationSettingsListSectionsLambda4) as Function2<Composer, Int, Unit>
    internal var lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1685343255, false, ApplicationSettingsListSectionsLambda5) as Function2<Composer, Int, Unit>
    internal var lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(567162742, false, ApplicationSettingsListSectionsLambda6) as Function2<Composer, Int, Unit>
    internal var lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(288941145, false, ApplicationSettingsListSectionsLambda7) as Function2<Composer, Int, Unit>
    internal var lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1135142116, false, ApplicationSettingsListSectionsLambda8) as Function2<Composer, Int, Unit>
    internal var lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1920207783, false, ApplicationSettingsListSectionsLambda9) as Function2<Composer, Int, Unit>
    internal var lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-107377454, false, ApplicationSettingsListSectionsLambda10) as Function2<Composer, Int, Unit>
    internal var lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(76608561, false, ApplicationSettingsListSectionsLambda11) as Function2<Composer, Int, Unit>
    internal var lambda_20: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1050303505, false, ApplicationSettingsListSectionsLambda13) as Function2<Composer, Int, Unit>
    internal var lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1408949700, false, ApplicationSettingsListSectionsLambda14) as Function2<Composer, Int, Unit>
    internal var lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1964661880, false, ApplicationSettingsListSectionsLambda15) as Function2<Composer, Int, Unit>
    internal var lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-831071198, false, ApplicationSettingsListSectionsLambda16) as Function2<Composer, Int, Unit>
    internal var lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(873274606, false, ApplicationSettingsListSectionsLambda17) as Function2<Composer, Int, Unit>
    internal var lambda_25: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-203352560, false, ApplicationSettingsListSectionsLambda18) as Function2<Composer, Int, Unit>
}
