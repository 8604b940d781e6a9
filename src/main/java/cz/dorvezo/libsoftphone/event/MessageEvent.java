/*
 * Adds a message's text and attached files to the common event data.
 */
package cz.dorvezo.libsoftphone.event;

import java.util.ArrayList;
import java.util.List;

/**
 * A message: its text and attachments.
 */
public class MessageEvent extends Event {
	/** an incoming message */
	public static final int RESULT_RECEIVED = 1;
	/**
	 * Each result value is a separate bit.
	 */
	public static final int RESULT_SENDING = 2;
	public static final int RESULT_FAILED = 4;
	public static final int RESULT_SENT = 8;

	private String mBody = "";
	private final List<EventAttachment> mAttachments = new ArrayList<>();

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		// Null is stored as an empty string, so getBody never returns null.
		mBody = body == null ? "" : body;
	}

	public int getAttachmentCount() {
		return mAttachments.size();
	}

	public EventAttachment getAttachmentAt(int index) {
		// Throws for an index outside 0 to getAttachmentCount() - 1.
		return mAttachments.get(index);
	}

	public void addAttachment(EventAttachment attachment) {
		mAttachments.add(attachment);
	}

	public void removeAttachment(long attachmentId) {
		// Removes every attachment with that id; an unknown id leaves the list unchanged.
		mAttachments.removeIf(attachment -> attachment.getId() == attachmentId);
	}
}
