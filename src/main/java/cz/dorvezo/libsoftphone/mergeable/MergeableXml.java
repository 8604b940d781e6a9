package cz.dorvezo.libsoftphone.mergeable;

import cz.dorvezo.ali.Xml;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * A stored item made of named values and named XML nodes, each merged in from the user or the
 * provisioning; a value the user set is not overwritten by the provisioning.
 */
public abstract class MergeableXml implements Cloneable {
	/**
	 * Each new item gets a random id. Clone keeps it, so a copy has the same id.
	 */
	private String mId = UUID.randomUUID().toString();
	private LinkedHashMap<String, String> mValues = new LinkedHashMap<>();
	private LinkedHashMap<String, Xml> mNodes = new LinkedHashMap<>();
	private LinkedHashMap<String, String> mOrigins = new LinkedHashMap<>();

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	/**
	 * @return the value, or "" when the item has none
	 */
	public String getString(String key) {
		// A key merged with null also reads as "".
		final String value = mValues.get(key);
		return value == null ? "" : value;
	}

	/**
	 * @return the node of that name, or null when the item has none
	 */
	protected Xml getNode(String name) {
		return mNodes.get(name);
	}

	/**
	 * A gui value may overwrite anything. Any other value overwrites a key only if its recorded
	 * origin is not gui. Example: provisioning over provisioning merges, but provisioning over gui
	 * is dropped.
	 */
	private boolean mayMerge(String key, MergeableNodeAttributes attributes) {
		return MergeableNodeAttributes.ORIGIN_GUI.equals(attributes.origin)
				|| !MergeableNodeAttributes.ORIGIN_GUI.equals(mOrigins.get(key));
	}

	public void mergeValue(String key, String value, MergeableNodeAttributes attributes) {
		if (!mayMerge(key, attributes))
			return;
		mValues.put(key, value);
		mOrigins.put(key, attributes.origin);
	}

	/**
	 * Merges in a value the user set.
	 */
	public void mergeValue(String key, String value) {
		mergeValue(key, value, MergeableNodeAttributes.gui());
	}

	/**
	 * Merges in a node, under its name.
	 */
	public void mergeValue(Xml node, MergeableNodeAttributes attributes) {
		if (!mayMerge(node.getName(), attributes))
			return;
		mNodes.put(node.getName(), node);
		mOrigins.put(node.getName(), attributes.origin);
	}

	@Override
	public MergeableXml clone() {
		try {
			final MergeableXml copy = (MergeableXml) super.clone();
			// The three maps are copied so merging into the copy leaves the original alone. The
			// Xml nodes themselves are shared by both.
			copy.mValues = new LinkedHashMap<>(mValues);
			copy.mNodes = new LinkedHashMap<>(mNodes);
			copy.mOrigins = new LinkedHashMap<>(mOrigins);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
