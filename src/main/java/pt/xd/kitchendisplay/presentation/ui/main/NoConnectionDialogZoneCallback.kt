/*
 * Stateless singleton callback that accepts a list of zones and ignores it entirely.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.xdmapi.entities.MobileBoardZone

internal object NoConnectionDialogZoneCallback : (List<MobileBoardZone>) -> Unit {
    override fun invoke(zones: List<MobileBoardZone>) {}
}
