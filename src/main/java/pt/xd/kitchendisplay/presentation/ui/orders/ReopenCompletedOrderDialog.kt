/*
 * Shows a confirmation dialog before a completed order is moved back to a production step, and
 * runs the caller's callback only when the reopen button is pressed.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder

object ReopenCompletedOrderDialog {

    fun show(
        context: Context,
        order: MobileKitchenOrder,
        targetStep: ProductionStep,
        onConfirm: () -> Unit
    ) {
        // The title is formatted with the order id and the message with the target step's display
        // name; the cancel button has no listener, so it only dismisses and onConfirm is never
        // called.
        val alertDialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_reopen_order_title, order.orderId))
            .setMessage(context.getString(R.string.dialog_reopen_order_message, targetStep.getDisplayName(context)))
            .setPositiveButton(context.getString(R.string.dialog_reopen)) { _, _ ->
                onConfirm()
            }
            .setNegativeButton(context.getString(R.string.cancel), null)
            .create()

        // Button colours are applied on show because an AlertDialog's buttons exist only once it
        // has been shown; the safe calls skip any button that is absent.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(context, R.color.accent)
            )
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(context, R.color.dialog_negative_button)
            )
        }

        alertDialog.show()
    }
}
