package cz.dorvezo.libsoftphone.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Optional;

/**
 * How to dial a number: as a voice call, a video call, a cellular call, or by a custom dial
 * action, named by its id.
 */
public class DialAction implements Parcelable {
	public static final DialAction VOICE_CALL = new DialAction("voiceCall");
	public static final DialAction VIDEO_CALL = new DialAction("videoCall");
	public static final DialAction GSM_CALL = new DialAction("gsmCall");
	/** don't dial at all */
	public static final DialAction OFF = new DialAction("off");

	public final String id;

	public DialAction(String id) {
		this.id = id;
	}

	/**
	 * @return the dial action of that id, or null for no id
	 */
	public static DialAction from(String id) {
		// Null and "" both give null, but "  " gives an action with that id.
		return TextUtils.isEmpty(id) ? null : new DialAction(id);
	}

	public static Optional<DialAction> fromOptional(String id) {
		return Optional.ofNullable(from(id));
	}

	/**
	 * Treats null and an action with an empty id alike, as no action.
	 */
	public static boolean isEmpty(DialAction action) {
		return action == null || TextUtils.isEmpty(action.id);
	}

	@Override
	public boolean equals(Object o) {
		// Equal by id, so from("voiceCall") equals VOICE_CALL. The id must not be null.
		return o instanceof DialAction && id.equals(((DialAction) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
	}

	public static final Creator<DialAction> CREATOR = new Creator<DialAction>() {
		@Override
		public DialAction createFromParcel(Parcel in) {
			// Reads the single string that writeToParcel wrote, so the two must stay in step.
			return new DialAction(in.readString());
		}

		@Override
		public DialAction[] newArray(int size) {
			return new DialAction[size];
		}
	};
}
