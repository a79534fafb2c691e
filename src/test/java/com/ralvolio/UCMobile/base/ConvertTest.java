package com.ralvolio.UCMobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvertTest {
	/** The call list builds its row ids from a kind in the high half and a hash in the low half. */
	@Test
	public void toLongKeepsBothHalvesApartAndParsingFallsBack() {
		assertEquals(0x60000000FFFFFFFFL, Convert.toLong(0x60000000, -1));
		assertEquals(0xFFFFFFFF00000005L, Convert.toLong(-1, 5));
		assertNull(Convert.tryParseInt("7a", null));
	}
}
