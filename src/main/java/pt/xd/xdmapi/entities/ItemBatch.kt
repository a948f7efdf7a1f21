package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * One batch of a document line, stored as JSON in the line's batches column.
 */
class ItemBatch(var quantity: Double = 0.0) : Serializable
