package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.Engine;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file that goes with a message. Its content and thumbnails live in the SDK's attachment
 * folder.
 */
public class EventAttachment {
	/**
	 * Ids of a new run start at the current time in milliseconds, above where earlier runs started
	 * unless the clock moved back. incrementAndGet keeps them unique across threads.
	 */
	private static final AtomicLong sLastId = new AtomicLong(System.currentTimeMillis());

	private final long mId;
	private final String mContentType;
	private final File mContent;
	private String mOriginalFilename;
	private File mLocalThumbnail;
	private File mNetworkThumbnail;
	private int mStatus;

	public EventAttachment(String contentType, String filename) {
		mId = sLastId.incrementAndGet();
		mContentType = contentType;
		mOriginalFilename = filename;
		// The content file is named by the id plus the original extension, e.g. id 42 and
		// "photo.jpg" give "42.jpg".
		mContent = new File(Engine.attachmentDir(), mId + extensionOf(filename));
	}

	private static String extensionOf(String filename) {
		// Takes the text from the last dot, so "a.tar.gz" gives ".gz" and "notes" gives "". A dot
		// in a folder part counts too. The filename must not be null.
		final int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot);
	}

	public long getId() {
		return mId;
	}

	public String getContentType() {
		return mContentType;
	}

	/**
	 * @return the file that holds (or is to hold) the content
	 */
	public File getContent() {
		return mContent;
	}

	public boolean isContentAvailable() {
		// True only once the file exists and is a regular file.
		return mContent.isFile();
	}

	public boolean isImage() {
		return mContentType != null && mContentType.startsWith("image/");
	}

	public boolean isVideo() {
		return mContentType != null && mContentType.startsWith("video/");
	}

	public String getOriginalFilename() {
		return mOriginalFilename;
	}

	public void setOriginalFilename(String filename) {
		mOriginalFilename = filename;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * @return the file for the thumbnail shown here
	 */
	public File createLocalThumbnail(String filename) {
		// The folder is shared, so two attachments given the same filename share one thumbnail
		// file.
		mLocalThumbnail = new File(Engine.attachmentDir(), "thumbnails/local/" + filename);
		return mLocalThumbnail;
	}

	/**
	 * @return the file for the thumbnail sent with the message
	 */
	public File createNetworkThumbnail(String filename) {
		mNetworkThumbnail = new File(Engine.attachmentDir(), "thumbnails/network/" + filename);
		return mNetworkThumbnail;
	}

	public File getLocalThumbnail() {
		return mLocalThumbnail;
	}

	public File getNetworkThumbnail() {
		return mNetworkThumbnail;
	}

	/**
	 * @return an attachment of the same content for a new message
	 */
	public EventAttachment copyAsNew() {
		// The copy gets a new id but points at the same content file, so deleting the content of
		// one removes it for both.
		final EventAttachment copy = new EventAttachment(mContentType, mOriginalFilename, mContent);
		copy.mLocalThumbnail = mLocalThumbnail;
		copy.mNetworkThumbnail = mNetworkThumbnail;
		copy.mStatus = mStatus;
		return copy;
	}

	private EventAttachment(String contentType, String filename, File content) {
		mId = sLastId.incrementAndGet();
		mContentType = contentType;
		mOriginalFilename = filename;
		mContent = content;
	}
}
