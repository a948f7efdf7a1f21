package pt.xd.xdmapi.entities

/**
 * Context of a failed table action, carried by MobileException.objectContext: the action type
 * (1 to 7) and the table it was about.
 */
class MobileAction(var type: Int = 0, var table: String? = null)
