package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Json;

import org.junit.Test;

public class TypesTest {

	@Test
	public void getStringGivesTheTextOfScalarsOnly() {
		final Json.Dict dict = Json.Dict.parse("{\"s\": \"x\", \"i\": 7, \"b\": false, \"a\": [1], \"n\": null}");

		assertEquals("x", Types.getString(dict.get("s")));
		assertEquals("7", Types.getString(dict.get("i")));
		assertEquals("false", Types.getString(dict.get("b")));
		assertNull(Types.getString(dict.get("a")));
		assertNull(Types.getString(dict.get("n")));
		assertEquals("def", Types.getString(dict.get("missing"), "def"));
		// asString takes strings only
		assertNull(Types.asString(dict.get("i")));
		assertEquals("def", Types.asString(dict.get("i"), "def"));
	}

	@Test
	public void booleansReadFromWordsNumbersAndJson() {
		assertTrue(Types.toBool("1"));
		assertTrue(Types.toBool(" Yes "));
		assertFalse(Types.toBool("false"));
		assertNull(Types.toBool("maybe"));
		assertTrue(Types.toBool("maybe", true));
		assertTrue(Types.toBool(Json.parse("true"), false));
		assertFalse(Types.toBool(Json.parse("0"), true));
		assertTrue(Types.getBool(Json.parse("\"on\"")));
		assertFalse(Types.getBool(null));
		assertTrue(Types.asBool(Json.parse("\"1\""), true));
	}

	@Test
	public void toStringWritesBooleansAsDigitsThatReadBack() {
		assertEquals("1", Types.toString(true));
		assertEquals(Boolean.FALSE, Types.toBool(Types.toString(false)));
		assertEquals("x", Types.toString(new Json("x")));
		assertEquals("[1]", Types.toString(Json.parse("[1]")));
		assertEquals("", Types.toString(null, ""));
		assertEquals("12", Types.convertTo(12, String.class));
		assertEquals(Integer.valueOf(-3), Types.toInt(" -3 "));
		assertNull(Types.toInt("3.5"));
		assertEquals("array", Types.getType(Json.parse("[]")));
		assertEquals("undefined", Types.getType(null));
	}
}
