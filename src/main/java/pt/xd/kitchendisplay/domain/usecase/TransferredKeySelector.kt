package pt.xd.kitchendisplay.domain.usecase

import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** Item-anulation key selector used when marking transferred items on the destination order. */
object TransferredKeySelector : (MobileKitchenOrderContent) -> String? by MobileKitchenOrderContent::directModeAnulationItemKey
