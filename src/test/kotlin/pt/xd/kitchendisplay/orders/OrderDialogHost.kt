package pt.xd.kitchendisplay.orders

import pt.xd.kitchendisplay.waitOnMain
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeOrderDialog

/**
 * Plays the system's part for the order dialog StartActivity launches: starts the activity it asked
 * for over StartActivity (which pauses) and, once the dialog finishes, hands its result back to
 * StartActivity's launcher and resumes it.
 */
class OrderDialogHost(private val compose: AndroidComposeTestRule<ActivityScenarioRule<StartActivity>, StartActivity>) {
    private lateinit var request: Intent
    private lateinit var dialog: ActivityController<ComposeOrderDialog>

    /** Nodes of the order dialog's own window. */
    private val inDialog: SemanticsMatcher =
        hasAnyAncestor(isRoot() and hasAnyDescendant(hasText("Select all") or hasText("Reactivate")))

    /** Taps the card showing [cardText] and opens the dialog it launches. */
    fun openFrom(cardText: String) {
        compose.awaitShown(cardText)
        compose.onNodeWithText(cardText).performClick()
        compose.waitOnMain { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        dialog = Robolectric.buildActivity(ComposeOrderDialog::class.java, request).setup()
        compose.waitForIdle()
    }

    val intent: Intent get() = request

    fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction() and inDialog)

    fun tap(vararg texts: String) = texts.forEach { text ->
        if (compose.onAllNodes(hasText(text) and hasClickAction() and inDialog).fetchSemanticsNodes().isEmpty()) {
            val extras = request.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
            throw AssertionError("no '$text' in the dialog (opened with $extras): " +
                compose.onAllNodes(inDialog).fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }.flatten())
        }
        node(text).performClick()
        compose.waitForIdle()
    }

    /** Taps the first control of the dialog described as [description]. */
    fun tapDescribed(description: String) {
        compose.onAllNodes(hasContentDescription(description) and hasClickAction() and inDialog)[0].performClick()
        compose.waitForIdle()
    }

    /** Taps [button], which closes the dialog, and hands its result to StartActivity. */
    fun close(button: String) {
        tap(button)
        compose.waitOnMain { dialog.get().isFinishing }
        val result = shadowOf(dialog.get())
        shadowOf(compose.activity).receiveResult(request, result.resultCode, result.resultIntent)
        dialog.pause()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        dialog.stop().destroy()
        compose.waitForIdle()
    }
}
