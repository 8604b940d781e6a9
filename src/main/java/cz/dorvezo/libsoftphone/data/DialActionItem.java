package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;

import java.util.Collections;

/**
 * A custom dial action: a name and the rewriting rules that turn a number into what is dialed.
 */
public class DialActionItem extends MergeableXml {
	/** the name of the node holding the rewriting rules */
	public static final String REWRITING = "rewriting";

	public DialActionItem(MergeableNodeAttributes attributes) {
		mergeValue("displayName", "", attributes);
	}

	public String getDisplayName() {
		return getString("displayName");
	}

	/**
	 * @return the rewriting rules; an empty {@code rewriting} node when there are none
	 */
	public Xml getRewritingXml() {
		final Xml rules = getNode(REWRITING);
		// Builds a new empty node on each call without storing it in this item, so edits to it are
		// not kept.
		return rules != null ? rules : Xml.toXml(REWRITING, Collections.emptyMap());
	}

	@Override
	public DialActionItem clone() {
		return (DialActionItem) super.clone();
	}
}
