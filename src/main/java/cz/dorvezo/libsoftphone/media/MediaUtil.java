/*
 * Builds a display filename by swapping a path's extension for a given one and dropping any
 * directory part.
 */
package cz.dorvezo.libsoftphone.media;

public class MediaUtil
{
	private MediaUtil() {}

	/**
	 * For "/data/pics/photo.png" with "jpg", the last dot is stripped to "/data/pics/photo", then
	 * the last slash leaves "photo.jpg"; a leading-dot name such as ".hidden" keeps its dot
	 * because the index must exceed zero.
	 */
	public static String generateFilenameWithExtension(String absoluteFilePath, String extension) {
		int charSeparatorIndex = absoluteFilePath.lastIndexOf(".");
		if (charSeparatorIndex > 0) {
			absoluteFilePath = absoluteFilePath.substring(0, charSeparatorIndex);
		}
		int index = absoluteFilePath.lastIndexOf("/");

		if (index == -1) {
			return absoluteFilePath + "." + extension;
		} else {
			return absoluteFilePath.substring(index + 1) + "." + extension;
		}
	}
}
