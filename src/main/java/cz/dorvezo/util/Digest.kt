/*
 * Computes SHA-1 of bytes, or of a string's UTF-8 bytes. The digest is returned raw, as hex via
 * toHexString, or as an Int via toIntLittleEndian.
 */
package cz.dorvezo.util

import java.security.MessageDigest

fun ByteArray.digestSHA1(): ByteArray {
    // A fresh MessageDigest per call keeps calls independent of each other.
    return MessageDigest.getInstance("SHA-1").run {
        update(this@digestSHA1)
        digest()
    }
}

fun String.digestSHA1(): ByteArray {
    return toByteArray().digestSHA1()
}

fun ByteArray.digestSHA1ToHex(): String {
    return digestSHA1().toHexString()
}

fun String.digestSHA1ToHex(): String {
    return digestSHA1().toHexString()
}

fun ByteArray.digestSHA1ToInt(): Int {
    return digestSHA1().toIntLittleEndian()
}

fun String.digestSHA1ToInt(): Int {
    return digestSHA1().toIntLittleEndian()
}
