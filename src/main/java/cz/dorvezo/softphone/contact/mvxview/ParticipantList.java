package cz.dorvezo.softphone.contact.mvxview;

import cz.dorvezo.softphone.message.data.Participant;

/**
 * The participants picked so far, in the order they were picked.
 */
public interface ParticipantList {
	int getCount();

	/**
	 * The position runs from 0 to getCount() - 1.
	 */
	Participant getParticipant(int position);
}
