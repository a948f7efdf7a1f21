/*
 * Function object that returns the application's archived orders through getArchivedOrdersLocked
 * on each invocation.
 */
package pt.xd.kitchendisplay.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class ArchivedOrdersProvider(private val application: Application) : () -> ArrayList<MobileKitchenOrder> {
    override fun invoke(): ArrayList<MobileKitchenOrder> = application.getArchivedOrdersLocked()
}
