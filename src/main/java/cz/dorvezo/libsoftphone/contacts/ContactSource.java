package cz.dorvezo.libsoftphone.contacts;

/**
 * Where contacts come from.
 */
public enum ContactSource {
	ADDRESS_BOOK("addressBook", "Address book"),
	BROADSOFT("broadsoft", "BroadSoft"),
	DAV("dav", "CardDAV"),
	GOOGLE("google", "Google"),
	MOCKUP("mockup", "Mockup"),
	OFFICE365("office365", "Office 365"),
	WEB_SERVICE("webService", "Web service");

	/** the name the SDK knows the source by */
	public final String value;
	public final String label;

	ContactSource(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the source named {@code value}, or null when there is none of that name
	 */
	public static ContactSource from(String value) {
		// An exact, case-sensitive match on value, not label. A null or unknown name gives null
		// rather than throwing, so callers must check.
		for (ContactSource source : values())
			if (source.value.equals(value))
				return source;
		return null;
	}
}
