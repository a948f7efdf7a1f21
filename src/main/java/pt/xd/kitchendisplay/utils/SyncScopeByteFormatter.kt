/*
 * Formats a byte as two lowercase hex digits; 10 gives 0a, -1 gives ff.
 */
package pt.xd.kitchendisplay.utils

private object SyncScopeByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = String.format("%02x", byte)
}
