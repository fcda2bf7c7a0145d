/*
 * Formats one byte as two lowercase hex digits, so 10 becomes 0a.
 */
package jp.co.alnevan.waonpoint.wpsdk

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = String.format("%02x", byte)
}
