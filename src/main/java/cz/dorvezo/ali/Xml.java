package cz.dorvezo.ali;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element: its name, attributes, text value and child elements.
 */
public class Xml implements AutoCloseable {
	private static final Log LOG = new Log(Xml.class);

	private final String mName;
	/**
	 * Insertion order is kept, and write emits attributes in that order.
	 */
	private final Map<String, String> mAttributes = new LinkedHashMap<>();
	private final List<Xml> mChildren = new ArrayList<>();
	private String mValue;

	private Xml(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Parses an XML document.
	 *
	 * @return its root element
	 * @throws Exception when the stream is not well-formed XML or can't be read
	 */
	public static Xml parse(InputStream in) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Names keep any prefix as written, so xmlns attributes are stored and written back like
		// plain attributes.
		factory.setNamespaceAware(false);
		final Document document = factory.newDocumentBuilder().parse(in);
		return fromElement(document.getDocumentElement());
	}

	/**
	 * Reads an XML file.
	 *
	 * @return its root element, or null when the file is missing or not valid XML
	 */
	public static Xml load(File file) {
		// A missing file gives null without a log; only read or parse failures are logged.
		if (file == null || !file.isFile())
			return null;
		try (InputStream in = new FileInputStream(file)) {
			return parse(in);
		} catch (Exception e) {
			LOG.warning("Failed to load %s: %s", file, e);
			return null;
		}
	}

	/**
	 * Builds an element named {@code rootName} with one child element per entry of {@code values}.
	 */
	public static Xml toXml(String rootName, Map<String, String> values) {
		final Xml root = new Xml(rootName, null);
		for (Map.Entry<String, String> entry : values.entrySet())
			root.mChildren.add(new Xml(entry.getKey(), entry.getValue()));
		return root;
	}

	private static Xml fromElement(Element element) {
		final Xml xml = new Xml(element.getTagName(), null);
		final NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			final Node attribute = attributes.item(i);
			xml.mAttributes.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		// Text and CDATA pieces are joined. A leaf keeps its text untrimmed. An element with
		// children keeps only its trimmed text, or no value when that text is blank: "<a> x
		// <b/></a>" gets "x".
		final StringBuilder text = new StringBuilder();
		final NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.item(i);
			// Comments and processing instructions are dropped and do not survive a save.
			if (node.getNodeType() == Node.ELEMENT_NODE)
				xml.mChildren.add(fromElement((Element) node));
			else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(node.getNodeValue());
		}
		// text that only separates child elements is not a value
		if (xml.mChildren.isEmpty() || !text.toString().trim().isEmpty())
			xml.mValue = xml.mChildren.isEmpty() ? text.toString() : text.toString().trim();
		return xml;
	}

	public String getName() {
		return mName;
	}

	/**
	 * @return the value of this element's attribute, or null when it has none
	 */
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public Xml[] getChildren() {
		// The array is a copy; changing it leaves the children as they are.
		return mChildren.toArray(new Xml[0]);
	}

	/**
	 * @return the text of the first child element named {@code name}, or null when there is none
	 */
	public String getChildValue(String name) {
		for (Xml child : mChildren)
			if (child.mName.equals(name))
				return child.mValue == null ? "" : child.mValue;
		return null;
	}

	/**
	 * Replaces the first child element named {@code name} by one holding {@code value}, or adds
	 * such a child when there is none.
	 */
	public void replaceChild(String name, String value) {
		// The replacement has no attributes or children; those of the replaced child are lost.
		final Xml replacement = new Xml(name, value);
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.get(i).mName.equals(name)) {
				mChildren.set(i, replacement);
				return;
			}
		}
		mChildren.add(replacement);
	}

	/**
	 * Writes this element as an XML document to {@code file}.
	 */
	public void save(File file) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// The declaration matches the UTF-8 writer above.
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			writer.write(toString());
		}
	}

	/**
	 * Lets the element's content go; it is empty afterwards.
	 */
	@Override
	public void close() {
		mAttributes.clear();
		mChildren.clear();
		mValue = null;
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(mName);
		for (Map.Entry<String, String> attribute : mAttributes.entrySet())
			out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue(), true)).append('"');
		// With no children and no or empty value, the element is written as a self-closing tag,
		// which parses back with the value "".
		if (mChildren.isEmpty() && (mValue == null || mValue.isEmpty())) {
			out.append("/>");
			return;
		}
		out.append('>');
		// The value is written before all children, so text that sat between children moves ahead
		// of them.
		if (mValue != null)
			out.append(escape(mValue, false));
		for (Xml child : mChildren)
			child.write(out);
		out.append("</").append(mName).append('>');
	}

	private static String escape(String text, boolean attribute) {
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				// Quotes are escaped only inside attributes, because attribute values are written
				// between double quotes.
				case '"':
					if (attribute) out.append("&quot;");
					else out.append(c);
					break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
