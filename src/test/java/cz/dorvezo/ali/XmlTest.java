/*
 * Checks the Xml tree under Robolectric. The tests read names, attributes, children and child
 * values, print a tree that parses back, replace children, build a tree from a map, save and load
 * a file, and close an element. parse throws on broken text, while load gives null for it.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlTest {
	/**
	 * Covers an entity, a CDATA section, an empty element, whitespace between elements and two
	 * sibling accounts.
	 */
	private static final String PROVISIONING = "<?xml version=\"1.0\"?>\n"
			+ "<provisioning version=\"2\">\n"
			+ "  <account id=\"a1\" enabled=\"1\">\n"
			+ "    <title>Office &amp; home</title>\n"
			+ "    <username><![CDATA[<alice>]]></username>\n"
			+ "    <empty/>\n"
			+ "  </account>\n"
			+ "  <account id=\"a2\"><title>Second</title></account>\n"
			+ "</provisioning>";

	/**
	 * Feeds the text to Xml.parse as a UTF-8 byte stream.
	 */
	private static Xml parse(String text) throws Exception {
		return Xml.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsChildrenValuesAndAttributes() throws Exception {
		final Xml root = parse(PROVISIONING);

		assertEquals("provisioning", root.getName());
		assertEquals("2", root.getAttribute("version"));
		assertNull(root.getAttribute("missing"));

		final Xml[] accounts = root.getChildren();
		assertEquals(Arrays.asList("account", "account"), Arrays.asList(accounts[0].getName(), accounts[1].getName()));
		assertEquals("a2", accounts[1].getAttribute("id"));
		// Entities are decoded, and CDATA content comes back as plain text.
		assertEquals("Office & home", accounts[0].getChildValue("title"));
		assertEquals("<alice>", accounts[0].getChildValue("username"));
		// An empty element gives an empty string, while a missing child gives null.
		assertEquals("", accounts[0].getChildValue("empty"));
		assertNull(accounts[0].getChildValue("password"));
		// the whitespace between child elements is no value
		assertEquals(3, accounts[0].getChildren().length);
	}

	@Test
	public void toStringParsesBackToTheSameTree() throws Exception {
		final Xml root = parse(PROVISIONING);
		final Xml again = parse(root.toString());

		// Printing is stable: the reparsed tree prints the same text.
		assertEquals(root.toString(), again.toString());
		// The CDATA value survives printing and reparsing.
		assertEquals("<alice>", again.getChildren()[0].getChildValue("username"));
		// A child prints on its own, with no whitespace added.
		assertEquals("<account id=\"a2\"><title>Second</title></account>", again.getChildren()[1].toString());
	}

	@Test
	public void replaceChildReplacesTheFirstOrAdds() throws Exception {
		final Xml account = parse("<quickdial id=\"7\"><photoid>old</photoid><photoid>2nd</photoid></quickdial>");

		// Only the first photoid changes; the second one stays as it was.
		account.replaceChild("photoid", account.getAttribute("id"));
		// There is no page child, so the new one is added last.
		account.replaceChild("page", "1");

		assertEquals("<quickdial id=\"7\"><photoid>7</photoid><photoid>2nd</photoid><page>1</page></quickdial>", account.toString());
	}

	@Test
	public void buildsFromAMapAndSurvivesSaveAndLoad() throws IOException {
		final Map<String, String> data = new LinkedHashMap<>();
		data.put("callId", "12");
		// Quotes, angle brackets and the SIP URI test escaping through save and load.
		data.put("from", "\"Bob\" <sip:bob@example.com>");
		// LinkedHashMap keeps the children in insertion order.
		final Xml push = Xml.toXml("pushData", data);

		final File file = File.createTempFile("push", ".xml");
		push.save(file);
		final Xml loaded = Xml.load(file);

		assertEquals("pushData", loaded.getName());
		assertEquals("\"Bob\" <sip:bob@example.com>", loaded.getChildValue("from"));
		assertEquals(push.toString(), loaded.toString());
	}

	@Test
	public void loadGivesNullForMissingOrBrokenFilesAndParseThrows() throws Exception {
		final File broken = File.createTempFile("broken", ".xml");
		Files.write(broken.toPath(), "<a><b></a>".getBytes(StandardCharsets.UTF_8));

		// load gives null for a missing file and for a broken one alike.
		assertNull(Xml.load(new File(broken.getParent(), "does-not-exist.xml")));
		assertNull(Xml.load(broken));
		// parse throws on the same broken text.
		assertThrows(Exception.class, () -> parse("<a><b></a>"));
	}

	@Test
	public void closeEmptiesTheElement() throws Exception {
		final Xml root = parse(PROVISIONING);
		root.close();

		assertArrayEquals(new Xml[0], root.getChildren());
		// close drops the attributes too, which leaves a bare empty element.
		assertEquals("<provisioning/>", root.toString());
	}
}
