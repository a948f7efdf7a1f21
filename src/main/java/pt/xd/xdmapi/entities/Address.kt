package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * Address of a MobileEntity, kept as JSON in the entity's address column.
 */
class Address : Serializable
