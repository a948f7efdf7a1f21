/*
 * Holds the outcome of a barcode mask match: success flag, extracted text and mask type.
 */
package pt.xd.xdmapi.entities

data class BarcodeMaskResult(val success: Boolean, val result: String, val maskType: Int)
