/*
 * Builds a fixed set of composable lambda singletons once and shares them, so a caller can
 * reference a stored instance instead of allocating a new lambda on every composition. Every entry
 * wraps a block through composableLambdaInstance, with its own integer key and tracking switched
 * off. The result is then cast to the function shape its caller invokes: a plain content slot
 * taking the Composer and an Int, or a receiver form that takes RowScope or LazyItemScope first.
 * All entries are created together when the object is first accessed, in declaration order.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts below change the returned lambda object into generic function types whose parameters
 * are erased at runtime, so the compiler cannot check them and would warn on every line.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$InterfaceSettingsScreenKt` {
    /**
     * In the two-argument shape, the Composer is the active composer and the Int carries Compose's
     * change flags for the call. Passing false turns tracking off, which suits a block that is
     * built once and never replaced.
     */
    internal val lambda_1 = composableLambdaInstance(753861270, false, InterfaceSettingsScreen1) as Function2<Composer, Int, Unit>
    internal val lambda_2 = composableLambdaInstance(192109719, false, InterfaceSettingsScreen12) as Function2<Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(1152552598, false, InterfaceSettingsScreen23) as Function2<Composer, Int, Unit>
    internal val lambda_4 = composableLambdaInstance(-711664233, false, InterfaceSettingsScreen32) as Function2<Composer, Int, Unit>

    /**
     * This is the only entry with a LazyItemScope receiver, so it fits a slot that expects item
     * content inside a lazy list. Its block runs with that scope, followed by the Composer and
     * flags as in the other entries.
     */
    internal val lambda_5 = composableLambdaInstance(514989650, false, InterfaceSettingsScreen33) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_6 = composableLambdaInstance(-415403906, false, InterfaceSettingsScreen34) as Function2<Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(2129355727, false, InterfaceSettingsScreen35) as Function2<Composer, Int, Unit>
    internal val lambda_8 = composableLambdaInstance(-1443078074, false, InterfaceSettingsScreen36) as Function2<Composer, Int, Unit>

    internal val lambda_9 = composableLambdaInstance(616844423, false, InterfaceSettingsScreen37) as Function2<Composer, Int, Unit>
    internal val lambda_10 = composableLambdaInstance(-1459223505, false, InterfaceSettingsScreen2) as Function2<Composer, Int, Unit>

    /**
     * This entry and six others (lambda_14, 16, 19, 22, 24 and 35) take RowScope as the receiver,
     * so each can fill a content slot that lays its children out in a row.
     */
    internal val lambda_11 = composableLambdaInstance(-1108091096, false, InterfaceSettingsScreen3) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_12 = composableLambdaInstance(1062981505, false, InterfaceSettingsScreen4) as Function2<Composer, Int, Unit>

    internal val lambda_13 = composableLambdaInstance(434262960, false, InterfaceSettingsScreen5) as Function2<Composer, Int, Unit>
    internal val lambda_14 = composableLambdaInstance(1852534773, false, InterfaceSettingsScreen6) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15 = composableLambdaInstance(1577329515, false, InterfaceSettingsScreen7) as Function2<Composer, Int, Unit>
    internal val lambda_16 = composableLambdaInstance(-528890728, false, InterfaceSettingsScreen8) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17 = composableLambdaInstance(2053266143, false, InterfaceSettingsScreen9) as Function2<Composer, Int, Unit>
    internal val lambda_18 = composableLambdaInstance(-148397063, false, InterfaceSettingsScreen10) as Function2<Composer, Int, Unit>

    internal val lambda_19 = composableLambdaInstance(2069987366, false, InterfaceSettingsScreen11) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_20 = composableLambdaInstance(-1713634003, false, InterfaceSettingsScreen13) as Function2<Composer, Int, Unit>

    internal val lambda_21 = composableLambdaInstance(1240813148, false, InterfaceSettingsScreen14) as Function2<Composer, Int, Unit>
    internal val lambda_22 = composableLambdaInstance(-1791888119, false, InterfaceSettingsScreen15) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23 = composableLambdaInstance(1464735120, false, InterfaceSettingsScreen16) as Function2<Composer, Int, Unit>
    internal val lambda_24 = composableLambdaInstance(931482255, false, InterfaceSettingsScreen17) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25 = composableLambdaInstance(702036072, false, InterfaceSettingsScreen18) as Function2<Composer, Int, Unit>
    internal val lambda_26 = composableLambdaInstance(-165858480, false, InterfaceSettingsScreen19) as Function2<Composer, Int, Unit>

    internal val lambda_27 = composableLambdaInstance(-1863615373, false, InterfaceSettingsScreen20) as Function2<Composer, Int, Unit>
    internal val lambda_28 = composableLambdaInstance(414015586, false, InterfaceSettingsScreen21) as Function2<Composer, Int, Unit>

    internal val lambda_29 = composableLambdaInstance(-73793959, false, InterfaceSettingsScreen22) as Function2<Composer, Int, Unit>
    internal val lambda_30 = composableLambdaInstance(-631778022, false, InterfaceSettingsScreen24) as Function2<Composer, Int, Unit>

    internal val lambda_31 = composableLambdaInstance(-1189762085, false, InterfaceSettingsScreen25) as Function2<Composer, Int, Unit>
    internal val lambda_32 = composableLambdaInstance(-1747746148, false, InterfaceSettingsScreen26) as Function2<Composer, Int, Unit>

    internal val lambda_33 = composableLambdaInstance(1638660908, false, InterfaceSettingsScreen27) as Function2<Composer, Int, Unit>
    internal val lambda_34 = composableLambdaInstance(109252575, false, InterfaceSettingsScreen28) as Function2<Composer, Int, Unit>

    internal val lambda_35 = composableLambdaInstance(1628207745, false, InterfaceSettingsScreen29) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36 = composableLambdaInstance(-495686950, false, InterfaceSettingsScreen30) as Function2<Composer, Int, Unit>

    /**
     * As with every entry above, this value is created when the object first loads and is then
     * reused by all callers, so it keeps the same identity across recompositions.
     */
    internal val lambda_37 = composableLambdaInstance(826211486, false, InterfaceSettingsScreen31) as Function2<Composer, Int, Unit>
}
