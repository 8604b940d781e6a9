// Stands in for the native SIP engine (libsoftphone): helpers over the call state of Instance.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.function.Supplier;

public final class InstanceExt {

	private InstanceExt() {
	}

	public static final class Calls {
		public static Call.HoldStates getHoldStates(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record == null ? new Call.HoldStates(false, false) : Engine.calls().holdStatesOf(record);
		}

		public static boolean isLocallyOrRemotelyHeld(CallEvent call) {
			final Call.HoldStates states = getHoldStates(call);
			return states.local || states.remote;
		}

		public static String formatHoldStates(CallEvent call, Supplier<String> locallyHeld, Supplier<String> remotelyHeld,
				Supplier<String> bothHeld, Supplier<String> notHeld, String fallback) {
			return formatHoldStates(getHoldStates(call), locallyHeld, remotelyHeld, bothHeld, notHeld, fallback);
		}

		/**
		 * @return the text of the supplier for the hold states; {@code fallback} when that supplier is null
		 */
		public static String formatHoldStates(Call.HoldStates states, Supplier<String> locallyHeld, Supplier<String> remotelyHeld,
				Supplier<String> bothHeld, Supplier<String> notHeld, String fallback) {
			final Supplier<String> text;
			if (states.local && states.remote)
				text = bothHeld;
			else if (states.local)
				text = locallyHeld;
			else if (states.remote)
				text = remotelyHeld;
			else
				text = notHeld;
			return text == null ? fallback : text.get();
		}
	}
}
