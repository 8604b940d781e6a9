package cz.dorvezo.util

object MIMEUtil {
    /**
     * Checks if the MIME type is valid
     *
     * @param mimeType The MIME type to check
     * @return True if the MIME type is valid
     */
    @JvmStatic
    fun isValidMimeType(mimeType: String): Boolean {
        // Only lowercase names pass: "image/png" matches, "Image/PNG" does not.
        return mimeType.isNotEmpty() && mimeType.matches(Regex("^[a-z]+/[a-z0-9.+-;]+$"))
    }
}
