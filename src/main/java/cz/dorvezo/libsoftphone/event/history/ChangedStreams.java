package cz.dorvezo.libsoftphone.event.history;

import java.util.HashMap;
import java.util.Map;

/**
 * The streams a change touched; {@link #many} when too many to list.
 */
public class ChangedStreams {
	/**
	 * This starts empty, as the map does, so a result naming no streams needs no null checks.
	 */
	public String[] streamKeys = new String[0];
	/** old stream keys mapped to the keys that replaced them */
	public Map<String, String> streamKeyChanges = new HashMap<>();
	public boolean many;
}
