package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * One attribute of a line, barcode, stock or supplier row, kept as JSON in its attributes column.
 */
class ItemAttributeElement : Serializable
