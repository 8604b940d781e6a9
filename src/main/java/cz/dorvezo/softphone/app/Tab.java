package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A tab of the home screen. Its tag names it in the provisioned tab order ({@code tabOrder},
 * {@code initialTab}) and in URL commands.
 */
public enum Tab implements Parcelable {
	QUICK_DIAL("quickdial", 0),
	KEYPAD("keypad", 1),
	HISTORY("history", 2),
	CONTACTS("contacts", 3),
	MESSAGES("messages", 4),
	CONFERENCING("conferencing", 5),
	LINKUP_MESSAGING("linkupMessaging", 6),
	BROWSER("browser", 7);

	/**
	 * Where a tab goes when there are more tabs than fit: the lower order first.
	 */
	public static final class DefaultOrderPolicy {
		public final Integer order;

		DefaultOrderPolicy(int order) {
			this.order = order;
		}
	}

	public final String tag;
	public final DefaultOrderPolicy defaultOrderPolicy;

	Tab(String tag, int defaultOrder) {
		this.tag = tag;
		this.defaultOrderPolicy = new DefaultOrderPolicy(defaultOrder);
	}

	/**
	 * @return the tab of the tag (as the provisioning writes it, spaces around it ignored), or null
	 */
	@Nullable
	public static Tab from(@Nullable String tag) {
		if (tag == null)
			return null;
		for (Tab tab : values()) {
			if (tab.tag.equalsIgnoreCase(tag.trim()))
				return tab;
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Creator<Tab> CREATOR = new Creator<Tab>() {
		@Override
		public Tab createFromParcel(Parcel in) {
			return Tab.valueOf(in.readString());
		}

		@Override
		public Tab[] newArray(int size) {
			return new Tab[size];
		}
	};
}
