/*
 * Shows the advanced filter screen as a dimmed, centred overlay in its own activity and hands the
 * user's choice back to the launching screen as an activity result. onCreate picks a light or dark
 * overlay theme from a stored preference before the activity is created. It then makes the window
 * transparent and full-size and composes a scrim Box holding a rounded Surface that hosts
 * AdvancedFilterScreen. Starting criteria and orders come from the launching intent, falling back
 * to default criteria and an empty list when the extras are absent.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.core.content.IntentCompat
import dagger.hilt.android.AndroidEntryPoint
import java.io.Serializable
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Standalone host activity for [AdvancedFilterScreen].
 *
 * Input extras:
 *   [EXTRA_CURRENT_CRITERIA] — KdsFilterCriteria?  pre-fill the modal
 *   [EXTRA_ORDERS]           — Array<MobileKitchenOrder>?  for zone serials
 *
 * Return extras (RESULT_OK only):
 *   [RESULT_FILTERS_APPLIED] — KdsFilterCriteria  user applied new filters
 *   [RESULT_FILTERS_CLEARED] — Boolean true        user reset everything
 *   [RESULT_FILTER_ZONES]    — Boolean true        user wants the zone grid
 */
@AndroidEntryPoint(ComponentActivity::class)
class ComposeAdvancedFilterActivity : Hilt_ComposeAdvancedFilterActivity() {

    /**
     * Callers must use these same keys both to put the input extras and to read the result extras,
     * since both sides look them up as plain strings.
     */
    companion object {
        const val EXTRA_CURRENT_CRITERIA = "extra_current_criteria"
        const val EXTRA_ORDERS           = "extra_orders"

        const val RESULT_FILTERS_APPLIED = "result_filters_applied"
        const val RESULT_FILTERS_CLEARED = "result_filters_cleared"
        const val RESULT_FILTER_ZONES    = "result_filter_zones"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme preference is stored as a string, so it is read with getString rather than as
        // a boolean.
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // Dark mode applies when the stored value is "1" or when the key is missing, because the
        // default is also "1"; any other stored value, such as "2", selects the light theme.
        val isDarkMode = prefs.getString("pref_key_theme", "1") == "1"
        setTheme(
            if (isDarkMode) R.style.Theme_XDMobileKitchen_OverlayActivity_Dark
            else R.style.Theme_XDMobileKitchen_OverlayActivity_Light
        )

        // super.onCreate runs after setTheme so the chosen overlay theme is already in effect when
        // the window and content are created.
        super.onCreate(savedInstanceState)

        // A transparent window background lets the launching activity stay visible behind the
        // translucent scrim drawn below.
        window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Stretching the window to MATCH_PARENT makes the scrim cover the whole window, and it
        // gives the 0.95 fractions of the Surface a full-size base to measure against.
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )

        setContent {
            AppTheme {
                // d supplies the corner radius and elevation so the card scales with screen size.
                val d = responsiveDimens()
                // The scrim is onBackground at 45% alpha and has no click handler, so tapping
                // outside the card does not dismiss the activity.
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .background(
                            androidx.compose.material3.MaterialTheme.colorScheme.onBackground
                                .copy(alpha = 0.45f)
                        ),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // The card takes 95% of the window in each direction; for example, a
                    // 1280-pixel-wide window gives a card 1216 pixels wide.
                    androidx.compose.material3.Surface(
                        shape  = androidx.compose.foundation.shape.RoundedCornerShape(d.cornerXLarge),
                        color  = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                        tonalElevation   = d.elevationLarge,
                        shadowElevation  = d.elevationLarge,
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth(0.95f)
                            .fillMaxHeight(0.95f)
                    ) {
                        // Each result callback sets RESULT_OK with exactly one result extra, then
                        // finishes. onDismiss finishes without setResult, so the caller gets
                        // RESULT_CANCELED and no data.
                        AdvancedFilterScreen(
                            onDismiss = { finish() },
                            onApplyFilters = { criteria ->
                                val result = Intent().apply {
                                    // criteria is stored as a Parcelable under the result key, the
                                    // same way EXTRA_CURRENT_CRITERIA is read, so a caller can
                                    // pass it back in on the next launch.
                                    putExtra(RESULT_FILTERS_APPLIED, criteria)
                                }
                                setResult(RESULT_OK, result)
                                finish()
                            },
                            onClearFilters = {
                                val result = Intent().apply {
                                    // No criteria travel with a reset; the caller learns of it
                                    // only through this true flag and must build its own cleared
                                    // state.
                                    putExtra(RESULT_FILTERS_CLEARED, true)
                                }
                                setResult(RESULT_OK, result)
                                finish()
                            },
                            onFilterZonesClick = {
                                val result = Intent().apply {
                                    // The zone request carries no criteria, so any edits still
                                    // pending in the modal are not returned to the caller.
                                    putExtra(RESULT_FILTER_ZONES, true)
                                }
                                setResult(RESULT_OK, result)
                                finish()
                            },
                            initialCriteria = intent.parcelableExtra(EXTRA_CURRENT_CRITERIA)
                                ?: KdsFilterCriteria(),
                            orders = intent.serializableArrayExtra<MobileKitchenOrder>(EXTRA_ORDERS)
                                ?.toList() ?: emptyList()
                        )
                    }
                }
            }
        }
    }
}

/** Reads a typed parcelable extra, compatible across API levels. */
private inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
    IntentCompat.getParcelableExtra(this, key, T::class.java)

/** Reads a serializable array extra and casts it to the requested element type. */
@Suppress("UNCHECKED_CAST")
private inline fun <T : Serializable> Intent.serializableArrayExtra(key: String): Array<T>? =
    IntentCompat.getSerializableExtra(this, key, Array<Serializable>::class.java) as Array<T>?
