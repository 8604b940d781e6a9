/*
 * Extension helpers that render a byte array as lowercase hex, read a 32-bit int from four bytes
 * in big- or little-endian order, and drain an InputStream into one byte array.
 */
package cz.dorvezo.util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

fun ByteArray.toHexString(): String {
    val stringBuilder = StringBuilder()
    for (b in this) {
        // A Byte formatted with %x prints its unsigned value, so -1 becomes "ff" and 10 becomes
        // "0a".
        val hex = String.format(Locale.getDefault(), "%02x", b)
        stringBuilder.append(hex)
    }
    return stringBuilder.toString()
}

fun ByteArray.toIntBigEndian(start: Int = 0): Int {
    // Together the three checks require 0 <= start <= size - 4.
    require(this.size - start >= 4) { "Array is too short" }
    require(start >= 0) { "Start must be positive" }
    require(start <= this.size - 4) { "Start is too big" }
    // Masking with 0xFF stops sign extension. Bytes 01 02 03 04 give 0x01020304.
    return ((this[start].toInt() and 0xFF) shl 24) or
            ((this[start + 1].toInt() and 0xFF) shl 16) or
            ((this[start + 2].toInt() and 0xFF) shl 8) or
            (this[start + 3].toInt() and 0xFF)
}

fun ByteArray.toIntLittleEndian(start: Int = 0): Int {
    require(this.size - start >= 4) { "Array is too short" }
    require(start >= 0) { "Start must be positive" }
    require(start <= this.size - 4) { "Start is too big" }
    // The same bytes 01 02 03 04 give 0x04030201 here.
    return ((this[start + 3].toInt() and 0xFF) shl 24) or
            ((this[start + 2].toInt() and 0xFF) shl 16) or
            ((this[start + 1].toInt() and 0xFF) shl 8) or
            (this[start].toInt() and 0xFF)
}

@Throws(IOException::class)
fun InputStream.readToByteArray(bufferSize: Int = 1024): ByteArray {
    ByteArrayOutputStream().use {
        val buffer = ByteArray(bufferSize)
        while (true) {
            // read may fill only part of the buffer, so only `bytes` bytes are written. A return
            // of -1 marks the end of the stream.
            val bytes = this.read(buffer)
            if (bytes == -1) {
                break
            }
            it.write(buffer, 0, bytes)
        }
        return it.toByteArray()
    }
}
