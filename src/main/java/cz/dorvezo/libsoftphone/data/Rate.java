package cz.dorvezo.libsoftphone.data;

public final class Rate {

	/**
	 * Only a holder for Price and Record.
	 */
	private Rate() {
	}

	/**
	 * A price of a call, as the rate service formats it.
	 */
	public static class Price {
		/**
		 * Display text only; it carries no number to compute with.
		 */
		public final String formatted;

		public Price(String formatted) {
			this.formatted = formatted;
		}
	}

	/**
	 * The rates of calling a number: as a plain call and as a smart call.
	 */
	public static class Record {
		public final Price call;
		public final Price smartCall;

		public Record(Price call, Price smartCall) {
			this.call = call;
			this.smartCall = smartCall;
		}
	}
}
