package cz.dorvezo.libsoftphone.mergeable;

/**
 * Who sets a value of a mergeable node: the app's user interface, or the provisioning. When both
 * set a value, the user's value stays.
 */
public class MergeableNodeAttributes {
	public static final String ORIGIN_GUI = "gui";
	public static final String ORIGIN_PROVISIONING = "provisioning";

	public final String origin;

	/**
	 * Any origin other than gui counts like provisioning: it cannot overwrite a value the user
	 * set.
	 */
	public MergeableNodeAttributes(String origin) {
		this.origin = origin;
	}

	/**
	 * @return the attributes of a value the user set
	 */
	public static MergeableNodeAttributes gui() {
		return new MergeableNodeAttributes(ORIGIN_GUI);
	}
}
