package cz.dorvezo.libsoftphone.data;

public final class BusyLampField {

	/**
	 * Only a holder for State, so it cannot be instantiated.
	 */
	private BusyLampField() {
	}

	/**
	 * The state of a watched (busy lamp field) line.
	 */
	public enum State {
		Unknown,
		WaitingForFirstStatusUpdate,
		NotFound,
		Idle,
		Ringing,
		Established,
		Error
	}
}
