/*
 * Checks that PeerAddress takes the user part of a SIP or tel URI and that Util.gcd works over any
 * number of values.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FoundationAliTest {

	@Test
	public void peerAddressIsTheUserPartOfTheUri() {
		assertEquals("+42012345", new PeerAddress("sip:+42012345@example.com;user=phone").get());
		assertEquals("555", new PeerAddress("tel:555").get());
		assertEquals("bob", new PeerAddress("SIPS:bob@example.com").get());
		assertEquals("alice", new PeerAddress("alice").get());
		assertNull(new PeerAddress(null).get());
	}

	@Test
	public void gcdOfUpdatePeriods() {
		assertEquals(15, Util.gcd(30, 45, 60));
		// A zero leaves the other value as the result, and no values at all give 0.
		assertEquals(7, Util.gcd(0, 7));
		assertEquals(0, Util.gcd());
	}
}
