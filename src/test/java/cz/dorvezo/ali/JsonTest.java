/*
 * Checks Json parsing with the kind of each value, rejection of malformed text, compact and pretty
 * printing that parse back, and equality across number kinds.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class JsonTest {

	@Test
	public void parsesNestedValuesWithTheirKinds() {
		final Json json = Json.parse(" {\"regions\": [{\"name\": \"Frankfurt\", \"value\": \"eu-central-1\"}],"
				+ " \"count\": 3, \"ratio\": 2.5, \"big\": 1e3, \"on\": true, \"none\": null, \"text\": \"a\\\"b\\u00e9\\n\"} ");

		final Json.Dict dict = json.asDict();
		// A number with no fraction and no exponent is an int, not a double.
		assertTrue(dict.get("count").isInt());
		assertFalse(dict.get("count").isDouble());
		assertEquals(3, dict.get("count").asInt());
		assertTrue(dict.get("ratio").isDouble());
		// An exponent makes the value a double even when it is whole.
		assertTrue(dict.get("big").isDouble());
		assertEquals(1000.0, dict.get("big").asDouble(), 0);
		assertTrue(dict.get("on").asBool());
		// JSON null is not a string, and asDict on it gives null rather than throwing.
		assertFalse(dict.get("none").isString());
		assertNull(dict.get("none").asDict());
		assertEquals("a\"b\u00e9\n", dict.get("text").asString());

		final List<String> names = new ArrayList<>();
		for (Json region : dict.get("regions").asArray())
			names.add(region.asDict().get("name").asString());
		assertEquals(List.of("Frankfurt"), names);
	}

	@Test
	public void invalidTextGivesNull() {
		assertNull(Json.parse("{\"a\": }"));
		assertNull(Json.parse("[1, 2"));
		// Text after a complete value makes the whole parse fail.
		assertNull(Json.parse("{} trailing"));
		assertNull(Json.parse(null));
		// Dict.parse gives null when the text is valid JSON of another kind.
		assertNull(Json.Dict.parse("[1]"));
	}

	@Test
	public void builtValuesPrintAsJsonThatParsesBack() {
		final Json.Array moderators = new Json.Array();
		moderators.add("alice");
		moderators.add("bob\t\"2\"");
		final Json.Dict dict = new Json.Dict();
		dict.put("moderators", new Json(moderators));
		dict.put("count", 2L);
		dict.put("locked", true);
		dict.put("nothing", null);

		final String text = new Json(dict).toString(false);
		// Compact printing keeps insertion order and escapes the tab and the quotes inside
		// strings.
		assertEquals("{\"moderators\":[\"alice\",\"bob\\t\\\"2\\\"\"],\"count\":2,\"locked\":true,\"nothing\":null}", text);
		assertEquals(new Json(dict), Json.parse(text));
		// Pretty and compact output parse to equal values.
		assertEquals(Json.parse(text), Json.parse(new Json(dict).toString(true)));
	}

	@Test
	public void wholeNumbersAreEqualWhateverTheirJavaType() {
		assertEquals(new Json(5), Json.parse("5"));
		assertEquals(new Json(5).hashCode(), Json.parse("5").hashCode());
		// Equal numbers of different kinds differ: 5 is not 5.0, and the string "5" is not the
		// number 5.
		assertFalse(new Json(5).equals(Json.parse("5.0")));
		assertFalse(new Json("5").equals(new Json(5)));
	}
}
