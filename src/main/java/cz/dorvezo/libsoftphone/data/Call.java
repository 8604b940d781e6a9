package cz.dorvezo.libsoftphone.data;

/**
 * The SDK's call types: a call itself is a {@link cz.dorvezo.libsoftphone.event.CallEvent}.
 */
public final class Call {

	private Call() {
	}

	/**
	 * The states of a call; outgoing ones first, then those of incoming calls.
	 */
	public enum State {
		Trying("Calling"),
		Ringing("Ringing"),
		Busy("Busy"),
		Unauthorized("Unauthorized"),
		Error("Error"),
		Established("Established"),
		Terminated("Ended"),
		/**
		 * Both incoming trying states share one label, so the label cannot tell them apart.
		 */
		IncomingTrying("Incoming call"),
		IncomingRinging("Incoming call"),
		IncomingIgnored("Ignored"),
		IncomingAnswered("Answered"),
		IncomingRejected("Rejected"),
		IncomingMissed("Missed"),
		IncomingForwarded("Forwarded"),
		IncomingAnsweredElsewhere("Answered elsewhere");

		private final String mLabel;

		State(String label) {
			mLabel = label;
		}

		public String getLabel() {
			return mLabel;
		}

		/**
		 * @return whether the call has ended in this state
		 */
		public boolean isTerminal() {
			// Established, the early states, IncomingIgnored and IncomingAnswered fall through to
			// false, so a call in them still counts as live.
			switch (this) {
				case Busy:
				case Unauthorized:
				case Error:
				case Terminated:
				case IncomingRejected:
				case IncomingMissed:
				case IncomingForwarded:
				case IncomingAnsweredElsewhere:
					return true;
				default:
					return false;
			}
		}

		/**
		 * @return whether the call has ended without getting through
		 */
		public boolean isFailed() {
			// These are a subset of the terminal states and are all outgoing ones. A missed or
			// rejected incoming call is terminal but not failed.
			return this == Busy || this == Unauthorized || this == Error;
		}
	}

	/**
	 * Whether a call is held: by this side ({@link #local}) or by the other side ({@link #remote}).
	 */
	public static class HoldStates {
		public final boolean local;
		public final boolean remote;

		public HoldStates(boolean local, boolean remote) {
			this.local = local;
			this.remote = remote;
		}

		/**
		 * Ignores a hold by the other side; use isLocallyOrRemotelyHeld to cover either side.
		 */
		public boolean isLocallyHeld() {
			return local;
		}

		public boolean isLocallyOrRemotelyHeld() {
			return local || remote;
		}
	}

	/**
	 * The media a call is to carry.
	 */
	public static class DesiredMedia {
		public final boolean audio;
		public final boolean outgoingVideoEnabled;

		public DesiredMedia(boolean audio, boolean outgoingVideoEnabled) {
			this.audio = audio;
			this.outgoingVideoEnabled = outgoingVideoEnabled;
		}

		/**
		 * Audio with outgoing video off.
		 */
		public static DesiredMedia voiceOnly() {
			return new DesiredMedia(true, false);
		}
	}

	/**
	 * How an incoming call is to be answered.
	 */
	public enum AnswerIntent {
		Auto,
		VideoBothWays
	}

	/**
	 * Which ways video flows in a call.
	 */
	public static class AvailableVideo {
		public final boolean incoming;
		public final boolean outgoing;

		public AvailableVideo(boolean incoming, boolean outgoing) {
			this.incoming = incoming;
			this.outgoing = outgoing;
		}
	}

	public static class RecordingStatus {
		public enum State {
			Stopped,
			Recording
		}

		public final State state;

		public RecordingStatus(State state) {
			this.state = state;
		}
	}

	/**
	 * Why an incoming call is rejected.
	 */
	public static class RejectReason {
		public enum Type {
			User
		}

		public final String message;
		public final Type type;

		public RejectReason(String message, Type type) {
			this.message = message;
			this.type = type;
		}
	}

	/**
	 * Media statistics of a call.
	 */
	public static class Statistics {
		/** -1 while not measured */
		public final int avgRoundTripTimeInMilliseconds;
		public final int jitterBufferPacketLossPercentage;
		/** in microseconds */
		public final long meteredNetworkJitter;

		/**
		 * Jitter is in microseconds while round trip time is in milliseconds, so convert before
		 * comparing them.
		 */
		public Statistics(int avgRoundTripTimeInMilliseconds, int jitterBufferPacketLossPercentage, long meteredNetworkJitter) {
			this.avgRoundTripTimeInMilliseconds = avgRoundTripTimeInMilliseconds;
			this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
			this.meteredNetworkJitter = meteredNetworkJitter;
		}
	}
}
