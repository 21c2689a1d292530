/*
 * Checks that RelayInfo.parse reads both session forms, four fields or three, and that malformed
 * strings throw IllegalArgumentException.
 */
package com.melrilin.relay.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RelayInfoTest {
	@Test
	public void parsesBothFormsAndRejectsOthers() {
		RelayInfo full = RelayInfo.parse("web:8080:127.0.0.1:80");
		assertEquals("web", full.getName());
		assertEquals(8080, full.getLocalPort());
		assertEquals("127.0.0.1", full.getRemoteAddr());
		assertEquals(80, full.getRemotePort());

		// Without a leading name, the local port text doubles as the name.
		RelayInfo unnamed = RelayInfo.parse("8080:127.0.0.1:80");
		assertEquals("8080", unnamed.getName());
		assertEquals(8080, unnamed.getLocalPort());
		assertEquals("127.0.0.1", unnamed.getRemoteAddr());
		assertEquals(80, unnamed.getRemotePort());

		// Rejected: two fields, a non-numeric first of three fields, or a non-numeric local port.
		for(String bad : new String[] {"web:80", "web:127.0.0.1:80", "web:http:127.0.0.1:80"}) {
			try {
				RelayInfo.parse(bad);
				fail("accepted " + bad);
			} catch(IllegalArgumentException e) {
			}
		}
	}
}
