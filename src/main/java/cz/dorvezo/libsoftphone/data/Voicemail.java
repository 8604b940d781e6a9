package cz.dorvezo.libsoftphone.data;

public final class Voicemail {

	private Voicemail() {
	}

	/**
	 * The counts of voicemail messages of an account.
	 */
	public static class Record {
		/**
		 * The two counts are separate; the total is their sum, e.g. 2 + 5 = 7.
		 */
		public final int newMessages;
		public final int oldMessages;

		public Record(int newMessages, int oldMessages) {
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
